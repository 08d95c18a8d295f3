/*
 * Hands out one shared Logger instance and replaces the static config that every Logger reads.
 */
package dorberix.anoclite.utility.logger;

public class LogManager {
    private static final ILogger logger = new Logger();

    public static ILogger getLogger() {
        return logger;
    }

    public static void setConfig(LogConfig config) {
        Logger.logConfig = config;
    }
}
