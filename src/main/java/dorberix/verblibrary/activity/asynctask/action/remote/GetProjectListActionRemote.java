/*
 * Fetches the project list from the backend and maps each entry to a ProjectBase with the server's
 * id and name, sorted with ProjectNameComparator. A missing project list or a ConnectException
 * gives null, while an empty list from the server gives an empty vector, so callers can tell "no
 * projects" apart from failure.
 */
package dorberix.verblibrary.activity.asynctask.action.remote;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import dorberix.verblibrary.activity.ProjectListActivityBase;
import dorberix.verblibrary.activity.asynctask.GetProjectListActionBase;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.OctavusProject;
import dorberix.verblibrary.comparator.ProjectNameComparator;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.exception.ConnectException;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class GetProjectListActionRemote extends GetProjectListActionBase
{
    private static final ILogger LOGGER = LogManager.getLogger();

    public GetProjectListActionRemote(ProjectListActivityBase activity, String message)
    {
        super(activity, message);
    }

    @Override
    public Vector<ProjectBase> getProjectList()
    {
        Vector<ProjectBase> projectList = new Vector<ProjectBase>();

        try
        {
            IRemote remote = Remote.getInstance(getContext());

            LOGGER.info("Get project list");
            List<OctavusProject> octavusProjects = remote.octavusGetProjects().projects;
            
            if (octavusProjects == null)
            {
                LOGGER.error("Could not get project list since remote returned nothing");
                
                return null;
            }

            for (OctavusProject octavusProject : octavusProjects)
            {
                ProjectBase project = new ProjectBase(octavusProject.id, octavusProject.name);
                projectList.add(project);
            }

            // Sorting by name makes the order shown independent of the order the server sends.
            Collections.sort(projectList, new ProjectNameComparator());

            return projectList;
        }
        catch (ConnectException ex)
        {
            LOGGER.error(ex, "Could not get project list");
            return null;
        }
    }
}
