package dorberix.anoclite.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dorberix.anoclite.exception.ApplicationException;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class Zipper {

	private static final ILogger logger = LogManager.getLogger();

    /**
     * Creates a .zip file with the files in the passed in folderToZip File object.
     *
     * @param folderToZip The File object representing the folder.
     * @param writeTo The file to write to.
     * @return True if a .zip-file has been created.
     */
    public boolean createZipFile(File folderToZip, File writeTo) {
        if (folderToZip.isDirectory()) {
            File[] files = folderToZip.listFiles();
            return createZipFile(files, writeTo);
        }
        return false;
    }

    /**
     * Creates a .zip file with the files in the passed in array. Max size is 40MB.
     *
     * @param files An array of File objects.
     * @param writeTo The file to write to.
     * @return True if a .zip-file has been created.
     */
    public boolean createZipFile(File[] files, File writeTo) {
        ZipOutputStream outputStream = null;
        try {
            // An existing target is replaced by an empty file before the stream opens.
            if (writeTo.exists()) {
                writeTo.delete();
                writeTo.createNewFile();
            }
            outputStream = new ZipOutputStream(new FileOutputStream(writeTo.getAbsolutePath()));
            // A null pathLevel gives top-level entries their bare names.
            processZipFiles(files, null, 0, 0, outputStream);
            return true;
        } catch (ApplicationException e) {
            logger.warn("[createZipFile] Could no create zip file.");
            if (writeTo.exists()) {
                writeTo.delete();
            }
        } catch (IOException ioe) {
            logger.error("[createZipFile] Could no create zip file.");
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    logger.error("Could not close stream.");
                }
            }
        }
        return false;
    }

    /**
     * Writes the files of the passed in folder to the zip stream, descending into subfolders.
     *
     * @param folderToZip The folder whose files are added.
     * @param pathLevel The entry path prefix for the files.
     * @param level Keeps track of the recursion depth.
     * @param totalCount The bytes written to the archive so far.
     * @param zipFile The zip stream to write to.
     * @return The bytes written to the archive so far.
     * @throws ApplicationException If the total size exceeds 40MB.
     */
    private int processZipFiles(File folderToZip, String pathLevel, int level, int totalCount, ZipOutputStream zipFile) throws ApplicationException {
        File[] files = folderToZip.listFiles();
        return processZipFiles(files, pathLevel, level, totalCount, zipFile);
    }

    /**
     * Writes each file of the array to the zip stream, descending into directories.
     * A file that cannot be opened is skipped; a read or write error while copying fails the archive.
     *
     * @param files The files to add.
     * @param pathLevel The entry path prefix for the files.
     * @param level Keeps track of the recursion depth.
     * @param totalCount The bytes written to the archive so far.
     * @param zipFile The zip stream to write to.
     * @return The bytes written to the archive so far.
     * @throws ApplicationException If the total size exceeds 40MB.
     */
    private int processZipFiles(File[] files, String pathLevel, int level, int totalCount, ZipOutputStream zipFile) throws ApplicationException {
        if (files == null) return totalCount;

        byte[] buffer = new byte[1024];
        int count;

        for (File file : files) {
            if(file.exists()) {
                if (file.isFile()) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                        zipFile.putNextEntry(new ZipEntry(pathLevel == null ? file.getName() : pathLevel + File.separator + file.getName()));
                        while ((count = fis.read(buffer)) > 0) {
                            zipFile.write(buffer, 0, count);
                            totalCount += count;

                            // ZIP_ERROR_FILESIZE is 41943040 bytes; the check runs after each
                            // 1024-byte chunk, so the archive can exceed the limit by up to one
                            // chunk before failing.
                            if (totalCount > Constant.ZIP_ERROR_FILESIZE) {
                                logger.error("Length of input file '" + file.getName() + "' exceeds 41943040KB. Canceling process.");
                                throw new ApplicationException("Zip size too big.", Constant.STATUS_ZIP_PROCESSING); // Force an error.
                            } else if (totalCount > Constant.ZIP_WARN_FILESIZE) {
                                logger.warn("Length of input file '" + file.getName() + "' exceeds " + Constant.ZIP_WARN_FILESIZE + " KB. Continue.");
                            }
                        }
                        zipFile.closeEntry();
                    } catch (IOException ioe) {
                        logger.error("Could not create zip file.");
                        // A file that cannot be opened is skipped; an entry already begun fails the archive.
                        if (fis != null) throw new ApplicationException("Could not write zip entry.");
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                logger.error("Could not close stream.");
                            }
                        }
                    }
                } else {
                    logger.info("The input for the .zip is a directory: " + file.getAbsolutePath() + ".");
                    // Subfolder entries get the folder name as prefix, e.g. "sub/file.txt".
                    String newPath = pathLevel == null ? file.getName() : pathLevel + File.separator + file.getName();
                    totalCount = processZipFiles(file, newPath, level + 1, totalCount, zipFile);
                }
            }
        }
        return totalCount;
    }
}
