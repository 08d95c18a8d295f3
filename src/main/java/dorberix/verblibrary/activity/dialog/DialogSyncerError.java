/*
 * Builds an error dialog from the shared Global.lastCloudSyncerError, showing the error type, its
 * details and a suggested solution, each after a bold label. The cloud service name shown in the
 * description comes from the fragment arguments. When no error is stored, fixed defaults are shown
 * instead.
 */
package dorberix.verblibrary.activity.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.verblibrary.R;
import dorberix.verblibrary.service.CloudSyncerError;
import dorberix.verblibrary.utility.Global;

public class DialogSyncerError extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // These three defaults stay in place when Global.lastCloudSyncerError is null: type
        // General, empty details and the contact-support solution.
        CloudSyncerError.Type errorType = CloudSyncerError.Type.General;
        String errorDetails = "";
        String errorSolution = getString(R.string.syncerErrorSolutionContact);
        if (Global.lastCloudSyncerError != null) {
            errorType = Global.lastCloudSyncerError.getType();
            errorDetails = Global.lastCloudSyncerError.getDescription();
            // Only these four types switch the suggestion to relinking; every other type keeps the
            // contact text.
            if (errorType == CloudSyncerError.Type.Database
                            || errorType == CloudSyncerError.Type.CloudStructure
                            || errorType == CloudSyncerError.Type.InvalidAccessToken
                            || errorType == CloudSyncerError.Type.NotLinked) {
                // The service name here is the literal "Dropbox", not the cloudSyncerType read
                // from the arguments below.
                errorSolution = getString(R.string.syncerErrorSolutionRelink, "Dropbox");
            }
        }
        String cloudSyncerType = "Dropbox";
        Bundle args = getArguments();
        if (args != null) {
            // If the bundle exists but has no "cloudSyncerType" key, getString returns null and
            // the description is formatted with the text "null".
            cloudSyncerType = args.getString("cloudSyncerType");
        }
        View view = inflater.inflate(R.layout.dialog_syncer_error, container);
        // errorType is formatted with %s, so the text of the enum's toString() appears after the
        // label.
        Spannable errorType1 = new SpannableString(String.format("%s %s", getString(R.string.syncerErrorType), errorType));
        // The bold span runs from 0 to the label's length, so only the label is bold. For example,
        // a 5-character label bolds indices 0–4, while the space and value stay normal.
        errorType1.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.syncerErrorType).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        Spannable errorDetails1 = new SpannableString(String.format("%s %s", getString(R.string.syncerErrorDetails), errorDetails));
        errorDetails1.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.syncerErrorDetails).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        Spannable errorSolution1 = new SpannableString(String.format("%s %s", getString(R.string.syncerErrorSolution), errorSolution));
        errorSolution1.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.syncerErrorSolution).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView) view.findViewById(R.id.tvSyncerErrorDesc)).setText(getString(R.string.syncerErrorDesc, cloudSyncerType));
        ((TextView) view.findViewById(R.id.tvSyncerErrorType)).setText(errorType1);
        ((TextView) view.findViewById(R.id.tvSyncerErrorDetails)).setText(errorDetails1);
        ((TextView) view.findViewById(R.id.tvSyncerErrorSolution)).setText(errorSolution1);
        view.findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());
        return view;
    }
}
