/*
 * Runs the editor screen for a project of documents: ".m" documents are the editable main files,
 * and Resource documents are listed apart in a drawer outline. onCreate gets the project either
 * from a restored bundle or from the launching intent through setupMembers. setupDocuments then
 * picks the active document and loads its text with setText, which detaches the shared text
 * watcher during the load so that only user edits mark anything as modified. cumulateData copies
 * editor text back into the Document before saving, generating, switching to the next document and
 * rebuilding the outline; these steps take the static syncObject lock. Subclasses supply the
 * storage place, saving, generation, file selection and adding or removing documents.
 */
package dorberix.anoclite.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.activity.dialog.DialogAddDocument;
import dorberix.anoclite.activity.dialog.DialogContentMode;
import dorberix.anoclite.activity.dialog.DialogEditorClose;
import dorberix.anoclite.activity.dialog.DialogInvalidUtf8;
import dorberix.anoclite.activity.dialog.DialogManageFileFolder;
import dorberix.anoclite.activity.dialog.DialogMaximumReached;
import dorberix.anoclite.activity.dialog.DialogRemoveDocument;
import dorberix.anoclite.backend.task.DataHolder;
import dorberix.anoclite.domain.Document;
import dorberix.anoclite.domain.DocumentType;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.editor.DorberixEditor;
import dorberix.anoclite.exception.InitializationException;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.filesystem.IFilesystem;
import dorberix.anoclite.keyboard.IMathKeyboardListener;
import dorberix.anoclite.keyboard.MathKeyboardView;
import dorberix.anoclite.outline.OutlineFileElement;
import dorberix.anoclite.outline.OutlineManager;
import dorberix.anoclite.service.CloudSynchronizerFactory;
import dorberix.anoclite.service.ISyncer;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.DeviceUtility;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.OutputUtility;
import dorberix.anoclite.utility.ShareUtility;
import dorberix.anoclite.utility.ThemeUtility;
import dorberix.anoclite.utility.Validator;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Also listens to the MathKeyboardView: its keys reach the editor through handleCharacter and
 * handleBackspace, which edit the current selection directly.
 */
public abstract class EditorActivityBase extends BaseActivity implements IMathKeyboardListener {
    /**
     * Bundle key that onCreate reads to seed previousOrientation when the activity is recreated.
     */
    private final static String KEY_PREVIOUS_ORIENTATION = "previousOrientation";
    private final static ILogger logger = LogManager.getLogger();
    // Static lock object shared by all editor instances.
    protected final static Object syncObject = new Object();

    /**
     * Keys that onSaveInstanceState and onCreate use to carry the document, project and log across
     * recreation. The document is restored as its own serialized object, so setupDocuments finds
     * it again by name in the restored project's list rather than by reference.
     */
    private final String STATE_CURRENT_DOCUMENT = "stateCurrentDocument";
    private final String STATE_CURRENT_PROJECT = "stateCurrentProject";
    private final String STATE_CURRENT_LOG = "stateCurrentLog";
    /**
     * Filesystem singleton used for the local root folder, for reading files as UTF-8, for writing
     * shared content and for building local projects.
     */
    protected IFilesystem filesystem = Filesystem.getInstance();
    /**
     * Registered in onCreate and shared by two callers: the Git screen, whose result code is
     * RESULT_CODE_GIT, and the system file picker, whose RESULT_OK result goes to
     * handleFileSelect.
     */
    private ActivityResultLauncher activityLauncher;
    protected ProjectBase currentProject = null;
    /**
     * Passed to the log screen by showLog and kept across recreation through saved state.
     */
    protected String currentLog = null;
    /**
     * The Document whose text is shown in the editor. The text watcher dereferences it on every
     * edit, so it must be set before the user can type.
     */
    protected Document currentDocument = null;

    /**
     * Set by the text watcher on the first user edit. onBackPressed checks it to decide between
     * showing DialogEditorClose and finishing at once; nothing in this class clears it.
     */
    protected boolean isTextChanged = false;
    /**
     * Both flags start as true and are replaced from preferences in onCreate. setText checks the
     * highlighting flag on every load.
     */
    protected boolean isLineNumbersEnabled = true;
    protected boolean isSyntaxHighlightingEnabled = true;

    /**
     * The orientation last applied. onConfigurationChanged compares against it so that the preview
     * layout changes only when the orientation actually flips, not on other configuration changes.
     */
    private int previousOrientation;
    /**
     * The toggle added most recently, kept so setupDrawerListeners can remove it before adding a
     * new one. Without this, every configuration change would stack another drawer listener.
     */
    private ActionBarDrawerToggle drawerToggle = null;
    /**
     * A single watcher instance, so it can be removed and added again by reference. setText and
     * setupTextChangeListener depend on that to avoid duplicate or unwanted change callbacks.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Marks both the activity and the document as dirty. The document's flag is what makes
            // addOutlineElement show its name in italics.
            isTextChanged = true;
            currentDocument.setModified(true);

            // With highlighting on, each keystroke asks the editor to refresh its colouring.
            if (isSyntaxHighlightingEnabled) {
                format();
            }
        }
    };
    /**
     * Kept so onPause can dismiss the dialog that setupDocuments may have shown.
     */
    private DialogInvalidUtf8 dialogInvalidUtf8;

    /**
     * Inflates one outline row. Child 0 is the name label and child 1 is the remove button, and
     * both carry the element as their tag so the click handlers can read it back. Clicking a row
     * whose name ends in ".m" switches the editor to that document. Any other row is opened in an
     * outside viewer, but only when the place is "Local". The drawer closes after either choice.
     */
    private void addOutlineElement(OutlineFileElement outlineFileElement, boolean builtInExtraButton) {
        LinearLayout outline = findViewById(R.id.outline);
        LinearLayout outlineElement = (LinearLayout) getLayoutInflater().inflate(R.layout.outline_element, null);
        outlineElement.setTag(outlineFileElement);
        outlineElement.setOnClickListener(v -> {
            // The row's tag is checked again at click time; a missing or foreign tag is logged,
            // and the drawer stays open.
            if (v.getTag() == null || !(v.getTag() instanceof OutlineFileElement)) {
                logger.info(String.format("Tag of view is not valid: '%s'", v.getTag()));
                return;
            }

            OutlineFileElement element = (OutlineFileElement) v.getTag();

            // The choice goes by name suffix rather than DocumentType, so a document is treated as
            // a main file exactly when its name ends in ".m".
            if (element.getDocument().getName().endsWith(".m")) {
                logger.info(String.format("Jump to file %s", element.getDocument().getName()));
                switchToDocument(element.getDocument().getName());
            } else if (getPlace().equals("Local")) {
                File localRootFolder = filesystem.getLocalRootFolder();
                // The path is root/project/document. For example, root "/r", project "P" and
                // document "fig.png" give "/r/P/fig.png".
                openFileSystem(new File(localRootFolder.getAbsolutePath() + File.separator + currentProject.getName() + File.separator + element.getDocument().getName()));
            }

            // Reached for ".m" rows, and for other rows whether or not a viewer was started, so
            // the drawer closes even when a non-".m" row is clicked in a place other than "Local".
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawers();
        });
        TextView tvFileName = (TextView) outlineElement.getChildAt(0);

        tvFileName.setText(outlineFileElement.getDocument().getName());
        if (outlineFileElement.getDocument().isModified()) {
            tvFileName.setTypeface(null, Typeface.ITALIC);
        } else {
            tvFileName.setTypeface(null, Typeface.NORMAL);
        }

        // Show the remove button only when removing is allowed.
        if (builtInExtraButton) {
            // The button receives the same element as its tag, so the remove dialog is told
            // exactly which document this row shows.
            outlineElement.getChildAt(1).setVisibility(View.VISIBLE);
            outlineElement.getChildAt(1).setTag(outlineFileElement);
            outlineElement.getChildAt(1).setOnClickListener(v -> {
                if (v.getTag() == null || !(v.getTag() instanceof OutlineFileElement)) {
                    logger.info(String.format("Tag of view is not valid: '%s'", v.getTag()));
                    return;
                }

                OutlineFileElement element = (OutlineFileElement) v.getTag();
                showRemoveDocumentDialog(element.getDocument());
            });
        } else {
            // INVISIBLE, not GONE, keeps the button's space, so the names stay aligned with rows
            // that do show it.
            outlineElement.getChildAt(1).setVisibility(View.INVISIBLE);
        }

        outline.addView(outlineElement);
    }

    /**
     * Adds the outline's first row: the project name formatted into the header template string.
     */
    private void addOutlineHeader() {
        LinearLayout outline = findViewById(R.id.outline);
        LinearLayout outlineElement = (LinearLayout) getLayoutInflater().inflate(R.layout.outline_header, null);
        ((TextView) outlineElement.getChildAt(0)).setText(String.format(getString(R.string.outlineFileHeaderTemplate), currentProject.getName()));
        outline.addView(outlineElement);
    }

    /**
     * Adds the header row placed between the main documents and the Resource documents. It is
     * added only when the outline view is found.
     */
    private void addOutlineResource() {
        LinearLayout outline = findViewById(R.id.outline);
        LinearLayout outlineElement = (LinearLayout) getLayoutInflater().inflate(R.layout.outline_header, null);
        ((TextView) outlineElement.getChildAt(0)).setText(getString(R.string.outlineResources));
        if (outline != null) {
            outline.addView(outlineElement);
        }
    }

    /**
     * Implemented by subclasses to create a document with the given name in the current project.
     */
    public abstract void addDocument(String name);

    /**
     * Empties the outline so that a rebuild on each drawer opening does not duplicate rows.
     */
    private void clearOutlineElements() {
        LinearLayout outline = findViewById(R.id.outline);
        outline.removeAllViews();
    }

    /**
     * Copies the whole editor text into currentDocument under the shared lock. Save, generate,
     * next-document and the outline rebuild call it first, so the Document holds the latest edits
     * before they read it.
     */
    protected void cumulateData() {
        synchronized (syncObject) {
            EditText editText = findViewById(R.id.etTextArea);
            currentDocument.setText(editText.getText().toString());
        }
    }

    /**
     * Builds the outline in two passes: documents of type M first, then the resources header, then
     * documents of type Resource. Types other than these two are not shown. Main rows get a remove
     * button only when the project has more than one ".m" name, which keeps the last main file
     * from being removed here; resource rows always get one. For example, with "a.m", "b.m" and
     * "img.png", both main rows and the image row get buttons, but with only "a.m" its row gets
     * none.
     */
    private void displayOutline(List<OutlineFileElement> fileOutline) {
        for (OutlineFileElement outlineFileElement : fileOutline) {
            if (outlineFileElement.getDocument().getDocumentType() != DocumentType.M) {
                continue;
            }

            // The count is recomputed for each main element. It covers the project's whole
            // document list, not just the outline elements.
            int mFileCount = 0;
            for (Document document : currentProject.getDocumentList()) {
                if (document.getName().endsWith(".m")) {
                    ++mFileCount;
                }
            }

            addOutlineElement(outlineFileElement, mFileCount > 1);
        }

        addOutlineResource();

        for (OutlineFileElement outlineFileElement : fileOutline) {
            if (outlineFileElement.getDocument().getDocumentType() == DocumentType.Resource) {
                addOutlineElement(outlineFileElement, true);
            }
        }
    }

    /**
     * Hides the not-set placeholder and renders the output into llOutput, sized to the right-hand
     * pane, then shows the output scroll view and the share button. When that pane is GONE,
     * meaning side-by-side mode is off, it also opens OutputActivity with the place, output,
     * output path and project name. Any exception here is only logged.
     */
    protected void displayResult(String outputPath, String output) {
        try {
            findViewById(R.id.llNotSetView).setVisibility(View.GONE);
            View rightView = findViewById(R.id.vwRight);
            LinearLayout outputLayout = findViewById(R.id.llOutput);
            OutputUtility.displayOutput(outputPath, output, currentProject.getName(), outputLayout, this, rightView.getHeight(), rightView.getWidth());
            findViewById(R.id.svOutput).setVisibility(View.VISIBLE);
            findViewById(R.id.btnShareResult).setVisibility(View.VISIBLE);

            // Without the side-by-side view, show the output in its own activity.
            if (rightView.getVisibility() == View.GONE) {
                Bundle arguments = new Bundle();
                arguments.putString("place", getPlace());
                arguments.putString("output", output);
                arguments.putString("outputPath", outputPath);
                arguments.putString("projectName", currentProject.getName());

                Intent intent = new Intent(this, OutputActivity.class);
                intent.putExtras(arguments);
                try {
                    startActivity(intent);
                } catch (RuntimeException ex) {
                    logger.error(ex, "[displayResult] Could not start activity.");
                    Toast.makeText(this, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            logger.error(ex, "[displayResult] Could not display result.");
        }
    }

    /**
     * Marks the editor dirty so that DorberixEditor refreshes its highlighting. It runs on every
     * edit while highlighting is enabled.
     */
    private void format() {
        DorberixEditor dorberixEditor = findViewById(R.id.etTextArea);
        dorberixEditor.SetDirtyByUserInput();
    }

    protected abstract void generate();

    /**
     * Reads the DISPLAY_NAME column for a content URI. It returns "main.m" when the query gives no
     * cursor or anything throws, and null when the column is absent. The finally block closes the
     * cursor on every return path.
     */
    private String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            try {
                cursor = resolver.query(uri, null, null, null, null);

                if (cursor == null) {
                    logger.error("CCursor is not valid. Use fallback: main.m");
                    return "main.m";
                }

                // The result of moveToFirst is not checked. On an empty cursor, getString throws,
                // and the catch returns "main.m".
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    return cursor.getString(nameIndex);
                } else {
                    return null;
                }
            } catch (Exception ex) {
                logger.error("Could not get document name. Use fallback: main.m");
                return "main.m";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts the project's documents of one type, or returns 0 without a project.
     * showAddDocumentDialog uses it to enforce the document limit.
     */
    private int getDocumentCount(DocumentType documentType) {
        if (currentProject == null) {
            return 0;
        }

        int count = 0;
        for (Document current : currentProject.getDocumentList()) {
            if (current.getDocumentType() == documentType) {
                count++;
            }
        }

        return count;
    }

    protected abstract String getPlace();

    /**
     * Font size in scaled pixels from the default preferences, falling back to
     * Constant.DEFAULT_FONTSIZE.
     */
    private float getFontSize() {
        Context context = getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getFloat("prefFontSize", Constant.DEFAULT_FONTSIZE);
    }

    private int getFontStyle() {
        Context context = getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 selects the default typeface and any other value monospace.
        return pref.getInt("prefFontFamily", 1);
    }

    @Override
    public void handleBackspace() {
        EditText editText = findViewById(R.id.etTextArea);

        // Get selected text range.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        // A value of -1 means the editor has no selection or cursor, so the key is ignored.
        if (start == -1 || end == -1) {
            return;
        }

        if (start != end) {
            // min and max handle a selection made backwards, where the start lies after the end.
            editText.getText().replace(Math.min(start, end), Math.max(start, end), "", 0, 0);
        } else {
            if (start != 0) {
                editText.getText().replace(start - 1, start, "", 0, 0);
            }
        }
    }

    @Override
    public void handleCharacter(String text) {
        EditText editText = findViewById(R.id.etTextArea);

        // Get selected text range.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        if (start == -1 || end == -1) {
            return;
        }

        editText.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
    }

    /**
     * Implemented by subclasses; it receives the URI the system picker returned through
     * activityLauncher.
     */
    protected abstract void handleFileSelect(Uri uri);

    /**
     * Gives the editor the full width and removes the right-hand output pane. showPreview is its
     * counterpart.
     */
    private void hidePreview() {
        ScrollView mainScrollView = findViewById(R.id.mainScrollView);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mainScrollView.getLayoutParams();
        layoutParams.matchConstraintPercentWidth = 1.0f;
        mainScrollView.setLayoutParams(layoutParams);
        findViewById(R.id.vwRight).setVisibility(View.GONE);
    }

    /**
     * Hides the row of custom key buttons without changing the stored preference.
     */
    private void hideToolbarCustomKeys() {
        LinearLayout toolbarCustomKeys = findViewById(R.id.toolbarCustomKeys);
        toolbarCustomKeys.setVisibility(View.GONE);
    }

    /**
     * Same replacement rule as handleCharacter. It serves the custom key buttons and the Tab key.
     */
    private void insertString(String string) {
        EditText editText = findViewById(R.id.etTextArea);

        // Get selected text range.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        if (start == -1 || end == -1) {
            return;
        }

        editText.getText().replace(Math.min(start, end), Math.max(start, end), string, 0, string.length());
    }

    /**
     * Whether the row of custom keys is shown is kept in the default preferences, so the choice
     * lasts across sessions; onResume and the toggle both read it.
     */
    private boolean isToolbarCustomKeysShown() {
        Context context = AnocApplication.getAppContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("prefIsToolbarCustomKeysShown", false);
    }

    /**
     * Clears the invalid-UTF-8 flag on every flagged document, leaving its text as it is. Without
     * a project, it finishes the activity instead.
     */
    public void ignoreInvalidUtf8() {
        try {
            if (currentProject == null) {
                finish();
                return;
            }

            Vector<Document> documentList = currentProject.getDocumentList();
            for (int i = 0; i < documentList.size(); i++) {
                Document current = documentList.get(i);
                if (current.isValidUtf8()) {
                    continue;
                }

                current.setValidUtf8(true);
            }
        } catch (Exception ex) {
            logger.error(ex, "[ignoreInvalidUtf8] Could not ignore UTF-8 encoding.");
        }
    }

    /**
     * For each flagged document whose id is -1, reads the file again from root/project/name as
     * UTF-8, replaces the document text and clears the flag. If that document is the one being
     * edited, the editor is reloaded too. Flagged documents with other ids, and those where
     * reading returns null, keep their flag.
     */
    public void convertInvalidUtf8() {
        try {
            if (currentProject == null) {
                finish();
                return;
            }

            Vector<Document> documentList = currentProject.getDocumentList();
            for (int i = 0; i < documentList.size(); i++) {
                Document current = documentList.get(i);
                if (current.isValidUtf8()) {
                    continue;
                }

                if (current.getId() != -1) {
                    continue;
                }

                File localRootFolder = filesystem.getLocalRootFolder();
                logger.info("[convertInvalidUtf8] Convert " + current.getName() + " to valid UTF-8 encoding.");

                String content = filesystem.readFileAsUtf8(new File(localRootFolder.getAbsolutePath() + File.separator + currentProject.getName() + File.separator + current.getName()));
                if (content != null) {
                    current.setText(content);
                    current.setValidUtf8(true);

                    // This compares references: only the exact Document object being edited gets
                    // its editor text replaced.
                    if (currentDocument == current) {
                        setText(current.getText());
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex, "[convertInvalidUtf8] Could not convert to valid UTF-8 encoding.");
        }
    }

    private void openFileSystem(File file) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String extension = null;
        if (file != null) {
            extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        }

        String mimeType = null;
        if (extension != null) {
            mimeType = myMime.getMimeTypeFromExtension(extension);
        }

        if (mimeType == null) {
            mimeType = "*/*";
        }

        Uri uri = null;
        if (file != null) {
            uri = FileProvider.getUriForFile(AnocApplication.getAppContext(), "dorberix.anoclite.provider", file);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                logger.error(ex, "[openFileSystem] Activity not found to open file.");
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else {
            MathKeyboardView mathKeyboard = findViewById(R.id.keyboard);
            if (mathKeyboard.getVisibility() == View.VISIBLE) {
                mathKeyboard.setVisibility(View.GONE);
            } else {
                if (isTextChanged) {
                    new DialogEditorClose().show(getSupportFragmentManager(), "dialog_editor_close");
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
        if (orientation != previousOrientation) {
            if (DeviceUtility.isTablet(AnocApplication.getAppContext()) && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                showPreview();
            } else {
                hidePreview();
            }

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ImageButton sideBySideImageButton = drawer.findViewById(R.id.btnSideBySide);
            sideBySideImageButton.setVisibility(DeviceUtility.isTablet(AnocApplication.getAppContext()) || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
            previousOrientation = orientation;
        }

        // The custom keyboard is told about every configuration change, not just orientation
        // flips.
        MathKeyboardView mainKeyboard = findViewById(R.id.keyboard);
        mainKeyboard.setConfigurationChanged(newConfig);

        // Listeners are attached again because the activity handles configuration changes itself;
        // the text watcher and the drawer toggle are removed before they are added, so neither is
        // registered twice.
        setupTextChangeListener();
        setupDrawerListeners();

        DrawerLayout navigationDrawer = findViewById(R.id.drawer_layout);
        navigationDrawer.closeDrawers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is restored from saved state when there is any; onSaveInstanceState
        // never writes this key, so on restore getInt falls back to the current orientation.
        previousOrientation = savedInstanceState != null ? savedInstanceState.getInt(KEY_PREVIOUS_ORIENTATION, getResources().getConfiguration().orientation) : getResources().getConfiguration().orientation;

        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A Git result replaces the project with the one held in DataHolder, which
                    // showGit filled before launching. Because currentDocument is not cleared,
                    // setupDocuments reselects the same document by name if the new project still
                    // has it.
                    if (result.getResultCode() == Constant.RESULT_CODE_GIT) {
                        if (result.getData() == null) {
                            return;
                        }

                        DataHolder dataHolder = Injector.inject(DataHolder.class);
                        ProjectBase project = dataHolder.getProject();

                        if (project == null) {
                            return;
                        }

                        currentProject = project;
                        try {
                            setupDocuments();
                            updateDocumentLabel();

                            // Update synchronizer.
                            File anocDirectory = AppFile.getAppDir(AnocApplication.getAppContext());
                            ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(AnocApplication.getAppContext());
                            // Each document of the returned project is marked as modified for the
                            // cloud synchronizer, but only when both the app directory and a
                            // synchronizer exist.
                            if (anocDirectory != null && syncer != null) {
                                for (Document document : project.getDocumentList()) {
                                    // fillProject names documents relative to the project
                                    // folder; the syncer takes paths relative to "Local".
                                    syncer.setModified(project.getName() + Constant.CHARACTER_SEPARATOR + document.getName());
                                }
                            }
                        } catch (InitializationException ex) {
                            // A returned project without documents closes the editor.
                            finish();
                        }
                    } else if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        handleFileSelect(result.getData().getData());
                    }
                }
        );

        if (savedInstanceState != null) {
            logger.info("Restore from previously saved instance");
            // A restored bundle takes priority over the intent, so the intent is not processed
            // again when the activity is recreated.
            currentDocument = (Document) savedInstanceState.getSerializable(STATE_CURRENT_DOCUMENT);
            currentProject = (ProjectBase) savedInstanceState.getSerializable(STATE_CURRENT_PROJECT);
            currentLog = savedInstanceState.getString(STATE_CURRENT_LOG);
        } else {
            try {
                setupMembers(getIntent());
            } catch (Exception ex) {
                Toast.makeText(this, R.string.errorSetupMembers, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        setContentView(R.layout.editor);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int appTheme = ThemeUtility.getAppTheme(prefs);
            // The menu icon follows the theme: black on the light theme, white on the dark one.
            actionBar.setHomeAsUpIndicator(appTheme == R.style.AppThemeLight ? R.drawable.ic_menu_black_24dp : R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The first layout uses the same rules as onConfigurationChanged, so the screen looks the
        // same whether it was just created or rotated.
        if (DeviceUtility.isTablet(AnocApplication.getAppContext()) && previousOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            showPreview();
        } else {
            hidePreview();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ImageButton sideBySideImageButton = drawer.findViewById(R.id.btnSideBySide);
        sideBySideImageButton.setVisibility(DeviceUtility.isTablet(AnocApplication.getAppContext()) || previousOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);

        try {
            setupDocuments();
            updateDocumentLabel();
        } catch (InitializationException ex) {
            finish();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // These flags are read after setupDocuments, so the first text load used the default of
        // true. onResume then loads the text again through updateSyntaxHighlighting with the
        // stored value.
        isSyntaxHighlightingEnabled = prefs.getBoolean("prefEnableSyntaxHighlighting", true);
        isLineNumbersEnabled = prefs.getBoolean("prefEnableLineNumbers", true);

        // Listeners are attached last, once the views exist and the text is loaded, so loading
        // does not register as a user edit.
        setupKeyboard();
        setupTextChangeListener();
        setupButtonListener();
        setupDrawerListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept in the inherited field before inflating. The menu resource follows the
        // theme: one for light, one for dark.
        this.menu = menu;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int appTheme = ThemeUtility.getAppTheme(prefs);
        MenuInflater inflater = getMenuInflater();
        int resId = appTheme == R.style.AppThemeLight ? R.menu.menu_editor_theme_light : R.menu.menu_editor_theme_dark;
        inflater.inflate(resId, menu);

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
        // Both the custom keyboard and the system keyboard are hidden before any menu item is
        // handled.
        setCustomKeyboardVisible(false);
        InputMethodManager inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText editText = findViewById(R.id.etTextArea);

        if (inputMethod != null) {
            inputMethod.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        // Toolbar menu items.
        if (item.getItemId() == android.R.id.home) {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }

            return true;
        }

        // Menu items.
        if (item.getItemId() == R.id.menuItemGenerateAndShowPDF) {
            // The editor text is written into the Document first, so generate and save see the
            // latest edits.
            cumulateData();

            generate();
            return true;
        } else if (item.getItemId() == R.id.menuItemSave) {
            cumulateData();

            save();
            return true;
        } else if (item.getItemId() == R.id.menuItemPreferences) {
            showPreferences();
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.debug("Pausing application");

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Close any opened managed dialog.
        if (dialogInvalidUtf8 != null) {
            try {
                dialogInvalidUtf8.dismiss();
            } catch (Exception ex) {
                logger.error("Can't dismiss invalid UTF-8 dialog");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("Resuming application");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (prefs.getBoolean("prefKeepScreenOn", false)) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        EditText editText = findViewById(R.id.etTextArea);
        // When the custom keyboard is preferred, focusing the editor no longer brings up the
        // system keyboard.
        if (prefs.getBoolean("prefCustomKeyboard", false)) {
            editText.setShowSoftInputOnFocus(false);
        } else {
            editText.setShowSoftInputOnFocus(true);
        }

        if (isToolbarCustomKeysShown()) {
            showToolbarCustomKeys();
        } else {
            hideToolbarCustomKeys();
        }

        updateLineNumbers();
        updateSyntaxHighlighting();
        updateFontSize();
        updateFontStyle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_CURRENT_DOCUMENT, currentDocument);
        outState.putSerializable(STATE_CURRENT_PROJECT, currentProject);
        outState.putString(STATE_CURRENT_LOG, currentLog);

        super.onSaveInstanceState(outState);
    }

    /**
     * Implemented by subclasses to drop the named document from the project.
     */
    public abstract void removeDocument(String documentName);

    protected abstract void save();

    /**
     * Showing only changes INVISIBLE or GONE to VISIBLE, while hiding always uses GONE, which
     * frees the keyboard's space.
     */
    private void setCustomKeyboardVisible(boolean isVisible) {
        MathKeyboardView keyboard = findViewById(R.id.keyboard);
        if (isVisible) {
            // Make the custom keyboard visible.
            int visibility = keyboard.getVisibility();
            if (visibility == View.INVISIBLE || visibility == View.GONE) {
                keyboard.setVisibility(View.VISIBLE);
            }
        } else {
            keyboard.setVisibility(View.GONE);
        }
    }

    private void setText(String content) {
        // A null text is ignored, and the editor keeps its current content.
        if (content == null) {
            return;
        }

        DorberixEditor editText = findViewById(R.id.etTextArea);
        // The watcher is detached while text is loaded by code, so loading does not set
        // isTextChanged or mark the document modified. It is attached again at the end, and these
        // two calls must stay paired.
        editText.removeTextChangedListener(textWatcher);
        editText.setEditorText(content);
        editText.setShowLineNumbers();

        if (isSyntaxHighlightingEnabled) {
            editText.SetDirtyByUserInput();
        }

        editText.addTextChangedListener(textWatcher);
    }

    private void setToolbarCustomKeysShown(boolean shown) {
        // Stores the shown state with apply, which writes in the background.
        PreferenceManager.getDefaultSharedPreferences(AnocApplication.getAppContext()).edit().putBoolean("prefIsToolbarCustomKeysShown", shown).apply();
    }

    private void setupButtonListener() {
        // Every child of llCustomKeys gets a click handler, but only TextView children act: each
        // inserts its own label text. For example, a key labelled "^" inserts "^".
        LinearLayout customKeysLinearLayout = findViewById(R.id.llCustomKeys);
        for (int i = 0, length = customKeysLinearLayout.getChildCount(); i < length; i++) {
            customKeysLinearLayout.getChildAt(i).setOnClickListener(view -> {
                if (view instanceof TextView) {
                    insertString(((TextView) view).getText().toString());
                }
            });
        }

        ImageButton btnShareResult = findViewById(R.id.btnShareResult);
        // The share button hands the current place to ShareUtility.
        btnShareResult.setOnClickListener(v -> {
            ShareUtility.shareResult(EditorActivityBase.this, getPlace());
        });
    }

    private void setupDocuments() throws InitializationException {
        // Under the shared lock, chooses the active document. It throws InitializationException
        // when there is no project or no document. Otherwise it reselects the previous document by
        // exact name, or else takes the first ".m" document in list order. For example, with
        // [img.png, main.m, b.m] and no previous document, main.m is chosen. If neither rule
        // matches, currentDocument stays null. The names of all documents flagged as invalid UTF-8
        // are then shown in one dialog.
        synchronized (syncObject) {
            // The name is saved before currentDocument is cleared, because it is the only link to
            // the document chosen before a restore or a Git result.
            String previousDocumentLocation = this.currentDocument == null ? null : this.currentDocument.getName();
            currentDocument = null;

            // There exists no project (setupMembers found none in the intent) or no document.
            if (currentProject == null || currentProject.getDocumentList().isEmpty()) {
                logger.error("There exists no document. Do nothing");

                // Stop initialization.
                throw new InitializationException("There exists no document. Do nothing");
            }

            // Set previous active document, if possible.
            boolean activeDocumentSet = false;
            Vector<Document> documentList = currentProject.getDocumentList();
            if (previousDocumentLocation != null) {
                for (Document current : documentList) {
                    if (current.getName().equals(previousDocumentLocation)) {
                        currentDocument = current;
                        setText(current.getText());

                        // Show the active document's name.
                        updateDocumentLabel();
                        activeDocumentSet = true;
                        break;
                    }
                }
            }

            List<String> invalidUtf8DocumentNameList = new ArrayList<>();
            for (int i = 0; i < documentList.size(); i++) {
                Document currentLocation = documentList.get(i);
                if (!currentLocation.isValidUtf8()) {
                    invalidUtf8DocumentNameList.add(currentLocation.getName());
                }

                // Set active document, if possible.
                if (!activeDocumentSet && currentLocation.getName().endsWith(".m")) {
                    this.currentDocument = currentLocation;
                    setText(currentLocation.getText());

                    // Show the active document's name.
                    updateDocumentLabel();
                    activeDocumentSet = true;
                }
            }

            if (!invalidUtf8DocumentNameList.isEmpty()) {
                logger.warn("Some documents contain invalid UTF-8 characters.");
                // The names are copied into an ArrayList because the dialog's bundle stores them
                // with putStringArrayList.
                showInvalidUtf8Dialog(new ArrayList<>(invalidUtf8DocumentNameList));
            }
        }
    }

    private void setupDrawerListeners() {
        // A new toggle is built on each call. It works when the drawer enters STATE_SETTLING while
        // still closed, meaning it is starting to open: it saves the editor text, rebuilds the
        // outline and wires the drawer buttons. The Git button is hidden for "Remote". The
        // existing-file button is shown only for "Local". The options menu is refreshed on every
        // settling, opening or closing.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // A configuration change sets the listeners up again, so the toggle added before is removed.
        if (drawerToggle != null) {
            drawer.removeDrawerListener(drawerToggle);
        }
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, R.string.openOutline, R.string.closeOutline) {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (!drawer.isDrawerOpen(GravityCompat.START)) {

                        // Saving the editor text before the rebuild keeps the Document's text in
                        // step with the editor.
                        cumulateData();

                        updateOutline(currentProject);
                        ImageButton showLogImageButton = drawer.findViewById(R.id.btnAlert);
                        showLogImageButton.setOnClickListener(v -> {
                            showLog();
                        });

                        ImageButton toggleToolbarCustomKeysImageButton = drawer.findViewById(R.id.btnKeys);
                        toggleToolbarCustomKeysImageButton.setOnClickListener(v -> {
                            toggleToolbarCustomKeys();
                        });

                        ImageButton showGitImageButton = drawer.findViewById(R.id.btnGit);
                        if (getPlace().equals("Remote")) {
                            showGitImageButton.setVisibility(View.GONE);
                        } else {
                            showGitImageButton.setOnClickListener(v -> showGit());
                        }

                        ImageButton sideBySideImageButton = drawer.findViewById(R.id.btnSideBySide);
                        sideBySideImageButton.setOnClickListener(v -> {
                            if (findViewById(R.id.vwRight).getVisibility() == View.GONE) {
                                showPreview();
                            } else {
                                hidePreview();
                            }
                        });

                        Button btnNewTexFile = drawer.findViewById(R.id.btnNewTexFile);
                        btnNewTexFile.setOnClickListener(v -> {
                            showAddDocumentDialog();
                        });

                        if (getPlace().equals("Local")) {
                            Button btnExistingFile = drawer.findViewById(R.id.btnExistingFile);
                            btnExistingFile.setOnClickListener(v -> {
                                showManageFileFolderDialog();
                            });

                            btnExistingFile.setVisibility(View.VISIBLE);
                        } else {
                            Button btnExistingFile = drawer.findViewById(R.id.btnExistingFile);
                            btnExistingFile.setVisibility(View.GONE);
                        }
                    }

                    invalidateOptionsMenu();
                }
            }
        };
        drawer.addDrawerListener(toggle);
        // syncState makes the home icon match the drawer's current open or closed state.
        toggle.syncState();
        drawerToggle = toggle;
    }

    private void setupKeyboard() {
        // Hide the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        EditText etTextArea = findViewById(R.id.etTextArea);
        etTextArea.setOnClickListener(view -> {
            if (prefs.getBoolean("prefCustomKeyboard", false)) {
                setCustomKeyboardVisible(true);
            }
        });

        MathKeyboardView keyboard = findViewById(R.id.keyboard);
        // The activity registers itself as the keyboard's listener, which routes key presses to
        // handleCharacter and handleBackspace.
        keyboard.addListener(this);
    }

    private void setupMembers(Intent intent) {
        // The intent is handled in one of three ways. Without data, the project comes from the
        // "project" extra, or stays null without extras. A "content" URI is copied into a new
        // folder under Content. A file path becomes a local project, found by walking up to the
        // local root folder.
        if (intent.getData() == null) {
            logger.info("Created the first time inside app");

            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            currentProject = (ProjectBase) extras.getSerializable("project");
        } else {
            Uri uri = intent.getData();
            String action = intent.getAction();
            logger.info("Action: " + action);
            String scheme = intent.getScheme();
            logger.info("Scheme: " + scheme);

            File anocDirectory = AppFile.getAppDir(this.getApplicationContext());
            // Any scheme other than "file", or a missing app directory or path, lands here. Only
            // "content" is handled inside. Other schemes return with no project, which makes
            // setupDocuments throw and the editor finish.
            if (anocDirectory == null || uri.getPath() == null || scheme != null && scheme.compareTo("file") != 0) {
                if (anocDirectory != null && scheme != null && scheme.compareTo("content") == 0) {
                    ContentResolver contentResolver = getContentResolver();
                    String documentName = getContentName(contentResolver, uri);
                    if (documentName != null) {
                        documentName = new File(documentName).getName();
                    }

                    File contentDirectory = new File(anocDirectory.getAbsolutePath() + File.separator + "Content");
                    // The first free numbered folder is taken. For example, if Anoc_1 and Anoc_2
                    // exist, the content goes to Anoc_3.
                    int currentIndex = 1;
                    File targetDirectory = new File(contentDirectory.getAbsolutePath() + File.separator + "Anoc_" + currentIndex);
                    while (targetDirectory.exists()) {
                        targetDirectory = new File(contentDirectory.getAbsolutePath() + File.separator + "Anoc_" + ++currentIndex);
                    }

                    targetDirectory.mkdirs();

                    File file = new File(targetDirectory.getAbsolutePath() + File.separator + documentName);
                    // The stream is closed by try-with-resources. DialogContentMode receives the
                    // copied file's absolute path.
                    try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                        filesystem.writeFile(inputStream, file);

                        DialogContentMode dialogContentMode = new DialogContentMode();
                        Bundle arguments = new Bundle();
                        arguments.putString("path", file.getAbsolutePath());
                        dialogContentMode.setArguments(arguments);
                        dialogContentMode.show(getSupportFragmentManager(), "DialogContentMode");
                    } catch (Exception ex) {
                        logger.error("Could not load data.");
                        Toast.makeText(this, getString(R.string.couldNotReadFile, documentName), Toast.LENGTH_SHORT).show();
                    }

                    logger.debug("Content: We're outside a regular Anoc project");
                    currentProject = filesystem.getLocalProject(targetDirectory.getAbsoluteFile(), file);
                    isOpenedByExternalApp = true;
                }

                return;
            }

            File localRootFolder = filesystem.getLocalRootFolder();
            File file = new File(uri.getPath());
            File previousDirectory = null;
            File currentDirectory = file.getParentFile();
            int level = 0;
            // The file must sit below the local root, not directly in it. A file directly in the
            // root goes to the else branch, with the root itself as its project folder.
            if (currentDirectory != null && currentDirectory.getAbsolutePath().startsWith(localRootFolder.getAbsolutePath()) && !currentDirectory.getAbsolutePath().equalsIgnoreCase(localRootFolder.getAbsolutePath())) {
                logger.debug("We're inside a regular Anoc project");

                // Walks up until the root, comparing paths case-insensitively. For root "/r" and
                // file "/r/P/sub/a.m", the loop ends with previousDirectory "/r/P" and level 2,
                // which also sets the external flag. For "/r/P/a.m", the level is 1 and the flag
                // stays false.
                while (currentDirectory != null && !currentDirectory.getAbsolutePath().equalsIgnoreCase(localRootFolder.getAbsolutePath())) {
                    File newCurrentDirectory = currentDirectory.getParentFile();
                    previousDirectory = currentDirectory;
                    currentDirectory = newCurrentDirectory;
                    level++;
                }

                if (level != 1) {
                    isOpenedByExternalApp = true;
                }

                currentProject = filesystem.getLocalProject(previousDirectory, file);
            } else {
                logger.debug("We're outside a regular Anoc project");

                // A file outside the root uses its own parent folder as the project folder, and is
                // always treated as opened from outside.
                currentProject = filesystem.getLocalProject(currentDirectory, file);
                isOpenedByExternalApp = true;
            }
        }
    }

    private void setupTextChangeListener() {
        // Removing the watcher before adding it keeps exactly one registration, even when this
        // runs again after a configuration change. Tab acts on key down. The Ctrl shortcuts act on
        // key up, so each fires once per press. Each handled key returns true, which stops the
        // editor's default handling.
        final EditText editText = findViewById(R.id.etTextArea);
        editText.removeTextChangedListener(textWatcher);
        editText.addTextChangedListener(textWatcher);

        editText.setOnKeyListener((view, keyCode, event) -> {
            // Tab inserts Constant.CHARACTER_TAB instead of moving focus away from the editor.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_TAB)) {
                insertString(Constant.CHARACTER_TAB);
                return true;
            }

            // ctrl+s -> save
            if ((event.getAction() == KeyEvent.ACTION_UP) && event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_S) {
                cumulateData();

                save();
                return true;
            }

            // ctrl+g -> generate
            if ((event.getAction() == KeyEvent.ACTION_UP) && event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_G) {
                cumulateData();

                generate();
                return true;
            }

            // ctrl+n -> new document
            if ((event.getAction() == KeyEvent.ACTION_UP) && event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N) {
                showAddDocumentDialog();
                return true;
            }

            // ctrl+d -> remove document
            if ((event.getAction() == KeyEvent.ACTION_UP) && event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_D) {
                // Ctrl+D offers removal only for an ".m" document when more than one ".m" exists,
                // the same rule the outline uses. The key is consumed either way.
                if (currentDocument.getName().endsWith(".m")) {
                    int mFileCount = 0;
                    for (Document document : currentProject.getDocumentList()) {
                        if (document.getName().endsWith(".m")) {
                            ++mFileCount;
                        }
                    }

                    if (mFileCount > 1) {
                        showRemoveDocumentDialog(currentDocument);
                    }
                }

                return true;
            }

            // ctrl+. -> next document
            if ((event.getAction() == KeyEvent.ACTION_UP) && event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_PERIOD) {
                cumulateData();

                switchToNextDocument();
                return true;
            }
            return false;
        });
    }

    private void showAddDocumentDialog() {
        int documentLimit = SystemInformation.getInstance().getDocumentLimit();
        // Adding is blocked only outside the Pro version when the limit is positive and the M-type
        // count has reached it. For example, a limit of 3 with three M documents shows the maximum
        // dialog. A limit of 0 or less means no limit.
        if (!Validator.isAnocPro() && documentLimit > 0 && getDocumentCount(DocumentType.M) >= documentLimit) {
            showMaximumReachedDialog(getString(R.string.errorTooManyDocuments, documentLimit));
            return;
        }

        DialogFragment dialog = new DialogAddDocument();
        dialog.show(getSupportFragmentManager(), "dialog_add_document");
    }

    private void showGit() {
        // The drawer closes, and the project goes into the shared DataHolder, which the launcher
        // callback reads back when the Git screen returns.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawers();

        DataHolder dataHolder = Injector.inject(DataHolder.class);
        dataHolder.setProject(currentProject);

        Intent intent = new Intent(EditorActivityBase.this, GitActivity.class);
        activityLauncher.launch(intent);
    }

    private void showInvalidUtf8Dialog(ArrayList<String> documentList) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        dialogInvalidUtf8 = new DialogInvalidUtf8();

        // Pass the names of the documents with invalid UTF-8 to the dialog.
        Bundle arguments = new Bundle();
        // The dialog receives the names under "invalidUtf8DocumentNames". It is kept in the field
        // so onPause can dismiss it.
        arguments.putStringArrayList("invalidUtf8DocumentNames", documentList);
        dialogInvalidUtf8.setArguments(arguments);

        dialogInvalidUtf8.show(fragmentManager, "dialog_invalid_utf8");
    }

    private void showLog() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawers();

        Bundle arguments = new Bundle();
        // The log is passed as a serializable extra under "log" and may be null.
        arguments.putSerializable("log", currentLog);

        Intent intent = new Intent(EditorActivityBase.this, LogActivityBase.class);
        intent.putExtras(arguments);
        startActivity(intent);
    }

    private void showManageFileFolderDialog() {
        DialogFragment dialog = new DialogManageFileFolder();
        dialog.show(getSupportFragmentManager(), "DialogManageFileFolder");
    }

    private void showMaximumReachedDialog(String message) {
        DialogMaximumReached dialog = new DialogMaximumReached();
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        dialog.setArguments(arguments);
        // Shown through the inherited tryShowDialog rather than by calling show directly.
        tryShowDialog(dialog, "DialogMaximumReached");
    }

    private void showPreferences() {
        // The preferences screen receives the place; onResume applies any changes when the editor
        // returns.
        Intent intent = new Intent(this, EditorPreferencesActivity.class);
        Bundle arguments = new Bundle();
        arguments.putString("place", getPlace());
        intent.putExtras(arguments);
        startActivity(intent);
    }

    private void showPreview() {
        ScrollView mainScrollView = findViewById(R.id.mainScrollView);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mainScrollView.getLayoutParams();
        // Splits the width evenly: the editor takes half and the right-hand output pane becomes
        // visible.
        layoutParams.matchConstraintPercentWidth = 0.5f;
        mainScrollView.setLayoutParams(layoutParams);
        findViewById(R.id.vwRight).setVisibility(View.VISIBLE);
    }

    public void showSystemFileDialog() {
        // Opens the system picker for any openable type. The chosen URI comes back through
        // activityLauncher's RESULT_OK branch to handleFileSelect.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("*/*");
        activityLauncher.launch(intent);
    }

    private void showRemoveDocumentDialog(Document document) {
        DialogFragment removeDocumentDialog = new DialogRemoveDocument();
        Bundle arguments = new Bundle();
        // The dialog receives only the document's name, under "name".
        arguments.putString("name", document.getName());
        removeDocumentDialog.setArguments(arguments);
        removeDocumentDialog.show(getSupportFragmentManager(), "dialog_remove_document");
    }

    private void showToolbarCustomKeys() {
        LinearLayout toolbarCustomKeys = findViewById(R.id.toolbarCustomKeys);
        toolbarCustomKeys.setVisibility(View.VISIBLE);
    }

    /**
     * Flips both the view and the stored preference, starting from the stored value rather than
     * the view's current visibility, and closes the drawer first.
     */
    private void toggleToolbarCustomKeys() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawers();

        LinearLayout toolbarCustomKeys = findViewById(R.id.toolbarCustomKeys);
        boolean toolbarCustomKeysShown = isToolbarCustomKeysShown();
        toolbarCustomKeys.setVisibility(toolbarCustomKeysShown ? View.GONE : View.VISIBLE);

        setToolbarCustomKeysShown(!toolbarCustomKeysShown);
    }

    protected void switchToDocument(String documentName) {
        // Starts at the current document's index in the full list and walks forward, wrapping at
        // the end, comparing names trimmed and ignoring case. For example, with [a.m, img.png,
        // b.m] on a.m, a request for "B.m " checks indexes 0, 1 and 2 and stops at b.m. If no name
        // matches, it returns without changing the editor text. If the current document is not in
        // the project, the first ".m" document is loaded instead.
        synchronized (syncObject) {
            List<Document> mFiles = currentProject.getDocumentList().stream().filter(document -> document.getName().endsWith(".m")).collect(Collectors.toList());
            int documentIndex = currentProject.getDocumentIndex(currentDocument);
            if (documentIndex != -1) {
                currentDocument = currentProject.getDocumentList().get(documentIndex);

                // Walk through the documents until the requested one is found, giving up after 512 steps.
                int attempts = 0;
                while (!currentDocument.getName().toLowerCase().trim().equals(documentName.toLowerCase().trim())) {
                    documentIndex++;
                    if (documentIndex >= currentProject.getDocumentList().size()) {
                        documentIndex = 0;
                    }

                    currentDocument = currentProject.getDocumentList().get(documentIndex);
                    if (++attempts > 512) {
                        return;
                    }
                }

                setText(currentDocument.getText());
                updateDocumentLabel();
                return;
            }

            if (mFiles.size() > 0) {
                currentDocument = mFiles.get(0);
                setText(currentDocument.getText());
                updateDocumentLabel();
            }
        }
    }

    protected void switchToNextDocument() {
        // Cycles through the ".m" documents only. For example, with [a.m, img.png, b.m] on b.m,
        // the index in the ".m" list is 1, which becomes 2, past the end, so it wraps to a.m. If
        // the current document is not among them, the first ".m" document is taken; with none,
        // nothing changes.
        synchronized (syncObject) {
            List<Document> mFiles = currentProject.getDocumentList().stream().filter(document -> document.getName().endsWith(".m")).collect(Collectors.toList());
            int documentIndex = mFiles.indexOf(currentDocument);
            if (documentIndex != -1) {
                // documentIndex is a position in mFiles, so resources listed before the current
                // document do not shift it.
                documentIndex++;
                currentDocument = mFiles.get(documentIndex < mFiles.size() ? documentIndex : 0);
                setText(currentDocument.getText());
                updateDocumentLabel();
                return;
            }

            if (mFiles.size() > 0) {
                currentDocument = mFiles.get(0);
                setText(currentDocument.getText());
                updateDocumentLabel();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void updateDocumentLabel() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (currentDocument != null) {
                actionBar.setTitle(currentDocument.getName());
            }
        }
    }

    private void updateLineNumbers() {
        // Reloads the current text through setText, so line numbering is rebuilt without marking
        // the document modified. Only the selection start is restored, so any selection collapses
        // to a cursor at its start.
        DorberixEditor editText = findViewById(R.id.etTextArea);

        // Get selected text range.
        int selectionStart = editText.getSelectionStart();
        Editable editable = editText.getText();
        if (editable != null) {
            setText(editable.toString());
        }

        if (selectionStart != -1) {
            editText.setSelection(selectionStart);
        }

        editText.setShowLineNumbers();
    }

    private void updateSyntaxHighlighting() {
        // Same reload and cursor restore as updateLineNumbers, followed by applying the syntax
        // highlighting setting.
        DorberixEditor editText = findViewById(R.id.etTextArea);

        // Get selected text range.
        int selectionStart = editText.getSelectionStart();
        Editable editable = editText.getText();
        if (editable != null) {
            setText(editable.toString());
        }

        if (selectionStart != -1) {
            editText.setSelection(selectionStart);
        }

        editText.setSyntaxHighlighting();
    }

    public void updateFontSize() {
        // Applies the stored size in scaled pixels, so it follows the user's system text scale.
        EditText editText = findViewById(R.id.etTextArea);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize());
    }

    public void updateFontStyle() {
        // A stored value of 0 selects the default typeface, and any other value monospace.
        EditText editText = findViewById(R.id.etTextArea);
        editText.setTypeface(getFontStyle() == 0 ? Typeface.DEFAULT : Typeface.MONOSPACE);
    }

    protected void updateOutline(ProjectBase project) {
        // Clears the outline and adds the header first, so a null outline from OutlineManager
        // leaves just the header row.
        clearOutlineElements();
        addOutlineHeader();

        OutlineManager outlineManager = new OutlineManager(project);
        List<OutlineFileElement> fileOutline = outlineManager.createFileOutline();

        if (fileOutline == null) {
            return;
        }

        displayOutline(fileOutline);
    }
}
