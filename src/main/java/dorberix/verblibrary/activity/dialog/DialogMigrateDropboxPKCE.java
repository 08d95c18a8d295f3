package dorberix.verblibrary.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import dorberix.verblibrary.R;

/**
 * Activity class to inform the user about the migration to Dropbox PKCE.
 *
 */
public class DialogMigrateDropboxPKCE extends DialogFragment {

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
        View v = inflater.inflate(R.layout.dialog_dropbox_pkce, container);

        // OK button.
        Button btnCrashedLastTimeOk = v.findViewById(R.id.btnCrashedLastTimeOk);
        // The button ID is reused from another layout; its only action is to close this notice.
        btnCrashedLastTimeOk.setOnClickListener(v1 -> dismiss());

        return v;
    }
}
