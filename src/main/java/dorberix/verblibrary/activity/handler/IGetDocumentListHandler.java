package dorberix.verblibrary.activity.handler;

import dorberix.verblibrary.domain.ProjectBase;

/**
 * Callback receiving the project whose document list was loaded.
 */
public interface IGetDocumentListHandler {
    void handleGetDocumentList(ProjectBase projectBase);
}
