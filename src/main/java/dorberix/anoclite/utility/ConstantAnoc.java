package dorberix.anoclite.utility;

/**
 * Constants of the Lite edition.
 */
public class ConstantAnoc {

    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
}
