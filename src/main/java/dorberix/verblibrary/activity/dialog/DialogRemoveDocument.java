package dorberix.verblibrary.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import dorberix.verblibrary.R;
import dorberix.verblibrary.activity.EditorActivityBase;

/**
 * Activity class which asks the user for the confirmation whether to delete
 * the selected document.
 *
 */
public class DialogRemoveDocument extends DialogFragment {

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
        View v = inflater.inflate(R.layout.dialog_remove_document, container);

        // Confirmation button.
        Button btnYes = v.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(v1 -> {
            // This cast assumes the host is an EditorActivityBase; a null activity is skipped.
            EditorActivityBase editorActivityBase = (EditorActivityBase) getActivity();
            if (editorActivityBase != null) {
                Bundle bundle = DialogRemoveDocument.this.getArguments();
                if (bundle != null) {
                    // A missing "name" passes null to removeDocument; with no arguments nothing is
                    // removed.
                    String documentName = bundle.getString("name", null);
                    editorActivityBase.removeDocument(documentName);
                }
            }

            // The dialog closes whether or not anything was removed.
            DialogRemoveDocument.this.dismiss();
        });

        // Discard button.
        Button btnNo = v.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v12 -> DialogRemoveDocument.this.dismiss());

        return v;
    }
}
