/*
 * Asks for a document name, appends ".m" when it is missing and passes the result to the hosting
 * EditorActivityBase's addDocument. An invalid name shows a toast naming the minimum length
 * instead, and in both cases the dialog closes.
 */
package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.EditorActivityBase;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Validator;

public class DialogAddDocument extends DialogFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_add_document, container);

		getDialog().setTitle(R.string.nameOfTheDocument);

		view.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText etAddDocument = getView().findViewById(R.id.etAddDocument);

				String text = etAddDocument.getText().toString().trim();

				// The host must be an EditorActivityBase, since the valid branch casts
				// getActivity() to it.
				if (Validator.isValidDocumentName(text)) {
					// "calc" becomes "calc.m", while "calc.m" stays as it is; the check runs on
					// the trimmed text.
					String fileName = (!text.endsWith(".m")) ? (text + ".m") : (text);
					((EditorActivityBase) getActivity()).addDocument(fileName);
				} else {
					String message = getResources().getString(R.string.invalidDocumentNameTheDocumentMustBeAtLeastCharactersLong, Constant.MIN_DOCUMENTNAME_LENGTH);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}

				// Runs for rejected names too, so the user has to open the dialog again to retry.
				dismiss();
			}
		});

		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
