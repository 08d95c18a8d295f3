/*
 * Explains a cloud sync error using the last error stored in Global.lastCloudSyncerError. It
 * derives a type, a description and a suggested solution, and shows each as "label value" with
 * only the label in bold. The service name in the heading comes from the "cloudSyncerType"
 * argument, defaulting to "Dropbox".
 */
package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;
import dorberix.anoclite.service.CloudSyncerError;
import dorberix.anoclite.utility.Global;

/**
 * Shows a dialog to the user when syncerError is not professionally managed.
 * It shows the cause error and indication on how to solve it.
 */
public class DialogSyncerError extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These defaults apply when no error is recorded: General type, empty details and the
        // "contact" solution.
        CloudSyncerError.Type type = CloudSyncerError.Type.General;
        String description = "";
        String solution = getString(R.string.syncerErrorSolutionContact);

        if(Global.lastCloudSyncerError != null) {
            type = Global.lastCloudSyncerError.getType();
            description = Global.lastCloudSyncerError.getDescription();

            // Only these four types get the relink advice; every other type keeps the contact
            // solution.
            if (type == CloudSyncerError.Type.Database ||
                    type == CloudSyncerError.Type.CloudStructure ||
                    type == CloudSyncerError.Type.InvalidAccessToken ||
                    type == CloudSyncerError.Type.NotLinked) {
                // The relink text is formatted with "Dropbox", independent of the
                // "cloudSyncerType" argument read below.
                solution = getString(R.string.syncerErrorSolutionRelink, "Dropbox");
            }
        }

        String cloudSyncerType = "Dropbox";

        Bundle bundle = getArguments();

        // With arguments present, the "cloudSyncerType" entry replaces the default name.
        if (bundle != null)
            cloudSyncerType = bundle.getString("cloudSyncerType");

        View view = inflater.inflate(R.layout.dialog_syncer_error, container);

        // The type appears through its toString, joined to the label by one space.
        Spannable simpleSpannableType = new SpannableString(
                String.format("%s %s", getString(R.string.syncerErrorType), type));
        // The bold span covers only the label's length; a 5-character label makes indices 0 to 4
        // bold and leaves the space and value plain.
        simpleSpannableType.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, getString(R.string.syncerErrorType).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Spannable simpleSpannableDetails = new SpannableString(
                String.format("%s %s", getString(R.string.syncerErrorDetails), description));
        simpleSpannableDetails.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, getString(R.string.syncerErrorDetails).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Spannable simpleSpannableSolution = new SpannableString(
                String.format("%s %s", getString(R.string.syncerErrorSolution), solution));
        simpleSpannableSolution.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, getString(R.string.syncerErrorSolution).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        ((TextView)view.findViewById(R.id.tvSyncerErrorDesc)).setText(getString(R.string.syncerErrorDesc, cloudSyncerType));
        ((TextView)view.findViewById(R.id.tvSyncerErrorType)).setText(simpleSpannableType);
        ((TextView)view.findViewById(R.id.tvSyncerErrorDetails)).setText(simpleSpannableDetails);
        ((TextView)view.findViewById(R.id.tvSyncerErrorSolution)).setText(simpleSpannableSolution);

        // The only action is to close the dialog; nothing here clears Global.lastCloudSyncerError.
        view.findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());

        return view;
    }
}
