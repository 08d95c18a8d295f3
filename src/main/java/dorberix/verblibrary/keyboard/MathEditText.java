package dorberix.verblibrary.keyboard;

import android.content.Context;
import android.util.AttributeSet;

import dorberix.verblibrary.editor.DorberixEditor;

/**
 * Math edit text used within math tags
 */
public class MathEditText extends DorberixEditor {

    /**
     * Starts true so the view acts like a normal text field until told otherwise.
     */
    private boolean isDefaultTextEditor = true;

    public MathEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDefaultTextEditor() {
        return isDefaultTextEditor;
    }

    /**
     * Makes sure that virtual keyboard does not open if not necessary.
     *
     * @return true if keyboard shows up, false otherwise.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return isDefaultTextEditor;
    }

    public void setDefaultTextEditor(boolean defaultTextEditor) {
        this.isDefaultTextEditor = defaultTextEditor;
    }
}
