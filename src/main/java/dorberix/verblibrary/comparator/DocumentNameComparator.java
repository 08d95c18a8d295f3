/*
 * Orders Documents by name, ignoring case through toLowerCase; null names sort after every
 * non-null name and two null names compare equal.
 */
package dorberix.verblibrary.comparator;

import java.util.Comparator;

import dorberix.verblibrary.domain.Document;

public class DocumentNameComparator implements Comparator<Document> {
    @Override
    public int compare (Document lhs, Document rhs) {
        if (lhs.getName() == null && rhs.getName() == null) {
            return 0;
        } else if (lhs.getName() == null) {
            // A positive value moves a null-named lhs after rhs; for example, null against "abc"
            // gives 1.
            return 1;
        } else if (rhs.getName() == null) {
            return -1;
        } else {
            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
        }
    }
}
