/*
 * Status result wrapping a list of OctavusMFile entries, null rather than empty by default.
 */
package dorberix.verblibrary.backend.model;

import java.util.List;

public class OctavusGetMFilesResult extends StatusResult {
    public List<OctavusMFile> mFiles = null;
}
