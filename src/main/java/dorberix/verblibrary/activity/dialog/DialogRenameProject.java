/*
 * Dialog fragment that reads a new project name from a text field and checks it with Validator. A
 * valid name is passed to the hosting ProjectListActivityBase through renameProject; an invalid
 * one only produces a toast.
 */
package dorberix.verblibrary.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.verblibrary.R;
import dorberix.verblibrary.activity.ProjectListActivityBase;
import dorberix.verblibrary.utility.Validator;

public class DialogRenameProject extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rename_project, container);
        getDialog().setTitle(R.string.renameProject);

        view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getView() returns the layout inflated in onCreateView, so the field is looked up
                // in this dialog's own view when the button is clicked.
                String newProjectName = ((EditText) getView().findViewById(R.id.etNewProjectName)).getText().toString();
                if (Validator.isValidProjectName(newProjectName)) {
                    ((ProjectListActivityBase) getActivity()).renameProject(newProjectName);
                } else {
                    // The literal 2 is substituted into the message text. It is not read from
                    // Validator, so changing one does not change the other.
                    Toast.makeText(getActivity(),
                            String.format(getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong), 2),
                            Toast.LENGTH_SHORT).show();
                }
                // dismiss() runs on both branches, so an invalid name also closes the dialog and
                // the user has to open it again.
                dismiss();
            }
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

}
