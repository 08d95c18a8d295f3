/*
 * Adds nothing to ProjectBase but a constructor taking an int id, which is widened to long.
 */
package dorberix.verblibrary.domain.local;

import dorberix.verblibrary.domain.ProjectBase;

public class LocalProject extends ProjectBase
{
	private static final long serialVersionUID = -1870810539334703723L;

	public LocalProject(int id, String name)
	{
		super(id, name);
	}
}
