package dorberix.verblibrary.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import dorberix.verblibrary.R;

/**
 * Activity class for the selection which project should be handled (either
 * rename the project or remove the project).
 *
 */
public class DialogProjectHandle extends DialogFragment {

    /**
     * First method that is called when the dialog is started.
     *
     * @param savedInstanceState {@link Bundle}
     * @return {@link Dialog}
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Menu item list.
        final String[] items = new String[]{
            this.getResources().getString(R.string.renameProject),
            this.getResources().getString(R.string.removeProject)
        };

        // Create dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The handler compares item labels rather than indices, so reordering the items
                // keeps each action mapped to its label.
                if (items[which].equals(DialogProjectHandle.this.getResources().getString(R.string.renameProject))) {
                    // This dialog is dismissed before the follow-up opens, so only one project
                    // dialog shows at a time.
                    DialogProjectHandle.this.dismiss();
                    DialogFragment dialogRenameProject = new DialogRenameProject();
                    // The deprecated getFragmentManager is used, so the follow-up dialog lands in
                    // the same manager as this one.
                    dialogRenameProject.show(DialogProjectHandle.this.getFragmentManager(), "dialog_rename_project");

                } else if (items[which].equals(DialogProjectHandle.this.getResources().getString(R.string.removeProject))) {
                    DialogProjectHandle.this.dismiss();
                    DialogFragment dialogRemoveProject = new DialogRemoveProject();
                    dialogRemoveProject.show(DialogProjectHandle.this.getFragmentManager(), "dialog_remove_project");
                }
            }
        });

        // Return dialog.
        return builder.create();
    }
}
