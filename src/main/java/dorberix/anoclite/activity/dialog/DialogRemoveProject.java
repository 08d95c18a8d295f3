/*
 * Asks for confirmation before removing the project the host ProjectListActivityBase currently
 * holds. It takes no arguments, and both buttons close the dialog.
 */
package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.ProjectListActivityBase;

/**
 * Dialog to allow user to remove current project.
 */
public class DialogRemoveProject extends DialogFragment {

    // Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_remove_project, container);

        // YES
        rootView.findViewById(R.id.btnYes).setOnClickListener(v -> {
            // The host is cast directly, so this dialog must only be shown from a
            // ProjectListActivityBase.
            ProjectListActivityBase projectListActivityBase = (ProjectListActivityBase)getActivity();

            if(projectListActivityBase != null)
                projectListActivityBase.removeCurrentProject();

            dismiss();
        });

        // NO
        rootView.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());

        return rootView;
    }
}
