/*
 * Answers two questions about the current device configuration: whether the screen is in landscape
 * and whether its size class is large or extra large.
 */
package dorberix.anoclite.utility;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtility {

    public static boolean isLandscape(Context context) {
        // Only ORIENTATION_LANDSCAPE counts, so portrait and undefined orientations both give
        // false.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet(Context context) {
        int xlarge = Configuration.SCREENLAYOUT_SIZE_XLARGE;
        int large = Configuration.SCREENLAYOUT_SIZE_LARGE;

        // Masking isolates the size bits of screenLayout, so other layout flags such as long or
        // layout direction do not affect the comparison.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        return (screenSize == xlarge) || (screenSize == large);
    }
}
