package dorberix.verblibrary.activity.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import dorberix.verblibrary.R;

/**
 * Activity class for the confirmation dialog when the activity is closed.
 *
 */
public class DialogEditorClose extends DialogFragment {

    /**
     * First method that is called when the dialog is started.
     *
     * @param inflater           {@link LayoutInflater}
     * @param container          {@link ViewGroup}
     * @param savedInstanceState {@link Bundle}
     * @return {@link View}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate view.
        View v = inflater.inflate(R.layout.dialog_editor_close, container);

        // Listener for yes/no button.
        v.findViewById(R.id.btnYes).setOnClickListener(v1 -> {
            // The dialog is dismissed before the activity finishes; the activity may already be
            // detached, so finish is called only when it is still present.
            this.dismiss();
            Activity a = this.getActivity();
            if (a != null) {
                a.finish();
            }
        });
        // Choosing "no" only closes the dialog and leaves the editor open.
        v.findViewById(R.id.btnNo).setOnClickListener(v12 -> this.dismiss());

        return v;
    }
}
