package dorberix.anoclite.activity.async.action;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.exception.ConnectException;
import dorberix.verblibrary.filesystem.Filesystem;
import dorberix.verblibrary.utility.Constant;

/**
 * @class PlotDownloadHelper
 * 
 * Downloads the plot images listed in the command output
 */
public class PlotDownloadHelper {

    private final String TAG = "PlotDownloadHelper";

    public PlotDownloadHelper() {
        
    }

    /**
     * Recreates or clears the project folder, then fetches each file named on a token line of the
     * output. Each token line ends at a newline or at the end of the output.
     */
    public void downloadPlots(IRemote remote, File rootFolder, String projectName, String userName,
            String output) throws ConnectException {

        String fullPathProjectName = rootFolder.getAbsolutePath() + File.separator + projectName;

        File projectRoot = new File(fullPathProjectName);

        if (projectRoot.exists() == false) {

            // The project folder may not exist yet for a project generated for the first time.
            projectRoot.mkdirs();
        } else {

            // Delete existing PNG's
            Filesystem.getInstance().cleanDirectory(projectRoot, ".png");
        }

        int index = output.indexOf("__octavus_output_token");

        while (index != -1) {

            // Read the file name
            int end = output.indexOf(Constant.CHARACTER_NEWLINE, index);
            String line = output.substring(index, end == -1 ? output.length() : end);

            String entry[] = line.split(Constant.CHARACTER_EQUAL);

            // Create line with the remote file and local folder entry
            if (entry.length == 2) {

                String remoteFileName = entry[1].trim();

                String remoteFullName = Constant.SERVER_ADDRESS + "/octavus/output"
                        + File.separator + userName + File.separator + remoteFileName;

                String localFullName = fullPathProjectName + File.separator + remoteFileName;

                File localFile = new File(localFullName);

                // File names come from the server output, so a name like ../x is rejected if it
                // resolves outside the project folder.
                if (isInsideFolder(projectRoot, localFile)) {

                    Log.d(TAG, "Get binary file: " + remoteFullName);

                    Log.d(TAG, "Local file: " + localFullName);

                    remote.getBinaryFile(remoteFullName, localFile);
                } else {

                    Log.e(TAG, "Skip file outside of the project folder: " + remoteFileName);
                }
            }

            // Get the next line (if any)
            index++;
            index = output.indexOf("__octavus_output_token", index);

        }

    }

    /**
     * Compares canonical paths so dot-dot segments and links are resolved first; an I/O error
     * counts as outside.
     */
    private boolean isInsideFolder(File folder, File file) {

        try {

            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();

            // The trailing separator stops a sibling such as proj2 matching the folder proj.
            return filePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {

            return false;
        }
    }
}
