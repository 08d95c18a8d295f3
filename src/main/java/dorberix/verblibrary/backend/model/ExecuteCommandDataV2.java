/*
 * Request data pairing a project string with a list of OctavusMFile entries, empty by default.
 */
package dorberix.verblibrary.backend.model;

import java.util.List;
import java.util.Vector;

public class ExecuteCommandDataV2 {
    public String project = null;
    public List<OctavusMFile> mFiles = new Vector<>();
}
