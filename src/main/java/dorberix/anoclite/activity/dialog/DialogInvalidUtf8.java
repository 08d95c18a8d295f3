/*
 * Lists the documents that hold invalid UTF-8 and lets the user either convert them or ignore the
 * problem. Either choice is handed to the hosting EditorActivityBase, after which the dialog
 * closes. Document names come from the "invalidUtf8DocumentNames" argument.
 */
package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.EditorActivityBase;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogInvalidUtf8 extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * The host is assumed to be an EditorActivityBase; any other host makes the cast throw, which
     * the button handlers catch and log.
     */
    private EditorActivityBase getEditorActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        return (EditorActivityBase) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_invalid_utf8, container);

        ArrayList<String> invalidUtf8DocumentNames = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            invalidUtf8DocumentNames = bundle.getStringArrayList("invalidUtf8DocumentNames");
        }

        // Without the argument an empty list is used, so the message shows an empty name list.
        if (invalidUtf8DocumentNames == null) {
            invalidUtf8DocumentNames = new ArrayList<>();
        }

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        // Names are joined with ", ", so ["a.md", "b.md"] becomes "a.md, b.md".
        tvMessage.setText(getString(R.string.invalidUtf8Template, TextUtils.join(", ", invalidUtf8DocumentNames)));

        view.findViewById(R.id.btnConvert).setOnClickListener((v) -> {
            try {
                EditorActivityBase editorActivity = getEditorActivity();
                // The return inside the try skips dismiss, so with no activity the dialog stays
                // open.
                if (editorActivity == null) {
                    return;
                }

                editorActivity.convertInvalidUtf8();
            } catch (Exception e) {
                // Only the exception message is logged; dismiss still runs after a failure.
                logger.error("Could not convert invalid UTF-8 characters: " + e.getMessage());
            }

            dismiss();
        });

        view.findViewById(R.id.btnCancel).setOnClickListener((v) -> {
            try {
                EditorActivityBase editorActivity = getEditorActivity();
                if (editorActivity == null) {
                    return;
                }

                // Ignoring is handed to the activity the same way as converting, with the same
                // null check and logging.
                editorActivity.ignoreInvalidUtf8();
            } catch (Exception e) {
                logger.error("Could not ignore invalid UTF-8 characters: " + e.getMessage());
            }

            dismiss();
        });

        return view;
    }
}
