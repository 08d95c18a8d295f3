/*
 * Reply wrapping one loaded OctavusMFile, null until assigned.
 */
package dorberix.anoclite.backend.model;

public class OctavusLoadMFileResult extends StatusResult
{
	public OctavusMFile mFile = null;
}
