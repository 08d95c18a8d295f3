/*
 * Copies folder trees and writes byte arrays to files, logging failures instead of throwing to
 * callers. copyFiles checks both folders, then copyDirectory checks them again and hands off to
 * copyDirectoryImpl. That method walks one level and, for each subfolder, calls copyDirectory
 * again, so the two private methods recurse together. Single files are copied through file
 * channels by copySingleFile, whose failure stops the rest of the walk.
 */
package dorberix.anoclite.utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class FileUtility {

    private final static ILogger logger = LogManager.getLogger();

    /**
     * The target is created before the source is checked, so it may exist even when the copy then
     * fails.
     */
    private static void copyDirectory(File sourceLocation, File targetLocation) throws Exception {
        if (!targetLocation.exists()) {
            targetLocation.mkdirs();
        }

        if (!sourceLocation.exists()) {
            throw new Exception("[copyDirectory] sourceDir does not exist.");
        }

        // Rejects a plain file on either side, since listing and nesting need folders.
        if (sourceLocation.isFile() || targetLocation.isFile()) {
            throw new Exception("[copyDirectory] Either sourceDir or destDir is not a directory");
        }
        copyDirectoryImpl(sourceLocation, targetLocation);
    }

    private static void copyDirectoryImpl(File sourceLocation, File targetLocation) throws Exception {
        File[] files = sourceLocation.listFiles();

        // listFiles gives null for a folder that cannot be read; it is only logged, and that
        // folder is then skipped without an error.
        if (files == null) {
            logger.warn("[copyDirectoryImpl] Can't access folder: " + sourceLocation + ".");
        }

        if (files != null && files.length > 0) {

            for (File source : files) {

                if (source.isDirectory()) {

                    File directory = new File(targetLocation, source
                            .getName());

                    // Creates the subfolder ahead of the recursive call; copyDirectory would also
                    // create it through mkdirs if this failed.
                    directory.mkdir();

                    copyDirectory(source, directory);
                } else {
                    copySingleFile(source,
                            new File(targetLocation, source
                                    .getName()));
                }
            }
        }
    }

    /**
     * Public entry point: both folders must be non-null and already exist, or the copy is skipped
     * with one error log. Errors thrown during the copy are caught and logged, so the caller
     * cannot tell a partial copy from a full one.
     */
    public static void copyFiles(File sourceFolder, File targetFolder) {

        if (sourceFolder != null && sourceFolder.exists() && targetFolder != null && targetFolder.exists()) {

            try {
                FileUtility.copyDirectory(sourceFolder, targetFolder);
            } catch (Exception e) {
                logger.error(e, "[copyFiles] Could not copy file: " + e.getMessage());
            }

        } else
            logger.error("[copyFiles] Invalid folders: " + sourceFolder + ", " + targetFolder + ".");
    }

    private static void copySingleFile(File source, File destination) throws Exception {

        FileChannel src = null;
        FileChannel dst = null;

        // A failure to create the file is only logged; opening the output stream below then either
        // creates it or fails into the catch.
        if (!destination.exists()) {
            try {
                destination.createNewFile();
            } catch (IOException ex) {
                logger.error("[copySingleFile] Could not create new file.");
            }
        }

        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(destination).getChannel();

            // Copies from position 0 for the whole source length in one channel transfer, with no
            // loop over smaller chunks.
            src.transferTo(0, src.size(), dst);
        }
        catch (Exception e) {
            // Any failure here is rethrown with a fixed message and without the original cause, so
            // copyFiles logs only this text.
            throw new Exception("[copySingleFile] Could not copy file.");
        }
        finally {
            // Each channel is closed in its own try, so a failure closing the source still lets
            // the destination be closed.
            if (src != null) {
                try {
                    src.close();
                } catch (IOException ex) {
                    logger.error("[copySingleFile] Could not close source.");
                }
            }
            if (dst != null) {
                try {
                    dst.close();
                } catch (IOException ex) {
                    logger.error("[copySingleFile] Could not close destination.");
                }
            }
        }
    }

    /**
     * Replaces the file's content with the given bytes. A null file or null content returns
     * without writing or logging. Write errors are logged and not rethrown.
     */
    public static void write(File file, byte[] content)
    {
        if (file == null)
            return;

        if (content == null)
            return;

        logger.debug("[write] Write " + content.length +  " to " + file.getAbsolutePath());

        // try-with-resources closes the buffered stream, which flushes buffered bytes before the
        // file is closed.
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
            stream.write(content);
        } catch (Exception e) {
            logger.error("[write] Can't write file");
        }

    }

}
