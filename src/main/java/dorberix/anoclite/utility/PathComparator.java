package dorberix.anoclite.utility;

import java.util.Comparator;

import dorberix.anoclite.database.DropboxSync;

/**
 * Orders entries for syncing: directories first, then by path length, so parents come before their
 * children.
 */
public class PathComparator implements Comparator<DropboxSync> {
    @Override
    public int compare(DropboxSync o1, DropboxSync o2) {

        // Folders are always on top.
        if (o1.isDirectory() && !o2.isDirectory()) {
            return -1;
        } else if (!o1.isDirectory() && o2.isDirectory()) {
            return 1;
        }

        // Equal if both paths are null.
        if (o1.getPath() == null && o2.getPath() == null) {
            return 0;
        }

        // If one path is null but not the other, the null path comes first.
        if (o1.getPath() == null && o2.getPath() != null) {
            return -1;
        } else if (o1.getPath() != null && o2.getPath() == null) {
            return 1;
        }

        // The shortest ancestor on top.
        if (o1.getPath().length() == o2.getPath().length()) {
            return 0; // Return 0 if length is equal
        } else if (o1.getPath().length() < o2.getPath().length()) {
            return -1;
        } else if (o1.getPath().length() > o2.getPath().length()) {
            return 1;
        }

        return 0;
    }
}
