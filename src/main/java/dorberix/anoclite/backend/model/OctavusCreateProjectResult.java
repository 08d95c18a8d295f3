/*
 * Reply giving a created project's id and name beside the status.
 */
package dorberix.anoclite.backend.model;

public class OctavusCreateProjectResult extends StatusResult
{
	public long newProjectId = 0;
	public String newProjectName = null;
}
