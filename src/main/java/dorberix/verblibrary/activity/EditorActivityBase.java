/*
 * Base activity for editing a project's documents: it loads the project from the launching intent
 * or from saved state, shows the first .m document, and keeps the text field, the outline drawer,
 * a custom math keyboard and the action bar in step. Edits stay in the text field until
 * cumulateData copies them into the shown Document, which happens before saving, generating,
 * switching documents or opening the drawer. Subclasses provide saving, generating, adding and
 * removing documents, picked-file handling and the place name. A static lock guards text copying
 * and document switches. setText detaches the text watcher while it loads text, so only user edits
 * mark the text as changed.
 */
package dorberix.verblibrary.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import dorberix.verblibrary.R;
import dorberix.verblibrary.activity.dialog.DialogAddDocument;
import dorberix.verblibrary.activity.dialog.DialogContentMode;
import dorberix.verblibrary.activity.dialog.DialogEditorClose;
import dorberix.verblibrary.activity.dialog.DialogInvalidUtf8;
import dorberix.verblibrary.activity.dialog.DialogManageFileFolder;
import dorberix.verblibrary.activity.dialog.DialogRemoveDocument;
import dorberix.verblibrary.domain.Document;
import dorberix.verblibrary.domain.DocumentType;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.editor.DorberixEditor;
import dorberix.verblibrary.exception.InitializationException;
import dorberix.verblibrary.filesystem.Filesystem;
import dorberix.verblibrary.filesystem.IFilesystem;
import dorberix.verblibrary.keyboard.IMathKeyboardListener;
import dorberix.verblibrary.keyboard.MathKeyboardView;
import dorberix.verblibrary.outline.OutlineFileElement;
import dorberix.verblibrary.outline.OutlineManager;
import dorberix.verblibrary.utility.AppFile;
import dorberix.verblibrary.utility.Constant;
import dorberix.verblibrary.utility.ThemeUtility;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

/**
 * Implements the math keyboard listener, so keys from the custom keyboard edit the text field at
 * its current selection.
 */
public abstract class EditorActivityBase extends BaseActivity implements IMathKeyboardListener {
    /**
     * Static, so one lock is shared by every instance of every subclass in the process;
     * cumulateData, setupDocuments and both switch methods hold it.
     */
    protected static final Object syncObject = new Object();
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; both sides must use
     * the same strings.
     */
    private final String STATE_CURRENT_DOCUMENT = "stateCurrentDocument";
    private final String STATE_CURRENT_PROJECT = "stateCurrentProject";
    private final String STATE_CURRENT_LOG = "stateCurrentLog";
    protected IFilesystem filesystem = Filesystem.getInstance();
    protected ProjectBase currentProject = null;
    protected String currentLog = null;
    protected Document currentDocument = null;
    /**
     * Set by the text watcher on any edit, including edits made through the math keyboard;
     * onBackPressed reads it to choose between the close dialog and finishing.
     */
    protected boolean isTextChanged = false;
    /**
     * Both flags start true and are overwritten from preferences in onCreate;
     * toggleSyntaxHighlighting flips and stores the highlighting flag.
     */
    protected boolean isLineNumbersEnabled = true;
    protected boolean isSyntaxHighlightingEnabled = true;
    /**
     * Kept so onPause can dismiss the dialog before the activity leaves the foreground.
     */
    private DialogInvalidUtf8 dialogInvalidUtf8 = null;
    /**
     * Registered in onCreate and launched by showSystemFileDialog; the picked Uri goes to
     * handleFileSelect.
     */
    private ActivityResultLauncher<Intent> fileSelect;
    /**
     * Holds the first toggle so setupDrawerListeners adds only one drawer listener across
     * configuration changes.
     */
    private ActionBarDrawerToggle drawerToggle = null;
    /**
     * A single watcher instance, so setText and setupTextChangeListener can detach and reattach
     * the same reference; a fresh instance would not be removed by removeTextChangedListener.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any change marks the text as changed, whether typed, pasted or inserted by a
            // shortcut.
            isTextChanged = true;
            if (isSyntaxHighlightingEnabled) {
                // Asks the editor view to highlight again after each edit.
                format();
            }
        }
    };

    /**
     * Inflates one outline row: child 0 is the name label and child 1 the remove button. The row's
     * tag holds the element, and the click handlers read it back from the view they get.
     */
    private void addOutlineElement(OutlineFileElement outlineElement, boolean showRemoveButton) {
        LinearLayout emptyView = findViewById(R.id.outline);
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.outline_element, null);
        view.setTag(outlineElement);
        view.setOnClickListener(v -> {
            if (v.getTag() != null && v.getTag() instanceof OutlineFileElement) {
                OutlineFileElement element = (OutlineFileElement) v.getTag();
                // Only .m rows switch the shown document; a resource row just closes the drawer.
                if (element.getDocument().getName().endsWith(".m")) {
                    logger.info(String.format("Jump to file %s", element.getDocument().getName()));
                    switchToDocument(element.getDocument().getName());
                }
                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawers();
            } else {
                logger.info(String.format("Tag of view is not valid: '%s'", v.getTag()));
            }
        });

        TextView itemView = (TextView) view.getChildAt(0);
        itemView.setText(outlineElement.getDocument().getName());

        // The remove button gets the same element as its tag and opens the remove dialog for that
        // document.
        if (showRemoveButton) {
            view.getChildAt(1).setVisibility(View.VISIBLE);
            view.getChildAt(1).setTag(outlineElement);
            view.getChildAt(1).setOnClickListener(v -> {
                if (v.getTag() != null && v.getTag() instanceof OutlineFileElement) {
                    OutlineFileElement element = (OutlineFileElement) v.getTag();
                    showRemoveDocumentDialog(element.getDocument());
                } else {
                    logger.info(String.format("Tag of view is not valid: '%s'", v.getTag()));
                }
            });
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space in the row, so rows with and
            // without the button lay out alike.
            view.getChildAt(1).setVisibility(View.INVISIBLE);
        }

        emptyView.addView(view);
    }

    /**
     * Adds the header row with the project name; it reads currentProject, so it needs a project to
     * be set.
     */
    private void addOutlineHeader() {
        LinearLayout emptyView = findViewById(R.id.outline);
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.outline_header, null);
        TextView itemView = (TextView) view.getChildAt(0);
        itemView.setText(String.format(getString(R.string.outlineFileHeaderTemplate), currentProject.getName()));
        emptyView.addView(view);
    }

    /**
     * The resources heading reuses the header layout with a fixed label; only this helper checks
     * that the outline container exists.
     */
    private void addOutlineResource() {
        LinearLayout emptyView = findViewById(R.id.outline);
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.outline_header, null);
        TextView itemView = (TextView) view.getChildAt(0);
        itemView.setText(getString(R.string.outlineResources));
        if (emptyView != null) {
            emptyView.addView(view);
        }
    }

    public abstract void addDocument(String fileName);

    private void clearOutlineElements() {
        LinearLayout emptyView = findViewById(R.id.outline);
        emptyView.removeAllViews();
    }

    /**
     * Re-reads each document flagged as invalid UTF-8 whose id is -1 from the local folder as
     * UTF-8, stores the text and clears the flag. Documents with another id keep the flag. With no
     * project the activity finishes; an exception is logged and ends the loop.
     */
    public void convertInvalidUtf8() {
        try {
            if (currentProject == null) {
                finish();
                return;
            }

            Vector<Document> listDocuments = currentProject.getDocumentList();

            for (int index = 0; index < listDocuments.size(); index++) {
                Document current = listDocuments.get(index);
                if (!current.isValidUtf8()) {
                    if (current.getId() == -1) {
                        File rootFolder = filesystem.getLocalRootFolder();
                        logger.info("[convertInvalidUtf8] Convert " + current.getName() + " to valid UTF-8 encoding.");
                        // The path is root, project name and document name, e.g. root /r, project
                        // P, document a.m gives /r/P/a.m.
                        String content = filesystem.readFileAsUtf8(new File(rootFolder.getAbsolutePath() + File.separator + currentProject.getName() + File.separator + current.getName()));
                        // A null result leaves the document flagged as invalid and its text
                        // unchanged.
                        if (content != null) {
                            current.setText(content);
                            current.setValidUtf8(true);
                            // The comparison is by reference, so only the Document object being
                            // shown refreshes the text field.
                            if (this.currentDocument == current) {
                                setText(current.getText());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e, "[convertInvalidUtf8] Could not convert to valid UTF-8 encoding.");
        }
    }

    /**
     * Copies the text field into currentDocument under the shared lock; callers run it before
     * save, generate, a switch or opening the drawer so the Document holds the latest edits.
     * currentDocument must be set.
     */
    protected void cumulateData() {
        synchronized (syncObject) {
            // Get components from view
            EditText textArea = findViewById(R.id.etTextArea);

            // Text
            String text = textArea.getText().toString();
            currentDocument.setText(text);
        }
    }

    /**
     * Builds the outline in two passes: .m documents first, then the resources heading and every
     * resource row. A .m row shows a remove button only when the project has more than one .m
     * name, so the last one offers no removal; resource rows always do.
     */
    private void displayOutline(List<OutlineFileElement> elementList) {
        boolean needDeleteButton;
        for (OutlineFileElement element : elementList) {
            // Rows are chosen by document type, while the count below is taken from name suffixes.
            if (element.getDocument().getDocumentType() == DocumentType.M) {
                needDeleteButton = false;
                // The count is taken again for each element; with a.m, b.m and r.png the count is
                // 2, so both .m rows show the button.
                int docCount = 0;
                for (Document document : currentProject.getDocumentList()) {
                    if (document.getName().endsWith(".m")) {
                        docCount++;
                    }
                }
                if (docCount > 1) {
                    needDeleteButton = true;
                }
                addOutlineElement(element, needDeleteButton);
            }
        }
        addOutlineResource();
        for (OutlineFileElement element : elementList) {
            if (element.getDocument().getDocumentType() == DocumentType.Resource) {
                addOutlineElement(element, true);
            }
        }
    }

    /**
     * Marks the editor view dirty so it highlights the text again.
     */
    private void format() {
        DorberixEditor textArea = findViewById(R.id.etTextArea);
        textArea.SetDirtyByUserInput();
    }

    protected abstract void generate();

    /**
     * Asks the content provider for the display name and reduces it to a bare file name with
     * toFileName. A null cursor or any exception yields main.m; a missing display-name column
     * yields null. The cursor is closed in finally on every path.
     */
    private String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor == null) {
                logger.error("CCursor is not valid. Use fallback: main.m");
                return "main.m";
            }
            // Read the document's name from the display name column.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // getColumnIndex returns -1 when the provider has no such column.
            if (columnIndex < 0) {
                return null;
            }
            return toFileName(cursor.getString(columnIndex));
        } catch (Exception e) {
            logger.error("Could not get document name. Use fallback: main.m");
            return "main.m";
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * File.getName drops any directory part, e.g. dir/sub/x.m or ../x.m both give x.m. An empty
     * result, . or .. becomes main.m, so the name used in the content folder never has a directory
     * part; null stays null.
     */
    private static String toFileName(String displayName) {
        if (displayName == null) {
            return null;
        }
        String fileName = new File(displayName).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            return "main.m";
        }
        return fileName;
    }

    private float getFontSize() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Size in sp, 16 when the preference has never been stored.
        float fontSize = sharedPreferences.getFloat("prefFontSize", 16.0f);
        return fontSize;
    }

    private int getFontStyle() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to 1; updateFontStyle maps 0 to the default typeface and any other value to
        // monospace.
        return sharedPreferences.getInt("prefFontFamily", 1);
    }

    protected abstract String getPlace();


    /**
     * With a selection, deletes the selected range; without one, deletes the single char before
     * the cursor, e.g. cursor at 5 removes 4 to 5. At position 0, or with no selection at all
     * (-1), nothing happens.
     */
    @Override
    public void handleBackspace() {
        EditText editor = findViewById(R.id.etTextArea);
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        if (start == -1 || end == -1) {
            return;
        }
        if (start != end) {
            // Min and max are needed because a selection made backwards has start greater than
            // end.
            editor.getText().replace(Math.min(start, end), Math.max(start, end),
                    "", 0, 0);
        } else {
            if (end == 0) {
                return;
            }
            editor.getText().replace(end - 1, end, "", 0,
                    0);
        }
    }

    /**
     * Replaces the selection with the key's text, or inserts it at the cursor when start equals
     * end; e.g. selection 2 to 5 with x leaves x in place of those three chars.
     */
    @Override
    public void handleCharacter(String input) {
        EditText editor = findViewById(R.id.etTextArea);
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        if (start == -1 || end == -1) {
            return;
        }
        editor.getText().replace(Math.min(start, end), Math.max(start, end),
                input, 0, input.length());
    }

    /**
     * Same replacement as handleCharacter; the Tab shortcut uses it to insert the tab constant.
     */
    private void insertString(String toInsert) {
        EditText editor = findViewById(R.id.etTextArea);
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        if (start == -1 || end == -1) {
            return;
        }
        editor.getText().replace(Math.min(start, end), Math.max(start, end),
                toInsert, 0, toInsert.length());
    }

    protected abstract void handleFileSelect(Uri result);

    /**
     * Clears the invalid-UTF-8 flag on every document without re-reading any text; with no project
     * the activity finishes.
     */
    public void ignoreInvalidUtf8() {
        try {
            if (currentProject == null) {
                finish();
                return;
            }

            Vector<Document> listDocuments = currentProject.getDocumentList();

            for (int index = 0; index < listDocuments.size(); index++) {
                Document current = listDocuments.get(index);
                if (!current.isValidUtf8()) {
                    current.setValidUtf8(true);
                }
            }
        } catch (Exception e) {
            logger.error(e, "[ignoreInvalidUtf8] Could not ignore UTF-8 encoding.");
        }
    }

    /**
     * Back first closes an open drawer, then hides a visible math keyboard, then asks about
     * unsaved edits, and only finishes at once when nothing changed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawers();
        } else {

            // Close keyboard
            MathKeyboardView keyboard = findViewById(R.id.keyboard);
            if (keyboard.getVisibility() == View.VISIBLE) {
                keyboard.setVisibility(View.GONE);
            } else {
                if (isTextChanged) {
                    DialogEditorClose dialog = new DialogEditorClose();
                    dialog.show(getSupportFragmentManager(), "dialog_editor_close");
                } else {
                    isTextChanged = false;
                    finish();
                }
            }
        }
    }

    /**
     * Bind configuration change event
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MathKeyboardView mathKeyboard = findViewById(R.id.keyboard);
        // The keyboard gets the new configuration so it can lay itself out for it.
        mathKeyboard.setConfigurationChanged(newConfig);
        // Listeners are attached again after a configuration change. setupTextChangeListener
        // removes the watcher first and setupDrawerListeners keeps its toggle, so neither is
        // registered twice.
        setupTextChangeListener();
        setupDrawerListeners();
        // Any open drawer is closed after the configuration change.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered on every onCreate, before any early return, as AndroidX requires launchers to
        // be registered before the activity starts.
        fileSelect = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                // A cancelled pick or a result without data is ignored.
                if (result.getData() == null)
                    return;
                Uri sourceUri = result.getData().getData();
                handleFileSelect(sourceUri);
            }
        });

        // Restore member information on screen rotation
        if (savedInstanceState != null) {
            logger.info("Restore from previously saved instance");
            // After recreation the project and document come from the Bundle and the intent is not
            // read again.
            currentDocument = (Document) savedInstanceState.getSerializable(STATE_CURRENT_DOCUMENT);
            currentProject = (ProjectBase) savedInstanceState.getSerializable(STATE_CURRENT_PROJECT);
            currentLog = savedInstanceState.getString(STATE_CURRENT_LOG);

        } else {
            // Get file to edit
            try {
                // setupMembers may leave currentProject null; the check below turns that into the
                // setup error.
                setupMembers(getIntent());
                // An intent without data and extras, or with a scheme other than file or content,
                // names no project.
                if (currentProject == null)
                    throw new InitializationException("The intent names no project. Close the editor.");
            } catch (Exception ex) {
                // The early return skips setContentView and all view setup, since the activity is
                // closing.
                Toast.makeText(this, R.string.errorSetupMembers, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // Must come before every findViewById call below.
        setContentView(R.layout.editor);

        // Init toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set toolbar icon
            int drawableIcon = ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(
                    this)) == R.style.AppThemeLight ? R.drawable.ic_menu_black_24dp : R.drawable.ic_menu_white_24dp;
            actionBar.setHomeAsUpIndicator(drawableIcon);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // An empty project or one with no .m document finishes the activity.
        try {
            // Setup documents
            setupDocuments();
            updateDocumentLabel();
        } catch (InitializationException e) {
            // finish only requests closing; the rest of onCreate still runs on the inflated views.
            finish();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Read after setupDocuments has loaded the text, so that first setText uses the flags'
        // initial true values; onResume then reloads the text with these values.
        isSyntaxHighlightingEnabled = sharedPref.getBoolean("prefEnableSyntaxHighlighting", true);
        isLineNumbersEnabled = sharedPref.getBoolean("prefEnableLineNumbers", true);

        // Setup touch listener for keyboard
        setupKeyboard();

        // The watcher and key listener are attached after the first text load, so loading does not
        // mark the text as changed.
        setupTextChangeListener();
        setupDrawerListeners();
    }

    /**
     * Removing before adding keeps one watcher however often this runs. The key listener handles
     * Tab and Ctrl shortcuts: S saves, G generates, N adds a document, D removes the current one,
     * and the period key goes to the next .m document. Returning true consumes the key; false lets
     * the editor handle it.
     */
    private void setupTextChangeListener() {
        EditText textArea = findViewById(R.id.etTextArea);
        textArea.removeTextChangedListener(textWatcher);
        textArea.addTextChangedListener(textWatcher);
        textArea.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_TAB)) {
                insertString(Constant.CHARACTER_TAB);
                return true;
            }
            // Shortcuts act on ACTION_UP so each runs once per press, as a held key repeats only
            // ACTION_DOWN.
            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.isCtrlPressed())) {
                if (keyCode == KeyEvent.KEYCODE_S) {
                    cumulateData();
                    save();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_G) {
                    cumulateData();
                    generate();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_N) {
                    showAddDocumentDialog();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_D) {
                    // Same rule as the outline: only a .m document in a project with more than one
                    // .m name can be removed.
                    boolean needDeleteButton = false;
                    if (currentDocument.getName().endsWith(".m")) {
                        int docCount = 0;
                        for (Document document : currentProject.getDocumentList()) {
                            if (document.getName().endsWith(".m")) {
                                docCount++;
                            }
                        }
                        if (docCount > 1) {
                            needDeleteButton = true;
                        }
                    }
                    if (needDeleteButton) {
                        showRemoveDocumentDialog(currentDocument);
                    }
                    // The key is consumed even when no dialog is shown.
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_PERIOD) {
                    // The edits are copied into the old document before the shown document
                    // changes.
                    cumulateData();
                    switchToNextDocument();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Adds a drawer toggle that rebuilds the outline and wires its buttons as the drawer opens. A
     * second call only syncs the stored toggle.
     */
    private void setupDrawerListeners() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer outlives a configuration change, so the toggle added first stays and is only
        // synced again; adding another would run the drawer actions once more per open.
        if (drawerToggle != null) {
            drawerToggle.syncState();
            return;
        }
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.openOutline, R.string.closeOutline) {
            private void onNewFileClick(View v) {
                showAddDocumentDialog();
            }

            private void onExistingFileClick(View v) {
                showManageFileFolderDialog();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Drawer is settling
                if (newState == DrawerLayout.STATE_SETTLING) {
                    // The body runs only while the drawer is not yet open, so the text is copied
                    // and the outline rebuilt when it opens.
                    if (!drawer.isDrawerOpen(Gravity.START)) {
                        cumulateData();
                        updateOutline(currentProject);
                        Button buttonNewFile = (Button) drawer.findViewById(R.id.btnNewTexFile);
                        buttonNewFile.setOnClickListener(this::onNewFileClick);
                        // The existing-file button is shown only when the subclass reports the
                        // place Local and hidden otherwise.
                        if (getPlace().equals("Local")) {
                            Button buttonExisting = (Button) drawer.findViewById(R.id.btnExistingFile);
                            buttonExisting.setOnClickListener(this::onExistingFileClick);
                            buttonExisting.setVisibility(View.VISIBLE);
                        } else {
                            Button buttonExisting = (Button) drawer.findViewById(R.id.btnExistingFile);
                            buttonExisting.setVisibility(View.GONE);
                        }
                    }
                    // The options menu is rebuilt on every settle, opening or closing.
                    invalidateOptionsMenu();
                }
            }
        };
        drawer.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        // Stored last, so a later call sees the toggle and returns early.
        drawerToggle = actionBarDrawerToggle;
    }

    /**
     * Under the shared lock, chooses the document to show and collects names with invalid UTF-8.
     * With no restored document, the first .m one is shown, e.g. r.png, a.m, b.m shows a.m. A
     * restored document is matched by name. An empty project or no match throws
     * InitializationException.
     */
    private void setupDocuments() throws InitializationException {
        synchronized (syncObject) {
            // Check, if at least 1 document exists
            if (currentProject.getDocumentList().size() <= 0) {
                logger.error("There exists no document. Do nothing");
                throw new InitializationException("There exists no document. Do nothing");
            }

            Vector<Document> listDocuments = currentProject.getDocumentList();

            // Collect documents with invalid UTF-8 and load the first .m document
            ArrayList<String> invalidDocuments = new ArrayList<>();
            boolean found = false;
            // The loop keeps going after a match so every invalid document is collected.
            for (int index = 0; index < listDocuments.size(); index++) {
                Document current = listDocuments.get(index);
                if (!current.isValidUtf8()) {
                    invalidDocuments.add(current.getName());
                }
                if (currentDocument == null) {
                    // Once the first .m is taken, currentDocument is set and found is true, so
                    // later .m documents cannot replace it.
                    if (current.getName().endsWith(".m")) {
                        currentDocument = current;
                        found = true;
                        setText(current.getText());
                    }
                } else if (!found && current.getName().equals(currentDocument.getName())) {
                    // The restored currentDocument may be a separate copy; the restored project's
                    // document of the same name takes its place and its text is shown.
                    currentDocument = current;
                    found = true;
                    setText(current.getText());
                }
            }
            if (!found) {
                logger.error("No .m document was found. Close the editor.");
                throw new InitializationException("Could not load documents of project. Do nothing");
            }
            // The dialog offers to convert or ignore the invalid documents; it is kept for
            // onPause.
            if (invalidDocuments.size() > 0) {
                logger.warn("Some documents contain invalid UTF-8 characters.");
                showInvalidUtf8Dialog(invalidDocuments);
            }
        }
    }

    /**
     * Keeps the system keyboard hidden at start and registers this activity as the math keyboard's
     * listener. The custom-keyboard preference is read on each tap, so a change takes effect
     * without recreating the activity.
     */
    private void setupKeyboard() {
        // Toggle software keyboard display
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        EditText textArea = findViewById(R.id.etTextArea);
        textArea.setOnClickListener(v -> {
            if (sharedPref.getBoolean("prefCustomKeyboard", false)) {
                setCustomKeyboardVisible(true);
            }
        });
        MathKeyboardView keyboard = findViewById(R.id.keyboard);
        keyboard.addListener(this);
    }

    /**
     * Showing changes only an invisible or gone keyboard; hiding always sets GONE, which frees its
     * space.
     */
    private void setCustomKeyboardVisible(boolean visible) {
        MathKeyboardView keyboard = findViewById(R.id.keyboard);
        if (visible) {
            int state = keyboard.getVisibility();
            if (state == View.INVISIBLE || state == View.GONE) {
                keyboard.setVisibility(View.VISIBLE);
            }
        } else {
            keyboard.setVisibility(View.GONE);
        }
    }

    /**
     * Sets currentProject from one of three intent shapes: a file path or no scheme, a content Uri
     * copied into the app folder, or extras holding a serialized project. Any other shape leaves
     * it null.
     */
    private void setupMembers(Intent intent) {

        if (intent.getData() != null) {
            Uri uri = intent.getData();
            String action = intent.getAction();
            logger.info("Action: " + action);
            String scheme = intent.getScheme();
            logger.info("Scheme: " + scheme);

            File outerProjectDir = AppFile.getAppDir(getApplicationContext());
            // The file branch needs the app folder, a path, and a scheme that is null or file.
            if ((outerProjectDir != null) && (uri.getPath() != null) && ((scheme == null) || (scheme.compareTo("file") == 0))) {
                // Working on a file path
                File localProjectRootFolder = filesystem.getLocalRootFolder();
                File documentFile = new File(uri.getPath());

                int index = 0;
                File projectDir = documentFile.getParentFile();
                File parentDir = projectDir;
                // A document outside the local root, or directly in it, opens as a project outside
                // the root; e.g. root /r and /r/x.m gives parent /r, equal to the root.
                if ((projectDir == null)
                        || !projectDir.getAbsolutePath().startsWith(localProjectRootFolder.getAbsolutePath())
                        || projectDir.getAbsolutePath().equalsIgnoreCase(localProjectRootFolder.getAbsolutePath())) {
                    // We're outside a regular Anoc project
                    logger.debug("We're outside a regular Anoc project");
                    currentProject = filesystem.getLocalProject(projectDir, documentFile);
                    isOpenedByExternalApp = true;
                } else {
                    logger.debug("We're inside a regular Anoc project");
                    // Climbs until the parent is the root, comparing paths without case, and
                    // counts the steps. With root /r, /r/P/a.m ends with projectDir /r/P and index
                    // 1; /r/P/sub/a.m ends with /r/P and index 2.
                    while (parentDir != null && !parentDir.getAbsolutePath().equalsIgnoreCase(localProjectRootFolder.getAbsolutePath())) {
                        parentDir = projectDir.getParentFile();
                        index++;
                        if (parentDir != null && !parentDir.getAbsolutePath().equalsIgnoreCase(localProjectRootFolder.getAbsolutePath())) {
                            projectDir = parentDir;
                        }
                    }
                    // Only a document directly inside a project folder, one step below it, leaves
                    // the external flag unset.
                    if (index != 1) {
                        isOpenedByExternalApp = true;
                    }
                    currentProject = filesystem.getLocalProject(projectDir, documentFile);
                }
            } else if ((outerProjectDir != null) && ((scheme != null) && (scheme.compareTo("content") == 0))) {
                // Working on content:
                ContentResolver resolver = getContentResolver();
                // The display name becomes the file name of the local copy.
                String name = getContentName(resolver, uri);
                File localContentFolder = new File(outerProjectDir.getAbsolutePath() + File.separator + "Content");
                // Uses the first folder whose numeric suffix, counting 1, 2, 3, does not exist
                // yet; e.g. with 1 and 2 present, 3 is used, so each opened content gets its own
                // folder.
                File localContentFolderTarget = new File(localContentFolder.getAbsolutePath() + File.separator + "Anoc_" + 1);
                int index = 2;
                while (localContentFolderTarget.exists()) {
                    String t = "Anoc_" + index;
                    index++;
                    localContentFolderTarget = new File(localContentFolder.getAbsolutePath() + File.separator + t);
                }

                // Create the folder if it does not exist
                localContentFolderTarget.mkdirs();

                File outputFile = new File(localContentFolderTarget.getAbsolutePath() + File.separator + name);

                // try-with-resources closes the stream on every path; the content-mode dialog
                // shows only after the copy succeeds.
                try (InputStream inputStream = resolver.openInputStream(uri)) {
                    filesystem.writeFile(inputStream, outputFile);
                    DialogContentMode dialogContentMode = new DialogContentMode();
                    Bundle bundle = new Bundle();
                    bundle.putString("path", outputFile.getAbsolutePath());
                    dialogContentMode.setArguments(bundle);
                    dialogContentMode.show(getSupportFragmentManager(), "DialogContentMode");
                } catch (Exception e) {
                    logger.error("Could not load data.");
                    // currentProject stays null, so onCreate closes the editor with the setup error.
                    return;
                }

                // We're outside a regular anoc project
                logger.debug("Content: We're outside a regular VerbTeX project");
                // The project folder is the new content folder, with the copied file as its
                // document.
                currentProject = filesystem.getLocalProject(localContentFolderTarget.getAbsoluteFile(), outputFile);
                isOpenedByExternalApp = true;
            }
        } else {
            logger.info("Created the first time inside app");
            // Extras without a bundle leave currentProject null.
            Bundle bundle = intent.getExtras();
            if (bundle == null)
                return;
            currentProject = (ProjectBase) bundle.getSerializable("project");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept in the inherited field; the theme selects between the light and dark
        // menu resources.
        this.menu = menu;
        int drawableMenu = ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this)
        ) == R.style.AppThemeLight ? R.menu.menu_editor_theme_light : R.menu.menu_editor_theme_dark;
        getMenuInflater().inflate(drawableMenu, menu);
        initSpinner();
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug("Destroying application");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the math keyboard and the system keyboard are hidden before any menu action runs.
        setCustomKeyboardVisible(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = findViewById(R.id.etTextArea);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        if (item.getItemId() == android.R.id.home) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawers();
            } else {
                // The home button toggles the outline drawer.
                drawer.openDrawer(Gravity.START);
            }
            return true;
        }
        if (item.getItemId() == R.id.menuItemGenerateAndShowPDF) {
            cumulateData();
            generate();
            return true;
        }
        if (item.getItemId() == R.id.menuItemShowLog) {
            // Create bundle to send log to log view
            Bundle bundle = new Bundle();
            // The current log is handed on, even when it is still null.
            bundle.putSerializable("log", currentLog);
            Intent intent = new Intent(EditorActivityBase.this, LogActivityBase.class);
            intent.putExtras(bundle);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.menuItemSave) {
            cumulateData();
            save();
            return true;
        }
        if (item.getItemId() == R.id.menuItemPreferences) {
            showPreferences();
        }
        return false;
    }

    @Override
    public void onPause() {
        // The keep-screen-on flag is cleared here and set again in onResume when the preference
        // asks for it.
        super.onPause();
        logger.debug("Pausing application");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (dialogInvalidUtf8 != null) {
            try {
                // A dismiss that throws is logged so pausing continues.
                dialogInvalidUtf8.dismiss();
            } catch (Exception e) {
                logger.error("Can't dismiss invalid UTF-8 dialog");
            }
        }
    }

    @Override
    public void onResume() {
        // Preferences are applied again on every resume, so changes made in the preferences screen
        // take effect on return.
        super.onResume();
        logger.debug("Resuming application");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Toggle keep awake
        if (sharedPref.getBoolean("prefKeepScreenOn", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        EditText textArea = findViewById(R.id.etTextArea);
        // With the custom keyboard enabled, focusing the text field does not bring up the system
        // keyboard.
        if (sharedPref.getBoolean("prefCustomKeyboard", false)) {
            textArea.setShowSoftInputOnFocus(false);
        } else {
            textArea.setShowSoftInputOnFocus(true);
        }

        // Update line numbers
        updateLineNumbers();

        // Update syntax highlighting
        updateSyntaxHighlighting();

        updateFontSize();
        updateFontStyle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Document and project are serialized separately, which is why setupDocuments matches the
        // restored document by name.
        outState.putSerializable(STATE_CURRENT_DOCUMENT, currentDocument);
        outState.putSerializable(STATE_CURRENT_PROJECT, currentProject);
        outState.putString(STATE_CURRENT_LOG, currentLog);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Full screen while visible; onStop clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public abstract void removeDocument(String fileName);

    protected abstract void save();

    /**
     * Null content is ignored. The watcher is detached while the text is replaced, then line
     * numbers and, when enabled, highlighting are refreshed before it is attached again.
     */
    private void setText(String content) {
        if (content == null)
            return;
        DorberixEditor textArea = findViewById(R.id.etTextArea);

        textArea.removeTextChangedListener(textWatcher);
        textArea.setEditorText(content);
        textArea.setShowLineNumbers();
        if (isSyntaxHighlightingEnabled) {
            textArea.SetDirtyByUserInput();
        }
        textArea.addTextChangedListener(textWatcher);

    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Default methods in a project
    //
    ///////////////////////////////////////////////////////////////////////////
    public void showSystemFileDialog() {
        // Opens the system document picker for openable files of any type; the result reaches
        // handleFileSelect through the launcher.
        Intent fileSelectIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        fileSelectIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileSelectIntent.setType("*/*");
        fileSelect.launch(fileSelectIntent);
    }

    private void showAddDocumentDialog() {
        DialogAddDocument dialog = new DialogAddDocument();
        dialog.show(getSupportFragmentManager(), "dialog_add_document");
    }

    private void showInvalidUtf8Dialog(ArrayList<String> notValidFiles) {
        FragmentManager fm = getSupportFragmentManager();
        // Stored so onPause can dismiss it.
        this.dialogInvalidUtf8 = new DialogInvalidUtf8();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("invalidUtf8DocumentNames", notValidFiles);
        dialogInvalidUtf8.setArguments(bundle);

        // Show the dialog
        dialogInvalidUtf8.show(fm, "dialog_invalid_utf8");
    }

    private void showManageFileFolderDialog() {
        DialogManageFileFolder dialog = new DialogManageFileFolder();
        dialog.show(getSupportFragmentManager(), "DialogManageFileFolder");
    }

    private void showPreferences() {
        Intent intent = new Intent(EditorActivityBase.this, EditorPreferencesActivity.class);
        Bundle bundle = new Bundle();
        // The preferences screen gets the subclass's place name.
        bundle.putString("place", getPlace());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showRemoveDocumentDialog(Document document) {
        DialogRemoveDocument dialog = new DialogRemoveDocument();
        Bundle bundle = new Bundle();
        // Only the document name goes to the dialog.
        bundle.putString("name", document.getName());
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "dialog_remove_document");
    }

    /**
     * The title is chosen from the state before the flip, then the new state is stored with apply,
     * which writes asynchronously. The text is loaded again and the cursor restored.
     */
    private void toggleSyntaxHighlighting(MenuItem syntaxItem) {
        syntaxItem.setTitle(isSyntaxHighlightingEnabled ? R.string.menuSyntaxDisabled : R.string.menuSyntaxEnabled);
        isSyntaxHighlightingEnabled = !isSyntaxHighlightingEnabled;
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefsEditor.putBoolean("prefEnableSyntaxHighlighting", isSyntaxHighlightingEnabled);
        prefsEditor.apply();

        DorberixEditor textArea = this.findViewById(R.id.etTextArea);
        int selectionStart = textArea.getSelectionStart();
        setText(textArea.getText().toString());

        // Set correct cursor position
        if (selectionStart != -1) {
            textArea.setSelection(selectionStart);
        }
        textArea.setSyntaxHighlighting();
    }

    /**
     * Starts at the current document's index in the full list and walks forward with wrap-around
     * until a name matches, ignoring case and surrounding spaces; e.g. a.m, r.png, b.m with target
     * B.m goes 0, 1, 2. The step cap ends the walk when no name matches. If the current document
     * is not in the list, the first .m one is shown.
     */
    protected void switchToDocument(String fileName) {
        synchronized (syncObject) {
            List<Document> mDocuments = currentProject.getDocumentList().stream().filter(item ->
                    item.getName().endsWith(".m")
            ).collect(Collectors.toList());

            int currentIndex = currentProject.getDocumentIndex(this.currentDocument);
            if (currentIndex == -1) {
                // try it the other way round
                if (mDocuments.size() > 0) {
                    currentDocument = mDocuments.get(0);
                    // Load text file into view
                    setText(currentDocument.getText());
                    updateDocumentLabel();
                }
                return;
            }
            currentDocument = currentProject.getDocumentList().get(currentIndex);

            int iterationCount = 0;
            while (!currentDocument.getName().toLowerCase().trim().equals(fileName.toLowerCase().trim())) {
                currentIndex++;
                if (currentIndex >= currentProject.getDocumentList().size()) {
                    currentIndex = 0;
                }
                currentDocument = currentProject.getDocumentList().get(currentIndex);
                iterationCount++;
                if (iterationCount > 512)
                    return;
            }
            setText(currentDocument.getText());
            updateDocumentLabel();
        }
    }

    /**
     * Cycles through the .m documents only, wrapping at the end; e.g. with a.m and b.m, b.m at
     * index 1 goes to index 0, a.m. Without a match the first .m document is shown.
     */
    protected void switchToNextDocument() {
        synchronized (syncObject) {
            List<Document> mDocuments = currentProject.getDocumentList().stream().filter(item ->
                    item.getName().endsWith(".m")
            ).collect(Collectors.toList());

            // The index is taken in the .m-only list, so resources placed before .m documents do
            // not shift it.
            int currentIndex = mDocuments.indexOf(this.currentDocument);
            if (currentIndex == -1) {
                // try it the other way round
                if (mDocuments.size() > 0) {
                    currentDocument = mDocuments.get(0);
                    // Load text file into view
                    setText(currentDocument.getText());
                    updateDocumentLabel();
                }
                return;
            }

            currentIndex = (currentIndex + 1);
            if (currentIndex >= mDocuments.size()) {
                currentIndex = 0;
            }
            currentDocument = mDocuments.get(currentIndex);
            // Load text file into view
            setText(currentDocument.getText());
            updateDocumentLabel();
        }
    }

    /**
     * The action bar title follows the shown document's name.
     */
    private void updateDocumentLabel() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && currentDocument != null) {
            actionBar.setTitle(currentDocument.getName());
        }
    }

    private void updateLineNumbers() {
        DorberixEditor textArea = this.findViewById(R.id.etTextArea);
        // The cursor is read before setText replaces the content and set back afterwards.
        int selectionStart = textArea.getSelectionStart();
        Editable editable = textArea.getText();
        if (editable != null) {
            setText(editable.toString());
        }

        // Set correct cursor position
        if (selectionStart != -1) {
            textArea.setSelection(selectionStart);
        }
        textArea.setShowLineNumbers();
    }

    private void updateSyntaxHighlighting() {
        DorberixEditor textArea = this.findViewById(R.id.etTextArea);
        // The cursor is read before setText replaces the content and set back afterwards.
        int selectionStart = textArea.getSelectionStart();
        Editable editable = textArea.getText();
        if (editable != null) {
            setText(editable.toString());
        }

        // Set correct cursor position
        if (selectionStart != -1) {
            textArea.setSelection(selectionStart);
        }
        textArea.setSyntaxHighlighting();
    }

    public void updateFontSize() {
        EditText textArea = findViewById(R.id.etTextArea);
        // The size is applied in sp, so it scales with the system font setting.
        textArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize());
    }

    public void updateFontStyle() {
        EditText textArea = findViewById(R.id.etTextArea);
        Typeface typeface = getFontStyle() == 0 ? Typeface.DEFAULT : Typeface.MONOSPACE;
        textArea.setTypeface(typeface);
    }

    /**
     * Clears the outline, adds the header and lists newProject's elements. The header name comes
     * from currentProject; a null element list leaves only the header.
     */
    protected void updateOutline(ProjectBase newProject) {
        this.clearOutlineElements();
        this.addOutlineHeader();
        List<OutlineFileElement> elementList = new OutlineManager(newProject).createFileOutline();
        if (elementList == null)
            return;
        this.displayOutline(elementList);
    }


}
