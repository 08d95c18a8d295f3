/*
 * Id and text pair, the element type of OctavusSaveData's list.
 */
package dorberix.anoclite.backend.model;

public class OctavusMFileData
{
	public long id = 0;
	public String text = null;
}
