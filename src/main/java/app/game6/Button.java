/*
 * A clickable rectangle that draws itself and turns a pointer click into an action id. Each frame
 * handleClick asks isPressed, which reads the shared PointerState to set the hover look and detect
 * a click-and-release inside the area; a hit then goes to fire. fire hands the id and payload to
 * the button's own listener, or to Layout when the listener is null.
 */
package app.game6;

import javax.microedition.lcdui.Image;

/**
 * Standard clickable item
 */
public final class Button {
    /**
     * Both coordinates start at 0 and handleClick ignores any button whose x or y is not above 0,
     * so buttons made without coordinates stay inactive until they are placed.
     */
    public int x = 0;
    public int y = 0;
    public int width = BaseScreen.buttonWidth;
    public int height = BaseScreen.buttonHeight;
    public int actionId;
    public ActionListener listener;
    public Object payload;
    public String text;
    public String[] options;
    public Image icon;
    private boolean hovered;

    public Button(String text, ActionListener listener, int actionId, Object payload, int x, int y) {
        this.hovered = false;
        this.text = text;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = null;
        this.x = x;
        this.y = y;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
    }

    public Button(String text, ActionListener listener, int actionId, Object payload) {
        this.hovered = false;
        this.text = text;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = payload;
    }

    public Button(String text, int actionId, Object payload) {
        this.hovered = false;
        this.text = text;
        this.actionId = actionId;
        this.payload = payload;
    }

    public Button(String text, int actionId) {
        this.hovered = false;
        this.text = text;
        this.actionId = actionId;
    }

    public Button(String text, int x, int y) {
        this.hovered = false;
        this.text = text;
        this.actionId = 0;
        this.x = x;
        this.y = y;
    }

    public final void fire() {
        // An action id of 0 or less does nothing, and the (text, x, y) constructor sets 0, so
        // those buttons never dispatch.
        if (actionId > 0) {
            if (listener != null) {
                listener.onAction(actionId, payload);
            } else {
                Layout.getInstance().performAction(actionId, payload);
            }
        }
    }

    public final void paint(Graphics g) {
        // An icon replaces both the background image and the text.
        if (icon != null) {
            g.drawImage(this.icon, x + Graphics.getImageWidth(this.icon) / 2, y + Graphics.getImageHeight(this.icon) / 2, 3);
            return;
        }
        if (this.text != "") {
            if (!this.hovered) {
                g.drawImage(Layout.buttonImage, x, y, 0);
            } else {
                g.drawImage(Layout.buttonFocusImage, x, y, 0);
            }
        }
        // The label is drawn 36 px right of and 6 px below the top-left corner, whatever the
        // button width.
        FontRenderer.buttonFont.drawString(g, this.text, x + 36, y + 6, 2);
    }

    public final boolean isPressed() {
        // Reset on every call, so the pressed look reflects only the current frame's pointer.
        this.hovered = false;
        // The hit area grows 3 px on each side: a 70x20 button at (10,20) accepts points in (7,17)
        // to (83,43).
        if (PointerState.isPointerIn(x - 3, y - 3, width + 6, height + 6)) {
            if (PointerState.pointerDown) {
                this.hovered = true;
            }
            if (PointerState.pointerClicked && PointerState.pointerReleased) return true;
        }
        return false;
    }

    public final void handleClick() {
        if (x > 0 && y > 0 && isPressed()) {
            fire();
            // Clears the shared pointerDown flag, so isPressed calls later in the same pass do not
            // mark another button as hovered.
            PointerState.pointerDown = false;
            this.hovered = false;
        }
    }
}
