/*
 * Widens a cursor position into a start and end index by scanning outward in each direction. Each
 * scan stops at the second newline it meets or at the text edge, and the two indices are returned
 * as TextIndexInformation.
 */
package dorberix.verblibrary.formatter;

import android.text.Editable;

/**
 * Gets index information
 */
public class TextHelper implements ITextHelper {

    @Override
    public TextIndexInformation calculateStartEndIndex(Editable editable, int cursorPosition) {
        int startChanged = cursorPosition;

        if (startChanged >= editable.length()) {
            startChanged = editable.length() - 1;
        }

        int endChanged = startChanged;

        int startNewLineCount = 0;
        // The counter rises only on newlines, including one at the start position. For "a\n\nb"
        // with cursor 3, the scan passes 'b', counts the newline at 2, and stops at the newline at
        // 1, so start is 1 and end stays 3.
        while (startChanged > 0 &&
                (editable.charAt(startChanged) != '\n' || ++startNewLineCount != 2/* two linebreaks */)) {
            startChanged--;
        }

        int endNewLineCount = 0;
        while (endChanged < editable.length() - 1 &&
                (editable.charAt(endChanged) != '\n' || ++endNewLineCount != 2/* two linebreaks */)) {
            endChanged++;
        }

        return new TextIndexInformation(startChanged, endChanged);
    }
}
