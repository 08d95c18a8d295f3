/*
 * Single-method callback that hands its implementer a list of ProjectBase objects.
 */
package dorberix.anoclite.activity.handler;

import java.util.List;

import dorberix.anoclite.domain.ProjectBase;

public interface IGetProjectListHandler {
    void handleGetProjectList(List<ProjectBase> projectBases);
}
