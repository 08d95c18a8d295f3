/*
 * Offers share, rename or remove for a local project. Share zips the folder named by the
 * "project-name" argument into the cache directory and hands it to a chooser through a
 * FileProvider URI. Rename and remove open the same follow-up dialogs as the non-local version, in
 * the parent fragment manager.
 */
package dorberix.anoclite.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.Zipper;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Handles project (share, rename, delete).
 */
public class DialogProjectHandleLocal extends DialogFragment {

    // Fields
    private static final ILogger logger = LogManager.getLogger();

    // Helpers
    private void shareProject() {
        // Stays null when the dialog was created without arguments.
        String projectName = null;
        Bundle bundle = getArguments();

        if (bundle != null)
            projectName = bundle.getString("project-name");

        // Without the app directory there is no project folder to zip, so sharing stops after a
        // warning.
        File docDir = AppFile.getAppDir(AnocApplication.getAppContext());
        if (docDir == null) {
            logger.warn("App dir doesn't exist. Do nothing.");
            return;
        }

        // Local projects live under <appDir>/Local/<name>; for "Notes" this is
        // <appDir>/Local/Notes.
        File projectDirectory = new File(docDir.getAbsolutePath() + File.separator + "Local" + File.separator + projectName);
        File cacheDir = AnocApplication.getAppContext().getCacheDir();
        // The zip is named after the project folder in the cache directory, e.g.
        // <cacheDir>/Notes.zip, so sharing the same project again targets the same file.
        File zipFile = new File(cacheDir.getAbsolutePath() + File.separator + projectDirectory.getName() + ".zip");
        // If zipping fails nothing is shared; the error is only logged.
        if(!Injector.inject(Zipper.class).createZipFile(projectDirectory, zipFile)) {
            logger.error("[shareProject] Error while generating .zip file.");
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/zip");
        // The authority string must match a FileProvider declared in the manifest, and the zip
        // must lie within that provider's configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(
                AnocApplication.getAppContext(),
                "dorberix.anoclite.provider",
                zipFile);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Setting ClipData as well as EXTRA_STREAM lets the grant flags below apply to the URI
        // when the intent goes through the chooser.
        share.setClipData(ClipData.newRawUri("", uri));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A chooser titled with the share label lets the user pick the receiving app.
        startActivity(Intent.createChooser(share, getString(R.string.shareProject)));
    }

    // Lifecycle
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] choices = {getResources().getString(R.string.shareProject),
                getResources().getString(R.string.renameProject),
                getResources().getString(R.string.removeProject)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(choices, (dialog, which) -> {
            dismiss();

            FragmentManager fm = getParentFragmentManager();
            DialogFragment dialogFragment;
            String tag;

            // Share runs directly here and returns, because it needs no follow-up dialog.
            if(choices[which].equals(getResources().getString(R.string.shareProject))) {
                shareProject();
                return;
            }
            else if (choices[which].equals(getResources().getString(R.string.renameProject))) {
                dismiss();
                dialogFragment = new DialogRenameProject();
                tag = "dialog_rename_project";
            } else if (choices[which].equals(getResources().getString(R.string.removeProject))) {
                dismiss();
                dialogFragment = new DialogRemoveProject();
                tag = "dialog_remove_project";
            } else
                return;

            dialogFragment.show(fm, tag);
        });

        return builder.create();
    }
}
