package dorberix.verblibrary.formatter;

import android.text.Editable;

/**
 * Helps to format text
 */
public interface ITextHelper {

    /**
     * Returns the span of the paragraph around the cursor, bounded by blank lines, so only that
     * region needs reformatting.
     */
    TextIndexInformation calculateStartEndIndex(Editable text, int cursorPosition);
}
