/*
 * Holds a clickable on-screen button: a label or icon, a position and size, and an action id with
 * optional data. Each frame a caller runs handleClick, which tests the pointer through checkTouch
 * and, on a release inside the button, calls fire. draw then paints the normal or pressed image,
 * chosen by the hover flag that checkTouch left.
 */
package app.client7;

import javax.microedition.lcdui.Image;

public final class Button {
    public String label;
    public String[] lines;
    public ActionListener listener;
    public int actionId;
    public Image icon;
    public int x = 0;
    public int y = 0;
    /**
     * Size defaults are read from the BaseScreen statics when the button is constructed, so
     * changing those statics later does not resize existing buttons.
     */
    public int width = BaseScreen.buttonWidth;
    public int height = BaseScreen.buttonHeight;
    private boolean hovered = false;
    public Object data;

    public Button(final String label, final ActionListener listener, final int actionId, final Object data, final int x, final int y) {
        this.label = label;
        this.actionId = actionId;
        this.listener = listener;
        this.data = null;
        this.x = x;
        this.y = y;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
    }

    public Button(final String label, final ActionListener listener, final int actionId, final Object data) {
        this.label = label;
        this.actionId = actionId;
        this.listener = listener;
        this.data = data;
    }

    public Button(final String label, final int actionId, final Object data) {
        this.label = label;
        this.actionId = actionId;
        this.data = data;
    }

    public Button(final String label, final int actionId) {
        this.label = label;
        this.actionId = actionId;
    }

    public Button(final String label, final int x, final int y) {
        this.label = label;
        this.actionId = 0;
        this.x = x;
        this.y = y;
    }

    /**
     * Does nothing when actionId is zero or negative. Otherwise the button's own listener takes
     * priority, and the Layout singleton handles the action only when no listener is set.
     */
    public final void fire() {
        if (this.actionId > 0) {
            if (this.listener != null) {
                this.listener.onAction(this.actionId, this.data);
                return;
            }
            Layout.getInstance().performAction(this.actionId, this.data);
        }
    }

    public final void draw(final Graphics graphics) {
        if (this.icon != null) {
            graphics.drawImage(this.icon, this.x + Graphics.imageWidth(this.icon) / 2, this.y + Graphics.imageHeight(this.icon) / 2, 3);
        } else {
            if (this.label != "") {
                if (!this.hovered) {
                    graphics.drawImage(Layout.buttonImage, this.x, this.y, 0);
                } else {
                    graphics.drawImage(Layout.buttonPressedImage, this.x, this.y, 0);
                }
            }
            FontRenderer.buttonFont.drawString(graphics, this.label, this.x + 49 - 13, this.y + 11 - 5, 2);
        }
    }

    /**
     * The hit box is enlarged by 3 pixels on every side, so a 60x20 button at (10,10) accepts
     * points in the 66x26 area starting at (7,7). hovered is cleared first and set only while the
     * pointer is held inside; true comes back only on a release-and-click inside.
     */
    public final boolean checkTouch() {
        this.hovered = false;
        if (PointerState.isPointerIn(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
            if (PointerState.pointerDown) {
                this.hovered = true;
            }
            if (PointerState.pointerReleased && PointerState.pointerClicked) {
                return true;
            }
        }
        return false;
    }

    public final void handleClick() {
        // Buttons still at the default x or y of 0 never react here. After firing, the
        // held-pointer flag and hover are cleared so the press is no longer drawn as held down.
        if (this.x > 0 && this.y > 0 && this.checkTouch()) {
            this.fire();
            PointerState.pointerDown = false;
            this.hovered = false;
        }
    }
}
