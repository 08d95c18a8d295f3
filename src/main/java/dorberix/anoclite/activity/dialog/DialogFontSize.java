/*
 * Shows a single-choice list of three size names. Choosing one shows a toast, stores the matching
 * value from DIALOG_FONTSIZE_SIZES as the float preference "prefFontSize" and closes the dialog.
 * The "fontSize" argument picks which entry starts checked, and Cancel closes without writing
 * anything.
 */
package dorberix.anoclite.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import dorberix.anoclite.R;
import dorberix.anoclite.utility.Constant;

public class DialogFontSize extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The caller must pass arguments; a bundle without "fontSize" reads as 0.
        float fontsize = getArguments().getFloat("fontSize");
        // The order must match DIALOG_FONTSIZE_SIZES, since one index picks both the toast label
        // and the stored value.
        final String[] sizeNames = new String[] {getString(R.string.small), getString(R.string.medium), getString(R.string.large)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectFontSize);

        // Pre-selection uses exact float equality; a size not found in the table falls back to
        // DIALOG_FONTSIZE_DEFAULT.
        int idx = Constant.DIALOG_FONTSIZE_DEFAULT;
        for (int i=0; i<Constant.DIALOG_FONTSIZE_SIZES.length; ++i) {
            if (fontsize == Constant.DIALOG_FONTSIZE_SIZES[i]) {
                idx = i;
                break;
            }
        }

        builder.setSingleChoiceItems(sizeNames, idx, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (fontsize != which) {
                    Toast.makeText(getDialog().getContext(), getString(R.string.setFontSizeTo, sizeNames[which]), Toast.LENGTH_SHORT).show();

                    // "which" is the clicked position, so the third name stores
                    // DIALOG_FONTSIZE_SIZES[2].
                    float newFontSize = Constant.DIALOG_FONTSIZE_SIZES[which];

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getDialog().getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("prefFontSize", newFontSize);
                    // apply writes in the background; code that reads "prefFontSize" sees the new
                    // value through the shared preferences.
                    editor.apply();
                }

                dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return builder.create();
    }


}
