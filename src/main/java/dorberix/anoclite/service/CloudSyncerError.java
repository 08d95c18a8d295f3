package dorberix.anoclite.service;

/**
 * The last error of a cloud sync run: its kind and a description.
 */
public class CloudSyncerError {

    /**
     * The error dialog shows the type's name, and for InvalidAccessToken its solution asks the
     * user to relink the cloud.
     */
    public enum Type {
        General,
        Database,
        CloudStructure,
        InvalidAccessToken,
        NotLinked
    }

    private final Type type;
    private final String description;

    public CloudSyncerError(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public Type getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
