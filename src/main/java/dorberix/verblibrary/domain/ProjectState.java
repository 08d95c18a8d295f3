/*
 * Lists a project's sharing states; ProjectBase starts each project as NotShared.
 */
package dorberix.verblibrary.domain;

public enum ProjectState
{
	NotShared,
	Shared,
	Collaborated
}
