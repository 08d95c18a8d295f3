/*
 * Asks for a new project name and hands it to the host ProjectListActivityBase's renameProject,
 * which acts on its current project. Names rejected by Validator.isValidProjectName produce a
 * toast that includes Constant.MIN_PROJECTNAME_LENGTH. The dialog closes after OK in either case.
 */
package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.ProjectListActivityBase;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Validator;

/**
 * Dialog to ask user the new name of a project.
 */

public class DialogRenameProject extends DialogFragment {

    // Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_rename_project, container);
        // The title is set on the dialog that wraps this fragment's view.
        getDialog().setTitle(R.string.renameProject);

        // OK
        rootView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getView() here returns the rootView inflated above, so this reads the field from
                // this dialog's own layout.
                EditText et = getView().findViewById(R.id.etNewProjectName);
                String newProjectName = et.getText().toString();

                // The name is passed as typed, untrimmed, and only after it passes validation.
                if(Validator.isValidProjectName(newProjectName))
                    ((ProjectListActivityBase)getActivity()).renameProject(newProjectName);
                else {
                    // The format string gets the minimum length, so the message tells the user how
                    // many characters are needed.
                    String text = String.format(getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong), Constant.MIN_PROJECTNAME_LENGTH);
                    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                }

                // The dialog closes even after an invalid name, so the user must reopen it to try
                // again.
                dismiss();
            }
        });

        // CANCEL
        rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }
}
