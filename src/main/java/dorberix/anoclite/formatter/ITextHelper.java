package dorberix.anoclite.formatter;

import android.text.Editable;

/**
 * Finds the paragraph-like segment of text around a cursor position.
 */
public interface ITextHelper {

    /**
     * Calculate the start and end index of a text segment separated by two newlines before and after the given index.
     */
    TextIndexInformation calculateStartEndIndex(Editable editable, int currentPosition);

}
