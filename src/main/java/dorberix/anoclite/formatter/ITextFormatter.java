/*
 * Contract for code that formats an EditText using a given TextIndexInformation.
 */
package dorberix.anoclite.formatter;

import android.widget.EditText;

public interface ITextFormatter {
    void formatText(EditText editText, TextIndexInformation textIndexInformation);
}
