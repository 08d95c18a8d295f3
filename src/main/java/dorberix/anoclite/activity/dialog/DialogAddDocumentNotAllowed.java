/*
 * Shows a warning dialog saying no more documents can be added, with the limit taken from the
 * fragment arguments and an OK button that closes it.
 */
package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorberix.anoclite.R;

public class DialogAddDocumentNotAllowed extends androidx.fragment.app.DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        Bundle bundle = getArguments();
        int limitDocument = bundle.getInt("limitDocument");
        // getInt gives 0 when limitDocument is missing, so a missing or zero limit is shown as 4,
        // while a limit of 10 is shown as 10.
        String message = getString(R.string.errorTooManyDocumentsRemote, limitDocument == 0 ? 4 : limitDocument);

        View dialogView = inflater.inflate(R.layout.dialog_add_document_not_allowed, container);
        getDialog().setTitle(R.string.warning);
        ((TextView)dialogView.findViewById(R.id.tvMessage)).setText(message);
        dialogView.findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());
        return dialogView;
    }
}
