/*
 * A menu entry holding a label or icon, a position and size, and an action id with an optional
 * payload. handleClick calls updateHover to test the pointer against the item's bounds and, on a
 * press and release inside them, calls fire. fire sends the action id to the listener or, if there
 * is none, to the active layout. draw chooses the pressed button image from the hover flag that
 * updateHover sets, so the highlight reflects the last updateHover call.
 */
package app.engine;

import javax.microedition.lcdui.Image;

public final class MenuItem {
    public String label;
    public String[] lines;
    public ActionListener listener;
    public int actionId;
    public Image icon;
    public int x = 0;
    public int y = 0;
    /**
     * Width and height start from the BaseScreen defaults in every constructor and set the hit
     * area in updateHover.
     */
    public int width = BaseScreen.defaultWidth;
    public int height = BaseScreen.defaultHeight;
    private boolean hovered = false;
    public Object data;

    public MenuItem(String label, ActionListener listener, int actionId, Object data, int x, int y) {
        this.label = label;
        this.actionId = actionId;
        this.listener = listener;
        this.data = data;
        this.x = x;
        this.y = y;
        this.width = BaseScreen.defaultWidth;
        this.height = BaseScreen.defaultHeight;
    }

    public MenuItem(String label, ActionListener listener, int actionId, Object data) {
        this.label = label;
        this.actionId = actionId;
        this.listener = listener;
        this.data = data;
    }

    public MenuItem(String label, int actionId, Object data) {
        this.label = label;
        this.actionId = actionId;
        this.data = data;
    }

    public MenuItem(String label, int actionId) {
        this.label = label;
        this.actionId = actionId;
    }

    /**
     * An action id of 0 makes fire do nothing, so this item only shows its label.
     */
    public MenuItem(String label, int x, int y) {
        this.label = label;
        this.actionId = 0;
        this.x = x;
        this.y = y;
    }

    public final void fire() {
        // Only positive ids are sent; zero or negative ids make the item inert.
        if (actionId > 0) {
            if (listener != null) {
                listener.onAction(actionId, data);
            } else {
                Layout.getActive().dispatch(actionId, data);
            }
        }
    }

    public final void draw(Graphics g) {
        if (icon != null) {
            g.drawImage(icon, x + Graphics.imageWidth(icon) / 2, y + Graphics.imageHeight(icon) / 2, 3);
        } else {
            if (label != "") {
                if (!hovered) {
                    g.drawImage(Layout.buttonNormal, x, y, 0);
                } else {
                    g.drawImage(Layout.buttonPressed, x, y, 0);
                }
            }
            FontRenderer.small.draw(g, label, x + 36, y + 6, 2);
        }
    }

    public final boolean updateHover() {
        hovered = false;
        // The hit area is padded by 3 on each side, so a 100 by 30 item at (10, 20) is tested as
        // 106 by 36 from (7, 17).
        if (GameCanvas.inArea(x - 3, y - 3, width + 6, height + 6)) {
            if (GameCanvas.pointerMoved) {
                hovered = true;
            }
            if (GameCanvas.pressed && GameCanvas.released) {
                return true;
            }
        }
        return false;
    }

    public final void handleClick() {
        // An item with x or y of 0 or less never fires here.
        if (x > 0 && y > 0 && updateHover()) {
            fire();
            // Clearing the shared flag stops any item from hovering again until updateHover next
            // sees it set.
            GameCanvas.pointerMoved = false;
            hovered = false;
        }
    }

}
