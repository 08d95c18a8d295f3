/*
 * Settings screen that wires each preference to its handler: theme changes, file logging, Dropbox
 * and Box linking with their root locations, and pages opened in the browser. onCreatePreferences
 * loads the Dropbox and Box syncer instances, the default shared preferences and the theme label
 * map. The two services are kept mutually exclusive, and a location may change only while its
 * service is unlinked. Linking leaves the app: a Dropbox sign-in is marked with a preference flag
 * that onResume finishes, and a Box sign-in comes back through an intent whose code onResume
 * exchanges for tokens in the background.
 */
package dorberix.anoclite.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.preference.Preference;

import java.util.HashMap;
import java.util.Map;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.asynctask.task.TaskRunner;
import dorberix.anoclite.activity.handler.ILinkToBoxHandler;
import dorberix.anoclite.activity.handler.IUnlinkFromBoxHandler;
import dorberix.anoclite.database.DatabaseManager;
import dorberix.anoclite.service.BoxSyncer;
import dorberix.anoclite.service.BoxUtility;
import dorberix.anoclite.service.DropboxV2Syncer;
import dorberix.anoclite.service.ISyncer;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.Network;
import dorberix.anoclite.utility.Validator;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogConfig;
import dorberix.anoclite.utility.logger.LogManager;

public class PreferenceFragment extends BasePreferenceFragment implements ILinkToBoxHandler, IUnlinkFromBoxHandler {

    private static final ILogger logger = LogManager.getLogger();
    /**
     * Maps each stored theme value to its display label, so the change toast can name the chosen
     * theme.
     */
    private final Map<String, String> themes = new HashMap<String, String>();
    private SharedPreferences sharedPreferences = null;
    private ISyncer dropboxSynchronizer = null;
    private ISyncer boxSynchronizer = null;
    private String appKeyDropbox;
    /**
     * Box credentials set by setup, which onResume needs when it exchanges a sign-in code.
     */
    private String clientIdBox;
    private String clientSecretBox;

    @Override
    public void linkToBox() {
        logger.info("Linked to Box");
        // This can run from a background task's result after the fragment is detached, so
        // findPreference is called only while isAdded is true; otherwise nothing changes.
        Preference prefLinkToBox = isAdded() ? findPreference("prefLinkToBox") : null;
        if (prefLinkToBox != null)
            prefLinkToBox.setTitle(R.string.prefUnlinkFromBox);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        dropboxSynchronizer = DropboxV2Syncer.getInstance(getActivity().getApplicationContext());
        boxSynchronizer = BoxSyncer.getInstance(getActivity().getApplicationContext());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String[] sTheme = getResources().getStringArray(R.array.theme);
        String[] sThemeValues = getResources().getStringArray(R.array.themeValues);

        // Pairs the two arrays by index, so themeValues must have at least as many entries as
        // theme or the loop throws.
        for (int i = 0; i < sTheme.length; i++)
            themes.put(sThemeValues[i], sTheme[i]);

        Preference prefTheme = findPreference("prefTheme");
        if (prefTheme != null)
            prefTheme.setOnPreferenceChangeListener((preference, newValue) -> {
                // The toast names the label for the new value, and then the hosting activity is
                // closed.
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.prefResultTheme, themes.get(newValue)), Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return true;
            });

        Preference prefIsFileLogEnabled = findPreference("prefIsFileLogEnabled");
        if (prefIsFileLogEnabled != null)
            prefIsFileLogEnabled.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((newValue instanceof Boolean)) {
                    if ((Boolean) newValue) {
                        Context context = getContext();
                        // With no context, the change is still accepted but the logging config
                        // stays as it was.
                        if (context == null)
                            return true;
                        // Turns on file logging in the app directory, using the name pattern and
                        // the numeric values shown.
                        LogManager.setConfig(new LogConfig(true, AppFile.getAppDir(context), "log_%s.txt", 1000000, 3));
                    } else {
                        LogManager.setConfig(new LogConfig(false));
                    }
                }

                return true;
            });

        final Preference prefLinkToDropbox = findPreference("prefLinkToDropbox");
        if (prefLinkToDropbox != null) {
            // An empty or missing location leaves the summary as the XML defines it.
            String dropboxLocation = sharedPreferences.getString("prefDropboxLocation", "");
            if (dropboxLocation != null && !dropboxLocation.equals(""))
                prefLinkToDropbox.setSummary(
                        getString(R.string.prefDropboxLocationSummary, dropboxLocation));
            prefLinkToDropbox.setTitle(dropboxSynchronizer.isLinked() ? R.string.prefUnlinkFromDropbox : R.string.prefLinkToDropbox);
            prefLinkToDropbox.setOnPreferenceClickListener((preference) -> {
                // The syncer is given this fragment before either linking or unlinking.
                dropboxSynchronizer.setPreferenceContext(this);
                if (!dropboxSynchronizer.isLinked()) {
                    if (!Network.isConnectionAvailable(getActivity().getApplicationContext())) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Only one cloud service may be linked at a time, so Box must be unlinked
                    // before Dropbox can be linked.
                    if (boxSynchronizer.isLinked()) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.prefPleaseUnlinkFromBoxToLinkToDropbox, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    logger.debug("Link to Dropbox");
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The flag is committed before authentication starts, so that onResume knows
                    // to finish the Dropbox sign-in when the user returns to this screen.
                    editor.putBoolean("linkToDropboxFromPreferences", true);
                    editor.commit();
                    dropboxSynchronizer.startAuthentication(null);
                } else {
                    logger.debug("Unlink from Dropbox");
                    dropboxSynchronizer.unlink();
                    // Unlinking Dropbox also removes everything from the local database before the
                    // title switches back to link.
                    new DatabaseManager(getActivity().getApplicationContext()).removeAll();
                    preference.setTitle(R.string.prefLinkToDropbox);
                }
                return true;
            });
        }

        Preference prefDropboxLocation = findPreference("prefDropboxLocation");
        if (prefDropboxLocation != null)
            prefDropboxLocation.setOnPreferenceChangeListener((preference, newValue) -> {
                // Returning false from a change listener rejects the new value so it is not
                // stored. That happens for an invalid location or while Dropbox is linked, and a
                // null value is accepted without checks.
                if (!dropboxSynchronizer.isLinked()) {
                    if (newValue == null)
                        return true;

                    String newLocation = newValue.toString();

                    if (!Validator.isValidCloudRootLocation(newLocation)) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.prefInvalidDropboxLocation, Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        Preference pref = findPreference("prefLinkToDropbox");
                        // The link entry's summary is updated at once to show the new location.
                        pref.setSummary(getString(R.string.prefDropboxLocationSummary, newLocation));
                        return true;
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.prefPleaseUnlinkFromDropboxLocation, Toast.LENGTH_LONG).show();
                    return false;
                }
            });

        final Preference prefLinkToBox = findPreference("prefLinkToBox");
        if (prefLinkToBox != null) {
            String boxLocation = sharedPreferences.getString("prefBoxLocation", "");
            if (boxLocation != null && !boxLocation.equals(""))
                prefLinkToBox.setSummary(
                        getString(R.string.prefBoxLocationSummary, boxLocation));
            // The title shows the current link state, and onResume and linkToBox update it later.
            prefLinkToBox.setTitle(boxSynchronizer.isLinked() ? R.string.prefUnlinkFromBox : R.string.prefLinkToBox);
            prefLinkToBox.setOnPreferenceClickListener((preference) -> {
                boxSynchronizer.setPreferenceContext(this);
                if (!boxSynchronizer.isLinked()) {
                    if (!Network.isConnectionAvailable(getActivity().getApplicationContext())) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if (dropboxSynchronizer.isLinked()) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.prefPleaseUnlinkFromDropboxToLinkToBox, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    logger.debug("Link to Box");
                    // Box sign-in continues outside the app and comes back to this screen through
                    // the redirect that onResume handles.
                    boxSynchronizer.startAuthentication(null);
                } else {
                    logger.debug("Unlink from Box");
                    // Unlike the Dropbox path, this branch neither clears the database nor resets
                    // the title; unlinkFromBox clears the database and closes the activity.
                    boxSynchronizer.unlink();
                }
                return true;
            });
        }

        Preference prefBoxLocation = findPreference("prefBoxLocation");
        if (prefBoxLocation != null)
            prefBoxLocation.setOnPreferenceChangeListener((preference, newValue) -> {
                // Follows the same rules as the Dropbox location: changes are refused while Box is
                // linked or when the location is invalid.
                if (!boxSynchronizer.isLinked()) {
                    if (newValue == null)
                        return true;

                    String newLocation = newValue.toString();

                    if (!Validator.isValidCloudRootLocation(newLocation)) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.prefInvalidBoxLocation, Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        Preference pref = findPreference("prefLinkToBox");
                        pref.setSummary(getString(R.string.prefBoxLocationSummary, newLocation));
                        return true;
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.prefPleaseUnlinkFromBoxLocation, Toast.LENGTH_LONG).show();
                    return false;
                }
            });

        Preference prefAdminCloudMode = findPreference("prefAdminCloudMode");
        if (prefAdminCloudMode != null)
            prefAdminCloudMode.setOnPreferenceClickListener(preference -> {
                // Each page link checks getActivity first, because startActivity on a detached
                // fragment throws. A detached fragment just consumes the click.
                if (getActivity() == null)
                    return true;
                Uri uri = Uri.parse("https://www.appsite.example/login-to-action.html?type=delete-account");
                // ACTION_VIEW on a web address opens it in the browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            });

        Preference prefTerms = findPreference("prefTerms");
        if (prefTerms != null)
            prefTerms.setOnPreferenceClickListener(preference -> {
                if (getActivity() == null)
                    return true;
                Uri uri = Uri.parse("https://appsite.example/terms.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            });

        Preference prefPrivacy = findPreference("prefPrivacy");
        if (prefPrivacy != null)
            prefPrivacy.setOnPreferenceClickListener(preference -> {
                if (getActivity() == null)
                    return true;
                Uri uri = Uri.parse("https://appsite.example/privacy.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes back through the hosting activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();

            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("Resuming");

        try {

            // The flag is removed before authenticate is called, so a later resume does not try to
            // finish the same Dropbox sign-in again.
            if (sharedPreferences.getBoolean("linkToDropboxFromPreferences", false)) {
                logger.info("Link to dropbox from preferences.");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("linkToDropboxFromPreferences");
                editor.commit();
                dropboxSynchronizer.authenticate();
            } else {
                logger.info("Coming from outside. Do not link to dropbox.");
            }

            // Box's sign-in sends its code to box_scheme://box_host?code=..., which opens this screen.
            final Uri boxRedirect = getActivity().getIntent().getData();
            if (boxRedirect != null && getString(R.string.box_scheme).equals(boxRedirect.getScheme())
                    && boxRedirect.getQueryParameter("code") != null) {
                // Clearing the intent data keeps a later resume from exchanging the same code a
                // second time.
                getActivity().getIntent().setData(null);
                final Context appContext = getActivity().getApplicationContext();
                // The token exchange runs off the main thread. The second lambda receives its
                // result and calls linkToBox only when that result is non-null.
                TaskRunner.getInstance().executeAsync(() -> {
                    BoxUtility.setTokensFromCode(boxRedirect.getQueryParameter("code"), clientIdBox, clientSecretBox, appContext);
                    return true;
                }, linked -> {
                    if (linked != null)
                        linkToBox();
                });
            }

            // Refreshes both titles after returning from a sign-in. Because the whole body shares
            // one catch, an exception earlier in this block skips these updates.
            if (dropboxSynchronizer.isLinked()) {
                final Preference prefLinkToDropbox = findPreference("prefLinkToDropbox");
                prefLinkToDropbox.setTitle(R.string.prefUnlinkFromDropbox);
            }

            if (boxSynchronizer.isLinked()) {
                final Preference prefLinkToBox = findPreference("prefLinkToBox");
                prefLinkToBox.setTitle(R.string.prefUnlinkFromBox);
            }
        } catch (Exception e) {
            logger.error(e, "[onResume] Could not authenticate");
        }
    }

    /**
     * Must be called before the fragment resumes, which PreferenceActivity does before committing
     * the fragment.
     */
    public void setup(String dropboxKey, String boxClientId, String boxClientSecret) {
        this.appKeyDropbox = dropboxKey;
        this.clientIdBox = boxClientId;
        this.clientSecretBox = boxClientSecret;
    }

    @Override
    public void unlinkFromBox() {
        logger.info("Unlinked from Box");
        // Clears the local database as the Dropbox unlink does, and then closes the hosting
        // activity.
        new DatabaseManager(getActivity().getApplicationContext()).removeAll();
        getActivity().finish();
    }
}
