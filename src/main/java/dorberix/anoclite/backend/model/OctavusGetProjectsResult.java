/*
 * Reply holding a list of OctavusProject entries, null unless assigned.
 */
package dorberix.anoclite.backend.model;

import java.util.List;

public class OctavusGetProjectsResult extends StatusResult
{
	public List<OctavusProject> projects = null;
}
