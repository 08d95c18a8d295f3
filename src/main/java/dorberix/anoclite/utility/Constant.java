/*
 * Central store of app-wide values: status codes, preference keys, file names and suffixes, server
 * endpoints, limits and UI defaults. All are static and set when the class loads. The server
 * address, host and port are read from JVM system properties, with built-in defaults. Fields
 * without final, such as command paths, timeouts and the mutable flag, can be reassigned at
 * runtime by any code, and every reader then sees the new shared value.
 */
package dorberix.anoclite.utility;

import android.graphics.Typeface;
import android.net.Uri;

public class Constant {

    public static final long STATUS_LITE_MAX_UPLOADS = 7200L;

    /**
     * Status codes from the separate groups below share one numeric space, so a value has to be
     * read together with the operation that produced it.
     */
    public static final long STATUS_OK = 0L;
    public static final long STATUS_NO_CONNECTION = 1L;
    public static final long STATUS_NO_EXTERNAL_STORAGE = 10L;
    public static final long STATUS_ZIP_PROCESSING = 83L;
    public static final long STATUS_ENGINE_NOT_RUNNING = 5000L;
    public static final long STATUS_RESOURCE_FILE_TOO_BIG = 4000L;

    public static final long STATUS_ERROR_USER_NOT_LOGGED_IN = 90L;

    /**
     * Written as int literals and widened to long, so they compare equal to the long status
     * values.
     */
    public static final long STATUS_LOGIN_MISSING_FIELD = 20;
    public static final long STATUS_LOGIN_INVALID_CREDENTIALS = 21;
    public static final long STATUS_LOGIN_INACTIVE = 22;

    public static final long STATUS_OCTAVUS_OK = 1000L;
    public static final long STATUS_OCTAVUS_OK_COMMAND_UNALLOWED = -500L;
    public static final long STATUS_OCTAVUS_TOO_SHORT_INTERVAL = 2010L;

    public static final long STATUS_OCTAVUS_PROJECT_EXISTS = 1010L;
    public static final long STATUS_OCTAVUS_PROJECT_INVALID_NAME = 1011L;
    public static final long STATUS_OCTAVUS_PROJECT_NOT_OWNED_BY_USER = 1012L;
    public static final long STATUS_OCTAVUS_PROJECT_MAX_EXCEEDED = 1013L;

    public static final long STATUS_OCTAVUS_DOCUMENT_EXISTS = 1050L;
    public static final long STATUS_OCTAVUS_DOCUMENT_INVALID_NAME = 1051L;
    public static final long STATUS_OCTAVUS_DOCUMENT_NOT_EXISTS = 1052L;
    public static final long STATUS_OCTAVUS_DOCUMENT_NOT_IN_PROJECT = 1053L;
    public static final long STATUS_OCTAVUS_DOCUMENT_MAX_EXCEEDED = 1054L;

    public static final long STATUS_REGISTER_MISSING_FIELD = 12;
    /**
     * 10 is also the value of STATUS_NO_EXTERNAL_STORAGE, so a check against 10 matches both
     * meanings; the operation that returned the code decides which applies.
     */
    public static final long STATUS_REGISTER_PASSWORDS_DONT_MATCH = 10;
    public static final long STATUS_REGISTER_USERNAME_EXISTS = 11;
    public static final long STATUS_REGISTER_DOESNT_ACCEPT_TERMS = 13;
    public static final long STATUS_REGISTER_INVALID_CREDENTIALS = 14;
    public static final long STATUS_REGISTER_TOO_SHORT_INTERVAL = 15;

    public static final long STATUS_SCA_ACTIVE = 380; // Status: Sca active
    public static final long STATUS_SCA_WAIT = 385; // Status: Wait on sca

    public static final String CHARACTER_EMPTY = "";

    /**
     * Each key is a distinct string, so values stored under different keys do not overwrite one
     * another.
     */
    public static final String SERIALIZABLE_LOG = "log";
    public static final String SERIALIZABLE_OUTPUT = "output";
    public static final String SERIALIZABLE_OUTPUTPATH = "outputPath";
    public static final String SERIALIZABLE_PLACE = "place";
    public static final String SERIALIZABLE_PROJECT = "project";
    public static final String SERIALIZABLE_PROJECT_NAME = "projectName";

    /**
     * Strings compared by content, so callers need equals rather than == to match them.
     */
    public static final String PLACE_REMOTE = "Remote";
    public static final String PLACE_LOCAL = "Local";
    public static final String PLACE_CONTENT = "Content";

    public static final String FILE_NAME_RESULT_HTML = "result.html";
    public static final String FILE_NAME_RESULT_TXT = "result.txt";
    public static final String FILE_NAME_RESULT_ZIP = "result.zip";

    public static final String FILE_ROOT_M = "main.m";

    public static final String LANGUAGE_DE = "de";
    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_FR = "fr";

    /**
     * Preference keys: renaming one leaves values already saved under the old string behind, where
     * they are no longer found.
     */
    public static final String PREF_THEME = "prefTheme";
    public static final String PREF_ENABLE_LINE_NUMBERS = "prefEnableLineNumbers";
    public static final String PREF_ENABLE_SYNTAX_HIGHLIGHTING = "prefEnableSyntaxHighlighting";
    public static final String PREF_AUTOSAVE_INTERVAL = "prefAutosaveInterval";
    public static final String PREF_KEEP_SCREEN_ON = "prefKeepScreenOn";
    public static final String PREF_FONT_FAMILY = "prefFontFamily";
    public static final String PREF_FONT_SIZE = "prefFontSize";
    public static final String PREF_REMEMBER_ME = "prefRememberMe";
    public static final String PREF_REMEMBER_ME_USERNAME = "prefRememberMeUsername";
    public static final String PREF_REMEMBER_ME_PASSWORD = "prefRememberMePassword";
    /**
     * The _ENC keys differ from their plain counterparts, so both forms can sit in storage side by
     * side.
     */
    public static final String PREF_REMEMBER_ME_USERNAME_ENC = "prefRememberMeUsernameEnc";
    public static final String PREF_REMEMBER_ME_PASSWORD_ENC = "prefRememberMePasswordEnc";
    public static final String PREF_CUSTOM_KEYBOARD = "prefCustomKeyboard";
    public static final String PREF_IS_TOOLBAR_CUSTOM_KEYS_SHOWN = "prefIsToolbarCustomKeysShown";
    public static final String PREF_IS_UPGRADED = "prefIsUpgraded";
    public static final String PREF_IS_ANOC_PRO = "prefIsAnocPro";
    public static final String PREF_MANAGE_FILES_FOLDER = "prefManageFilesFolder";
    public static final String PREF_RATE_MARKET = "prefRateMarket";
    public static final String PREF_ADMIN_CLOUD_MODE = "prefAdminCloudMode";
    public static final String PREF_GIT_USERNAME_ENC = "prefGitUsernameEnc";
    public static final String PREF_GIT_PASSWORD_ENC = "prefGitPasswordEnc";
    public static final String PREF_GIT_AUTHOR = "prefGitAuthor";
    public static final String PREF_GIT_EMAIL = "prefGitEmail";
    public static final String PREF_IS_FILE_LOG_ENABLED = "prefIsFileLogEnabled";

    public static final String PREF_EXTERNAL_STORAGE_LOCATION = "prefExternalStorageLocation";

    public static final String PREF_LINK_TO_BOX = "prefLinkToBox";
    public static final String BOX_CLIENT_ID_LITE = "YOUR_BOX_CLIENT_ID";
    public static final String BOX_CLIENT_SECRET_LITE = "YOUR_BOX_CLIENT_SECRET";
    public static final String PREF_BOX_ACCESS_TOKEN = "prefBoxAccessToken";
    public static final String PREF_BOX_REFRESH_TOKEN = "prefBoxRefreshToken";
    public static final String PREF_BOX_ACCESS_TOKEN_ENC = "prefBoxAccessTokenEnc";
    public static final String PREF_BOX_REFRESH_TOKEN_ENC = "prefBoxRefreshTokenEnc";
    public static final String PREF_BOX_LOCATION = "prefBoxLocation";
    public static final String PREF_LINK_TO_DROPBOX = "prefLinkToDropbox";

    public static final String PREF_IS_ACCEPT_TERMS_OF_USE = "prefIsAcceptTermsOfUse";
    public static final String PREF_DROPBOX_LOCATION = "prefDropboxLocation";

    public static final String PREF_UPGRADE = "prefUpgrade";
    public static final String PREF_PRIVACY = "prefPrivacy";
    public static final String PREF_TERMS = "prefTerms";

    public static final int PURCHASE_ANOC_PRO_SHOW = 3;
    public static final int PURCHASE_ANOC_PRO_NEVER = -1;

    public static final int RATE_COUNT_SHOW = 3;
    public static final int RATE_COUNT_NEVER = -1;

    /**
     * Mutable flag, false until some code assigns it; there is one shared static value for all
     * readers.
     */
    public static boolean APP_AMAZON = false;

    /**
     * Matches DIALOG_FONTSIZE_SIZES[DIALOG_FONTSIZE_DEFAULT]: index 1 gives 16f.
     */
    public static final float DEFAULT_FONTSIZE = 16f;
    /**
     * Index into DIALOG_FONTSTYLE_STYLES: 1 selects Typeface.BOLD and 0 selects Typeface.NORMAL.
     */
    public static final int DEFAULT_FONT_STYLE_INDEX = 1;

    /**
     * Length bounds for a cloud root folder name: at least 3 and fewer than 18 characters.
     */
    public static final int MAX_CLOUD_ROOT_LOCATION_LENGTH = 18;
    public static final int MIN_CLOUD_ROOT_LOCATION_LENGTH = 3;

    public static final String HEADER_KEY_MOBILE = "mobile";
    public static final String HEADER_VALUE_MOBILE = "a";
    public static final String HEADER_KEY_CLIENT_ID = "clientId";

    /**
     * Suffixes include the leading dot, so main.m, the value of FILE_ROOT_M, ends with WILDCARD_M.
     */
    public static final String WILDCARD_M = ".m";
    public static final String WILDCARD_PNG = ".png";
    public static final String WILDCARD_PDF = ".pdf";

    /**
     * Not final, so the server endpoints can be changed while the app runs. The JVM system
     * properties anoclite.server.address, anoclite.server.host and anoclite.server.port point them
     * at another server.
     */
    public static String SERVER_ADDRESS = System.getProperty("anoclite.server.address", "https://www.app-server.example");

    /**
     * Scheme prefixes end in //, so a host can follow directly, as in SERVER_HTTPS + SERVER_HOST.
     */
    public static String SERVER_HTTP = "http://";
    public static String SERVER_HTTPS = "https://";

    public static String SERVER_ACTION = "/action";
    /**
     * Host and port come from their own properties, separate from SERVER_ADDRESS, so overriding
     * one property leaves the others at their defaults and they can disagree.
     */
    public static String SERVER_HOST = System.getProperty("anoclite.server.host", "www.app-server.example");

    /**
     * Parsed while the class loads; a non-numeric property makes parseInt throw
     * NumberFormatException, which fails class initialization and leaves every constant here
     * unreachable.
     */
    public static int SERVER_PORT = Integer.parseInt(System.getProperty("anoclite.server.port", "443"));

    /**
     * Command paths start with /, so each can be appended to an address or to SERVER_ACTION
     * without adding a separator. They are not final, so an assignment changes the path for every
     * later request built from them.
     */
    public static String SERVER_CMD_REGISTER = "/enroll";
    public static String SERVER_CMD_LOGIN = "/login";
    public static String SERVER_CMD_QUERYUSER = "/queryUser";

    public static String SERVER_CMD_OCTAVUS_GETPROJECTS = "/octavusGetProjects";
    public static String SERVER_CMD_OCTAVUS_CREATEPROJECT = "/octavusCreateProject";
    public static String SERVER_CMD_OCTAVUS_REMOVEPROJECT = "/octavusRemoveProject";
    public static String SERVER_CMD_OCTAVUS_RENAMEPROJECT = "/octavusRenameProject";
    public static String SERVER_CMD_OCTAVUS_CHANGEPROJECT = "/octavusChangeProject";

    public static String SERVER_CMD_OCTAVUS_GETMFILES = "/octavusGetMFiles";
    public static String SERVER_CMD_OCTAVUS_CREATEMFILE = "/octavusCreateMFile";
    public static String SERVER_CMD_OCTAVUS_LOADMFILE = "/octavusLoadMFile";
    public static String SERVER_CMD_OCTAVUS_SAVE = "/octavusSave";
    public static String SERVER_CMD_OCTAVUS_REMOVEMFILE = "/octavusRemoveMFile";
    public static String SERVER_CMD_OCTAVUS_EXECUTECOMMAND = "/octavusExecuteCommandV2";
    public static String SERVER_CMD_OCTAVUS_EXECUTECOMMANDSTATELESS = "/octavusExecuteCommandStatelessV2";

    public static String SERVER_CMD_OCTAVUS_UPLOAD_LOCAL = "/octavusUploadLocal";

    public static String SERVER_CMD_POLL_SCA = "/pollSca";

    /**
     * Final, unlike the command paths above, so these path segments cannot be reassigned.
     */
    public static final String SERVER_OCTAVUS = "/octavus";
    public static final String SERVER_OUTPUT = "/output";

    /**
     * Name length bounds are 2 to 24 for documents and 2 to 48 for projects.
     */
    public static final int MIN_DOCUMENTNAME_LENGTH = 2;
    public static final int MIN_PROJECTNAME_LENGTH = 2;

    public static final int MAX_DOCUMENTNAME_LENGTH = 24;
    public static final int MAX_PROJECTNAME_LENGTH = 48;

    public static final int DIALOG_FONTSIZE_DEFAULT = 1;
    /**
     * Valid indexes are 0 to 2, with DIALOG_FONTSIZE_DEFAULT pointing at the middle entry.
     */
    public static final float[] DIALOG_FONTSIZE_SIZES = {
            12f,
            16f,
            20f
    };

    /**
     * Valid indexes are 0 and 1, the range DEFAULT_FONT_STYLE_INDEX must stay within.
     */
    public static final int[] DIALOG_FONTSTYLE_STYLES = {
            Typeface.NORMAL,
            Typeface.BOLD
    };

    /**
     * Written as seconds times 1000: 30 * 1000 = 30000, 10 * 1000 = 10000 and 60 * 1000 = 60000.
     * They are not final and can be changed at runtime.
     */
    public static int SERVER_TIMEOUT = 30 * 1000;
    public static int SERVER_TIMEOUT_CONNECT = 10 * 1000;
    public static int SERVER_TIMEOUT_READ_LONG = 60 * 1000;

    /**
     * Lite limits: four projects and two documents.
     */
    public static final int MAX_PROJECTS_IN_LITE_VERSION = 4;
    public static final int MAX_DOCUMENTS_IN_LITE_VERSION = 2;
    /**
     * 1024 * 1024 * 20 = 20,971,520 bytes for the warning and 41,943,040 for the error; both fit
     * in an int, whose maximum is 2,147,483,647.
     */
    public static final int ZIP_WARN_FILESIZE = 1024 * 1024 * 20;
    public static final int ZIP_ERROR_FILESIZE = 1024 * 1024 * 40;

    public static String MIME_TYPE_TXT = "text/plain";

    public static final String SUFFIX_ZIP = ".zip";

    public static String CHARACTER_NEWLINE = "\n";
    public static String CHARACTER_EQUAL = "=";
    public static String CHARACTER_SEPARATOR = "/";
    /**
     * Four spaces, not a tab character, so indentation built from it is made of spaces.
     */
    public static String CHARACTER_TAB = "    ";
    /**
     * The Java literal holds a single backslash character.
     */
    public static String CHARACTER_BACKSLASH = "\\";
    public static String CHARACTER_WHITESPACE = " ";

    public static final String ACTION_UPDATE = "update";

    public static final String OCTAVUS_OUTPUT_TOKEN = "__octavus_output_token";

    public static final String DB_CREDENTIAL = "credential";

    public static final int MAX_DOCUMENTS_CLOUD = 4;
    public static final int MAX_PROJECTS_CLOUD = 4;

    public static final int RESULT_CODE_GIT = 1550;

    /**
     * Parsed once when the class loads. Uri.parse does not validate its input, and these fields
     * are not final, so they can be replaced.
     */
    public static Uri MARKET_URI_ANOC = Uri.parse("market://details?id=dorberix.anoclite");
    public static Uri MARKET_URI_ANOC_PRO = Uri.parse("market://details?id=dorberix.anocpro");
}
