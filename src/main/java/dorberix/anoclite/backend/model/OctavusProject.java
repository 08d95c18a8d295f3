/*
 * Project id, name and MFile list, with only Java's default values.
 */
package dorberix.anoclite.backend.model;

import java.util.List;

public class OctavusProject
{
	public long id;
	public String name;
	public List<OctavusMFile> octavusMFiles;
}
