/*
 * Lists whether a project may be written or only read.
 */
package dorberix.verblibrary.domain;

public enum ProjectPermission
{
	Writable,
	ReadOnly
}
