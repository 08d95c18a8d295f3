/*
 * Supplies the Lite build's Dropbox app key and Box client id and secret to the base
 * PreferenceActivity by overriding its three credential getters.
 */
package dorberix.anoclite.activity;

import dorberix.anoclite.utility.ConstantAnoc;
import dorberix.anoclite.utility.Constant;

public class AnocLitePreferenceActivity extends PreferenceActivity {

    @Override
    protected String getDropboxAppKey() {
        return ConstantAnoc.APP_KEY;
    }

    @Override
    protected String getBoxClientId() {
        return Constant.BOX_CLIENT_ID_LITE;
    }

    @Override
    protected String getBoxClientSecret() {
        return Constant.BOX_CLIENT_SECRET_LITE;
    }
}
