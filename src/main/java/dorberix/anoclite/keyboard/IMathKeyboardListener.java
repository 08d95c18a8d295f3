/*
 * Receives keyboard input from MathKeyboardView: inserted text and backspace presses.
 */
package dorberix.anoclite.keyboard;

public interface IMathKeyboardListener {

    void handleCharacter(String character);
    void handleBackspace();

}
