/*
 * Reply for a created MFile: its id (0 until set), name and text.
 */
package dorberix.anoclite.backend.model;

public class OctavusCreateMFileResult extends StatusResult
{
	public long newMFileId = 0;
	public String newMFileName = null;
	public String newMFileText = null;
}
