package dorberix.verblibrary.keyboard;

/**
 * Handle math keyboard actions
 */
public interface IMathKeyboardListener {

    /**
     * Handle character pressed on the virtual keyboard
     *
     * @param character the character
     */
    void handleCharacter(String character);

    /**
     * Handle the backspace key
     */
    void handleBackspace();
}
