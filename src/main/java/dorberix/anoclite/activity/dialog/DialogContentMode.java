/*
 * Shows a warning whose text is filled in from a template and the "path" argument, with one OK
 * button to close it.
 */
package dorberix.anoclite.activity.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogContentMode extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_mode, container);

        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is shown embedded rather than as a dialog, so the
        // title is set only if a dialog exists.
        if (dialog != null)
        {
            dialog.setTitle(R.string.warning);
        }

        // Used only when no arguments were given; a bundle without "path" passes null to the
        // template instead.
        String path = "n/a";
        if (getArguments() != null) {
            path = getArguments().getString("path");
        }

        String message = getString(R.string.warningContentModeTemplate, path);
        ((TextView) view.findViewById(R.id.tvMessage)).setText(message);

        view.findViewById(R.id.btnOk).setOnClickListener(v -> {
            try {
                // dismiss can throw IllegalStateException after the fragment's state was saved; it
                // is caught and logged so the click does not crash.
                dismiss();
            } catch (IllegalStateException exception) {
                logger.error("[onClick] Could not close dialog due to invalid state.");
            }
        });

        return view;
    }
}
