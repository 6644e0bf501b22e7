package app.game;

import javax.microedition.lcdui.Image;

/**
 * Clickable menu item.
 * Stores display label, optional icon, position, action code and optional payload.
 */
public final class MenuItem {

    /**
     * Text displayed in the menu.
     */
    public String label;

    /**
     * Optional text lines.
     */
    public String[] lines;

    /**
     * Callback for handling action.
     */
    public ActionListener listener;

    /**
     * Action identifier associated with this menu item.
     */
    public int actionCode;

    /**
     * Optional icon drawn instead of the label.
     */
    public Image icon;

    /**
     * X position on screen.
     */
    public int x = 0;

    /**
     * Y position on screen.
     */
    public int y = 0;

    /**
     * Width of the menu item (for click detection and drawing).
     */
    public int width = Screen.buttonWidth;

    /**
     * Height of the menu item.
     */
    public int height = Screen.buttonHeight;

    /**
     * Internal state to track if the item is currently pressed.
     */
    private boolean pressed = false;

    /**
     * Optional user data attached to this item.
     */
    public Object payload;

    /**
     * Constructor with position and optional payload.
     */
    public MenuItem(String label, ActionListener listener, int actionCode, Object payload, int x, int y) {
        this.label = label;
        this.actionCode = actionCode;
        this.listener = listener;
        this.payload = payload;
        this.x = x;
        this.y = y;
        // This constructor sets the size again from the current Screen button size.
        this.width = Screen.buttonWidth;
        this.height = Screen.buttonHeight;
    }

    /**
     * Constructor with label, listener, action code and optional payload.
     */
    public MenuItem(String label, ActionListener listener, int actionCode, Object payload) {
        this.label = label;
        this.actionCode = actionCode;
        this.listener = listener;
        this.payload = payload;
    }

    /**
     * Constructor with label, action code and optional payload (no listener).
     * Action will be handled via GameScreen.getInstance().performAction().
     */
    public MenuItem(String label, int actionCode, Object payload) {
        this.label = label;
        this.actionCode = actionCode;
        this.payload = payload;
    }

    /**
     * Constructor with label and action code only.
     */
    public MenuItem(String label, int actionCode) {
        this.label = label;
        this.actionCode = actionCode;
    }

    /**
     * Constructor with label and static coordinates.
     *
     * @param label text for the item.
     * @param x     position X on screen.
     * @param y     position Y on screen.
     */
    public MenuItem(String label, int x, int y) {
        this.label = label;
        this.actionCode = 0;
        this.x = x;
        this.y = y;
    }

    /**
     * Executes associated action.
     */

    public final void fire() {
        // Codes of 0 or below never fire. Items built with the (label, x, y) constructor therefore
        // do nothing when clicked.
        if (actionCode > 0) {
            if (listener != null) {
                listener.onAction(actionCode, payload);
            } else {
                GameScreen.getInstance().performAction(actionCode, payload);
            }
        }
    }

    /**
     * Draws the menu item at its x/y position.
     */
    public final void draw(GraphicsContext g) {
        if (icon != null) {
            // Offset by half the image size from x, y.
            g.drawImage(icon, x + GraphicsContext.getImageWidth(icon)/2, y + GraphicsContext.getImageHeight(icon)/2, 3);
        } else {
            if (label != "") {
                if (!pressed)
                    g.drawImage(GameScreen.buttonImage, x, y, 0);
                else
                    g.drawImage(GameScreen.buttonPressedImage, x, y, 0);
            }
            // Text is drawn at a fixed offset of x+36, y+6, whatever the item's width.
            GameFont.buttonFont.drawString(g, label, x + 36, y + 6, 2);
        }
    }

    /**
     * Returns true if menu item is currently touched.
     * Sets pressed flag accordingly.
     */
    public final boolean isTouched() {
        // Reset on every call, so pressed reflects only the current pointer state.
        pressed = false;

        // The hit area extends 3 pixels beyond each edge. A 70x20 item responds to a 76x26 area.
        if (GameCanvas.isPointerIn(x - 3, y - 3, width + 6, height + 6)) {
            if (GameCanvas.pointerDown) pressed = true;
            // A click counts only when the pointer is both released and clicked inside the area.
            if (GameCanvas.pointerReleased && GameCanvas.pointerClicked) return true;
        }
        return false;
    }

    /**
     * Fires the menu action if clicked.
     */
    public final void tryClick() {
        // Items that have not been placed, with x or y of 0 or below, never respond to touch.
        if (x > 0 && y > 0) {
            if (isTouched()) {
                fire();
                // Clearing pointerDown stops items checked later in the same frame from showing as
                // pressed.
                GameCanvas.pointerDown = false;
                pressed = false;
            }
        }
    }
}
