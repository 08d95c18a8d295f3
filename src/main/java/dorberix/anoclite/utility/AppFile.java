/*
 * Finds the app's private folder on external storage, logging and returning null when the system
 * reports none.
 */
package dorberix.anoclite.utility;

import android.content.Context;

import java.io.File;

import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class AppFile {
    private final static ILogger logger = LogManager.getLogger();

    public static File getAppDir(Context context) {

        // Passing null asks for the root of the app's external files folder, not a typed
        // subfolder.
        File extFileDir = context.getExternalFilesDir(null);

        if (extFileDir == null) {
            logger.warn("[getAppDir] Could not get app folder.");

            // Callers must check for null; Initializer skips filesystem setup in that case.
            return null;
        }

        return extFileDir;
    }
}
