/*
 * Terms dialog with a single way out: the accept button writes the acceptance flag to the default
 * shared preferences and then dismisses the dialog.
 */
package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import dorberix.anoclite.R;

/**
 * Asks the user on first start to accept the terms of use; accepting stores prefIsAcceptTermsOfUse.
 */
public class DialogTermsOfUse extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_terms_of_use, container);
        // Not cancelable, so back or a tap outside cannot close it without accepting.
        setCancelable(false);

        view.findViewById(R.id.btnAccept).setOnClickListener(v -> {
            // apply writes asynchronously; the dismiss right after does not wait for the disk.
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putBoolean("prefIsAcceptTermsOfUse", true).apply();
            dismiss();
        });

        return view;
    }
}
