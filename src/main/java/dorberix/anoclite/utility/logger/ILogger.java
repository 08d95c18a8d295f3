/*
 * Defines the logging calls: debug, info, warn and error levels, the current log file, and
 * deletion of log files.
 */
package dorberix.anoclite.utility.logger;

import java.io.File;

public interface ILogger {
    void debug(String message);
    void error(Exception e, String s);
    void error(String message);
    void error(Throwable t, String s);
    File getLastFile();
    void info(String message);
    void reset();
    void warn(Exception e, String s);
    void warn(String message);
}
