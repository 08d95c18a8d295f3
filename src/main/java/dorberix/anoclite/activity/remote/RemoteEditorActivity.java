/*
 * Runs the project editor against the remote backend: adding, removing and saving documents and
 * generating a result each pack their data into a backend model object and hand it to an action
 * and task, with the activity passing itself in and implementing the matching handler interfaces.
 * The handle callbacks then apply the returned status to the shared currentProject and
 * currentDocument, refresh the outline, or show one toast per failure status. Generation sends
 * every document with the open one first. A successful output is passed to displayResult under the
 * remote root folder, while error text is kept in currentLog.
 */
package dorberix.anoclite.activity.remote;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.EditorActivityBase;
import dorberix.anoclite.activity.asynctask.IAddDocumentRemoteHandler;
import dorberix.anoclite.activity.asynctask.IGenerateAndShowHandler;
import dorberix.anoclite.activity.asynctask.IRemoveDocumentRemoteHandler;
import dorberix.anoclite.activity.asynctask.ISaveRemoteHandler;
import dorberix.anoclite.activity.asynctask.action.AddDocumentRemoteAction;
import dorberix.anoclite.activity.asynctask.action.GenerateAndShowAction;
import dorberix.anoclite.activity.asynctask.action.RemoveDocumentRemoteAction;
import dorberix.anoclite.activity.asynctask.action.SaveRemoteAction;
import dorberix.anoclite.activity.asynctask.task.AddDocumentTask;
import dorberix.anoclite.activity.asynctask.task.GenerateAndShowTask;
import dorberix.anoclite.activity.asynctask.task.RemoveDocumentTask;
import dorberix.anoclite.activity.asynctask.task.SaveTask;
import dorberix.anoclite.backend.model.ExecuteCommandDataV2;
import dorberix.anoclite.backend.model.ExecuteCommandResult;
import dorberix.anoclite.backend.model.OctavusCreateMFileData;
import dorberix.anoclite.backend.model.OctavusCreateMFileResult;
import dorberix.anoclite.backend.model.OctavusMFile;
import dorberix.anoclite.backend.model.OctavusMFileData;
import dorberix.anoclite.backend.model.OctavusSaveData;
import dorberix.anoclite.backend.model.RemoveDocumentRemoteContainer;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.domain.Document;
import dorberix.anoclite.domain.DocumentType;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Language;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class RemoteEditorActivity extends EditorActivityBase implements IGenerateAndShowHandler, ISaveRemoteHandler, IAddDocumentRemoteHandler, IRemoveDocumentRemoteHandler {

    // Create an instance of your logger.
    private static final ILogger logger = LogManager.getLogger();

    @Override
    public void addDocument(String documentName) {
        // The request carries only the requested name and the app's current language; the id, name
        // and text of the local copy come later from the OctavusCreateMFileResult read in
        // handleAddDocumentRemote.
        OctavusCreateMFileData octavusCreateMFileData = new OctavusCreateMFileData();
        octavusCreateMFileData.name = documentName;
        octavusCreateMFileData.language = Language.getLanguage(getApplicationContext());

        // The activity is passed twice and implements IAddDocumentRemoteHandler. Nothing is added
        // to currentProject here, so the outline changes only after a successful reply.
        AddDocumentRemoteAction action = new AddDocumentRemoteAction(this, this, getResources().getString(R.string.dialogAddingDocument), octavusCreateMFileData);
        AddDocumentTask addDocumentTaskLocal = new AddDocumentTask(action);
        addDocumentTaskLocal.execute();
    }

    @Override
    protected void generate() {
        // Create the execute command data object.
        ExecuteCommandDataV2 executeCommandData = new ExecuteCommandDataV2();

        // Add the files.
        for (Document document : currentProject.getDocumentList()) {
            // Every document goes into the request whatever its type, unlike save, which sends
            // only DocumentType.M documents.
            OctavusMFile mFile = new OctavusMFile();
            mFile.id = document.getId();
            mFile.name = document.getName();
            mFile.value = document.getText();

            // The open document is matched by name and put at index 0, and the rest keep their
            // list order: documents [a.m, main.m, b.m] with main.m open give mFiles [main.m, a.m,
            // b.m]. currentDocument must be set, or this line throws.
            if (currentDocument.getName().equals(mFile.name)) {
                executeCommandData.mFiles.add(0, mFile);
            } else {
                executeCommandData.mFiles.add(mFile);
            }
        }

        GenerateAndShowAction action = new GenerateAndShowAction(this, this, getResources().getString(R.string.dialogGeneratingResult), executeCommandData);
        GenerateAndShowTask generateAndShowTask = new GenerateAndShowTask(action);
        generateAndShowTask.execute();
    }

    @Override
    protected String getPlace() {
        return "Remote";
    }

    @Override
    public void handleAddDocumentRemote(OctavusCreateMFileResult addDocumentResultContainer) {
        // Only STATUS_OCTAVUS_OK changes the project. The new document is always typed M and takes
        // its id, name and starting text from the result rather than from the name passed to
        // addDocument.
        if (addDocumentResultContainer.status == Constant.STATUS_OCTAVUS_OK) {

            // Create the document and add it to the project.
            Document newDoc = new Document(addDocumentResultContainer.newMFileId, addDocumentResultContainer.newMFileName, DocumentType.M);
            newDoc.setText(addDocumentResultContainer.newMFileText);
            currentProject.addDocument(newDoc);

            // Update the outline.
            updateOutline(currentProject);
        } else if (addDocumentResultContainer.status == Constant.STATUS_OCTAVUS_DOCUMENT_EXISTS) {
            Toast.makeText(this, getResources().getString(R.string.errorDocumentNewDocumentAlreadyExists), Toast.LENGTH_SHORT).show();
        } else if (addDocumentResultContainer.status == Constant.STATUS_OCTAVUS_DOCUMENT_INVALID_NAME) {
            Toast.makeText(this, getResources().getString(R.string.errorDocumentNewInvalidName), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.errorDocumentNewCouldNotCreateDocument), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The remote editor ignores the selected uri; the override has no body.
     */
    @Override
    protected void handleFileSelect(Uri uri) {

    }

    @Override
    public void handleGenerateAndShow(ExecuteCommandResult generateAndShowResult) {
        // Check if the result exists.
        if (generateAndShowResult == null) {
            // Tell the user that the connection could not be made.
            String message = getResources().getString(R.string.errorNoInternetConnection);
            // A null result gets the same no-connection message as STATUS_NO_CONNECTION further
            // down.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }

        logger.info("[Generate and Show]: " + generateAndShowResult.status);

        // Both statuses count as a run that reached the server and may carry output that is
        // displayed. Only the error and unallowed-command texts decide what goes into currentLog.
        if (generateAndShowResult.status == Constant.STATUS_OK || generateAndShowResult.status == Constant.STATUS_OCTAVUS_OK_COMMAND_UNALLOWED) {
            // Check errors.
            if ((generateAndShowResult.error != null && generateAndShowResult.error.length() > 0) || (generateAndShowResult.unallowedCommands != null && generateAndShowResult.unallowedCommands.length() > 0)) {
                // Either a non-empty error or a non-empty unallowedCommands text triggers this
                // toast. The unallowed list is written to the log only under
                // STATUS_OCTAVUS_OK_COMMAND_UNALLOWED, so with STATUS_OK, some unallowed commands
                // and a null error, currentLog ends up empty.
                String message = getResources().getString(R.string.errorWhileGeneratingResult);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                StringBuilder errorLogBuilder = new StringBuilder();

                // Check if there were unallowed commands.
                if (generateAndShowResult.status == Constant.STATUS_OCTAVUS_OK_COMMAND_UNALLOWED) {
                    // Log layout: the formatted unallowed-commands line, then a blank line made by
                    // two newlines, then the error text if there is one.
                    errorLogBuilder.append(getResources().getString(R.string.errorUnallowedCommands, generateAndShowResult.unallowedCommands));
                    errorLogBuilder.append(Constant.CHARACTER_NEWLINE);
                    errorLogBuilder.append(Constant.CHARACTER_NEWLINE);
                }

                // With -500 the error text may be missing; then only the unallowed commands are shown.
                if (generateAndShowResult.error != null) {
                    errorLogBuilder.append(generateAndShowResult.error);
                }
                currentLog = errorLogBuilder.toString();
            } else {
                // A clean run clears any log left over from the previous generate.
                currentLog = "";
            }

            // Missing or whitespace-only output stops here. The "no result" toast appears only
            // when currentLog is empty, so a failed run shows just the earlier error toast.
            if (generateAndShowResult.output == null || generateAndShowResult.output.trim().length() <= 0) {
                if (currentLog.equals("")) {
                    String message = getResources().getString(R.string.noResultWasGenerated);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }

                return;
            }

            // Get the root folder.
            File rootFolder = filesystem.getRemoteRootFolder();

            // Check if a root folder is selected.
            if (rootFolder != null) {
                // Display the result.
                displayResult(rootFolder.getAbsolutePath(), generateAndShowResult.output);
            } else {
                // displayResult needs the remote root folder path. When getRemoteRootFolder
                // returns null, the output is dropped and the generic failure toast is shown.
                String message = getResources().getString(R.string.errorCouldNotGenerate);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } else if (generateAndShowResult.status == Constant.STATUS_OCTAVUS_TOO_SHORT_INTERVAL) {
            String message = getResources().getString(R.string.errorPleaseWait3Seconds);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (generateAndShowResult.status == Constant.STATUS_NO_CONNECTION) {
            String message = getResources().getString(R.string.errorNoInternetConnection);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (generateAndShowResult.status == Constant.STATUS_NO_EXTERNAL_STORAGE) {
            // A missing external storage status reuses the couldNotCreateRootDocument message that
            // the local project list shows when a project folder or main.m cannot be created.
            String message = getResources().getString(R.string.couldNotCreateRootDocument);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            // Any status not matched above lands here with the generic generation-failure toast.
            String message = getResources().getString(R.string.errorCouldNotGenerate);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handleRemoveDocumentRemote(RemoveDocumentRemoteContainer removeDocumentResultContainer) {
        // The document is looked up by the mFileName carried in the result, not by the name the
        // user picked in removeDocument.
        if (removeDocumentResultContainer.status == Constant.STATUS_OCTAVUS_OK) {
            // Get the document from the project.
            Document removedDoc = currentProject.getDocumentByName(removeDocumentResultContainer.mFileName);

            // Check if the current document was removed.
            boolean currentDocumentWasRemoved = (currentDocument == removedDoc);

            // Remove the document from the project.
            currentProject.removeDocument(removedDoc);

            // Check if the current document was removed.
            if (currentDocumentWasRemoved) {
                // The identity check was done before removal. The switch runs only when the open
                // document was the one removed, and only after it has left the project.
                switchToNextDocument();
            }

            // Update the outline.
            updateOutline(currentProject);
        } else if (removeDocumentResultContainer.status == Constant.STATUS_OCTAVUS_DOCUMENT_NOT_EXISTS) {
            Toast.makeText(this, getResources().getString(R.string.errorDocumentRemoveNotExists), Toast.LENGTH_SHORT).show();
        } else if (removeDocumentResultContainer.status == Constant.STATUS_OCTAVUS_DOCUMENT_NOT_IN_PROJECT) {
            Toast.makeText(this, getResources().getString(R.string.errorDocumentRemoveNotExistsInProject), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.errorDocumentRemoveCouldNotRemoveDocument), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handleSaveRemote(StatusResult statusResult) {
        // On success, isTextChanged and every document's modified flag are cleared, including
        // documents of other types that save did not send. Any other status leaves all flags set,
        // so the edits still count as unsaved.
        logger.info("[Save]: " + statusResult.status);

        // Check if saving was successful.
        if (statusResult.status == Constant.STATUS_OCTAVUS_OK) {
            // Reset the text changed flag.
            isTextChanged = false;

            // Loop through the documents.
            for (Document doc : currentProject.getDocumentList()) {
                // Reset the document modified flag.
                doc.setModified(false);
            }

            // Update the outline.
            updateOutline(currentProject);
        } else {
            Toast.makeText(this, getResources().getString(R.string.errorSaveProject), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void removeDocument(String documentName) {
        // The lookup is by name. A missing document, or one whose id is -1L, returns silently with
        // no request and no toast.
        Document doc = currentProject.getDocumentByName(documentName);

        // Check if the document exists in the project.
        if (doc == null || doc.getId() == -1L) {
            return;
        }

        // Remove the file.
        RemoveDocumentRemoteAction removeDocumentRemoteAction = new RemoveDocumentRemoteAction(this, this, getResources().getString(R.string.dialogRemovingDocument), doc.getId(), doc.getName());
        // The request carries both id and name. The document stays in currentProject until
        // handleRemoveDocumentRemote gets an OK status.
        RemoveDocumentTask removeDocumentTaskRemote = new RemoveDocumentTask(removeDocumentRemoteAction);
        removeDocumentTaskRemote.execute();
    }

    @Override
    protected void save() {
        // Create the save data.
        OctavusSaveData saveData = new OctavusSaveData();
        // A fresh Vector is built on each save. Every DocumentType.M document is sent with its id
        // and current text, whether or not it was modified, and other types are skipped.
        saveData.mFiles = new Vector<>();

        // Loop through the documents in the current project.
        for (Document doc : currentProject.getDocumentList()) {
            // Skip if the document is not a .m file.
            if (!(doc.getDocumentType() == DocumentType.M)) {
                continue;
            }

            OctavusMFileData currentMFile = new OctavusMFileData();
            currentMFile.id = doc.getId();
            currentMFile.text = doc.getText();

            saveData.mFiles.add(currentMFile);
        }

        // The modified flags are cleared only when handleSaveRemote receives STATUS_OCTAVUS_OK,
        // not when the request is sent.
        SaveRemoteAction saveRemoteAction = new SaveRemoteAction(this, this, getResources().getString(R.string.dialogSavingProject), saveData);
        SaveTask saveTaskRemote = new SaveTask(saveRemoteAction);
        saveTaskRemote.execute();
    }
}
