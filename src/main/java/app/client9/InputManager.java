package app.client9;

/**
 * Clears the input state that the canvas gathers from keys and the pointer.
 */
public final class InputManager {
    private static InputManager instance;

    public static InputManager getInstance() {
        if (instance == null)
            instance = new InputManager();
        return instance;
    }

    public void reset() {
        GameCanvas.resetKeys();
        GameCanvas.resetPointer();
        // resetPointer leaves pointerDown set, so a held press is cleared here as well.
        GameCanvas.pointerDown = false;
    }
}
