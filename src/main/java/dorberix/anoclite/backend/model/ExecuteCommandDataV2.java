/*
 * Request body whose list of OctavusMFile entries starts empty, never null.
 */
package dorberix.anoclite.backend.model;

import java.util.List;
import java.util.Vector;

public class ExecuteCommandDataV2
{	
	public List<OctavusMFile> mFiles = new Vector<OctavusMFile>();
}
