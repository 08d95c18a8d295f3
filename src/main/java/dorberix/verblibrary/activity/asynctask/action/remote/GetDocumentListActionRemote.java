/*
 * Loads a project's documents from the backend. The server is first switched to the project's id,
 * and then its mFiles are fetched. Each mFile becomes an M document with the server's id, name and
 * text. The project object is filled in place and returned, and null tells the caller that a step
 * failed.
 */
package dorberix.verblibrary.activity.asynctask.action.remote;

import dorberix.verblibrary.activity.ProjectListActivityBase;
import dorberix.verblibrary.activity.asynctask.GetDocumentListActionBase;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.OctavusGetMFilesResult;
import dorberix.verblibrary.backend.model.OctavusMFile;
import dorberix.verblibrary.domain.Document;
import dorberix.verblibrary.domain.DocumentType;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.exception.ConnectException;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class GetDocumentListActionRemote extends GetDocumentListActionBase
{
    private static final ILogger LOGGER = LogManager.getLogger();

    public GetDocumentListActionRemote(ProjectListActivityBase activity, String message, ProjectBase project)
    {
        super(activity, message, project);
    }

    @Override
    public ProjectBase getDocumentList()
    {
        LOGGER.info("Get document list for project '" + this.project.getName() + "' with id '"
            + this.project.getId() + "'");

        try
        {
            IRemote remote = Remote.getInstance(this.getContext());

            LOGGER.info("Change project to: " + this.project.getId());
            // Any status other than 1000 from the project switch counts as failure. Returning here
            // keeps the project's current documents, since the list is cleared only later.
            if (remote.octavusChangeProject(Long.valueOf(this.project.getId())).status != 1000L)
            {
                LOGGER.error("Could not change project to: " + this.project.getId());
                return null;
            }

            LOGGER.info("Get mFiles list");
            OctavusGetMFilesResult getMFilesResult = remote.octavusGetMFiles();
            // The list is cleared only once the server's list is in, so a failure keeps the
            // documents the project holds.
            this.project.clearDocumentList();
            
            LOGGER.debug("Number of mFiles returned: " + getMFilesResult.mFiles.size());
            // Every entry becomes DocumentType.M, so this path creates no Resource documents,
            // unlike the local folder scan.
            for (OctavusMFile mFile : getMFilesResult.mFiles)
            {
                Document document = new Document(mFile.id, mFile.name, DocumentType.M);
                document.setText(mFile.value);
                
                project.addDocument(document);
            }

            return this.project;
        }
        catch (ConnectException ex)
        {
            LOGGER.error(ex, "Could not get project list");
            return null;
        }
    }
}
