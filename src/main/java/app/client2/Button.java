/*
 * A Button is a screen rectangle with a label or icon and an action id, and it turns pointer input
 * into an action. Each frame a screen calls handleClick, which uses isPointerInside to test the
 * pointer against the rectangle widened by 3 pixels on each side. While the pointer is held there,
 * it sets the pressed look. On a release that counts as a click, it calls fire. fire passes the
 * action id and data to the button's own listener when one is set, and otherwise to the Layout
 * singleton. paint reads the hovered flag that isPointerInside last set.
 */
package app.client2;

import javax.microedition.lcdui.Image;

public final class Button {

    public  String label;
    public String[] lines;
    public int actionId;
    public ActionListener listener;
    public  Image icon;
    public  int x;
    public  int y;
    public  int width;
    public  int height;
    private boolean  hovered;
    public  Object data;

    public Button(String label, int actionId, Object data) {
        this(label, null, actionId, data);
      
    }

    /**
     * Delegates with position 0,0, but the six-argument constructor sets data to null, so data is
     * assigned again afterwards.
     */
    public Button(String label, ActionListener listener, int actionId, Object data) {
        this(label, listener, actionId, data, 0, 0);
        this.data = data;
    }
    public Button(String label, int actionId) {
        x = 0;
        y = 0;
        width = BaseScreen.buttonWidth;
        height = BaseScreen.buttonHeight;
        this.hovered = false;
        this.label = label;
        this.actionId = actionId;
      
    }

    public Button(String label, ActionListener listener, int actionId, Object data, int x, int y) {
    this.x = 0;
    this.y = 0;
    this.width = BaseScreen.buttonWidth;
    this.height = BaseScreen.buttonHeight;
    this.hovered = false;
        this.label = label;
        this.actionId = actionId;
        this.listener = listener;
        this.data = null;
        this.x = x;
        this.y = y;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
    }
    public Button(String label, int x, int y) {
       this(label,  0, null);
        this.x = x;
        this.y = y;
    }

  
  
    public final void fire() {
		// An action id of zero or less makes the button inert, for example one built by
		// Button(label, x, y), which passes 0.
		if(actionId > 0) {
			if(listener != null) {
				listener.onAction(actionId, data);
			} else {
				Layout.getInstance().handleAction(actionId, data);
			}
		}
    }
    
    public final void paint(Graphics g) {
		if(icon != null) {
			g.drawImage(icon, x + Graphics.getImageWidth(icon)/2, y + Graphics.getImageHeight(icon)/2, 3);
		} else {
			if(label != "") {
                if (!this.hovered) {
                    g.drawImage(Layout.buttonImage, this.x, this.y, 0);
                } else {
                    g.drawImage(Layout.buttonPressedImage, this.x, this.y, 0);
                }
            }
			// Text goes 36 pixels right of and 6 pixels below the top-left corner, whether or not
			// a background image was drawn.
			FontRenderer.buttonFont.drawString(g, label, x + 36, y + 6, 2);
		}
    }

    public final boolean isPointerInside() {
		// Cleared first so the pressed look lasts only while the pointer stays held inside the
		// widened area.
		hovered = false;
		if(PointerState.isPointerIn(x - 3, y - 3, width + 6, height + 6)) {
			if(PointerState.pointerHeld) {
				hovered = true;
			}
			if(PointerState.pointerReleased && PointerState.pointerClicked) {
				return true;
			}
		}
		return false;
    }
    
    public final void handleClick() {
		// A button with x or y of zero or less never responds to the pointer. After firing, the
		// held and hovered flags are cleared so the button stops looking pressed.
		if (x > 0 && y > 0 && isPointerInside()) {
			fire();
			PointerState.pointerHeld = false;
			hovered = false;
		}
    }
    
    
}
