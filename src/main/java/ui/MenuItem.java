/*
 * Represents a button or menu entry: a label, a command id, an optional payload and a position.
 * fire passes the id and payload to the item's listener or, if there is none, to Layout's command
 * handler, and ids of zero or less do nothing. triggerIfTouched hit-tests the pointer and fires on
 * a click release, and paint draws either an icon or a button image picked by hover state.
 */
package ui;

import javax.microedition.lcdui.Image;

public final class MenuItem {
    // chứa id và Text của menu
    public String label;
    public String[] lines;
    public CommandListener listener;
    public int commandId;
    public Image icon;
    public int x = 0;
    public int y = 0;
    public int width = BaseScreen.buttonWidth;
    public int height = BaseScreen.buttonHeight;
    private boolean hovered = false;
    public Object data;

    /**
     * Sets position and size together; the other constructors leave the field defaults.
     */
    public MenuItem(String Text, CommandListener listener, int id, Object data, int x, int y) {
        this.label = Text;
        this.commandId = id;
        this.listener = listener;
        this.data = data;
        this.x = x;
        this.y = y;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
   }

   public MenuItem(String Text, CommandListener listener, int id, Object data) {
        this.label = Text;
        this.commandId = id;
        this.listener = listener;
        this.data = data;
   }

    public MenuItem(String Text, int id, Object data) {
        this.label = Text;
        this.commandId = id;
        this.data = data;
    }

    public MenuItem(String Text, int id) {
        this.label = Text;
        this.commandId = id;
    }

    /**
     * Despite the names, the first int becomes x and the second becomes y. commandId is 0, so fire
     * never acts for this item.
     */
    public MenuItem(String Text, int y, int dy) {
        this.label = Text;
        this.commandId = 0;
        this.x = y;
        this.y = dy;
    }

    public final void fire() {
        if (commandId > 0) {
            if (listener != null) {
                listener.perform(this.commandId, this.data);
            } else {
                Layout.getInstance().handleCommand(this.commandId, this.data);
            }
        }
    }

    public final void paint(Graphics g) {
         if (icon != null) {
              // Anchor 3 centres the icon on x + w/2, y + h/2, which places its top-left corner at
              // x, y.
              g.drawImage(icon, x + Graphics.imageWidth(icon) / 2, y
                         + Graphics.imageHeight(icon) / 2, 3);

         } else {
            if (label != "") { 
               if (!hovered) {
                    g.drawImage(Layout.buttonImage, x, y, 0);
               } else {
                    g.drawImage(Layout.buttonFocusImage, x, y, 0);
               }
            }
            // Label text is drawn 36 pixels right of and 6 pixels below the item's corner.
            TextRenderer.buttonFont.drawString(g, label, x + 36, y + 6, 2);
         }
    }

    /**
     * The hit box is grown by 3 pixels on every side. A held pointer sets hovered, and only a
     * release that counts as a click returns true.
     */
    public final boolean checkHit() {
        hovered = false;
        if (GameCanvas.isPointerIn(x-3, y-3, width+6, height+6)) {
            
            if (GameCanvas.pointerDown) 
                hovered = true;
            if (GameCanvas.pointerReleased && GameCanvas.pointerClicked)
                return true;
        }
        return false;
    }

    public final void triggerIfTouched() {
        // Items still at x or y 0, the default when no position is given, never react to touch.
        if (x <= 0 || y <= 0)
            return;
        if (checkHit()) {
            fire();
            // Clears pointerDown after firing, so the same press does not hover or fire again.
            GameCanvas.pointerDown = false;
            hovered = false;
        }

    }
}
