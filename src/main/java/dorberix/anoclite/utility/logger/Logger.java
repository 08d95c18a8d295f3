/*
 * Sends each message to logcat and, when the static LogConfig enables it, appends a timestamped
 * line to a rolling set of files in the configured directory. A lock file named from the template
 * holds the index of the current file. Each write goes to that file, moves the index on once the
 * file is over the size limit, and deletes the file that is maxFileCount indices behind. All file
 * writes run under one static lock, so counter updates from concurrent calls don't interleave.
 * getLastFile and reset use the directory from AppFile and the fixed log_ names instead of the
 * config.
 */
package dorberix.anoclite.utility.logger;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.Constant;

public class Logger implements ILogger {

    private static final String TAG = "Logger";
    /**
     * Public and read on every call, so LogManager.setConfig takes effect at the next write; this
     * default turns file output off, so until then only logcat receives messages.
     */
    public static LogConfig logConfig = new LogConfig(false);
    /**
     * Static, so the lock is shared by every Logger instance and not only this one.
     */
    private static final Object syncObject = new Object();
    private final boolean isEnabled;

    public Logger() {
        this.isEnabled = true;
    }

    /**
     * Takes frame 4 as the code that called the public logging method, which holds only while this
     * runs directly inside that method; the simple name is the text after the last dot, so
     * a.b.Outer$Inner gives Outer$Inner. A short trace or any exception gives n/a.
     */
    private String getCallingClass() {
        String className = "n/a";
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            if (trace.length > 4) {
                className = trace[4].getClassName().substring(trace[4].getClassName().lastIndexOf(".") + 1);
            }
        } catch (Exception ignored) {
        }

        return className;
    }

    /**
     * Reads the current file index from the lock file, or creates that file with 0 when it is
     * absent; unparsable content also gives 0. With the template log_%s.txt the lock file is
     * log_lock.txt.
     */
    private int getLockContent(File app, String fileNameTemplate) {
        String lockPath = app.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String.format(fileNameTemplate, "lock");
        File lockFile = new File(lockPath);
        int lockFileCounter = 0;
        if (lockFile.exists()) {
            byte[] contentBytes = read(lockFile);
            if (contentBytes != null) {
                try {
                    lockFileCounter = Integer.parseInt(new String(contentBytes, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Log.e(TAG, "[writeRollingFile] Could not parse lock file.");
                }
            }
        } else {
            write(lockFile, lockFileCounter + "", false);
        }
        return lockFileCounter;
    }

    /**
     * Sizes the buffer to the file length and reads once; a null file or a read error gives null.
     */
    private static byte[] read(File file) {
        if (file == null) {
            return null;
        }

        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            //noinspection ResultOfMethodCallIgnored
            inputStream.read(bytes);
        } catch (Exception e) {
            Log.e(TAG, "[read] Can't read file " + file.getAbsolutePath());
            return null;
        }

        return bytes;
    }

    /**
     * A false isAppending creates or truncates the file; a null file or line does nothing, and
     * write errors are only logged to logcat.
     */
    public static void write(File file, String line, boolean isAppending) {
        if (file == null || line == null) {
            return;
        }

        try (OutputStream bufferedOutputStream = new BufferedOutputStream(
                new FileOutputStream(file, isAppending))) {

            byte[] lineBytes = line.getBytes(StandardCharsets.UTF_8);
            bufferedOutputStream.write(lineBytes);
        } catch (Exception e) {
            Log.e(TAG, "[write] Can't write file");
        }
    }

    /**
     * Reading the counter, writing the line, rolling over and deleting the oldest file all run
     * under syncObject, so they act as one step across threads.
     */
    private void write(String fileNameTemplate, String line) {
        synchronized (syncObject) {
            if (logConfig.getAppDir() != null) {

                String lockPath = logConfig.getAppDir().getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String.format(fileNameTemplate, "lock");
                File lockFile = new File(lockPath);
                int lockFileCounter = 0;
                if (lockFile.exists()) {
                    byte[] contentBytes = read(lockFile);
                    if (contentBytes != null) {
                        try {
                            lockFileCounter = Integer.parseInt(new String(contentBytes, StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            Log.e(TAG, "[writeRollingFile] Could not parse lock file.");
                        }
                    }
                } else {
                    write(lockFile, lockFileCounter + "", false);
                }

                // The current index picks the file: with counter 2 and template log_%s.txt the
                // line goes to log_2.txt.
                String logPath = logConfig.getAppDir().getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String.format(fileNameTemplate, "" + lockFileCounter);
                File logFile = new File(logPath);
                // Appends only when the file already exists, and otherwise starts a new one.
                write(logFile, line, logFile.exists());

                // Rollover is checked after the write, so the file that crosses the limit keeps
                // the line that crossed it: with a limit of 1000 and a file at 990 bytes, a
                // 30-byte line makes 1020, and the lock becomes 3 for the next call.
                if (logFile.length() > logConfig.getMaxSizeInBytes()) {
                    Log.i(TAG, "[writeRollingFile] Rollover to " + (lockFileCounter + 1) + " since " + logFile.length() + " > " + logConfig.getMaxSizeInBytes());
                    write(lockFile, (lockFileCounter + 1) + "", false);
                }

                // Uses the counter from before any rollover: at counter 5 with maxFileCount 3,
                // index 2 is deleted, so files 3 to 5 remain.
                if (lockFileCounter - logConfig.getMaxFileCount() >= 0) {
                    String oldestLogPath = logConfig.getAppDir().getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String.format(fileNameTemplate, "" + (lockFileCounter - logConfig.getMaxFileCount()));
                    File old = new File(oldestLogPath);
                    if (old.exists()) {
                        Log.i(TAG, "[writeRollingFile] Remove oldest file with index " + (lockFileCounter - logConfig.getMaxFileCount()));
                        //noinspection ResultOfMethodCallIgnored
                        old.delete();
                    }
                }
            } else {
                Log.e(TAG, "[writeRollingFile] Could not get root path for log file.");
            }
        }
    }

    @Override
    public void debug(String message) {
        // Any Exception, including one from file handling, is caught here, so a logging call
        // doesn't throw it to the caller.
        try {
            Log.d(getCallingClass(), message);
            // getCallingClass is called again here at the same stack depth, so it names the same
            // caller as the logcat tag.
            String text = new Date() + " [DEBUG] " + getCallingClass() + ": " + message;

            if (logConfig.isFileLogEnabled()) {
                write(logConfig.getFileNameTemplate(), text + "\n");
            }
        } catch (Exception ignored) {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public void error(Exception e, String message) {
        try {
            // The exception goes to logcat with its stack trace, but the file line holds only its
            // toString text.
            Log.e(getCallingClass(), message, e);
            String text = new Date() + " [ERROR] " + getCallingClass() + ": " + message + ". " + e;

            if (logConfig.isFileLogEnabled()) {
                write(logConfig.getFileNameTemplate(), text + "\n");
            }
        } catch (Exception ignored) {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public void error(String message) {
        try {
            Log.e(getCallingClass(), message);
            String text = new Date() + " [ERROR] " + getCallingClass() + ": " + message;

            if (logConfig.isFileLogEnabled()) {
                write(logConfig.getFileNameTemplate(), text + "\n");
            }
        } catch (Exception ignored) {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public void error(Throwable t, String message) {
        try {
            Log.e(getCallingClass(), message, t);
            String text = new Date() + " [ERROR] " + getCallingClass() + ": " + message + ". " + t;

            if (logConfig.isFileLogEnabled()) {
                write(logConfig.getFileNameTemplate(), text + "\n");
            }
        } catch (Exception ignored) {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public File getLastFile() {
        try {
            // The lookup reads the lock file, and creates it with index 0 if it is missing. It
            // returns the path for that index whether or not the file exists.
            File app = AppFile.getAppDir(AnocApplication.getAppContext());
            if (app == null) {
                return null;
            }

            int lockContent = getLockContent(app, "log_%s.txt");
            String lastLogPath = app.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String.format("log_%s.txt", lockContent + "");

            return new File(lastLogPath);
        } catch (Exception ignored) {
            Log.e(TAG, "Could not get last file.");
        }
        return null;
    }

    @Override
    public void info(String message) {
        try {
            Log.i(getCallingClass(), message);
            String text = new Date() + " [INFO] " + getCallingClass() + ": " + message;

            if (logConfig.isFileLogEnabled()) {
                write(logConfig.getFileNameTemplate(), text + "\n");
            }
        } catch (Exception ignored) {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public void reset() {
        File app = AppFile.getAppDir(AnocApplication.getAppContext());
        if (app == null) {
            return;
        }

        // The filter also matches log_lock.txt, so the index counter is deleted too and numbering
        // restarts at 0 on the next write.
        File[] matchingFiles = app.listFiles((dir, name) -> name.startsWith("log_") && name.endsWith(".txt"));
        if (matchingFiles != null) {
            Arrays.stream(matchingFiles).forEach(file -> {
                        if (file.exists() && file.isFile()) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                    }
            );
        }
    }

    @Override
    public void warn(Exception e, String message) {
        try {
            // Like the Exception error overload, this passes the exception to logcat but writes
            // only its toString text to the file.
            Log.w(getCallingClass(), message, e);
            String text = new Date() + " [WARN] " + getCallingClass() + ": " + message + ". " + e;

            if (logConfig.isFileLogEnabled()) {
                write(logConfig.getFileNameTemplate(), text + "\n");
            }
        } catch (Exception ignored) {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public void warn(String message) {
        try {
            Log.w(getCallingClass(), message);
            String text = new Date() + " [WARN] " + getCallingClass() + ": " + message;

            if (logConfig.isFileLogEnabled()) {
                write(logConfig.getFileNameTemplate(), text + "\n");
            }
        } catch (Exception ignored) {
            Log.e(TAG, "Could not write log.");
        }
    }
}
