package dorberix.verblibrary.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.verblibrary.R;
import dorberix.verblibrary.utility.Constant;

/**
 * Activity class to set the font style of the editor window.
 *
 */
public class DialogFontStyle extends DialogFragment {

    /**
     * First method that is called when the dialog is started.
     *
     * @param savedInstanceState {@link Bundle}
     * @return {@link Dialog}
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get font family (style) from preferences.
        final int fontStyle = this.getArguments().getInt("fontStyle");

        // Determine the current index.
        int currentIndex = 1;
        // The stored style is matched against the known styles; when nothing matches, index 1
        // (monospace) is preselected.
        for (int i = 0; i < Constant.DIALOG_FONTSTYLE_STYLES.length; i++) {
            if (fontStyle == Constant.DIALOG_FONTSTYLE_STYLES[i]) {
                currentIndex = i;
                break;
            }
        }

        // Font style dialog items.
        final String[] items = new String[]{
            this.getString(R.string.fontDefault),
            this.getString(R.string.fontMonospace)
        };

        // Named font style settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.selectFontStyle);
        // Item order must match DIALOG_FONTSTYLE_STYLES, because the chosen index selects the
        // style value from that array.
        builder.setSingleChoiceItems(items, currentIndex, new DialogInterface.OnClickListener() {

            /**
             * Callback which occurs when the user wants to change the font style.
             *
             * @param dialog Parent dialog (parent of parent). Not required.
             * @param which Index of the context dialog selected element.
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // This compares the stored style value with the item index, so the preference can
                // be rewritten with its current value; doing so has no side effect.
                if (fontStyle != which) {

                    // Toast notification.
                    Toast.makeText(
                        DialogFontStyle.this.getDialog().getContext(),
                        DialogFontStyle.this.getString(R.string.setFontStyleTo, items[which]),
                        Toast.LENGTH_SHORT
                    ).show();

                    // Set the font style itself.
                    int newFontStyle = Constant.DIALOG_FONTSTYLE_STYLES[which];
                    // The style is stored as "prefFontFamily", a different key from the argument
                    // name "fontStyle".
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DialogFontStyle.this.getDialog().getContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("prefFontFamily", newFontStyle);
                    editor.apply();
                }

                // Any selection closes the dialog right away.
                DialogFontStyle.this.dismiss();
            }
        });

        // Set the negative (cancel) button.
        builder.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Cancelling leaves the stored style unchanged.
                    DialogFontStyle.this.dismiss();
                }
            }
        );

        // Return the dialog.
        return builder.create();
    }
}
