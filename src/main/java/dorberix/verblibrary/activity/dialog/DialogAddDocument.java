/*
 * Asks the user for a new document name and hands it to the hosting EditorActivityBase. On Add,
 * the typed text is trimmed and checked by Validator. A valid name gets a ".m" suffix if it lacks
 * one, is passed to addDocument, and the dialog closes; an invalid name only shows a toast. Cancel
 * just dismisses.
 */
package dorberix.verblibrary.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.verblibrary.R;
import dorberix.verblibrary.activity.EditorActivityBase;
import dorberix.verblibrary.utility.Validator;

/**
 * Activity class to create a new file.
 *
 */
public class DialogAddDocument extends DialogFragment {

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
        View v = inflater.inflate(R.layout.dialog_add_document, container);
        getDialog().setTitle(R.string.nameOfTheDocument);
        final Button btnAdd = v.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Document Name
                EditText edit = DialogAddDocument.this.getView().findViewById(R.id.etAddDocument);
                // Trimming first means surrounding spaces neither count toward validity nor end up
                // in the stored name.
                String documentName = edit.getText().toString().trim();
                if (!Validator.isValidDocumentName(documentName)) {
                    // The length shown in the message is the literal 2 passed as the format
                    // argument.
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.invalidDocumentNameTheDocumentMustBeAtLeastCharactersLong, 2),
                            Toast.LENGTH_SHORT)
                            .show();
                    // The dialog stays open so the user can correct the name.
                    return;
                } else {
                    // The suffix is added after validation, so the validator sees the name as
                    // typed; "ab" becomes "ab.m", while "ab.m" is kept as is.
                    if (!documentName.endsWith(".m")) {
                        documentName += ".m";
                    }

                    // The host activity must be an EditorActivityBase for this cast to succeed.
                    EditorActivityBase ea = (EditorActivityBase) DialogAddDocument.this.getActivity();
                    ea.addDocument(documentName);
                }

                // Reached only after a valid name was passed on, since the invalid branch returns
                // early.
                DialogAddDocument.this.dismiss();
            }
        });
        final Button btnCancel = v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogAddDocument.this.dismiss();
            }
        });
        return v;
    }
}
