/*
 * Dialog that reads an optional fileName argument, inserts it into its message string and shows
 * the message above OK and Upgrade buttons. OK only closes the dialog. Upgrade closes it and opens
 * BillingActivity, and shows a short error toast when that activity cannot be started.
 */
package dorberix.anoclite.activity.local.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.BillingActivity;

public class DialogUploadNotAllowedLocal extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empty by default, so a dialog created without arguments still formats a message.
        String fileName = "";
        Bundle extras = getArguments();
        if (extras != null) {
            // Bundle.getString returns null when the arguments lack a fileName entry, which
            // replaces the empty default with null.
            fileName = extras.getString("fileName");
        }
        String message = getString(R.string.errorTooManyUploadsLocal, fileName);

        View view = inflater.inflate(R.layout.dialog_upload_not_allowed_local, container);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        Button btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(v -> {
            dismiss();
        });

        Button btnUpgrade = view.findViewById(R.id.btnUpgrade);
        btnUpgrade.setOnClickListener(v -> {
            // Dismissal happens before the start attempt, so the dialog closes in both outcomes.
            dismiss();

            try {
                Intent intent = new Intent(getActivity(), BillingActivity.class);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no activity handles the intent, a short toast replaces the billing screen.
                Toast.makeText(getActivity(), R.string.errorNoPurchaseAvailable, Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }
}
