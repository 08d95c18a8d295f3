/*
 * Single-method callback that hands its implementer a ProjectBase object.
 */
package dorberix.anoclite.activity.handler;

import dorberix.anoclite.domain.ProjectBase;

public interface IGetDocumentListHandler {
    void handleGetDocumentList(ProjectBase projectBase);
}
