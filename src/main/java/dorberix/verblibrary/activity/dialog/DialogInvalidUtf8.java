package dorberix.verblibrary.activity.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import dorberix.verblibrary.R;
import dorberix.verblibrary.activity.EditorActivityBase;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

/**
 * Activity class which informs the user, that invalid UTF-8 characters
 * have been found.
 *
 */
public class DialogInvalidUtf8 extends DialogFragment {

    /**
     * One logger is shared by every instance of this dialog.
     */
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Every {@link DialogFragment} is attached to the underlying editor
     * activity. Then its methods can be called.
     *
     * @return {@link EditorActivityBase}
     */
    private EditorActivityBase getEditorActivity() {
        // The activity is null once the fragment is detached; callers must handle a null result.
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return null;
        }

        // A host that is not an EditorActivityBase throws ClassCastException here, which the
        // button handlers catch.
        return (EditorActivityBase) activity;
    }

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

        // Inflate Dialog.
        View v = inflater.inflate(R.layout.dialog_invalid_utf8, container);

        // Extract information from bundle.
        Bundle bundle = this.getArguments();
        ArrayList<String> invalidUtf8DocumentNames = null;
        if (bundle != null) {
            invalidUtf8DocumentNames = bundle.getStringArrayList("invalidUtf8DocumentNames");
        }

        // With no arguments or no list, an empty list keeps the join below from failing and leaves
        // the name part of the message blank.
        if (invalidUtf8DocumentNames == null) {
            invalidUtf8DocumentNames = new ArrayList<>();
        }

        // Set the message.
        TextView tvMessage = v.findViewById(R.id.tvMessage);
        // Names appear in list order, for example "a.m, b.m".
        String invalidUtf8DocumentCommaSeparated = TextUtils.join(", ", invalidUtf8DocumentNames);
        String msg = this.getString(R.string.invalidUtf8Template, invalidUtf8DocumentCommaSeparated);
        tvMessage.setText(msg);

        // Configure the convert button.
        Button btnConvert = v.findViewById(R.id.btnConvert);
        // A failed conversion is only logged, and the dialog still closes so the user is not stuck
        // in it.
        btnConvert.setOnClickListener(v1 -> {
            try {
                EditorActivityBase editorActivity = getEditorActivity();
                // When detached this returns before dismiss, so the dialog stays open.
                if (editorActivity == null) {
                    return;
                }
                editorActivity.convertInvalidUtf8();

            } catch (Exception e) {
                logger.error("Could not convert invalid UTF-8 characters: " + e.getMessage());
            }

            DialogInvalidUtf8.this.dismiss();

        });

        // Configure the cancel button.
        Button btnCancel = v.findViewById(R.id.btnCancel);
        // Cancel tells the activity to ignore the invalid characters, so it is not just a close.
        btnCancel.setOnClickListener(v12 -> {

            try {
                EditorActivityBase editorActivity = getEditorActivity();
                // Returning here also skips dismiss for a detached fragment.
                if (editorActivity == null) {
                    return;
                }
                editorActivity.ignoreInvalidUtf8();

            } catch (Exception e) {
                logger.error("Could not ignore invalid UTF-8 characters: " + e.getMessage());
            }

            DialogInvalidUtf8.this.dismiss();
        });

        return v;
    }
}
