/*
 * Maps the device locale to one of the codes "de", "fr" or "en". Any other language, or a missing
 * locale, gives "en".
 */
package dorberix.anoclite.utility;

import android.content.Context;

import java.util.Locale;

import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class Language {
    private static final ILogger logger = LogManager.getLogger();

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale != null) {
            String language = locale.getLanguage();
            logger.info("System language: " + language);
            // Lower-casing first means a code such as "DE" still yields "de".
            if (language != null && language.toLowerCase().equals("de")) {
                return "de";
            } else if (language != null && language.toLowerCase().equals("fr")) {
                return "fr";
            }
        }
        return "en";
    }
}
