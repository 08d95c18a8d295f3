/*
 * Shows a fixed notice from its layout, and its single button closes it.
 */
package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;

/**
 * Notify the user about the Dropbox PKCE migration.
 */
public class DialogMigrateDropboxPKCE extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_dropbox_pkce, container);

        // The notice has no other action; the button only dismisses the dialog.
        view.findViewById(R.id.btnCrashedLastTimeOk).setOnClickListener(v -> dismiss());

        return view;
    }
}
