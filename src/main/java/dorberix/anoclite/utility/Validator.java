/*
 * Checks user-entered names against a length range and an allowed character set, and reads the pro
 * flag from default preferences. For every length check the minimum is inclusive and the maximum
 * exclusive.
 */
package dorberix.anoclite.utility;

import androidx.preference.PreferenceManager;

import dorberix.anoclite.AnocApplication;

public class Validator {
    public static boolean isValidProjectName(String projectname) {
        // Allows word characters, hyphen, dot, comma, @, ~, +, !, # and space.
        return projectname != null
                && projectname.length() >= Constant.MIN_PROJECTNAME_LENGTH
                && projectname.length() < Constant.MAX_PROJECTNAME_LENGTH
                && projectname.matches("[\\w\\-\\.\\,\\@\\~\\+\\!\\#\\ ]+");
    }

    /**
     * Has no length limit. It accepts slashes for nested paths but no dot.
     */
    public static boolean isValidSubfolderName(String value) {
        return value != null
                && value.matches("[\\w\\-\\,\\@\\~\\+\\!\\#\\/\\ ]+");
    }

    /**
     * Accepts only word characters and hyphens.
     */
    public static boolean isValidCloudRootLocation(String projectname) {
        return projectname != null
                && projectname.length() >= Constant.MIN_CLOUD_ROOT_LOCATION_LENGTH
                && projectname.length() < Constant.MAX_CLOUD_ROOT_LOCATION_LENGTH
                && projectname.matches("[\\w\\-]+");
    }

    /**
     * Uses the same set as project names, except that spaces are not allowed.
     */
    public static boolean isValidDocumentName(String documentName) {
        return documentName != null
                && documentName.length() >= Constant.MIN_DOCUMENTNAME_LENGTH
                && documentName.length() < Constant.MAX_DOCUMENTNAME_LENGTH
                && documentName.matches("[\\w\\-\\.\\,\\@\\~\\+\\!\\#]+");
    }

    /**
     * Returns false when the preference was never set.
     */
    public static boolean isAnocPro() {
        return PreferenceManager.getDefaultSharedPreferences(AnocApplication.getAppContext()).getBoolean("prefIsAnocPro", false);
    }
}
