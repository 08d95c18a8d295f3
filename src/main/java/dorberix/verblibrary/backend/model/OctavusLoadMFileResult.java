/*
 * Status result holding one OctavusMFile, null when nothing has been set.
 */
package dorberix.verblibrary.backend.model;

public class OctavusLoadMFileResult extends StatusResult {
    public OctavusMFile mFile = null;
}
