/*
 * Shows an in-app soft keyboard with three layouts loaded from XML resources (letters, shifted
 * letters, math) and forwards key input to registered IMathKeyboardListener objects. The view
 * starts hidden and unfocusable and handles its own key events. Four negative key codes only
 * switch layouts and notify no one. Backspace, newline, space and text keys are passed to every
 * listener in registration order, and afterwards the view falls back to the default letter layout,
 * so a shifted or math layout lasts for one entry.
 */
package dorberix.verblibrary.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Vector;

import dorberix.verblibrary.R;
import dorberix.verblibrary.utility.Constant;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class MathKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener {

    private static final ILogger logger = LogManager.getLogger();

    private Context context = null;
    private Keyboard keyboard = null;
    private Keyboard keyboardShifted = null;
    private Keyboard keyboardMath = null;

    /**
     * Listeners are only ever added, never removed, and are notified in insertion order; adding
     * the same listener twice makes it receive each event twice.
     */
    private Vector<IMathKeyboardListener> listeners = new Vector<>();

    public MathKeyboardView(Context context) {
        super(context, null);
        initialize(context);
    }

    public MathKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Builds all three Keyboard objects anew and shows the default layout, so any shifted or math
     * layout shown before is dropped.
     */
    private void createKeyboardViews() {
        keyboard = new Keyboard(context, R.xml.keyboard_qwerty);
        keyboardShifted = new Keyboard(context, R.xml.keyboard_qwerty_shifted);
        keyboardMath = new Keyboard(context, R.xml.keyboard_math);

        setKeyboard(keyboard);
    }

    /**
     * Called from both constructors. The view stays GONE until code outside this class makes it
     * visible, and it cannot take focus itself.
     */
    private void initialize(Context context) {
        this.context = context;

        setVisibility(GONE);
        setBackgroundColor(Color.BLACK);

        // The params assume a LinearLayout parent; BOTTOM gravity places the keyboard at the
        // bottom of it.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        layoutParams.gravity = Gravity.BOTTOM;
        setLayoutParams(layoutParams);

        setOnKeyboardActionListener(this);
        setEnabled(true);
        setPreviewEnabled(false);

        setFocusable(false);
        setFocusableInTouchMode(false);

        createKeyboardViews();
    }

    private void notifyBackspaceListeners() {
        for (IMathKeyboardListener listener : listeners) {
            listener.handleBackspace();
        }
    }

    private void notifyCharacterListeners(String character) {
        for (IMathKeyboardListener listener : listeners) {
            listener.handleCharacter(character);
        }
    }

    public void addListener(IMathKeyboardListener listener) {
        // The count is logged before the add, so the first listener is reported as number 0.
        logger.debug("Add listener number " + listeners.size());
        this.listeners.add(listener);
    }

    /**
     * Codes not matched below cause no action; keys that carry text arrive through onText instead.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Change to math keyboard
        if (primaryCode == -20) {
            setKeyboard(keyboardMath);
        }
        // Change to default keyboard
        else if (primaryCode == -21) {
            setKeyboard(keyboard);
        }
        // Change to shifted keyboard
        else if (primaryCode == -5) {
            setKeyboard(keyboardShifted);
        }
        // Change to default keyboard
        else if (primaryCode == -6) {
            setKeyboard(keyboard);
        }
        // Backspace
        else if (primaryCode == -10) {
            notifyBackspaceListeners();

            // Returning to the default layout after notifying makes shift and the math layout act
            // for a single key; setKeyboard is skipped when the default is already shown.
            if (getKeyboard() == keyboard) {
                return;
            } else {
                setKeyboard(keyboard);
            }
        }
        // Newline
        else if (primaryCode == 10) {
            notifyCharacterListeners(Constant.CHARACTER_NEWLINE);

            if (getKeyboard() == keyboard) {
                return;
            } else {
                setKeyboard(keyboard);
            }
        }
        // Space
        else if (primaryCode == 32) {
            notifyCharacterListeners(Constant.CHARACTER_WHITESPACE);

            if (getKeyboard() == keyboard) {
                return;
            } else {
                setKeyboard(keyboard);
            }
        }
    }

    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    /**
     * The key's whole text, which may be several characters, goes to each listener as one string;
     * the layout then falls back as in onKey.
     */
    @Override
    public void onText(CharSequence text) {
        notifyCharacterListeners(text.toString());

        if (getKeyboard() == keyboard) {
            return;
        } else {
            setKeyboard(keyboard);
        }
    }

    /**
     * The Configuration argument is ignored. The keyboards are rebuilt so their key geometry
     * follows the new configuration, which also resets the shown layout to default.
     */
    public void setConfigurationChanged(Configuration newConfig) {
        createKeyboardViews();
    }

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
