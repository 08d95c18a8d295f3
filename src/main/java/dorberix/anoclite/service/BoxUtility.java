/*
 * Stores, loads and clears the Box access and refresh tokens in default shared preferences. Tokens
 * are saved encrypted and Base64-encoded when encryption works, and as plain strings otherwise.
 * setTokens clears all four keys first, so one form is stored at a time. getTokens reads the
 * encrypted pair first. setTokensFromCode turns a sign-in code into tokens before storing them.
 */
package dorberix.anoclite.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.box.sdk.BoxAPIConnection;

import dorberix.anoclite.utility.encryption.Encryption;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class BoxUtility {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Returns null when neither pair is complete or decryption fails. A failed decrypt does not
     * fall back to the plain keys; those are read only when an encrypted key is missing.
     */
    public static BoxTokens getTokens(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String accessTokenEnc = prefs.getString("prefBoxAccessTokenEnc", null);
        String refreshTokenEnc = prefs.getString("prefBoxRefreshTokenEnc", null);
        if (accessTokenEnc != null && refreshTokenEnc != null) {
            try {
                Encryption encryption = new Encryption(context);
                byte[] accessToken = encryption.decrypt(Base64.decode(accessTokenEnc, Base64.DEFAULT));
                byte[] refreshToken = encryption.decrypt(Base64.decode(refreshTokenEnc, Base64.DEFAULT));
                // new String uses the default charset, matching getBytes in setTokens.
                return new BoxTokens(new String(accessToken), new String(refreshToken));
            } catch (Exception e) {
                logger.warn("[getTokens] Could not decrypt tokens.");
            }
        } else {
            String accessToken = prefs.getString("prefBoxAccessToken", null);
            String refreshToken = prefs.getString("prefBoxRefreshToken", null);
            if (accessToken != null && refreshToken != null) {
                return new BoxTokens(accessToken, refreshToken);
            }
        }
        return null;
    }

    /**
     * Exchanges the code that Box's sign-in sends back to the app for tokens and stores them;
     * throws when Box refuses the code.
     */
    public static void setTokensFromCode(String code, String clientId, String clientSecret, Context context) {
        // Built without tokens because authenticate fills them in from the code; the
        // anoclite.box.url override applies here too.
        BoxAPIConnection api = BoxSyncer.newConnection(clientId, clientSecret, null, null);
        api.authenticate(code);
        setTokens(new BoxTokens(api.getAccessToken(), api.getRefreshToken()), context);
    }

    public static void resetTokens(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Each removal is applied at once; removing a key that is absent has no effect.
        editor.remove("prefBoxAccessTokenEnc").apply();
        editor.remove("prefBoxRefreshTokenEnc").apply();
        editor.remove("prefBoxAccessToken").apply();
        editor.remove("prefBoxRefreshToken").apply();
    }

    public static void setTokens(BoxTokens boxTokens, Context context) {
        // Clearing first means a leftover plain pair cannot outlive a newly encrypted one, or the
        // reverse.
        resetTokens(context);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        try {
            Encryption encryption = new Encryption(context);
            String accessTokenEnc = Base64.encodeToString(encryption.encrypt(boxTokens.getAccessToken().getBytes()), Base64.DEFAULT);
            String refreshTokenEnc = Base64.encodeToString(encryption.encrypt(boxTokens.getRefreshToken().getBytes()), Base64.DEFAULT);
            editor.putString("prefBoxAccessTokenEnc", accessTokenEnc);
            editor.putString("prefBoxRefreshTokenEnc", refreshTokenEnc);
            editor.apply();
            logger.info("[setTokens] Successfully stored tokens in secure storage.");
        } catch (Exception e) {
            // If encryption fails, the tokens are saved unencrypted, and getTokens still finds
            // them, so the account stays linked.
            logger.error(e, "[setTokens] Could not encrypt tokens. Use fallback.");
            editor.putString("prefBoxAccessToken", boxTokens.getAccessToken());
            editor.putString("prefBoxRefreshToken", boxTokens.getRefreshToken());
            editor.apply();
        }
    }
}
