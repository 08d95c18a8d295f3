/*
 * Lets the user type the subfolder the file-system editor should use, prefilled with the last
 * saved value. On "choose file" the text is normalised to a separator-terminated path, closes the
 * dialog, and is then checked. A valid folder is stored under "prefManageFilesFolder" before the
 * host editor activity opens its file dialog; an invalid one only produces a toast.
 */
package dorberix.anoclite.activity.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.EditorActivityBase;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.StringUtility;
import dorberix.anoclite.utility.Validator;

/**
 * Let the user insert the subfolder to select with file system editor.
 */
public class DialogManageFileFolder extends DialogFragment {

    // Helpers
    private EditorActivityBase getEditorActivity() {
        // Returns the host only when it is an EditorActivityBase, so a different host yields null
        // rather than a ClassCastException.
        FragmentActivity fragmentActivity = getActivity();

        if(fragmentActivity instanceof EditorActivityBase) {
            return (EditorActivityBase) fragmentActivity;
        }

        return null;
    }

    // Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_manage_file_folder, container);
        // Captured once when the view is built; if it is null, the choose button only dismisses
        // the dialog.
        EditorActivityBase editorActivityBase = getEditorActivity();

        final EditText etSubfolder = view.findViewById(R.id.etSubfolder);

        // Restore previous inserted subfolder
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Reads the folder stored by the previous valid choice; no stored value leaves the field
        // empty.
        String lastFolder = preferences.getString("prefManageFilesFolder", null);
        // A stored value equal to Constant.CHARACTER_SEPARATOR alone is not shown, so the field
        // stays empty instead of showing a bare separator.
        if(lastFolder != null && !lastFolder.equals(Constant.CHARACTER_SEPARATOR))
            etSubfolder.setText(lastFolder);

        final View.OnClickListener onClickListener = v -> {
            if(editorActivityBase == null) {
                dismiss();
                return;
            }

            String subFolder = etSubfolder.getText().toString().trim();
            // Backslashes become Constant.CHARACTER_SEPARATOR, so "docs\notes" is handled the same
            // as docs + separator + notes before slashes are trimmed.
            subFolder = subFolder.replace(Constant.CHARACTER_BACKSLASH, Constant.CHARACTER_SEPARATOR);
            subFolder = subFolder.trim();
            subFolder = StringUtility.trimSlash(subFolder);

            // Whatever StringUtility.trimSlash returns gets exactly one trailing separator, which
            // is the form that gets validated and stored.
            if(!subFolder.endsWith(Constant.CHARACTER_SEPARATOR))
                subFolder += Constant.CHARACTER_SEPARATOR;

            // The dialog closes before validation, so it is gone in both the valid and the invalid
            // case.
            dismiss();

            // The preference is written only for a valid name, so an invalid entry never replaces
            // the value that prefills the field next time.
            if(Validator.isValidSubfolderName(subFolder)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("prefManageFilesFolder", subFolder);
                editor.apply();

                editorActivityBase.showSystemFileDialog();
                return;
            }

            Toast.makeText(getActivity(), getString(R.string.invalidSubfolderName), Toast.LENGTH_LONG).show();
        };

        view.findViewById(R.id.btnChooseFile).setOnClickListener(onClickListener);

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

        return view;
    }
}
