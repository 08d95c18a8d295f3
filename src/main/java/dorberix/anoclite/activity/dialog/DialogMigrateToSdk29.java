/*
 * Copies the app's folder from the storage location saved in the prefExternalStorageLocation
 * preference into the app-specific external files directory. Clicking the button starts the copy
 * on a background thread, then deletes the preference and closes the dialog on the UI thread. With
 * no saved location or no target directory, it just closes.
 */
package dorberix.anoclite.activity.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import dorberix.anoclite.R;
import dorberix.anoclite.system.ISystemInformation;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.FileUtility;

public class DialogMigrateToSdk29 extends androidx.fragment.app.DialogFragment {
    private final String TAG;

    public DialogMigrateToSdk29() {
        TAG = "DialogToSdk29";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        View dialogView = inflater.inflate(R.layout.dialog_migrate_sdk_29, container);
        ISystemInformation systemInformation = SystemInformation.getInstance();
        ((TextView)dialogView.findViewById(R.id.tvMessage)).setText(String.format(getString(R.string.settings_dialog_migrate_title), "Android/data/"+systemInformation.getApplicationId()+"/files"));
        dialogView.findViewById(R.id.btnMigrate).setOnClickListener(v1 -> {
            Context context = getContext();
            // A click can arrive after the fragment is detached, when getContext returns null;
            // nothing is done then.
            if(context == null)
                return;
            SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            String sourcePath = sharedPreferences.getString("prefExternalStorageLocation", null);
            if(sourcePath != null){
                // Ensures a separator before the root folder name, so a saved /storage becomes
                // /storage/ followed by the root folder name.
                if(sourcePath.endsWith(File.separator) == false)
                    sourcePath += File.separator;
                File sourceFolder = new File(sourcePath + systemInformation.getApplicationRootFolderName());
                File targetFolder = context.getExternalFilesDir(null);
                // getExternalFilesDir returns null when shared storage is unavailable; the dialog
                // then closes without copying.
                if(targetFolder == null){
                    dismiss();
                    return;
                }
                Log.i(TAG, "Move from: " + sourceFolder.getAbsolutePath() + " to: " + targetFolder.getAbsolutePath());
                // Replacing the button with the progress bar keeps a second click from starting
                // another copy thread.
                dialogView.findViewById(R.id.btnMigrate).setVisibility(View.GONE);
                dialogView.findViewById(R.id.pbMigrate).setVisibility(View.VISIBLE);
                // Copy in the background, then close the dialog on the UI thread
                Thread thread = new Thread(() -> {
                    FileUtility.copyFiles(sourceFolder, targetFolder);
                    sharedPreferences.edit().remove("prefExternalStorageLocation").apply();
                    // Checked because the fragment may have been detached while the worker thread
                    // was copying.
                    Activity activity = getActivity();
                    if(activity != null)
                        activity.runOnUiThread(this::dismiss);
                });
                thread.start();
            }else {
                dismiss();
            }
        });
        return dialogView;
    }
}
