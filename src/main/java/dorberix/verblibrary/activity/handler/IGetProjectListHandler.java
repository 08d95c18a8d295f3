package dorberix.verblibrary.activity.handler;

import java.util.List;

import dorberix.verblibrary.domain.ProjectBase;

/**
 * Callback receiving the loaded list of projects.
 */
public interface IGetProjectListHandler {
    void handleGetProjectList(List<ProjectBase> projectBases);
}
