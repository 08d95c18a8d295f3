package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;

/**
 * Activity class to inform the user that no new project can be created because
 * it exceeds the current limit.
 *
 */
public class DialogAddProjectNotAllowed extends DialogFragment {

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

        // Get free project limit.
        int limit = getArguments() != null ? getArguments().getInt("limitProject") : 4;

        // Create message.
        String msg = getString(
                R.string.errorTooManyProjects,
                limit == 0 ? 4 : limit);

        // Create dialog.
        View v = inflater.inflate(R.layout.dialog_add_project_not_allowed, container);

        // Set message.
        TextView tvMessage = v.findViewById(R.id.tvMessage);
        // When no arguments are passed the limit defaults to 4, and a stored limit of 0 is also
        // shown as 4, so the message never reads zero.
        tvMessage.setText(msg);

        // Configure OK button.
        Button btnOk = v.findViewById(R.id.btnOk);
        // The only action is closing; no project state changes here.
        btnOk.setOnClickListener(v1 -> dismiss());

        // Return.
        return v;
    }
}
