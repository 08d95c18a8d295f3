/*
 * Builds the list of remote projects from one backend call. Each returned entry is wrapped in a
 * ProjectBase with its backend id and name, and the vector is sorted with ProjectNameComparator
 * before it is returned. Failures give null rather than an empty vector: a response without a
 * projects list, or a ConnectException while reaching the backend.
 */
package dorberix.anoclite.activity.asynctask.action.remote;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import dorberix.anoclite.activity.ProjectListActivityBase;
import dorberix.anoclite.activity.asynctask.GetProjectListActionBase;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.OctavusProject;
import dorberix.anoclite.comparator.ProjectNameComparator;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Action to get project list.
 *
 */
public class GetProjectListActionRemote extends GetProjectListActionBase {
    // data
     private final static ILogger logger = LogManager.getLogger();


    /**
     * Constructor.
     *
     * @param activity activity
     * @param progressMessage message
     */
    public GetProjectListActionRemote(ProjectListActivityBase activity, String progressMessage) {
        super(activity, progressMessage );
    }


    @Override
    public Vector<ProjectBase> getProjectList() {
        // Entries are added only once the projects list is known to be non-null, so an empty
        // backend list yields an empty vector, not null.
        Vector<ProjectBase> vecProject = new Vector<>();

        try {
            IRemote remote = Remote.getInstance(getContext());

            logger.info("Get project list");
            List<OctavusProject> listProject = remote.octavusGetProjects().projects;
            // A missing list counts as failure, while an empty list is a normal result.
            if (listProject == null) {
                logger.error("Could not get project list since remote returned nothing");
                return null;
            }

            // add projects
            for (OctavusProject octavusProject : listProject) {
                // Only the id and name are taken from the backend entry; no documents are attached
                // here.
                ProjectBase project = new ProjectBase(octavusProject.id, octavusProject.name);
                vecProject.add(project);
            }
        } catch (ConnectException e) {
            logger.error(e, "Could not get project list");
            return null;
        }

        // sort by name
        Collections.sort(vecProject, new ProjectNameComparator());
        return vecProject;
    }
}
