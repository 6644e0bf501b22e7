/*
 * Represents a command that can be tapped or bound to a soft key, shown with a label or an icon
 * and holding a screen rectangle and an id. updateHover() detects a press from the shared pointer
 * state, and handlePress() then calls fire(). fire() sends the id and data to the attached
 * listener or, when there is none, to Layout's command handler. Ids of zero or less are never
 * dispatched.
 */
package app.widget;

import javax.microedition.lcdui.Image;

public final class MenuCommand
{
    public String label;
    public int commandId;
    public int x, y;
    public int width, height;
    private boolean hovered;
    public Object data;
    public ActionListener listener;
    public Image icon;
    public String[] extras;

    /**
     * The constructors default to the standard button size and position 0,0; handlePress ignores
     * any command left at 0,0.
     */
    public MenuCommand(final String label, final int id, final Object data) {
        this.x = 0;
        this.y = 0;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.hovered = false;
        this.label = label;
        this.commandId = id;
        this.data = data;
    }
  
    public MenuCommand(final String label, final int id) {
        this.x = 0;
        this.y = 0;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.hovered = false;
        this.label = label;
        this.commandId = id;
    }
    
    /**
     * This constructor sets the position but leaves the id at 0, so fire() never dispatches the
     * command.
     */
    public MenuCommand(final String label, final int x, final int y) {
        this.x = 0;
        this.y = 0;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.hovered = false;
        this.label = label;
        this.commandId = 0;
        this.x = x;
        this.y = y;
    }
    
    public MenuCommand(final String label, final ActionListener listener, final int commandID, final Object data) {
        this.x = 0;
        this.y = 0;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.hovered = false;
        this.label = label;
        this.commandId = commandID;
        this.listener = listener;
        this.data = data;
    }
    
    public MenuCommand(final String label, final ActionListener listener, final int commandID, final Object data, final int x, final int y) {
        this.x = 0;
        this.y = 0;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.hovered = false;
        this.label = label;
        this.commandId = commandID;
        this.listener = listener;
        this.data = data;
        this.x = x;
        this.y = y;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
    }
    
    public final void fire() {
        // Only positive ids dispatch, and an attached listener takes priority over the global
        // handler in Layout.
        if (this.commandId > 0) {
            if (this.listener != null) {
                this.listener.onCommand(this.commandId, this.data);
            }
            else {
                Layout.getInstance().handleCommand(this.commandId, this.data);
            }
        }
    }
    
    public final void paint(final Graphics g) {
        if (this.icon != null) {
            // When an icon is set, it is drawn offset by half its size from x,y with anchor 3, in
            // place of the button background and label.
            g.drawImage(this.icon, this.x + Graphics.getImageWidth(this.icon) / 2, this.y + Graphics.getImageHeight(this.icon) / 2, 3);
        }
        else {
            if (this.label != "") {
               
                // The pressed button image is shown while updateHover() has marked the pointer as
                // held down over the button.
                if (!this.hovered) {
                    g.drawImage(Layout.buttonImage, this.x, this.y, 0);
                }
                else {
                    g.drawImage(Layout.buttonPressedImage, this.x, this.y, 0);
                }
            }
            // The label is drawn at a fixed offset of 36, 6 inside the button.
            FontRenderer.buttonFont.drawString(g, this.label, this.x+36, this.y + 6, 2);
        }
    }
    
    public final boolean updateHover() {
        this.hovered = false;
        // The hit box extends 3 pixels beyond each edge; e.g. a 60x20 button at 10,10 accepts
        // points in a 66x26 area starting at 7,7.
        if (PointerState.isPointerIn(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
            if (PointerState.pointerDown) {
                this.hovered = true;
            }
            // Returns true only on a release that counts as a click inside the box; holding the
            // pointer down only sets hovered.
            if (PointerState.pointerUp && PointerState.pointerClick) {
                return true;
            }
        }
        return false;
    }
    
    public final void handlePress() {
        // Buttons with x or y still at 0 are skipped. After firing, pointerDown is cleared so the
        // same press does not trigger another button this frame.
        if (this.x > 0 && this.y > 0 && this.updateHover()) {
            this.fire();
            PointerState.pointerDown = false;
            this.hovered = false;
        }
    }
}
