/*
 * Status result with the created project's id, zero until set, and its name.
 */
package dorberix.verblibrary.backend.model;

public class OctavusCreateProjectResult extends StatusResult {
    public long newProjectId = 0;
    public String newProjectName = null;
}
