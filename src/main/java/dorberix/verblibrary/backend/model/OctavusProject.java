/*
 * Project id and name with its list of OctavusMFile entries, all left at Java defaults.
 */
package dorberix.verblibrary.backend.model;

import java.util.List;

public class OctavusProject {
    public long id;
    public String name;
    public List<OctavusMFile> octavusMFiles;
}
