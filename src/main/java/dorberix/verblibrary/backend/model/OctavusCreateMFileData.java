/*
 * Name and language strings for creating an MFile; both start null.
 */
package dorberix.verblibrary.backend.model;

public class OctavusCreateMFileData {
    public String name = null;
    public String language = null;
}
