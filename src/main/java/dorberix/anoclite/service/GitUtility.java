/*
 * Stores and loads git credentials in the default shared preferences: the username as plain text,
 * and the password encrypted by the injected Encryption and then Base64-encoded. setCredentials
 * writes the pair that getCredentials later reads and decrypts; on failure both log instead of
 * throwing.
 */
package dorberix.anoclite.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.encryption.Encryption;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class GitUtility {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Returns null when either preference is missing or decryption fails, so callers get both
     * values or neither.
     */
    public static GitCredentials getCredentials(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = prefs.getString("prefGitUsernameEnc", null);
        String password = prefs.getString("prefGitPasswordEnc", null);

        if (username == null || password == null) {
            logger.info("[getCredentials] No credentials set.");
            return null;
        }

        try {
            Encryption encryption = Injector.inject(Encryption.class);
            byte[] base64 = Base64.decode(password, Base64.DEFAULT);
            byte[] bytes = encryption.decrypt(base64);

            // new String uses the platform default charset, matching getBytes() in setCredentials.
            return new GitCredentials(username, new String(bytes));
        } catch (Exception e) {
            logger.warn("[getCredentials] Could not decrypt credentials.");

            return null;
        }
    }

    /**
     * The removals and the new values sit in one editor; if encryption throws, apply() is never
     * reached, so the stored pair stays unchanged.
     */
    public static void setCredentials(GitCredentials credentials, Context context) {

        String value = null;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();

            edit.remove("prefGitUsernameEnc");
            edit.remove("prefGitPasswordEnc");

            Encryption encryption = Injector.inject(Encryption.class);
            byte[] encrypted = encryption.encrypt(credentials.getPassword().getBytes());
            value = Base64.encodeToString(encrypted, Base64.DEFAULT);

            edit.putString("prefGitUsernameEnc", credentials.getUsername());
            edit.putString("prefGitPasswordEnc", value);
            edit.apply();

            logger.info("[setCredentials] Successfully stored password in secure storage.");
        } catch (Exception e) {
            logger.error(e, "[setCredentials] Could not encrypt password. Use fallback.");
        }
    }
}
