/*
 * Offers a two-item list, rename or remove project, and opens the matching follow-up dialog. That
 * dialog is shown in the parent fragment manager under a fixed tag and gets no arguments, so it
 * works on the project its host activity holds.
 */
package dorberix.anoclite.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dorberix.anoclite.R;

/**
 * Handles project (rename, delete).
 */
public class DialogProjectHandle extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] choices = {getResources().getString(R.string.renameProject),
                getResources().getString(R.string.removeProject)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The list callback receives the tapped index in "which", which indexes into choices.
        builder.setItems(choices, (dialog, which) -> {
            // This list closes before the follow-up dialog is shown, so only one dialog is on
            // screen at a time.
            dismiss();

            FragmentManager fm = getParentFragmentManager();
            DialogFragment dialogFragment;
            String tag;

            // Dispatch compares label text, not position, so reordering the choices array does not
            // change which dialog opens.
            if (choices[which].equals(getResources().getString(R.string.renameProject))) {
                dialogFragment = new DialogRenameProject();
                tag = "dialog_rename_project";
            } else if (choices[which].equals(getResources().getString(R.string.removeProject))) {
                dialogFragment = new DialogRemoveProject();
                tag = "dialog_remove_project";
            } else
                return;

            dialogFragment.show(fm, tag);
        });

        return builder.create();
    }
}
