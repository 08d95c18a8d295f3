package dorberix.anoclite.service;

import java.util.HashMap;
import java.util.Map;

// This enum represents the git action that can be executed.

public enum GitAction {

    Default(0), // Undefined / unknown
    DoFetch(1), // Perform a fetch
    DoFetchAndPrune(2), // Perform a fetch with prune
    StageAllChanges(3), // Stage all changes
    Clone(4); // Clone a repository

    public final int value;
    private static Map<Integer, GitAction> map = new HashMap<>();

    private GitAction(int value) {
        this.value = value;
    }

    static {
        for (GitAction e : GitAction.values()) {
            map.put(e.value, e);
        }
    }

    /**
     * Returns null for an unknown key. This overload takes an int and does not clash with the
     * name-based valueOf.
     */
    public static GitAction valueOf(int key) {
        return map.get(key);
    }
}
