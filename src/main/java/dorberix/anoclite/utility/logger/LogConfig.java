/*
 * Holds the settings Logger reads for file output: whether it is on, the target directory, a name
 * template with one %s slot, the size that triggers rollover and how many files are kept.
 */
package dorberix.anoclite.utility.logger;

import java.io.File;

public class LogConfig {

    private final boolean isFileLogEnabled;
    private int maxSizeInBytes;
    private String fileNameTemplate;
    private int maxFileCount;
    private File appDir;

    /**
     * Leaves the directory and template null and both limits zero; Logger checks the flag before
     * writing, so this form fits logcat-only logging.
     */
    public LogConfig(boolean isPersist) {
        this.isFileLogEnabled = isPersist;
    }

    public LogConfig(boolean isPersist, File appDir, String filename, int maxSizeInBytes, int maxFileCount) {
        this.isFileLogEnabled = isPersist;
        this.appDir = appDir;
        this.fileNameTemplate = filename;
        this.maxSizeInBytes = maxSizeInBytes;
        this.maxFileCount = maxFileCount;
    }

    public File getAppDir() {
        return appDir;
    }

    public String getFileNameTemplate() {
        return fileNameTemplate;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public int getMaxSizeInBytes() {
        return maxSizeInBytes;
    }

    public boolean isFileLogEnabled() {
        return isFileLogEnabled;
    }

}
