/*
 * Sharing states of a project; ProjectBase starts at NotShared.
 */
package dorberix.anoclite.domain;

public enum ProjectState {
    NotShared, Shared, Collaborated;
}
