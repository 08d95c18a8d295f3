package dorberix.verblibrary.activity.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import dorberix.verblibrary.R;
import dorberix.verblibrary.activity.EditorActivityBase;
import dorberix.verblibrary.utility.Constant;
import dorberix.verblibrary.utility.StringUtility;
import dorberix.verblibrary.utility.Validator;

/**
 * Activity class which then opens the Android system save file dialog.
 *
 */
public class DialogManageFileFolder extends DialogFragment {

    /**
     * Helper function which typecasts the dialog's parent activity.
     *
     * @return {@link EditorActivityBase}
     */
    private EditorActivityBase getEditorActivity() {
        // The instanceof check makes a null activity or a foreign host both return null instead of
        // throwing.
        FragmentActivity activity = this.getActivity();
        if (activity instanceof EditorActivityBase) {
            return (EditorActivityBase) activity;

        } else {
            return null;
        }
    }

    /**
     * First method that is called when the dialog is started.
     *
     * @param inflater           {@link LayoutInflater}
     * @param container          {@link ViewGroup}
     * @param savedInstanceState {@link Bundle}
     * @return {@link View}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_manage_file_folder, container);

        // Method call on underlying Activity.
        EditorActivityBase editorActivity = getEditorActivity();

        // The editor is looked up once, when the view is built; the click handler uses that
        // captured reference.
        final EditText etSubfolder = v.findViewById(R.id.etSubfolder);

        // Read subfolder from preferences.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // A stored value equal to the bare separator is treated as no subfolder, and the box is
        // left empty.
        String subfolder = prefs.getString("prefManageFilesFolder", null);

        // Prefill the text box.
        if (subfolder != null && !subfolder.equals(Constant.CHARACTER_SEPARATOR)) {
            etSubfolder.setText(subfolder);
        }

        // Click handler for the "Choose file" button.
        Button btnChooseFile = v.findViewById(R.id.btnChooseFile);
        // Without an editor host there is nothing to open, so the dialog just closes.
        btnChooseFile.setOnClickListener(view -> {
            if (editorActivity == null) { dismiss(); return; }

            // Trim and slash.
            String sub = etSubfolder.getText().toString().trim();
            // Backslashes become the separator and slashes are trimmed before one trailing
            // separator is added; for example " \docs\ " becomes "docs/". An empty entry becomes
            // just the separator.
            sub = sub.replace(Constant.CHARACTER_BACKSLASH, Constant.CHARACTER_SEPARATOR).trim();
            sub = StringUtility.trimSlash(sub);

            // Concat trailing slash.
            if (!sub.endsWith(Constant.CHARACTER_SEPARATOR)) {
                sub += Constant.CHARACTER_SEPARATOR;
            }

            // The dialog closes before validation, so an invalid name ends in a toast and the user
            // must reopen the dialog.
            dismiss();

            // Check if the name is valid.
            if (Validator.isValidSubfolderName(sub)) {
                // Store the subfolder for later use.
                SharedPreferences.Editor editor = prefs.edit();
                // Only a valid subfolder is saved, so the stored value always passed the
                // validator.
                editor.putString("prefManageFilesFolder", sub);
                editor.apply();

                // Show system dialog.
                editorActivity.showSystemFileDialog();

            } else {
                // Choosen subfolder name was invalid.
                Toast.makeText(
                        getActivity(),
                        getString(R.string.invalidSubfolderName),
                        Toast.LENGTH_LONG)
                    .show();
            }
        });

        // Click handler for the "Cancel" button.
        Button btnCancel = v.findViewById(R.id.btnCancel);
        // Cancel keeps the stored subfolder unchanged.
        btnCancel.setOnClickListener((View view) -> this.dismiss());

        return v;
    }
}
