package dorberix.verblibrary.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import dorberix.verblibrary.R;
import dorberix.verblibrary.activity.ProjectListActivityBase;

/**
 * Activity class which asks the user for the confirmation whether to remove
 * the current project.
 *
 */
public class DialogRemoveProject extends DialogFragment {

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
        View v = inflater.inflate(R.layout.dialog_remove_project, container);

        Button btnYes = v.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(v1 -> {
            // The host must be a ProjectListActivityBase, or this throws ClassCastException; a
            // detached fragment skips the removal.
            ProjectListActivityBase projectListActivityBase = (ProjectListActivityBase) getActivity();
            if (projectListActivityBase != null) {
                // The project removed is whichever the activity holds as current; this dialog
                // passes no identifier.
                projectListActivityBase.removeCurrentProject();
            }

            DialogRemoveProject.this.dismiss();
        });

        Button btnNo = v.findViewById(R.id.btnNo);
        // Choosing "no" only closes the dialog and leaves the project in place.
        btnNo.setOnClickListener(v12 -> DialogRemoveProject.this.dismiss());

        return v;
    }
}
