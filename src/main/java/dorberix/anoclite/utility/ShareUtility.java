/*
 * Packs a project's result files and plot images into result.zip in the cache directory and offers
 * it through a share chooser. Files are picked by name from the project folder, the archive is
 * written by the Zipper obtained from Injector, and the receiving app reads it through a
 * FileProvider content URI.
 */
package dorberix.anoclite.utility;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class ShareUtility {

    private static final ILogger logger = LogManager.getLogger();

    public static void shareResult(AppCompatActivity activity, String projectName) {
        File appDir = AppFile.getAppDir(AnocApplication.getAppContext());
        if (appDir == null) {
            logger.warn("App dir doesn't exist. Do nothing.");
            return;
        }
        File baseFile = new File(appDir.getAbsolutePath() + File.separator + projectName);
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] baseFiles = baseFile.listFiles();
        if (baseFiles == null) {
            logger.warn("Files in base dir don't exist. Do nothing.");
            return;
        }

        List<File> listOfFilesToShare = new ArrayList<>();
        // Only top-level files are taken, and names match regardless of case, e.g. "Plot_1.PNG"
        // qualifies. Subfolders are ignored.
        for (File file : baseFiles) {
            if (file.isFile() && (file.getName().equalsIgnoreCase("result.txt")
                    || file.getName().equalsIgnoreCase("result.html")
                    || (file.getName().toLowerCase().startsWith("plot_") && file.getName().toLowerCase().endsWith(".png"))))
                listOfFilesToShare.add(file);
        }

        File tempDir = AnocApplication.getAppContext().getCacheDir();
        File zipFile = new File(tempDir.getAbsolutePath() + File.separator + "result.zip");

        // With no matching files the list is empty, and the archive is still created without
        // entries and shared.
        if (zipFile.exists()) zipFile.delete();
        Zipper zipper = Injector.inject(Zipper.class);
        boolean success = zipper.createZipFile(listOfFilesToShare.toArray(new File[0]), zipFile);
        if (success) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/zip");
            // The authority has to match a FileProvider declared for the app, or getUriForFile
            // throws.
            Uri contentUri = FileProvider.getUriForFile(AnocApplication.getAppContext(), "dorberix.anoclite.provider", zipFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Putting the URI in ClipData as well lets the grant flags below apply to it.
            shareIntent.setClipData(ClipData.newRawUri("", contentUri));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.shareProject)));
        } else {
            logger.error("[shareResult] Error while generating .zip file.");
        }
    }
}
