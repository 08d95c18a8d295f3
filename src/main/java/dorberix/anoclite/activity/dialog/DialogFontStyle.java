/*
 * Shows a single-choice list of the default and monospace font names. Choosing one shows a toast,
 * stores the matching value from DIALOG_FONTSTYLE_STYLES as the int preference "prefFontFamily"
 * and closes the dialog. The "fontStyle" argument picks which entry starts checked, and Cancel
 * closes without writing anything.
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

public class DialogFontStyle extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The caller must pass arguments; a bundle without "fontStyle" reads as 0.
        int fontstyle = getArguments().getInt("fontStyle");
        // The order must match DIALOG_FONTSTYLE_STYLES, since one index picks both the toast label
        // and the stored value.
        final String[] styleNames = new String[] {getString(R.string.fontDefault), getString(R.string.fontMonospace)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectFontStyle);

        // A style not found in DIALOG_FONTSTYLE_STYLES leaves DEFAULT_FONT_STYLE_INDEX checked.
        int idx = Constant.DEFAULT_FONT_STYLE_INDEX;
        for (int i=0; i<Constant.DIALOG_FONTSTYLE_STYLES.length; ++i) {
            if (fontstyle == Constant.DIALOG_FONTSTYLE_STYLES[i]) {
                idx = i;
                break;
            }
        }

        builder.setSingleChoiceItems(styleNames, idx, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (fontstyle != which) {
                    Toast.makeText(getDialog().getContext(), getString(R.string.setFontStyleTo, styleNames[which]), Toast.LENGTH_SHORT).show();

                    // "which" is the clicked position, so the second name stores
                    // DIALOG_FONTSTYLE_STYLES[1].
                    int newFontStyle = Constant.DIALOG_FONTSTYLE_STYLES[which];

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getDialog().getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("prefFontFamily", newFontStyle);
                    // apply writes in the background; code that reads "prefFontFamily" sees the
                    // new value through the shared preferences.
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
