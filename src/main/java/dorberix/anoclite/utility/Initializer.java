/*
 * Prepares app startup state: points the filesystem at the external app folder and gives the
 * process a random six-digit client id.
 */
package dorberix.anoclite.utility;

import android.content.Context;

import java.io.File;
import java.util.Random;

import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.filesystem.IFilesystem;
import dorberix.anoclite.system.SystemInformation;

public class Initializer {

    public static void initialize(Context context) {
        File appDir = AppFile.getAppDir(context);

        // Without an external folder, filesystem setup is skipped, but the client id below is
        // still set.
        if (appDir != null) {
            IFilesystem filesystem = Filesystem.getInstance();
            filesystem.setRootFolder(appDir);

            // The root folder must be set before prepareRootFolder runs.
            filesystem.prepareRootFolder();
        }

        Random random = new Random();
        // nextInt(899999) gives 0 to 899998; adding 100000 gives 100000 to 999998, so the id
        // always has six digits. Each call picks a new id and replaces the old one.
        int clientId = random.nextInt(899999) + 100000;

        SystemInformation.getInstance().setClientId(clientId);
    }
}
