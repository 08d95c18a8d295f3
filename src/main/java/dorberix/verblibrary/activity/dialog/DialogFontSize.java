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
 * Activity class to set the font size of the editor window.
 *
 */
public class DialogFontSize extends DialogFragment {

    /**
     * First method that is called when the dialog is started.
     *
     * @param savedInstanceState {@link Bundle}
     * @return {@link Dialog}
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get font size from preferences.
        final float fontSize = this.getArguments().getFloat("fontSize");

        // Determine the current index.
        int currentIndex = 1;
        // The stored size is matched exactly against the known sizes; when nothing matches, index
        // 1 (medium) is preselected.
        for (int i = 0; i < Constant.DIALOG_FONTSIZE_SIZES.length; i++) {
            if (fontSize == Constant.DIALOG_FONTSIZE_SIZES[i]) {
                currentIndex = i;
                break;
            }
        }

        // Font size dialog items.
        final String[] items = new String[]{
            this.getString(R.string.small),
            this.getString(R.string.medium),
            this.getString(R.string.large)
        };

        // Named font size settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.selectFontSize);
        // Item positions must stay in step with DIALOG_FONTSIZE_SIZES, because the chosen index
        // selects the size from that array.
        builder.setSingleChoiceItems(items, currentIndex, new DialogInterface.OnClickListener() {
            /**
             * Callback which occurs when the user wants to change the font size.
             *
             * @param dialog Parent dialog (parent of parent). Not required.
             * @param which Index of the context dialog selected element.
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This compares the stored font size with the item index, not with the chosen
                // size, so the check rarely prevents a rewrite; saving the same size again does no
                // harm.
                if (fontSize != which) {

                    // Toast notification.
                    Toast.makeText(
                        DialogFontSize.this.getDialog().getContext(),
                        DialogFontSize.this.getString(R.string.setFontSizeTo, items[which]),
                        Toast.LENGTH_SHORT
                    ).show();

                    // Set the font size itself.
                    float newFontSize = Constant.DIALOG_FONTSIZE_SIZES[which];
                    // The new size goes into the default preferences under "prefFontSize"; apply
                    // writes asynchronously, so this dialog does not refresh the editor itself.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DialogFontSize.this.getDialog().getContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putFloat("prefFontSize", newFontSize);
                    editor.apply();
                }

                // Any selection closes the dialog at once, without needing a confirm button.
                DialogFontSize.this.dismiss();
            }
        });

        // Set the negative (cancel) button.
        builder.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Cancelling leaves the stored preference unchanged.
                    DialogFontSize.this.dismiss();
                }
            }
        );

        // Return the dialog.
        return builder.create();
    }
}
