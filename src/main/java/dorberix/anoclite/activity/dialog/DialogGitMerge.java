/*
 * Loads one project file from the app directory's Local folder into a MathEditText so its conflict
 * markers can be resolved by hand. The next-conflict button moves the cursor to a start marker,
 * and the Yours and Theirs buttons then keep one side of the conflict at that cursor and drop the
 * markers. Accept saves the whole text back to the same file, marks it resolved through GitService
 * and broadcasts an update. The currentIndex field carries the last jump position between taps.
 */
package dorberix.anoclite.activity.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.filesystem.IFilesystem;
import dorberix.anoclite.keyboard.MathEditText;
import dorberix.anoclite.service.GitAction;
import dorberix.anoclite.service.GitService;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogGitMerge extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Start of the conflict last jumped to, so the next tap searches past it; -1 before the first
     * jump.
     */
    private int currentIndex = -1;

    /**
     * The start and end markers include the space that separates them from the label git writes
     * after them; the split marker stands alone on its line.
     */
    private String MARKER_START = "<<<<<<< ";
    private String MARKER_SPLIT = "=======";
    private String MARKER_END = ">>>>>>> ";

    // Keeps one side of the conflict starting at the cursor and removes the markers
    private void merge(MathEditText mathEditText, boolean yours) {
        Editable editable = mathEditText.getText();
        if (editable == null) {
            return;
        }

        int selectionStart = mathEditText.getSelectionStart();

        // All three markers are searched from the cursor, and the edit happens only when the
        // cursor sits exactly on a start marker followed in order by a split and an end marker; at
        // any other position the tap does nothing.
        int idx1 = editable.toString().indexOf(MARKER_START, selectionStart);
        int idx2 = editable.toString().indexOf(MARKER_SPLIT, selectionStart);
        int idx3 = editable.toString().indexOf(MARKER_END, selectionStart);

        if ((idx1 != -1) && (idx2 != -1) && (idx3 != -1) &&
            (selectionStart == idx1) && (selectionStart < idx2) && (idx2 < idx3)) {

            // next1, next2 and next3 are the newline positions ending the start, split and end
            // marker lines.
            int next1 = editable.toString().indexOf("\n", selectionStart);
            int next2 = editable.toString().indexOf("\n", idx2);
            int next3 = editable.toString().indexOf("\n", idx3);

            // An end marker on the last line has no newline after it; taking the last index makes
            // next3 + 1 equal the text length.
            if (next3 == -1) {
                next3 = editable.toString().length() - 1;
            }

            // The later range is removed first so the earlier offsets stay valid. For "<<<<<<<
            // a\nX\n=======\nY\n>>>>>>> b\n", yours leaves "X\n" and theirs leaves "Y\n".
            if (yours) {
                mathEditText.getText().replace(idx2, next3 + 1, "");
                mathEditText.getText().replace(selectionStart, next1 + 1, "");
            } else {
                mathEditText.getText().replace(idx3, next3 + 1, "");
                mathEditText.getText().replace(selectionStart, next2 + 1, "");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_merge, container);

        String file = null;
        String project = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            file = bundle.getString("file");
            project = bundle.getString("project");
        }

        Context context = AnocApplication.getAppContext();
        File appDir = AppFile.getAppDir(context);
        // Missing arguments, context or app directory close the dialog at once; the inflated view
        // is still returned.
        if (file == null || project == null || context == null || appDir == null) {
            dismiss();

            return view;
        }

        IFilesystem filesystem = Filesystem.getInstance();

        MathEditText mathEditText = view.findViewById(R.id.mainTextArea);
        mathEditText.setDialogEditor();

        // For project "notes" and file "a.md" this is <appDir>/Local/notes/a.md.
        File fileToLoad = new File(appDir.getAbsolutePath() + File.separator + "Local" + File.separator + project + File.separator + file);

        String content = filesystem.getText(fileToLoad);
        mathEditText.setEditorText(content);

        // A failure while editing is logged and closes the dialog without saving.
        view.findViewById(R.id.btnYours).setOnClickListener((v) -> {
            try {
                merge(mathEditText, true);
            } catch (Exception e) {
                logger.error(e, "[Yours] Could not take change.");
                dismiss();
            }
        });

        view.findViewById(R.id.btnTheirs).setOnClickListener((v) -> {
            try {
                merge(mathEditText, false);
            } catch (Exception e) {
                logger.error(e, "[Theirs] Could not take change.");
                dismiss();
            }
        });

        view.findViewById(R.id.btnNextConflict).setOnClickListener((v) -> {
            Editable editable = mathEditText.getText();
            if (editable == null) {
                return;
            }

            // Searching from currentIndex + 1 skips the conflict already selected; once that one is
            // resolved, the next may start at its place, so the search starts there.
            currentIndex = editable.toString().indexOf(MARKER_START,
                    editable.toString().startsWith(MARKER_START, currentIndex) ? currentIndex + 1 : currentIndex);

            // Before the first jump currentIndex is -1; startsWith with a negative offset is false
            // and indexOf treats -1 as 0, so the search starts at the top. With nothing past the
            // current index the search wraps to the first conflict, and with none left the cursor
            // stays put.
            if (currentIndex == -1) {
                currentIndex = 0;
                currentIndex = editable.toString().indexOf(MARKER_START, currentIndex);

                if (currentIndex == -1) {
                    return;
                }
            }

            // Puts the cursor on the marker start, the exact position merge requires.
            mathEditText.setSelection(currentIndex);
        });

        view.findViewById(R.id.btnCancel).setOnClickListener((v) -> dismiss());

        view.findViewById(R.id.btnAccept).setOnClickListener((v) -> {
            Editable editable = mathEditText.getText();
            if (editable == null) {
                return;
            }

            String text = editable.toString();

            // The whole text is saved as it stands, including any markers not yet resolved.
            boolean saved = filesystem.saveText(fileToLoad.getAbsolutePath(), text);

            if (saved) {
                GitService gitService = Injector.inject(GitService.class);
                // Marked resolved only after a successful save; the dialog closes either way.
                gitService.markAsResolved(bundle.getString("file"));

                DialogHelper.notifyCaller(context, GitAction.Default);
            }

            dismiss();
        });

        return view;
    }
}
