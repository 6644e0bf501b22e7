/*
 * Defines a button that holds a label or image, a position and size, a command id and an optional
 * data object. handleClick polls the pointer each frame and, on a tap inside, calls fire. fire
 * sends the id and data to the listener, or to the current layout's dispatch when there is no
 * listener.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class MenuItem {

    public String label;
    public String[] lines;
    public CommandListener listener;
    public int commandId;
    public Image image;

    public int posX = 0;
    public int posY = 0;

    /**
     * Default size comes from Screen, so the three constructors that do not set size share it.
     */
    public int width = Screen.defaultWidth;
    public int height = Screen.defaultHeight;
    private boolean highlighted = false;
    public Object data;

    public MenuItem(String label, CommandListener listener, int commandId, Object data, int posX, int posY) {
        this.label = label;
        this.commandId = commandId;
        this.listener = listener;
        this.data = data;
        this.posX = posX;
        this.posY = posY;
        this.width = Screen.defaultWidth;
        this.height = Screen.defaultHeight;
    }

    public MenuItem(String labelText, CommandListener actionListener, int id, Object payload) {
        this.label = labelText;
        this.commandId = id;
        this.listener = actionListener;
        this.data = payload;
    }

    public MenuItem(String s, int n, Object o) {
        this.label = s;
        this.commandId = n;
        this.data = o;
    }

    public MenuItem(String s, int n) {
        this.label = s;
        this.commandId = n;
    }

    /**
     * Sets commandId to 0, so fire does nothing for an item made this way.
     */
    public MenuItem(String s, int n, int n2) {
        this.label = s;
        this.commandId = 0;
        this.posX = n;
        this.posY = n2;
    }

    public final void fire() {
        // Ids of zero or below are ignored; a set listener takes the command ahead of the layout.
        if (this.commandId > 0) {
            if (this.listener != null) {
                this.listener.onCommand(this.commandId, this.data);
                return;
            }
            Layout.current().dispatch(this.commandId, this.data);
        }
    }

    public final void paint(Graphics gfx) {
        if (this.image != null) {
            // Anchor 3 centres the image on posX+w/2 and posY+h/2, which puts its top-left corner
            // at posX, posY.
            gfx.drawImage(this.image, this.posX  + Graphics.imageWidth(this.image) / 2, this.posY + Graphics.imageHeight(this.image) / 2, 3);
        } else {
            if (this.label != "") {
                if (!this.highlighted) {
                    gfx.drawImage(Layout.itemNormal, this.posX, this.posY, 0);
                } else {
                    gfx.drawImage(Layout.itemHighlighted, this.posX, this.posY, 0);
                }
            }
            Fonts.buttonFont.drawString(gfx, this.label, this.posX + 36, this.posY + 6, 2);
        }
    }

    public final boolean isPointerInside() {
        // Highlight is cleared on every call, so it stays on only while the pointer hovers over
        // the item during polling.
        this.highlighted = false;
        // The hit area extends 3 px on each side; e.g. a 100x20 item at (10,10) tests (7,7) with
        // size 106x26.
        if (Display.pointerInside(this.posX - 3, this.posY - 3, this.width + 6, this.height + 6)) {
            if (Display.pointerHover) {
                this.highlighted = true;
            }
            if (Display.pointerPressed && Display.pointerTapped) {
                return true;
            }
        }
        return false;
    }

    public final void handleClick() {
        // Items with posX or posY at 0 or below never respond, so those made without a position
        // stay inactive until placed.
        if (this.posX > 0 && this.posY > 0 && this.isPointerInside()) {
            this.fire();
            // Hover is cleared after firing, so the item is not drawn highlighted again until the
            // pointer hovers once more.
            Display.pointerHover = false;
            this.highlighted = false;
        }
    }

}
