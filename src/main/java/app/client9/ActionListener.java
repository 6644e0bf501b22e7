package app.client9;

/**
 * Receives the command id and data of a fired MenuItem.
 */
public interface ActionListener {
    /**
     * id tells apart the commands that share one listener; each screen's perform switches on it.
     */
    void perform(int id, Object data);
}
