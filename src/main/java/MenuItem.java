/*
 * A clickable button that paints either an icon or a background image with its label. It turns a
 * pointer press and release over its bounds into a command. handleClick is polled each frame: it
 * calls isPointerInside, which also updates the hover flag. On a hit, fire sends the command and
 * data to the listener or, when there is none, to Layout.getCurrent().dispatch. Commands of 0 or
 * less are never sent.
 */
import javax.microedition.lcdui.Image;

public final class MenuItem {
    public ActionListener listener;
    public int x = 0;
    public int y = 0;
    /**
     * Sizes default from BaseScreen, so constructors that do not set them keep the standard item
     * size.
     */
    public int width = BaseScreen.itemWidth;
    public int height = BaseScreen.itemHeight;
    private boolean hovered;
    public String label;
    public String[] options;
    public int command;
    public Image icon;
    public Object data;

    public MenuItem(String label, ActionListener listener, int command, Object data, int x, int y) {
        this.hovered = false;
        this.label = label;
        this.command = command;
        this.listener = listener;
        this.data = null;
        this.x = x;
        this.y = y;
        this.width = BaseScreen.itemWidth;
        this.height = BaseScreen.itemHeight;
    }

    public MenuItem(String label, ActionListener listener, int command, Object data) {
        this.hovered = false;

        this.label = label;
        this.command = command;
        this.listener = listener;
        this.data = data;
    }

    public MenuItem(String label, int command, Object data) {
        this.hovered = false;
        this.label = label;
        this.command = command;
        this.data = data;
    }

    public MenuItem(String label, int command) {
        this.hovered = false;
        this.label = label;
        this.command = command;
    }

    /**
     * Command 0 means fire never sends anything, so this item only displays.
     */
    public MenuItem(String label, int x, int y) {
        this.hovered = false;
        this.label = label;
        this.command = 0;
        this.x = x;
        this.y = y;
    }

    public final void fire() {
        if (this.command > 0) {
            if (this.listener != null) {
                this.listener.handleClick(this.command, this.data);
            } else {
                Layout.getCurrent().dispatch(this.command, this.data);
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (this.icon != null) {
            graphics.drawImage(this.icon, this.x + Graphics.imageWidth(this.icon) / 2, this.y + Graphics.imageHeight(this.icon) / 2, 3);
        } else {
            // With an empty label no background is drawn, but the text is still drawn 36 pixels
            // right and 6 down.
            if (this.label != "") {
                if (!this.hovered) {
                    graphics.drawImage(Layout.normalImage, this.x, this.y, 0);
                } else {
                    graphics.drawImage(Layout.hoverImage, this.x, this.y, 0);
                }
            }

            FontRenderer.labelFont.drawText(graphics, this.label, this.x + 36, this.y + 6, 2);
        }
    }

    public final boolean isPointerInside() {
        this.hovered = false;
        // The hit area reaches 3 pixels past each edge. The item looks pressed only while the
        // pointer is down, and a click needs both the released and pressed flags.
        if (PointerState.isInside(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
            if (PointerState.pointerDown) {
                this.hovered = true;
            }

            if (PointerState.pointerReleased && PointerState.pointerPressed) {
                return true;
            }
        }

        return false;
    }

    public final void handleClick() {
        // Only items at a positive x and y respond, so items left at 0, 0 do nothing. After
        // firing, pointerDown and the hover flag are cleared so the button stops drawing as
        // pressed.
        if (this.x > 0 && this.y > 0) {
            boolean handled = this.isPointerInside();

            if (handled) {
                this.fire();
                PointerState.pointerDown = false;
                this.hovered = false;
            }
        }
    }
}
