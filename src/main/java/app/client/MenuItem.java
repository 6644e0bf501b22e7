/*
 * A tappable menu entry that draws itself either as an icon or as a text label on a normal or
 * hover background. It sets its hover state from the canvas touch flags and, on a click, sends its
 * action id and payload. update() tests the touch through isTouched(), then fire() sends the
 * action to the item's own listener if it has one, or else to the current Layout.
 */
package app.client;

import javax.microedition.lcdui.Image;

public final class MenuItem {
    public String text;
    public String[] lines;
    public ActionListener listener;
    public int actionId;
    public Image icon;
    public int x = 0,
            y = 0;
    public int width = BaseScreen.defaultWidth,
            height = BaseScreen.defaultHeight;
    /**
     * Cleared at the start of every isTouched() call, so it shows only the latest frame's touch
     * and picks which background paint draws.
     */
    private boolean hovered = false;
    public Object payload;

    public MenuItem(String text, ActionListener listener, int actionId, Object payload, int x, int y) {
        this.text = text;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = null;
        this.x = x;
        this.y = y;
        this.width = BaseScreen.defaultWidth;
        this.height = BaseScreen.defaultHeight;
    }

    public MenuItem(String text, ActionListener listener, int actionId, Object payload) {
        this.text = text;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = payload;
    }

    public MenuItem(String text, int actionId, Object payload) {
        this.text = text;
        this.actionId = actionId;
        this.payload = payload;
    }

    public MenuItem(String text, int actionId) {
        this.text = text;
        this.actionId = actionId;
    }

    public MenuItem(String text, int x, int y) {
        this.text = text;
        this.actionId = 0;
        this.x = x;
        this.y = y;
    }

    public final void fire() {
        // Ids of zero or below mean no action, so items built with the coordinate-only constructor
        // never fire.
        if (actionId <= 0) {
            return;
        }
        if (listener != null) {
            listener.onAction(actionId, payload);
            return;
        }
        Layout.current().dispatch(actionId, payload);
    }

    public final void paint(GameGraphics g) {
        if (icon != null) {
            g.drawImage(icon, x + GameGraphics.imageWidth(icon) / 2, y + GameGraphics.imageHeight(icon) / 2, 3);
        } else {
            if (this.text == "") {
            } else if (!hovered) {
                g.drawImage(Layout.normalBg, x, y, 0);
            } else {
                g.drawImage(Layout.hoverBg, x, y, 0);
            }
            FontRenderer.regular.drawText(g, text, x + 36, y + 6, 2);
        }
    }

    public final boolean isTouched() {
        hovered = false;
        // The hit box is 3 pixels wider on every side: an item at (10, 10) sized 100 by 30 is
        // tested as (7, 7) sized 106 by 36.
        if (GameCanvas.isInside(x - 3, y - 3, width + 6, height + 6)) {
            if (GameCanvas.touched) {
                hovered = true;
            }
            if (GameCanvas.clicked && GameCanvas.hovering) {
                return true;
            }
        }
        return false;
    }

    public final void update() {
        // Items left at the default x or y of zero are never tested. After firing, the canvas
        // touch flag and hover are cleared so the same touch does not stay registered.
        if (x > 0 && y > 0 && isTouched()) {
            fire();
            GameCanvas.touched = false;
            hovered = false;
        }
    }
}
