/*
 * Batch of OctavusMFileData id and text pairs, null until assigned.
 */
package dorberix.anoclite.backend.model;

import java.util.List;

public class OctavusSaveData
{
	public List<OctavusMFileData> mFiles = null;
}
