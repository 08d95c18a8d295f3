/*
 * Id, name and value of one MFile; the id defaults to -1 rather than 0.
 */
package dorberix.verblibrary.backend.model;

public class OctavusMFile {
    public long id = -1;
    public String name = null;
    public String value = null;
}
