/*
 * Shows an on-screen keyboard with three layouts loaded from XML: base, shifted and math. It
 * forwards text, space, newline and backspace to every registered IMathKeyboardListener. Special
 * key codes switch layouts. After anything is typed from the shifted or math layout, it returns to
 * the base layout, so those act as one-shot layouts. The view starts hidden and never takes focus,
 * so the editor it types into keeps focus while keys are pressed.
 */
package dorberix.anoclite.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Vector;

import dorberix.anoclite.R;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class MathKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Kept so the layouts can be rebuilt from resources on a configuration change.
     */
    private Context context = null;
    private Keyboard keyboard = null;
    private Keyboard keyboardShifted = null;
    private Keyboard keyboardMath = null;

    /**
     * Vector is synchronized, so listeners may be added from another thread while a notification
     * loop runs; duplicates are allowed and are notified twice.
     */
    private Vector<IMathKeyboardListener> listeners = new Vector<>();

    public MathKeyboardView(Context context) {
        super(context, null);
        initialize(context);
    }

    public MathKeyboardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context);
    }

    /**
     * Rebuilds all three layouts and always shows the base one, so a pending shift or math layout
     * is dropped.
     */
    private void createKeyboardViews() {
        keyboard = new Keyboard(context, R.xml.keyboard_qwerty);
        keyboardShifted = new Keyboard(context, R.xml.keyboard_qwerty_shifted);
        keyboardMath = new Keyboard(context, R.xml.keyboard_math);
        setKeyboard(keyboard);
    }

    private void initialize(Context context) {
        this.context = context;

        // Hidden until something outside this class makes it visible.
        setVisibility(View.GONE);
        setBackgroundColor(Color.BLACK);

        // Weight 0 and bottom gravity keep it at its own height below the other children of a
        // LinearLayout.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        linearLayoutParams.gravity = Gravity.BOTTOM;
        setLayoutParams(linearLayoutParams);
        setOnKeyboardActionListener(this);
        setEnabled(true);
        setPreviewEnabled(false);
        // Not focusable in either mode, so key taps do not steal focus or the cursor from the
        // editor.
        setFocusable(false);
        setFocusableInTouchMode(false);

        createKeyboardViews();
    }

    /**
     * Calls listeners in the order they were added.
     */
    private void notifyBackspaceListeners() {
        for (IMathKeyboardListener listener : listeners) {
            listener.handleBackspace();
        }
    }

    private void notifyCharacterListeners(String text) {
        for (IMathKeyboardListener listener : listeners) {
            listener.handleCharacter(text);
        }
    }

    public void addListener(IMathKeyboardListener listener) {
        // Logs the count before adding, so the first listener is logged as number 0.
        logger.debug("Add listener number " + listeners.size());
        listeners.add(listener);
    }

    /**
     * Handle every kind of input from the keyboard.
     *
     * @param primaryCode the key code
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Key codes as defined in the keyboard layouts
        switch (primaryCode) {
            // Codes -5 and -20 only switch layout and send nothing to listeners.
            case -5:
                setKeyboard(keyboardShifted);
                return;
            case -20:
                setKeyboard(keyboardMath);
                return;
            // Newline is sent first, then a shifted or math layout falls back to base; on the base
            // layout the early return skips a redundant setKeyboard.
            case 10:
                notifyCharacterListeners(Constant.CHARACTER_NEWLINE);
                if (getKeyboard() == keyboard) {
                    return;
                }
                setKeyboard(keyboard);
                return;
            // Both codes lead back to the base layout without sending anything.
            case -6:
            case -21:
                setKeyboard(keyboard);
                return;
            // Backspace follows the same send-then-return-to-base pattern as newline and space.
            case -10:
                notifyBackspaceListeners();
                if (getKeyboard() == keyboard) {
                    return;
                }
                setKeyboard(keyboard);
                return;
            case 32:
                notifyCharacterListeners(Constant.CHARACTER_WHITESPACE);
                if (getKeyboard() == keyboard) {
                    return;
                }
                setKeyboard(keyboard);
                return;
        }
    }

    /**
     * Handle multi-character input.
     *
     * @param text character input
     */
    @Override
    public void onText(CharSequence text) {
        // Multi-character keys arrive here, not in onKey, and use the same one-shot rule: e.g. a
        // key pressed on the math layout sends its text and then shows the base layout.
        notifyCharacterListeners(text.toString());
        if (getKeyboard() == keyboard) {
            return;
        }
        setKeyboard(keyboard);
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    /**
     * The configuration argument is not read; rebuilding from the stored context is all that
     * happens.
     */
    public void setConfigurationChanged(Configuration configuration) {
        createKeyboardViews();
    }

    /**
     * Swipes are only logged and do not change layout or send input.
     */
    @Override
    public void swipeDown() {
        logger.debug("Handle swipe down");
    }

    @Override
    public void swipeLeft() {
        logger.debug("Handle swipe left");
    }

    @Override
    public void swipeRight() {
        logger.debug("Handle swipe right");
    }

    @Override
    public void swipeUp() {
        logger.debug("Handle swipe up");
    }
}
