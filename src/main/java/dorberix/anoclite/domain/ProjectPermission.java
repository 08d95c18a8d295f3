/*
 * Two access levels for a project: Writable and ReadOnly.
 */
package dorberix.anoclite.domain;

public enum ProjectPermission {

    Writable, ReadOnly;

}
