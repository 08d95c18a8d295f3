/*
 * Reply holding a list of OctavusMFile entries, null unless assigned.
 */
package dorberix.anoclite.backend.model;

import java.util.List;

public class OctavusGetMFilesResult extends StatusResult
{
	public List<OctavusMFile> mFiles = null;
}
