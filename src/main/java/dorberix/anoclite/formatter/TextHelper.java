package dorberix.anoclite.formatter;

import android.text.Editable;

public class TextHelper implements ITextHelper {

    /**
     * Calculate the start and end index of a text segment separated by two newlines before and after the given index.
     */
    public TextIndexInformation calculateStartEndIndex(Editable editable, int currentPosition) {
        // Both scans start at the cursor; start walks backwards and end walks forwards, each
        // stopping at the second newline met, so the cursor's own newline counts as the first.
        int start = currentPosition;
        int end = currentPosition;

        // Clamp the position to the last character if it lies beyond the text.
        if (currentPosition >= editable.length()) {
            currentPosition = start = end = editable.length() - 1;
        }

        int newLineCount = 0;
        // Stops at index zero without checking it, so a newline at the very start is never
        // counted.
        while (start > 0) {
            if (editable.charAt(start) == '\n') {
                newLineCount++;
                if (newLineCount == 2) {
                    break;
                }
            }
            start--;
        }

        newLineCount = 0;
        // End never passes the last index, so on text without two newlines ahead it lands on
        // length minus one.
        while (end < editable.length() - 1) {
            if (editable.charAt(end) == '\n') {
                newLineCount++;
                if (newLineCount == 2) {
                    break;
                }
            }
            end++;
        }

        // For "a\n\nb\n\nc" at position 3 the result is start 2 and end 5, both pointing at
        // newlines.
        return new TextIndexInformation(start, end);
    }
}
