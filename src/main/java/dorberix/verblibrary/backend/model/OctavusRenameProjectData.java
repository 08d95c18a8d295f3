/*
 * Id of the project to rename and the new name to give it.
 */
package dorberix.verblibrary.backend.model;

public class OctavusRenameProjectData {
    public long projectId = 0;
    public String newProjectName = null;
}
