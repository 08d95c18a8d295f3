/*
 * Shows a message with an optional title and an OK button. The title and message come from the
 * "title" and "message" arguments.
 */
package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogGenericTextOk extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_generic_text_ok, container);

        String title = null;
        // Used only when there are no arguments at all; a bundle lacking "message" sets it to null
        // instead.
        String message = "Something happened.";
        Bundle bundle = getArguments();

        if (bundle != null) {
            title = bundle.getString("title");
            message = bundle.getString("message");
        }

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        // With no title the TextView is set to GONE so it takes no space; otherwise it is made
        // visible and filled.
        if (title == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }

        ((TextView) view.findViewById(R.id.tvMessage)).setText(message);

        view.findViewById(R.id.btnOk).setOnClickListener(v -> {
            // dismiss can throw IllegalStateException after the fragment's state was saved; the
            // click then only logs it.
            try {
                dismiss();
            } catch (IllegalStateException exception) {
                logger.error("[onClick] Could not close dialog due to invalid state.");
            }
        });

        return view;
    }
}
