/*
 * Status result wrapping a list of OctavusProject entries, null until assigned.
 */
package dorberix.verblibrary.backend.model;

import java.util.List;

public class OctavusGetProjectsResult extends StatusResult {
    public List<OctavusProject> projects = null;
}
