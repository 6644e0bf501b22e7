package app;

import javax.microedition.lcdui.Image;

public final class MenuItem {
    /**
     * Text drawn on the button and passed to the button font in paint.
     */
    public String label;
    public String[] lines;
    public ActionListener listener;
    public int actionId;
    public Image icon;
    public int x = 0;
    public int y = 0;
    /**
     * Field defaults give every constructor the shared item size from BaseScreen, so only the
     * first constructor needs to set it explicitly.
     */
    public int width = BaseScreen.itemWidth;
    public int height = BaseScreen.itemHeight;
    /**
     * Reset at the start of each updateHover call, so it only reflects the latest pointer check.
     */
    private boolean hovered = false;
    public Object payload;

    public MenuItem(String label, ActionListener listener, int actionId, Object extra, int x, int y) {
        this.label = label;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = extra;
        this.x = x;
        this.y = y;
        this.width = BaseScreen.itemWidth;
        this.height = BaseScreen.itemHeight;
    }

    public MenuItem(String label, ActionListener listener, int actionId, Object payload) {
        this.label = label;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = payload;
    }

    public MenuItem(String label, int actionId, Object payload) {
        this.label = label;
        this.actionId = actionId;
        this.payload = payload;
    }

    public MenuItem(String label, int actionId) {
        this.label = label;
        this.actionId = actionId;
    }

    public MenuItem(String label, int x, int y) {
        this.label = label;
        this.actionId = 0;
        this.x = x;
        this.y = y;
    }

    /**
     * Does nothing unless actionId is positive. A set listener receives the command instead of the
     * current Layout, never both.
     */
    public final void fire() {
        if (this.actionId > 0) {
            if (this.listener != null) {
                this.listener.onCommand(this.actionId, this.payload);
                return;
            }
            Layout.current().fireCommand(this.actionId, this.payload);
        }
    }

    public final void paint(Graphics graphics) {
        // An icon replaces the background and label entirely. Without one, the label is drawn 36
        // pixels right and 6 down from the item's corner.
        if (this.icon != null) {
            graphics.drawImage(this.icon, this.x + Graphics.imageWidth(this.icon) / 2, this.y + Graphics.imageHeight(this.icon) / 2, 3);
        } else {
            if (this.label != "") {
                if (!this.hovered) {
                    graphics.drawImage(Layout.itemBackground, this.x, this.y, 0);
                } else {
                    graphics.drawImage(Layout.itemHoverBackground, this.x, this.y, 0);
                }
            }
            FontRenderer.buttonFont.drawText(graphics, this.label, this.x + 36, this.y + 6, 2);
        }
    }

    public final boolean updateHover() {
        this.hovered = false;
        // The hit box extends 3 pixels past each edge. For example, a 100x20 item at (10,10) is
        // tested as 106x26 at (7,7).
        if (PointerState.inside(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
            if (PointerState.moved) {
                this.hovered = true;
            }
            // A click counts only when PointerState reports both pressed and released inside the
            // box.
            if (PointerState.pressed && PointerState.released) {
                return true;
            }
        }
        return false;
    }

    public final void handleClick() {
        // Items at x or y of zero or less never fire here. After firing, the pointer's moved flag
        // and this item's hover are cleared.
        if (x > 0 && y > 0 && updateHover()) {
            this.fire();
            PointerState.moved = false;
            this.hovered = false;
        }
    }
}
