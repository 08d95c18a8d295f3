/*
 * Immutable pair of start and end indexes into a text; nothing here checks that start is not after
 * end or says whether end is inclusive.
 */
package dorberix.anoclite.formatter;

public class TextIndexInformation {

    private final int startIndex;
    private final int endIndex;

    public TextIndexInformation(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
