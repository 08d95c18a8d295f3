/*
 * Batch of OctavusMFileData id and text pairs to save, null by default.
 */
package dorberix.verblibrary.backend.model;

import java.util.List;

public class OctavusSaveData {
    public List<OctavusMFileData> mFiles = null;
}
