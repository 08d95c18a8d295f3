package dorberix.anoclite.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.dialog.DialogSyncerError;
import dorberix.anoclite.service.CloudSyncerType;
import dorberix.anoclite.service.SynchronizerService;
import dorberix.anoclite.utility.Global;
import dorberix.anoclite.utility.Initializer;
import dorberix.anoclite.utility.ThemeUtility;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Base for the app's AppCompat screens: applies the saved theme and holds a bound
 * SynchronizerService between onStart and onStop so the action bar spinner can mirror sync state.
 */
public abstract class BaseActivity extends AppCompatActivity {

    //region Private Fields

    private final static ILogger logger = LogManager.getLogger();

    //endregion

    //region Protected Fields

    protected Menu menu;

    /**
     * When true, onStart skips binding, so synchronizerService stays null and initSpinner always
     * takes the stop path.
     */
    protected boolean isOpenedByExternalApp = false;

    //endregion

    //region Synchronizer Service

    private SynchronizerService synchronizerService = null;
    /**
     * Set when onStart binds; onStop checks it, so the bind is undone even if it has not connected
     * yet or was disconnected.
     */
    private boolean isSynchronizerServiceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast assumes the service is in this process and returns its LocalBinder; a
            // remote binder would throw ClassCastException here.
            synchronizerService = ((SynchronizerService.LocalBinder)service).getService();
            // Hands this activity to the service so it can drive startSpinner and stopSpinner
            // while sync runs.
            synchronizerService.connect(BaseActivity.this);

            isSynchronizerServiceBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            synchronizerService = null;

            // The service reference is dropped, so spinner calls fall back to the no-service path
            // until the bind connects again; the bind itself stays until onStop.
            logger.warn("onServiceDisconnected called. This happens only if process crashed.");

        }

    };

    //endregion

    //region Wait Dialog

    private ProgressDialog waitDialog = null;

    public void showWait(int messageId) {
        showWait(messageId, true);
    }

    /**
     * Shows a modal wait dialog; when not indeterminate it shows a bar that setProgressValue fills.
     */
    public void showWait(int messageId, boolean indeterminate) {
        dismissWait();
        waitDialog = new ProgressDialog(this);
        waitDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        waitDialog.setIndeterminate(indeterminate);
        waitDialog.setMessage(getString(messageId));
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    public void setMessage(int messageId) {
        setMessage(getString(messageId));
    }

    public void setMessage(String message) {
        if (waitDialog != null)
            waitDialog.setMessage(message);
    }

    public void setProgressValue(int value) {
        if (waitDialog != null)
            waitDialog.setProgress(value);
    }

    public void dismissWait() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Shows the dialog unless the screen's state no longer allows it.
     */
    protected void tryShowDialog(DialogFragment dialog, String tag) {
        try {
            dialog.show(getSupportFragmentManager(), tag);
        } catch (IllegalStateException e) {
            logger.warn(e, "[tryShowDialog] Could not show dialog.");
        }
    }

    //endregion

    //region Protected Methods

    protected void initSpinner() {

        // With no service or no running sync, stopSpinner runs, which still shows the error
        // indicator if an error was recorded.
        if(synchronizerService == null || !synchronizerService.isRunning())
            stopSpinner();
        else
            startSpinner();

    }

    //endregion

    //region Lifecycle Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs before setTheme so whatever Initializer prepares is in place when preferences are
        // read.
        Initializer.initialize(getApplicationContext());

        // Theme is applied after super.onCreate but must stay before any setContentView in
        // subclasses, or the views keep the previous theme.
        setTheme(ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this)));

    }

    @Override
    protected void onStart() {

        super.onStart();

        if(!isOpenedByExternalApp)
            isSynchronizerServiceBound = bindService(new Intent(this, SynchronizerService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Clears the stored sync error each time the screen becomes visible, so only errors raised
        // after this start show the indicator.
        Global.lastCloudSyncerError = null;

    }

    @Override
    protected void onStop() {

        super.onStop();

        if(isSynchronizerServiceBound) {

            // Unbinding lets the service stop once no screen holds it, provided it was not also
            // started.
            unbindService(serviceConnection);
            isSynchronizerServiceBound = false;

        }

    }

    //endregion

    //region Menu Spinner and Error Methods

    /**
     * Start spinner in action bar indicating cloud sync status.
     */
    public void startSpinner() {

        // Sync callbacks can arrive before onCreateOptionsMenu has stored the menu; those calls
        // are ignored.
        if(menu == null)
            return;

        try {

            MenuItem menuItem = menu.findItem(R.id.menuItemSpinner);
            menuItem.setActionView(R.layout.spinner);

        } catch(Exception e) {

            // A missing menuItemSpinner makes findItem return null and setActionView throw; it is
            // logged and the screen keeps working.
            logger.warn(e, "Spinner element not found. Please check layout file.");

        }

    }

    /**
     * Stops spinner in action bar indicating cloud sync status.
     */
    public void stopSpinner() {

        // Ignored until the menu exists, as in startSpinner.
        if(menu == null)
            return;

        try {

            // Main spinner
            MenuItem menuItem = menu.findItem(R.id.menuItemSpinner);

            // Error indicator
            if(Global.lastCloudSyncerError == null) {

                // Clearing the action view removes both the spinner and any earlier error icon.
                menuItem.setActionView(null);
                return;

            }

            // Without a bound service the syncer type is unknown, so the error icon is not shown
            // and the action view is cleared.
            final CloudSyncerType cloudSyncerType = synchronizerService != null ? synchronizerService.getCloudSyncerType() : null;

            if(cloudSyncerType != null) {

                menuItem.setActionView(R.layout.sync_error);

                // menuError is only found after setActionView has inflated sync_error into the
                // action bar.
                findViewById(R.id.menuError).setOnClickListener(v -> {

                    DialogSyncerError dialogSyncerError = new DialogSyncerError();

                    Bundle args = new Bundle();
                    // Any type other than Box is passed to the dialog as Dropbox.
                    args.putString("cloudSyncerType", cloudSyncerType == CloudSyncerType.Box ? "Box" : "Dropbox");

                    dialogSyncerError.setArguments(args);
                    dialogSyncerError.show(getSupportFragmentManager(), "DialogSyncerError");

                });

            } else {

                menuItem.setActionView(null);

            }

        } catch(Exception e) {

            logger.warn(e, "Spinner element not found. Please check layout file.");

        }

    }


    //endregion

}
