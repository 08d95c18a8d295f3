/*
 * Id of the project to rename and the name to give it.
 */
package dorberix.anoclite.backend.model;

public class OctavusRenameProjectData
{
	public long projectId = 0;
	public String newProjectName = null;
}
