/*
 * Status result returning the new MFile's id, name and text; the id starts at zero.
 */
package dorberix.verblibrary.backend.model;

public class OctavusCreateMFileResult extends StatusResult {
    public long newMFileId = 0;
    public String newMFileName = null;
    public String newMFileText = null;
}
