/*
 * Immutable pair of a file name and a git status drawn from a fixed set of eight values.
 */
package dorberix.anoclite.domain;

/**
 * A file of a git working tree with its status.
 */
public class GitFileModel {

    /**
     * Values are declared alphabetically; any code relying on ordinal() would shift if a value
     * were inserted.
     */
    public enum Status {
        Added,
        Changed,
        Conflicting,
        IgnoreNotIndex,
        Missing,
        Modified,
        Removed,
        Untracked
    }

    private final String name;
    private final Status status;

    public GitFileModel(String name, Status status) {
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public Status getStatus() {
        return status;
    }
}
