package dorberix.verblibrary.activity.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.verblibrary.R;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

/**
 * Activity class which warns the user about the content mode of the
 * selected document.
 *
 */
public class DialogContentMode extends DialogFragment {

    /**
     * One logger is shared by every instance of this dialog.
     */
    private static final ILogger logger = LogManager.getLogger();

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
        // The dialog may be null when this fragment is embedded as a plain view, so the title is
        // set only when one exists.
        View v = inflater.inflate(R.layout.dialog_content_mode, container);
        Dialog theDialog = this.getDialog();
        if (theDialog != null) {
            theDialog.setTitle(R.string.warning);
        }

        String path = "n/a";
        if (this.getArguments() != null) {
            // If the arguments lack "path", getString returns null and the message shows "null";
            // "n/a" is used only when there are no arguments at all.
            path = this.getArguments().getString("path");
        }

        // Set message.
        TextView tvMessage = v.findViewById(R.id.tvMessage);
        String msg = this.getString(R.string.warningContentModeTemplate, path);
        tvMessage.setText(msg);

        // OK button.
        final Button btnOk = v.findViewById(R.id.btnOk);
        // Dismissing after the state has been saved throws IllegalStateException; it is caught and
        // logged so the click does not crash the app.
        btnOk.setOnClickListener(v1 -> {
            // Dismissing fails if the dialog is in an invalid state.
            try { dismiss(); }
            catch (IllegalStateException e) {
                logger.error("[onClick] Could not close dialog due to invalid state.");
            }
        });

        return v;
    }
}
