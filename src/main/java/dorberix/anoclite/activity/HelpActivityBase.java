/*
 * Builds the help screen as one styled text. onCreate reads each help string resource and marks
 * section headings and the URL bold and the example snippets monospace, each with a span over its
 * full length. It then joins all the pieces in display order with TextUtils.concat and sets the
 * result on the tvHelp view. The last piece fills the version template with getVersion, which each
 * subclass supplies. The options menu inflates an empty menu, stores it for the sync spinner and
 * calls initSpinner, and the up button returns to the previous screen.
 */
package dorberix.anoclite.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import dorberix.anoclite.R;

public abstract class HelpActivityBase extends BaseActivity {

    /**
     * Subclasses return the text that fills lblHelpVersionTemplate at the end of the help.
     */
    protected abstract String getVersion();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must contain tvHelp, which is looked up once the text has been built.
        setContentView(R.layout.help);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Texts
        String helpLabel = getString(R.string.lblHelp);
        String help = getString(R.string.lblHelpDesc1);
        String url = getString(R.string.lblHelpUrl);
        String email = getString(R.string.lblHelpDesc2);

        String localModeLabel = getString(R.string.lblHelpLocalMode);
        String localMode = getString(R.string.lblHelpLocalModeDesc);

        String cloudModeLabel = getString(R.string.lblHelpCloudMode);
        String cloudMode = getString(R.string.lblHelpCloudModeDesc);

        String deleteProjectLabel = getString(R.string.lblHelpDeleteProject);
        String deleteProject = getString(R.string.lblHelpDeleteProjectDesc);

        String renameProjectLabel = getString(R.string.lblHelpRenameProject);
        String renameProject = getString(R.string.lblHelpRenameProjectDesc);

        String hotkeysLabel = getString(R.string.lblHelpHotkeys);
        String hotkeys = getString(R.string.lblHelpHotkeysDesc);
        String hotkeysExample = getString(R.string.lblHelpHotkeysExample);

        String importLabel = getString(R.string.lblHelpImportProject);
        String importProject = getString(R.string.lblHelpImportProjectDesc);

        String functionLabel = getString(R.string.lblHelpFunction);
        String function1 = getString(R.string.lblHelpFunctionDesc);
        String function2 = getString(R.string.lblHelpFunctionDesc2);
        String function3 = getString(R.string.lblHelpFunctionExample);
        String function4 = getString(R.string.lblHelpFunctionExample2);

        String loadLabel = getString(R.string.lblHelpLoad);
        String load1 = getString(R.string.lblHelpLoadDesc);
        String load2 = getString(R.string.lblHelpLoadExample);

        String contactLabel = getString(R.string.lblHelpContact);
        String contact = getString(R.string.lblHelpContactDesc);

        // Format Labels
        Spannable helpLabelS = new SpannableString(helpLabel);

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold from spreading to text inserted at either edge;
        // an empty label gets an empty span.
        helpLabelS.setSpan(new StyleSpan(Typeface.BOLD), 0, helpLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString urlS = new SpannableString(url);
        urlS.setSpan(new StyleSpan(Typeface.BOLD), 0, url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable localModeLabelS = new SpannableString(localModeLabel);
        localModeLabelS.setSpan(new StyleSpan(Typeface.BOLD), 0, localModeLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable cloudModeLabelS = new SpannableString(cloudModeLabel);
        cloudModeLabelS.setSpan(new StyleSpan(Typeface.BOLD), 0, cloudModeLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable deleteProjectLabelS = new SpannableString(deleteProjectLabel);
        deleteProjectLabelS.setSpan(new StyleSpan(Typeface.BOLD), 0, deleteProjectLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable renameProjectLabelS = new SpannableString(renameProjectLabel);
        renameProjectLabelS.setSpan(new StyleSpan(Typeface.BOLD), 0, renameProjectLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable hotkeysLabelS = new SpannableString(hotkeysLabel);
        hotkeysLabelS.setSpan(new StyleSpan(Typeface.BOLD), 0, hotkeysLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable hotkeyS = new SpannableString(hotkeysExample);
        // Example text is set in monospace so it reads as code and stands apart from the
        // descriptions around it.
        hotkeyS.setSpan(new TypefaceSpan("monospace"), 0, hotkeysExample.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable importLabelS = new SpannableString(importLabel);
        importLabelS.setSpan(new StyleSpan(Typeface.BOLD), 0, importLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable functionLabelS = new SpannableString(functionLabel);
        functionLabelS.setSpan(new StyleSpan(Typeface.BOLD), 0, functionLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable function3S = new SpannableString(function3);
        function3S.setSpan(new TypefaceSpan("monospace"), 0, function3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable function4S = new SpannableString(function4);
        function4S.setSpan(new TypefaceSpan("monospace"), 0, function4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable loadLabelS = new SpannableString(loadLabel);
        loadLabelS.setSpan(new StyleSpan(Typeface.BOLD), 0, loadLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable load2S = new SpannableString(load2);
        load2S.setSpan(new TypefaceSpan("monospace"), 0, load2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable contactLabelS = new SpannableString(contactLabel);
        contactLabelS.setSpan(new StyleSpan(Typeface.BOLD), 0, contactLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // concat keeps the spans of each Spannable piece and adds plain Strings unstyled. The
        // argument order is the order on screen, so function1 is followed by its example
        // function3S before function2 and function4S come.
        CharSequence text = TextUtils.concat(helpLabelS, help, urlS, email,
                localModeLabelS, localMode,
                cloudModeLabelS, cloudMode,
                deleteProjectLabelS, deleteProject,
                renameProjectLabelS, renameProject,
                hotkeysLabelS, hotkeys, hotkeyS,
                importLabelS, importProject,
                functionLabelS, function1, function3S, function2, function4S,
                loadLabelS, load1, load2S,
                contactLabelS, contact,
                getString(R.string.lblHelpVersionTemplate, getVersion()));

        TextView tvHelp = this.findViewById(R.id.tvHelp);
        // Replaces the layout's text with the built help in one call.
        tvHelp.setText(text);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Stored before initSpinner runs, because the spinner methods do nothing while menu is
        // null.
        this.menu = menu;

        getMenuInflater().inflate(R.menu.menu_empty, menu);

        // Sets the spinner from the current service state when the menu is first built.
        initSpinner();

        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        // Items other than home are reported as not handled, without calling the superclass.
        return false;

    }

}
