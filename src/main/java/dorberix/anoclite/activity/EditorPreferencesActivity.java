/*
 * Hosts the editor preference screen. The activity turns on the up button and, on a first create
 * only, puts an EditorPreferenceFragment into the content area, passing the launching intent's
 * extras as its arguments. The fragment loads the editor preferences from XML and opens custom
 * dialogs for font size and font style, each prefilled from the default shared preferences. It
 * drops the autosave interval entry when the extras carry place "Remote".
 */
package dorberix.anoclite.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.dialog.DialogFontSize;
import dorberix.anoclite.activity.dialog.DialogFontStyle;
import dorberix.anoclite.utility.Constant;

public class EditorPreferencesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // After recreation the fragment manager restores the fragment itself, so this branch is
        // skipped and the restored fragment is not swapped for a new one.
        if (savedInstanceState == null) {

            Fragment fragment = new EditorPreferenceFragment();
            // Extras such as place reach the fragment as its arguments; without extras the
            // arguments are null.
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like the back button and returns to the previous screen.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public static class EditorPreferenceFragment extends PreferenceFragmentCompat {

        //region Private Methods

        private float getFontSize() {

            // Falls back to Constant.DEFAULT_FONTSIZE when no font size has been stored yet.
            return PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("prefFontSize", Constant.DEFAULT_FONTSIZE);

        }

        private int getFontStyle() {

            // Falls back to 1 when no font family has been stored.
            return PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("prefFontFamily", 1);

        }

        private void showFontSizeDialog() {

            DialogFontSize dialogFontSize = new DialogFontSize();

            final Bundle bundle = new Bundle();
            bundle.putFloat("fontSize", getFontSize());

            dialogFontSize.setArguments(bundle);
            // Shown on the fragment manager that holds this fragment, with the current size passed
            // in the fontSize argument.
            dialogFontSize.show(getParentFragmentManager(), "dialog_font_size");

        }

        private void showFontStyleDialog() {

            DialogFontStyle dialogFontStyle = new DialogFontStyle();

            final Bundle bundle = new Bundle();
            bundle.putInt("fontStyle", getFontStyle());

            dialogFontStyle.setArguments(bundle);
            dialogFontStyle.show(getParentFragmentManager(), "dialog_font_style");

        }

        //endregion

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences_editor);

            // Font Size
            Preference prefFontSize = getPreferenceScreen().findPreference("prefFontSize");
            // Returning true marks the click as handled, so the default preference click handling
            // does not also run.
            prefFontSize.setOnPreferenceClickListener(preference -> {

                showFontSizeDialog();
                return true;

            });

            // Font Style
            Preference prefFontFamily = getPreferenceScreen().findPreference("prefFontFamily");
            prefFontFamily.setOnPreferenceClickListener(preference -> {

                showFontStyleDialog();
                return true;

            });

            // Bundle
            Bundle args = getArguments();
            // Null when the activity was started without extras, and then every preference stays.
            if(args != null) {

                // Determine what place we are coming from
                String from = args.getString("place", null);

                // If from Remote, we need to remove autosave interval preference
                if(from != null && from.equals("Remote")) {

                    Preference toRemove = getPreferenceScreen().findPreference("prefAutosaveInterval");
                    // Removed only for place "Remote"; any other value or a missing place keeps
                    // the entry.
                    getPreferenceScreen().removePreference(toRemove);

                }

            }

        }

    }

}
