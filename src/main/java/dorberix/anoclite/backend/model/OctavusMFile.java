/*
 * One MFile record whose id starts at -1, unlike OctavusMFileData's 0.
 */
package dorberix.anoclite.backend.model;

public class OctavusMFile
{
	public long id = -1;
	public String name = null;
	public String value = null;
}
