/*
 * Help screen that supplies its base class with the installed version name, read from the package
 * manager.
 */
package dorberix.anoclite.activity;

import android.content.pm.PackageManager;

/**
 * The help screen, ending with the app's version.
 */
public class AnocLiteHelpActivity extends HelpActivityBase {

    @Override
    protected String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found yields an empty version instead of an exception.
            return "";
        }
    }
}
