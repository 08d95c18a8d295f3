/*
 * Editor screen for a project kept in local storage, where save() writes each M document to the
 * local root folder, then the project name, then the document name. Edits reach disk through
 * save() or through an autosave task that onResume schedules on a one-thread executor and that
 * onPause and onDestroy shut down. Adding, removing and both save loops lock syncObject, since
 * autosave walks the document list off the main thread. generate() sends the M texts, open
 * document first, plus the other project files to a background task, whose result comes back
 * through handleGenerateAndShow.
 */
package dorberix.anoclite.activity.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.activity.EditorActivityBase;
import dorberix.anoclite.activity.asynctask.IGenerateAndShowHandler;
import dorberix.anoclite.activity.asynctask.action.GenerateAndShowStatelessAction;
import dorberix.anoclite.activity.asynctask.task.GenerateAndShowStatelessTask;
import dorberix.anoclite.activity.dialog.DialogMaximumReached;
import dorberix.anoclite.backend.model.ExecuteCommandDataV2;
import dorberix.anoclite.backend.model.ExecuteCommandResult;
import dorberix.anoclite.backend.model.OctavusMFile;
import dorberix.anoclite.domain.Document;
import dorberix.anoclite.domain.DocumentType;
import dorberix.anoclite.domain.UploadFileInformation;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.service.CloudSynchronizerFactory;
import dorberix.anoclite.service.ISyncer;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.FileUtility;
import dorberix.anoclite.utility.SelectedFile;
import dorberix.anoclite.utility.StringUtility;
import dorberix.anoclite.utility.Validator;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class LocalEditorActivity extends EditorActivityBase implements IGenerateAndShowHandler {
    private final static ILogger logger = LogManager.getLogger();

    /**
     * Deepest level getResourceFiles walks: the project folder is depth 0, so folders up to ten
     * levels below it are listed and anything deeper is skipped.
     */
    private final int MAX_DEPTH = 10;

    /**
     * One thread, so autosave runs never overlap; the instance is replaced on every resume because
     * a shut-down executor rejects new tasks.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

    /**
     * One Runnable serves every executor; it keeps no state of its own between runs.
     */
    private Runnable threadQuiet = new SaveThreadQuiet();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Autosave stops while the screen is paused; onResume starts it again.
        scheduledThreadPoolExecutor.shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh executor is needed because onPause shut the old one down, and a shut-down
        // executor cannot accept new tasks.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AnocApplication.getAppContext());
        // The preference is stored as a string and read as milliseconds; the default "0" leaves
        // autosave off.
        int autosaveInterval = Integer.parseInt(prefs.getString("prefAutosaveInterval", "0"));

        if (autosaveInterval > 0) {
            // The first save comes after one full interval, not at once; with 60000 it runs at 60
            // s, 120 s, and so on. SaveThreadQuiet catches every Exception, which matters because
            // a periodic task that throws is never run again.
            scheduledThreadPoolExecutor.scheduleAtFixedRate(threadQuiet, autosaveInterval, autosaveInterval, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logger.debug("Destroying application");

        // Shutdown cancels the pending periodic autosave; a run already in progress still
        // finishes.
        scheduledThreadPoolExecutor.shutdown();
    }

    /**
     * Recursively collects the files to upload with generate(), each paired with its folder path
     * relative to the project. currentPath grows by a folder name plus
     * Constant.CHARACTER_SEPARATOR per level, so a file in the project's "data" folder gets path
     * "data" followed by the separator, while top-level files get "". Anything beyond MAX_DEPTH,
     * or a null dir, adds nothing.
     */
    private void getResourceFiles(File dir, String currentPath, Vector<UploadFileInformation> out, int depth) {
        if ((dir != null) && (depth <= MAX_DEPTH)) {
            File[] listFiles = dir.listFiles();

            // listFiles returns null when the path is not a directory or cannot be read; that
            // folder then contributes nothing.
            if (listFiles == null) {
                return;
            }

            for (File file : listFiles) {
                // Folders recurse unless their name is in Filesystem.IGNORE_FOLDERS. Files are
                // skipped, case-insensitively, when named result.txt or result.html, when they end
                // in .m (those travel as document text), or when they both start with plot_ and
                // end in .png: plot_1.png is skipped, but plot_1.jpg and img.png are kept.
                if ((file.isDirectory()) && (!Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(file.getName()))) {
                    getResourceFiles(file, currentPath + file.getName() + Constant.CHARACTER_SEPARATOR, out, depth + 1);
                } else if ((file.isFile()) && (!file.getName().toLowerCase().equals("result.txt")) &&
                        (!file.getName().toLowerCase().equals("result.html")) &&
                        ((!file.getName().toLowerCase().startsWith("plot_")) || (!file.getName().toLowerCase().endsWith(".png"))) &&
                        (!file.getName().toLowerCase().endsWith(".m"))) {
                    UploadFileInformation ufi = new UploadFileInformation();
                    ufi.path = currentPath;
                    ufi.file = file;

                    out.add(ufi);
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name like "../other.m" lands outside
     * the folder and returns false. Adding File.separator keeps a sibling such as "/a/proj2/x"
     * from matching folder "/a/proj", and the folder itself also returns false. An IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();

            return filePath.startsWith(folderPath + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    private void showMaximumReachedDialog(String message) {
        DialogMaximumReached dialog = new DialogMaximumReached();

        Bundle args = new Bundle();
        // The dialog reads its text from the "message" argument.
        args.putString("message", message);
        dialog.setArguments(args);

        tryShowDialog(dialog, "DialogMaximumReached");
    }

    @Override
    protected String getPlace() {
        return "Local";
    }

    /**
     * Autosave run on the executor thread: writes every M document, marks it synced, and clears the
     * changed flags once all were written. Errors are only logged, so a failed autosave never
     * reaches the user.
     */
    private class SaveThreadQuiet implements Runnable {
        @Override
        public void run() {
            try {
                logger.debug("Saving (quiet)");

                cumulateData();

                // Holding the lock keeps the main thread from adding or removing documents while
                // this loop walks the list.
                synchronized (syncObject) {
                    ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(AnocApplication.getAppContext());
                    boolean saved = true;

                    for (Document doc : currentProject.getDocumentList()) {
                        // Resources have no text: writing them would empty the file (as save()
                        // does, only M documents are written).
                        if (doc.getDocumentType() != DocumentType.M) {
                            continue;
                        }

                        // &= does not short-circuit, so every M document is still written after
                        // one fails. If getLocalRootFolder returns null, this line throws, the
                        // catch below only logs it, and no flag is cleared.
                        saved &= filesystem.saveText(filesystem.getLocalRootFolder().getAbsolutePath() + File.separator + currentProject.getName() + File.separator + doc.getName(), doc.getText());

                        if (syncer != null) {
                            // The syncer takes paths relative to "Local", so "sub/a.m" is
                            // reported as "project/sub/a.m".
                            File file = new File(doc.getName());

                            // A syncer exception here also ends the run in the catch below, before
                            // any flag is cleared.
                            syncer.setModified(currentProject.getName() + Constant.CHARACTER_SEPARATOR + file.getPath());
                        }
                    }

                    // After a failed write the changes stay marked as unsaved.
                    if (saved) {
                        isTextChanged = false;

                        for (Document doc : currentProject.getDocumentList()) {
                            doc.setModified(false);
                        }
                    }

                    // This task runs on the executor thread, so the outline refresh is posted to
                    // the main thread, where the rest of this class calls it.
                    runOnUiThread(() -> {
                        updateOutline(currentProject);
                    });
                }
            } catch (Exception ex) {
                logger.warn(ex, "Could not save (quiet)");
            }
        }
    }

    /**
     * Manual save. Only M documents are written, and it stops at the first missing root folder;
     * the flags are cleared only when every document was written.
     */
    @Override
    protected void save() {
        // Starts true and turns false on a failed write or a missing root folder; syncer
        // exceptions only show a toast and leave it unchanged.
        boolean syncOk = true;

        synchronized (syncObject) {
            ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(AnocApplication.getAppContext());

            for (Document doc : currentProject.getDocumentList()) {
                if (doc.getDocumentType() == DocumentType.M) {
                    // The root folder is fetched again for each document, so it becoming
                    // unavailable midway is caught on the next M document.
                    File rootFile = filesystem.getLocalRootFolder();

                    if (rootFile == null) {
                        syncOk = false;
                        logger.error("Could not read from local root folder since it's not available");

                        // Leaves the remaining documents unwritten; with syncOk false, the changed
                        // flags stay set and the error toast below appears.
                        break;
                    } else {
                        syncOk &= filesystem.saveText(rootFile.getAbsolutePath() + File.separator + currentProject.getName() + File.separator + doc.getName(), doc.getText());

                        if (syncer != null) {
                            try {
                                File file = new File(doc.getName());

                                syncer.setModified(currentProject.getName() + Constant.CHARACTER_SEPARATOR + file.getPath());
                            } catch (Exception ex) {
                                Toast.makeText(this, R.string.errorSyncProject, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }

            if (syncOk) {
                isTextChanged = false;

                for (Document doc : currentProject.getDocumentList()) {
                    doc.setModified(false);
                }
            }

            // The outline is refreshed even after a failed save.
            updateOutline(currentProject);
        }

        // The toast is shown after the lock is released; the failure was already logged for a
        // missing root.
        if (!syncOk) {
            Toast.makeText(this, R.string.errorSaveProject, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void handleFileSelect(Uri uri) {
        if (uri != null) {
            SelectedFile sf = new SelectedFile(uri);
            byte[] data;

            Context context = getApplicationContext();

            if ((currentProject != null) && (context != null)) {
                // The buffer is sized from the reported length, and a single read may fill only
                // part of it, so reading goes on until it is full or the stream ends. A length that
                // is unknown or above Integer.MAX_VALUE yields a wrong size.
                data = new byte[(int) sf.length(context)];

                try (InputStream inputStream = context.getContentResolver().openInputStream(sf.getUri())) {
                    if (inputStream != null) {
                        int read = 0, numRead;
                        while (read < data.length && (numRead = inputStream.read(data, read, data.length - read)) >= 0) {
                            read += numRead;
                        }

                        logger.info("[handleFileSelect] Read " + read + " bytes.");
                    }
                } catch (Exception ex) {
                    logger.error(ex, "[handleFileSelect] Can't read file.");

                    // A null buffer makes the check below report the file as unreadable.
                    data = null;
                }

                String name = sf.getName(context);
                File dataDir;
                File outFile;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String subfolder;

                // Without Pro, a project holds at most two documents whose names end in .m: with
                // two already present, a third .m import is refused with the dialog before
                // anything is written.
                if (name.endsWith(".m")) {
                    int count = 0;
                    for (Document document : currentProject.getDocumentList()) {
                        if (document.getName().endsWith(".m")) {
                            count++;
                        }
                    }

                    if (!Validator.isAnocPro()) {
                        if (count >= 2) {
                            // Max number of M files reached on local
                            showMaximumReachedDialog(getString(R.string.errorTooManyDocuments, 2));
                            return;
                        }
                    }
                }

                // An empty file is rejected the same way as one that could not be read.
                if ((data == null) || (data.length == 0)) {
                    logger.error("[handleFileSelect] Didn't read data from file.");

                    Toast.makeText(context, getString(R.string.couldNotReadFile, name), Toast.LENGTH_SHORT).show();
                } else if ((dataDir = AppFile.getAppDir(context)) != null) {
                    // The prefix is joined to the name with no separator added, so any separator
                    // has to be part of the stored value.
                    subfolder = prefs.getString("prefManageFilesFolder", null);

                    if ((subfolder != null) && (subfolder.length() > 0)) {
                        name = subfolder + name;
                    }

                    File projectDir = new File(dataDir.getAbsolutePath() + File.separator + "Local" + File.separator + currentProject.getName());
                    outFile = new File(dataDir.getAbsolutePath() + File.separator + "Local" + File.separator + currentProject.getName() + File.separator + name);

                    // Rejects names that climb out of the project folder, such as "../x.m", before
                    // any file or folder is created.
                    if (!isInsideFolder(projectDir, outFile)) {
                        logger.error("[handleFileSelect] File name leads outside of the project folder.");

                        Toast.makeText(context, getString(R.string.couldNotReadFile, name), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // An existing file is never overwritten; the import is refused instead.
                    if (outFile.exists()) {
                        Toast.makeText(context, getString(R.string.documentWithTheNameAlreadyExists, name), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    File dir = outFile.getParentFile();

                    if (dir != null) {
                        // Creates any subfolders named by the prefix; the result is not checked,
                        // and a failure would surface in the write below.
                        dir.mkdirs();
                    }

                    logger.info("[handleFileSelect] Write file data to " + outFile.getAbsolutePath());

                    FileUtility.write(outFile, data);

                    Document d;

                    // Only .m files, matched case-insensitively, become M documents with their
                    // bytes decoded as UTF-8; every other file becomes a Resource document with no
                    // text, which is why both save paths skip Resource documents.
                    if (name.toLowerCase().endsWith(".m")) {
                        d = new Document(-1L, StringUtility.trimSlash(name), DocumentType.M);
                        d.setText(new String(data, StandardCharsets.UTF_8));
                    } else {
                        d = new Document(-1L, StringUtility.trimSlash(name), DocumentType.Resource);
                    }

                    // The autosave thread walks this list while holding syncObject.
                    synchronized (syncObject) {
                        currentProject.addDocument(d);
                    }

                    updateOutline(currentProject);
                }
            }
        } else {
            logger.error("[handleFileSelect] Could not load uri.");
        }
    }

    @Override
    public void addDocument(String title) {
        try {
            int mCount = 0;
            for (Document document : currentProject.getDocumentList()) {
                if (document.getName().endsWith(".m")) {
                    mCount++;
                }
            }

            if (!Validator.isAnocPro()) {
                if (mCount >= 2) {
                    // Max number of M files reached on local
                    showMaximumReachedDialog(getString(R.string.errorTooManyDocuments, 2));
                    return;
                }
            }

            // A null local root throws here and ends in the generic "could not create" toast
            // below.
            File file = new File(filesystem.getLocalRootFolder().getAbsolutePath()
                    + File.separator + currentProject.getName()
                    + File.separator + title);

            // createNewFile returns false when the file already exists, which leads to the
            // "already exists" toast, so an existing document is never overwritten.
            if (file.createNewFile()) {
                try (FileWriter fw = new FileWriter(file)) {
                    fw.append(getString(R.string.templateNewDocument));
                }

                Document document = new Document(-1L, file.getName(), DocumentType.M);
                // The same template goes to disk and into memory, so the new document starts out
                // matching its file.
                document.setText(getString(R.string.templateNewDocument));

                synchronized (syncObject) {
                    currentProject.addDocument(document);
                }

                updateOutline(currentProject);
            } else {
                Toast.makeText(this, getResources().getString(R.string.errorDocumentNewDocumentAlreadyExists), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            logger.error(ex, "Could not add a new document");

            Toast.makeText(this, getResources().getString(R.string.errorDocumentNewCouldNotCreateDocument), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void removeDocument(String title) {
        try {
            Document documentToRemove = currentProject.getDocumentByName(title);

            // The file is deleted first, and the document leaves the in-memory list only if that
            // delete succeeded, so the two stay in step.
            boolean removeOk = currentProject != null;

            if (removeOk) {
                removeOk = (new File(filesystem.getLocalRootFolder().getAbsolutePath()
                        + File.separator + currentProject.getName()
                        + File.separator + title)).delete();
            }

            if (removeOk) {
                // Identity comparison: when the removed document is the open one,
                // switchToNextDocument moves the editor to another document.
                boolean isCurrentDocument = currentDocument == documentToRemove;

                synchronized (syncObject) {
                    currentProject.removeDocument(documentToRemove);
                }

                if (isCurrentDocument) {
                    switchToNextDocument();
                }

                updateOutline(currentProject);
            } else {
                Toast.makeText(this, getResources().getString(R.string.errorDocumentRemoveCouldNotRemoveDocument), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            logger.error(ex, "Could not remove document");

            Toast.makeText(this, getResources().getString(R.string.errorDocumentRemoveCouldNotRemoveDocument), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void generate() {
        // A missing local root stops generation before any file is read or request built.
        File rootFile = filesystem.getLocalRootFolder();
        if (rootFile == null) {
            Toast.makeText(this, R.string.errorGenerateMissingContext, Toast.LENGTH_SHORT).show();

            return;
        }

        ExecuteCommandDataV2 rd = new ExecuteCommandDataV2();

        Vector<UploadFileInformation> resourceFiles = new Vector<>();

        File projectDir = new File(rootFile.getAbsolutePath() + File.separator + currentProject.getName());
        // Walks the project folder from depth 0 with an empty relative path, so top-level
        // resources get path "".
        getResourceFiles(projectDir, "", resourceFiles, 0);

        for (Document doc : currentProject.getDocumentList()) {
            // Resources travel as uploads (above); an entry here would reach the server as an
            // empty m-file of the same name.
            if (doc.getDocumentType() != DocumentType.M) {
                continue;
            }

            OctavusMFile olf = new OctavusMFile();
            olf.name = doc.getName();
            olf.value = doc.getText();

            // The open document goes to index 0 and the rest keep list order; if the open document
            // is a Resource, index 0 holds the first M document instead.
            if ((currentDocument.getName().equals(olf.name))) {
                rd.mFiles.add(0, olf);
            } else {
                rd.mFiles.add(olf);
            }
        }

        // The first entry has to sit in the project root: a first name such as "sub/a.m" stops
        // generation here. With no M documents, the list is empty and the request is still sent.
        if ((rd.mFiles.size() > 0) && (rd.mFiles.get(0).name.contains(Constant.CHARACTER_SEPARATOR))) {
            Toast.makeText(this, R.string.errorGenerateNotInRoot, Toast.LENGTH_SHORT).show();

            return;
        }

        IGenerateAndShowHandler callback = this;

        GenerateAndShowStatelessAction action = new GenerateAndShowStatelessAction(
                this,
                callback,
                getResources().getString(R.string.dialogUploading),
                getResources().getString(R.string.dialogGeneratingResult),
                rd,
                resourceFiles.toArray(new UploadFileInformation[0]));

        // The task runs in the background; its result, or null, arrives in handleGenerateAndShow.
        new GenerateAndShowStatelessTask(action).execute();
    }

    @Override
    public void handleGenerateAndShow(ExecuteCommandResult data) {
        // A null result is reported as a missing internet connection.
        if (data == null) {
            Toast.makeText(this, getResources().getString(R.string.errorNoInternetConnection), Toast.LENGTH_SHORT).show();
        } else {
            // 1: success, 0: error already reported, -1: any other status
            int statusType = -1;

            logger.info("[Generate and Show]: " + data.status);

            // Both of these statuses count as success; the second also fills unallowedCommands,
            // which the log below reports.
            if ((data.status == Constant.STATUS_OK) ||
                    (data.status == Constant.STATUS_OCTAVUS_OK_COMMAND_UNALLOWED)) {
                statusType = 1;
            } else if (data.status == Constant.STATUS_RESOURCE_FILE_TOO_BIG) {
                statusType = 0;

                Toast.makeText(this, getResources().getString(R.string.errorFileTooBig), Toast.LENGTH_SHORT).show();
            } else if (data.status == Constant.STATUS_OCTAVUS_TOO_SHORT_INTERVAL) {
                statusType = 0;

                Toast.makeText(this, getResources().getString(R.string.errorPleaseWait3Seconds), Toast.LENGTH_SHORT).show();
            } else if (data.status == Constant.STATUS_ENGINE_NOT_RUNNING) {
                statusType = 0;

                Toast.makeText(this, getResources().getString(R.string.errorEngineNotRuning), Toast.LENGTH_SHORT).show();
            } else if (data.status == 7200L) {
                showMaximumReachedDialog(getString(R.string.errorTooManyUploadsLocal, data.firstUploadedFileName));
                return;
            }

            // Any status not matched above gets the same toast as a null result.
            if (statusType < 0) {
                Toast.makeText(this, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
            } else if (statusType > 0) {
                // Example: status STATUS_OCTAVUS_OK_COMMAND_UNALLOWED with unallowedCommands "x"
                // and error null gives a log of the formatted message followed by two newlines.
                if (((data.error != null) && (data.error.length() > 0)) ||
                        ((data.unallowedCommands != null) && (data.unallowedCommands.length() > 0))) {
                    Toast.makeText(this, getResources().getString(R.string.errorWhileGeneratingResult), Toast.LENGTH_SHORT).show();

                    StringBuilder sb = new StringBuilder();

                    if (data.status == Constant.STATUS_OCTAVUS_OK_COMMAND_UNALLOWED) {
                        sb.append(getResources().getString(R.string.errorUnallowedCommands, data.unallowedCommands));
                        sb.append(Constant.CHARACTER_NEWLINE);
                        sb.append(Constant.CHARACTER_NEWLINE);
                    }

                    // data.error may be null when only unallowedCommands is set.
                    if (data.error != null) {
                        sb.append(data.error);
                    }

                    currentLog = sb.toString();
                } else {
                    currentLog = "";
                }

                // Output is shown only when it is not blank, and only if the local root folder is
                // still available.
                if ((data.output != null) && (data.output.trim().length() > 0)) {
                    File f = filesystem.getLocalRootFolder();

                    if (f != null) {
                        displayResult(f.getAbsolutePath(), data.output);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.errorCouldNotGenerate), Toast.LENGTH_SHORT).show();
                    }
                } else if (currentLog.equals("")) {
                    Toast.makeText(this, getResources().getString(R.string.noResultWasGenerated), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
