/*
 * Name and language requested for a new project, null until set.
 */
package dorberix.anoclite.backend.model;

public class OctavusCreateProjectData
{
	public String name = null;
	public String language = null;
}
