/*
 * Two document kinds, M and Resource, fixed on each Document.
 */
package dorberix.anoclite.domain;

public enum DocumentType {
    M, Resource
}
