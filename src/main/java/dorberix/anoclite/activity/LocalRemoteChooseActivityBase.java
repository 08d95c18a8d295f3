/*
 * Shows the start screen where the user picks local or remote mode, and routes each choice to an
 * abstract method that a subclass implements, along with help and preferences from the options
 * menu. onCreate stops early when the system information has no root folder name. Otherwise it
 * inflates the layout, writes the welcome text and styles both buttons in a color that depends on
 * the theme. It then checks stored preferences to decide whether to show the terms-of-use dialog
 * or the Dropbox migration dialog. Subclasses must call setWelcomeMessage before onCreate reaches
 * the welcome text view.
 */
package dorberix.anoclite.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.dialog.DialogMigrateDropboxPKCE;
import dorberix.anoclite.activity.dialog.DialogTermsOfUse;
import dorberix.anoclite.system.ISystemInformation;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.ThemeUtility;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public abstract class LocalRemoteChooseActivityBase extends BaseActivity {

    private static final ILogger logger = LogManager.getLogger();
    private final ISystemInformation systemInformation = SystemInformation.getInstance();
    /**
     * Stays null until setWelcomeMessage runs, and a TextView given null shows empty text.
     */
    private String welcome = null;

    protected abstract void showHelp();

    protected abstract void showLocalProjectListActivity();

    protected abstract void showPreferences();

    protected abstract void showRemoteLoginRegisterActivity();

    /**
     * Must run before this class's onCreate, because the text is read once there and is not
     * refreshed later.
     */
    protected void setWelcomeMessage(String welcome) {
        this.welcome = welcome;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips setContentView, so the activity keeps no layout and neither button
        // gets a click handler.
        if (systemInformation.getApplicationRootFolderName() == null) {
            logger.error("Please call systemInformation.setAppName(appName)");
            return;
        }

        logger.info("Starting '" + systemInformation.getApplicationRootFolderName() + "'");

        setContentView(R.layout.main);

        ((TextView) findViewById(R.id.tvWelcome)).setText(welcome);
        String color;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The light theme gets the first color string, and every other theme value falls through
        // to the second.
        if (ThemeUtility.getAppTheme(prefs) == R.style.AppThemeLight) {
            color = "#8dc63f";
        } else {
            color = "#0f4040";
        }

        // add styles to the title line of the local and remote buttons
        Button btnLocal = findViewById(R.id.btnLocal);
        String localMode = getString(R.string.localMode);
        // The button text is the title and the description on two lines. Only indices 0 up to the
        // title's length get bold, a 20dp size and the theme color. For a five-letter title the
        // spans cover 0 to 5, and the description after the newline keeps the button's default
        // style.
        Spannable localSpan = new SpannableString(localMode + "\n" + getString(R.string.localModeDescription));
        localSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, localMode.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        localSpan.setSpan(new AbsoluteSizeSpan(20, true), 0, localMode.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        localSpan.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, localMode.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        btnLocal.setText(localSpan);
        btnLocal.setOnClickListener(view -> showLocalProjectListActivity());

        Button btnRemote = findViewById(R.id.btnRemote);
        String remoteMode = getString(R.string.remoteMode);
        Spannable remoteSpan = new SpannableString(remoteMode + "\n" + getString(R.string.remoteModeDescription));
        remoteSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, remoteMode.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        remoteSpan.setSpan(new AbsoluteSizeSpan(20, true), 0, remoteMode.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        remoteSpan.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, remoteMode.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        btnRemote.setText(remoteSpan);
        btnRemote.setOnClickListener(view -> showRemoteLoginRegisterActivity());

        // The migration dialog is considered only once the terms are accepted, so a first start
        // shows only the terms dialog.
        if (!prefs.getBoolean("prefIsAcceptTermsOfUse", false)) {
            logger.info("The terms of use are not accepted");
            showTermsOfUseDialog();
        } else {
            logger.info("The terms of use are already accepted");

            if (prefs.getString("dropbox-access-token", null) != null) {
                // The old token is removed before the dialog is shown, so the migration dialog
                // appears once even if it is dismissed; apply writes the change asynchronously.
                prefs.edit().remove("dropbox-access-token").apply();
                showMigrateDropboxPKCEDialog();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored in the inherited field before initSpinner is called.
        this.menu = menu;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int themeMenu;

        // Uses the same theme check as onCreate to choose which menu resource to inflate.
        if (ThemeUtility.getAppTheme(prefs) == R.style.AppThemeLight) {
            themeMenu = R.menu.menu_anoc_theme_light;
        } else {
            themeMenu = R.menu.menu_anoc_theme_dark;
        }

        getMenuInflater().inflate(themeMenu, menu);
        initSpinner();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItemHelp) {
            showHelp();
            return true;
        } else if (item.getItemId() == R.id.menuItemOptions) {
            showPreferences();
            return true;
        } else {
            // Any other item returns false so the default menu handling can take it.
            return false;
        }
    }

    private void showMigrateDropboxPKCEDialog() {
        DialogFragment dialogMigrateDropboxPKCE = new DialogMigrateDropboxPKCE();
        dialogMigrateDropboxPKCE.show(getSupportFragmentManager(), "DialogMigrateDropboxPKCE");
    }

    private void showTermsOfUseDialog() {
        DialogFragment terms = new DialogTermsOfUse();
        terms.show(getSupportFragmentManager(), "dialog_termsofuse");
    }
}
