/*
 * Puts projects whose isValid is true ahead of invalid ones, then orders them by lowercased name,
 * with null names last. Validity decides first, so a valid "zeta" precedes an invalid "alpha".
 */
package dorberix.anoclite.comparator;

import java.util.Comparator;

import dorberix.anoclite.domain.ProjectBase;

public class ProjectNameComparator implements Comparator<ProjectBase>
{	
	@Override
	public int compare(ProjectBase firstProject, ProjectBase secondProject)
	{
		if (firstProject.isValid() && !secondProject.isValid())
		{
			return -1;
		}

		if (!firstProject.isValid() && secondProject.isValid())
		{
			return 1;
		}

		// Reached only when both projects have the same validity.
		if (firstProject.getName() == null && secondProject.getName() == null)
		{
			return 0;
		}
		
		if (firstProject.getName() == null)
		{
			return 1;
		}

		if (secondProject.getName() == null)
		{
			return -1;
		}
	
		return firstProject.getName().toLowerCase().compareTo(secondProject.getName().toLowerCase());
	}
}
