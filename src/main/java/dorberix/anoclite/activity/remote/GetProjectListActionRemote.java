/*
 * Fetches the project list from the remote backend and turns each returned project into a
 * ProjectBase with its remote id and name. The result is sorted by name. It returns null both when
 * the connection fails and when the backend sends no project array, and an empty vector only when
 * the array exists but is empty.
 */
package dorberix.anoclite.activity.remote;

import android.util.Log;

import java.util.Collections;
import java.util.Vector;

import dorberix.verblibrary.activity.ProjectListActivityBase;
import dorberix.verblibrary.activity.asynctask.GetProjectListActionBase;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.OctavusGetProjectsResult;
import dorberix.verblibrary.backend.model.OctavusProject;
import dorberix.verblibrary.comparator.ProjectNameComparator;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.exception.ConnectException;

public class GetProjectListActionRemote extends GetProjectListActionBase {
	private final String TAG = "GetProjectListRemote";
	
	public GetProjectListActionRemote(ProjectListActivityBase context,
			String message) {
		super(context, message);
	}
	
	@Override
	public Vector<ProjectBase> getProjectList() {
		Vector<ProjectBase> v = new Vector<ProjectBase>();
		try {
			IRemote remote = Remote.getInstance(getContext());
			Log.i(TAG, "Get project list");
			OctavusGetProjectsResult or = remote.octavusGetProjects();
			// A missing array is reported as null, so callers cannot treat it the same as an
			// account with zero projects.
			if (or.projects == null) {
				Log.e(TAG, "Could not get project list since remote returned nothing");
				return null;
			}
			for (OctavusProject p : or.projects) {
				v.add(new ProjectBase(p.id, p.name));
			}
		} catch (ConnectException e) {
			Log.e(TAG, "Could not get project list", e);
			// Returning null here, instead of the partly filled vector, discards any projects
			// already added.
			return null;
		}
		
		// Now sort the vector by name
		Collections.sort(v, new ProjectNameComparator());

		return v;
	}

}
