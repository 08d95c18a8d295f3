/*
 * An empty abstract class with no fields, methods or behaviour.
 */
package org.eclipse.jgit.util.time;

public abstract class ProposedTimestamp$$ExternalSyntheticApiModelOutline0 {
}
