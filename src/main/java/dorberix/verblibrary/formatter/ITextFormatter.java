/*
 * Declares one operation that formats an EditText's text using supplied TextIndexInformation.
 */
package dorberix.verblibrary.formatter;

import android.widget.EditText;

/**
 * Formats text
 */
public interface ITextFormatter {

    void formatText(EditText editor, TextIndexInformation textIndexInformation);
}
