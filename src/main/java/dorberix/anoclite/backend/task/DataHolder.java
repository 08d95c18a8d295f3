/*
 * Mutable holder for one ProjectBase, which is null until setProject is called.
 */
package dorberix.anoclite.backend.task;

import dorberix.anoclite.domain.ProjectBase;

public class DataHolder
{
	private ProjectBase project;

	public ProjectBase getProject()
	{
		return project;
	}

	public void setProject(ProjectBase project)
	{
		this.project = project;
	}
}
