/*
 * Names two document kinds, M and Resource, as plain enum constants.
 */
package dorberix.verblibrary.domain;

public enum DocumentType
{
	M,
	Resource
}
