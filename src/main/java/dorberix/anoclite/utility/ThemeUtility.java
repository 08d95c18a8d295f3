/*
 * Chooses a style or list-item layout from the "prefTheme" string preference. "1" selects the
 * light variant, and any other number, including the default "0", selects the dark one. A
 * non-numeric value makes parseInt throw.
 */
package dorberix.anoclite.utility;

import android.content.SharedPreferences;

import dorberix.anoclite.R;

public class ThemeUtility {
    public static int getAppTheme(SharedPreferences sharedPreferences) {
        int selectedTheme = Integer.parseInt(sharedPreferences.getString("prefTheme", "0"));
        if (selectedTheme == 1)
            return R.style.AppThemeLight;
        return R.style.AppThemeDark;
    }

    public static int getListViewItemTheme(SharedPreferences sharedPreferences) {
        int selectedTheme = Integer.parseInt(sharedPreferences.getString("prefTheme", "0"));
        if (selectedTheme == 1)
            return R.layout.list_item_light;
        return R.layout.list_item_dark;
    }
}
