/*
 * Editor whose text-editor status can be switched off at runtime, so a custom keyboard can be used
 * instead of the system one.
 */
package dorberix.anoclite.keyboard;

import android.content.Context;
import android.util.AttributeSet;

import dorberix.anoclite.editor.DorberixEditor;

public class MathEditText extends DorberixEditor {

    private boolean isDefaultTextEditor = true;

    public MathEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public boolean isDefaultTextEditor() {
        return isDefaultTextEditor;
    }

    /**
     * Android asks this to decide whether a soft input method should attach; returning false keeps
     * the system keyboard away.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return isDefaultTextEditor;
    }

    public void setDefaultTextEditor(boolean defaultTextEditor) {
        isDefaultTextEditor = defaultTextEditor;
    }
}
