/*
 * Pairs an MFile id with its text; unlike OctavusMFile, the id defaults to 0.
 */
package dorberix.verblibrary.backend.model;

public class OctavusMFileData {
    public long id = 0;
    public String text = null;
}
