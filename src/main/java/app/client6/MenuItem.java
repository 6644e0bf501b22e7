/*
 * Represents a clickable button with a text or image face, a position and an action id. When
 * fired, it passes its id and data to its own listener or, if it has none, to Layout's
 * performAction. tryActivate ties the parts together each frame: updateHover checks the pointer,
 * and a completed click inside the padded bounds triggers fire.
 */
package app.client6;

import javax.microedition.lcdui.Image;

public final class MenuItem {
    public String text;
    public String[] options;
    public ActionListener action;
    public int actionId;
    public Image image;
    public int x = 0;
    public int y = 0;
    /**
     * Defaults to the shared button size. Only the six-argument constructor sets x and y along
     * with an action.
     */
    public int width = Screen.buttonWidth;
    public int height = Screen.buttonHeight;
    private boolean hovered = false;
    public Object data;

    public MenuItem(String text, ActionListener action, int actionId, Object data, int x, int y) {
        this.text = text;
        this.actionId = actionId;
        this.action = action;
        this.data = data;
        this.x = x;
        this.y = y;
        this.width = Screen.buttonWidth;
        this.height = Screen.buttonHeight;
    }

    public MenuItem(String text, ActionListener action, int actionId, Object data) {
        this.text = text;
        this.actionId = actionId;
        this.action = action;
        this.data = data;
    }

    public MenuItem(String text, int actionId, Object data) {
        this.text = text;
        this.actionId = actionId;
        this.data = data;
    }

    public MenuItem(String text, int actionId) {
        this.text = text;
        this.actionId = actionId;
    }

    /**
     * Action id 0 makes fire do nothing, so this item works as a label.
     */
    public MenuItem(String text, int x, int y) {
        this.text = text;
        this.actionId = 0;
        this.x = x;
        this.y = y;
    }

    public final void fire() {
        // Ids of 0 or below never dispatch.
        if (this.actionId > 0) {
            if (this.action != null) {
                this.action.onAction(this.actionId, this.data);
            } else {
                Layout.getInstance().performAction(this.actionId, this.data);
            }

        }
    }

    public final void paint(Canvas g) {
        if (this.image != null) {
            g.drawImage(this.image, (this.x + Canvas.imageWidth(this.image) / 2), (this.y + Canvas.imageHeight(this.image) / 2), 3);
        } else {
            // The button background, or its focus image while hovered, is drawn unless text is "".
            // The label starts 36 pixels in from x.
            if (this.text != "") {
                if (!hovered)
                    g.drawImage(Layout.buttonImage, this.x, this.y, 0);
                else
                    g.drawImage(Layout.buttonFocusImage, this.x, this.y, 0);
            }
            TextRenderer.buttonFont.drawString(g, this.text, this.x + 36, this.y + 6, 2);
        }
    }

    public final boolean updateHover() {
        hovered = false;
        // The hit area is padded by 3 pixels on each side. Holding marks the item hovered, and it
        // reports a click only when the pointer is both pressed and clicked.
        if (GameCanvas.isPointerIn(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
            if (GameCanvas.pointerHeld)
                hovered = true;
            if (GameCanvas.pointerPressed) {
                if (GameCanvas.pointerClicked) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void tryActivate() {
        // Items with x or y at 0 or below never respond to the pointer.
        if (x > 0 && y > 0)
            if (updateHover()) {
                fire();
                // Clearing the held flag and hover stops the same touch from keeping this item, or
                // any item checked after it, highlighted.
                GameCanvas.pointerHeld = false;
                hovered = false;
            }
    }
}
