/*
 * A screen button that holds a label or icon, a position, a size, a command id and an optional
 * listener. fire sends the id and data to the listener, or to Layout when there is none. isClicked
 * tracks the pointer to show the pressed image and reports a completed tap. tryClick combines the
 * two each frame for placed buttons.
 */
package app.game5;

import javax.microedition.lcdui.Image;

public final class MenuItem {

    public String label;
    public CommandListener listener;
    public int commandId;
    public int posX = 0, posY = 0;
    private boolean pressed = false;
    public Object data;
    public Image icon;
    public int width, height;
    public String [] options;
    /**
     * Width and height always default to the base screen's button size; only the position comes
     * from the arguments.
     */
    public MenuItem(final String s, final CommandListener commandListener, final int n, final Object data, final int n2, final int n3) {
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.label = s;
        this.commandId = n;
        this.listener = commandListener;
        this.data = data;
        this.posX = n2;
        this.posY = n3;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
    }
    public MenuItem(final String label, final CommandListener listener, final int commandId, final Object data) {
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.label = label;
        this.commandId = commandId;
        this.listener = listener;
        this.data = data;
    }

    /**
     * There is no listener here, so fire goes to Layout.performAction.
     */
    public MenuItem(final String label, final int commandId, final Object data) {
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.label = label;
        this.commandId = commandId;
        this.data = data;
    }

    public MenuItem(final String label, final int n) {
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.label = label;
        this.commandId = n;
    }

    /**
     * commandId 0 makes this button display-only, because fire ignores ids that are not positive.
     */
    public MenuItem(final String label, final int posX, final int posY) {
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.label = label;
        this.commandId = 0;
        this.posX = posX;
        this.posY = posY;
    }

    public final void fire() {
        // Ids of 0 or less do nothing.
        if (this.commandId > 0) {
            if (this.listener != null) {
                this.listener.perform(this.commandId, this.data);
            } else {
                Layout.getInstance().performAction(this.commandId, this.data);
            }
        }
    }

    public final void paint(final Graphics g) {
        if(this.icon != null) {
            g.drawImage(this.icon, this.posX + Graphics.getImageWidth(this.icon)/2, this.posY + Graphics.getImageHeight(this.icon)/2, 3);
        } else {
            // The background is the pressed image while the pointer is held, otherwise the normal
            // image. The text is drawn 36 px right of and 6 px below the top-left corner.
            if (label != "") {
                if (!this.pressed) {
                g.drawImage(Layout.buttonImage, this.posX, this.posY, 0);
                } else {
                    g.drawImage(Layout.buttonPressedImage, this.posX, this.posY, 0);
                }
            }
            TextRenderer.buttonFont.drawString(g, this.label, this.posX + 36, this.posY + 6, 2);
        }
    }

    public final boolean isClicked() {
        this.pressed = false;
        // The hit area grows 3 px on every side: width 70 and height 26 at (10,20) give the rect
        // (7,17,76,32). pressed is cleared first, so it reflects only the current frame.
        if (GameCanvas.isPointerInRect(posX - 3, posY - 3, width + 6, height + 6)) {
            if (GameCanvas.isPointerDown) {
                this.pressed = true;
            }
            if (GameCanvas.isPointerJustReleased && GameCanvas.isPointerClick) {
                return true;
            }
        }
        return false;
    }

    public final void tryClick() {
        // Buttons left at x or y of 0 or less never react to the pointer. After firing, the global
        // pointer-down flag and the pressed look are cleared.
        if (this.posX > 0 && this.posY > 0 && this.isClicked()) {
            this.fire();
            GameCanvas.isPointerDown = false;
            this.pressed = false;
        }
    }
}
