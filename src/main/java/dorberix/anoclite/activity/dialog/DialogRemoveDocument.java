/*
 * Asks for confirmation before removing a document. "Yes" passes the name from the "name" argument
 * to the host EditorActivityBase's removeDocument; both buttons close the dialog.
 */
package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.EditorActivityBase;

/**
 * Dialog to allow user to remove a document.
 */
public class DialogRemoveDocument extends DialogFragment {

    // Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_remove_document, container);

        // YES
        rootView.findViewById(R.id.btnYes).setOnClickListener(v -> {
            // The host is cast directly, so this dialog must only be shown from an
            // EditorActivityBase.
            EditorActivityBase editorActivityBase = (EditorActivityBase)getActivity();

            if(editorActivityBase != null) {
                // Extract document name
                Bundle bundle = getArguments();

                // Without arguments nothing is removed, but the dialog still closes; a Bundle
                // lacking "name" passes null.
                if(bundle != null)
                    editorActivityBase.removeDocument(bundle.getString("name", null));
            }

            dismiss();
        });

        // NO
        rootView.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());

        return rootView;
    }
}
