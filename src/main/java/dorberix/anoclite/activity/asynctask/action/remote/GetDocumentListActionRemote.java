/*
 * Fetches the M documents of one remote project by first switching the backend to the project's id
 * and then asking for its mFiles. Each mFile becomes an M document that keeps its backend id, name
 * and text. The project held by the base class is cleared and filled in place, so the same object
 * is returned on success. Null signals failure, either a refused project change or a
 * ConnectException.
 */
package dorberix.anoclite.activity.asynctask.action.remote;

import dorberix.anoclite.activity.ProjectListActivityBase;
import dorberix.anoclite.activity.asynctask.GetDocumentListActionBase;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.OctavusGetMFilesResult;
import dorberix.anoclite.backend.model.OctavusMFile;
import dorberix.anoclite.domain.Document;
import dorberix.anoclite.domain.DocumentType;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Action to get document list in a remote project.
 *
 */
public class GetDocumentListActionRemote extends GetDocumentListActionBase {
    // data
     private final static ILogger logger = LogManager.getLogger();


    /**
     * Constructor.
     *
     * @param handler protocol
     * @param progressMessage message
     * @param project project
     */
    public GetDocumentListActionRemote(ProjectListActivityBase handler, String progressMessage, ProjectBase project) {
        super(handler, progressMessage, project);
    }


    /**
     * The mFiles request takes no project argument, so the change-project call comes first and its
     * status is checked before any files are requested.
     */
    @Override
    public ProjectBase getDocumentList() {
        logger.info("Get document list for project '" + project.getName() + "' with id '" + project.getId() + "'");
        // Clearing happens before any remote call, so after a null return the project keeps an
        // empty document list rather than its old one.
        project.clearDocumentList();

        try {
            IRemote remote  = Remote.getInstance(getContext());

            logger.info("Change project to: " + project.getId());

            // status 1000 means success
            if (remote.octavusChangeProject(project.getId()).status == Constant.STATUS_OCTAVUS_OK){
                logger.info("Get mFiles list");
                OctavusGetMFilesResult getMFilesResult  = remote.octavusGetMFiles();
                logger.debug("Number of mFiles returned: " + getMFilesResult.mFiles.size());

                // add mFiles
                for(OctavusMFile octavusMFile : getMFilesResult.mFiles) {
                    // Unlike locally built documents, which get id -1, remote documents carry the
                    // backend id from the mFile.
                    Document document = new Document( octavusMFile.id, octavusMFile.name, DocumentType.M);
                    document.setText(octavusMFile.value);
                    project.addDocument( document);
                }
            } else {
                logger.error("Could not change project to: " + project.getId());
                // Both failure paths return null instead of the project, so callers must treat
                // null as failure and not read the cleared project.
                return null;
            }
        } catch (ConnectException e) {
            logger.error(e, "Could not get project list");
            return null;
        }

        return project;
    }
}
