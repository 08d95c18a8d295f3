/*
 * Unlinks a syncer on a background thread and shows a blocking progress dialog while it runs.
 * doInBackground first calls publishProgress, so onProgressUpdate shows the dialog on the UI
 * thread before the unlink call begins. The result handed on is the preference passed to the
 * constructor.
 */
package dorberix.anoclite.service.box.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.preference.Preference;

import dorberix.anoclite.activity.PreferenceFragment;
import dorberix.anoclite.service.ISyncer;

public class UnlinkFromBoxAsyncTask extends AsyncTask<Void, Void, Preference> {

    @SuppressWarnings("unused")
    private final String TAG = "UnlinkFromBoxAsyncTask";

    private PreferenceFragment handler;

    private ProgressDialog dialog = null;
    private String message;

    private ISyncer syncer;

    private Preference preference;

    /**
     * handler must be attached to an activity when progress is published, because its activity is
     * used to build the dialog.
     */
    public UnlinkFromBoxAsyncTask(String message, PreferenceFragment handler, ISyncer syncer, Preference preference) {
        this.message = message;
        this.handler = handler;
        this.syncer = syncer;
        this.preference = preference;
    }


    @Override
    protected Preference doInBackground(Void... params) {

        // Runs before unlink so the dialog is already on screen while the unlink call works.
        publishProgress();

        syncer.unlink();

        return preference;
    }

    @Override
    protected void onPostExecute(Preference preference) {

    }

    @Override
    protected void onProgressUpdate(Void... values) {

        // Dismisses any earlier dialog first, so at most one dialog from this task is on screen.
        if (dialog != null)
            dialog.dismiss();

        dialog = new ProgressDialog(handler.getActivity());
        dialog.setMessage(message);
        // Not cancelable, so the user cannot close it with the back key while the unlink runs.
        dialog.setCancelable(false);
        dialog.show();
    }
}
