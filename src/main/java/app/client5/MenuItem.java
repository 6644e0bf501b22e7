/*
 * A screen button with a label or icon, a position and an action id. fire hands the id and data to
 * its listener, or to MainScreen's performAction when none is set, and ignores ids of 0 or less.
 * handleClick is polled each frame: checkHit reads the shared pointer state and tracks the pressed
 * look, and a click and release inside the area fires the action and consumes the press.
 */
package app.client5;

import javax.microedition.lcdui.Image;

public final class MenuItem
{
  public int actionId;
  public int x = 0;
  public int y = 0;
  public int width = BaseScreen.buttonWidth;
  public int height = BaseScreen.buttonHeight;
  private boolean hovered = false;
  public String label;
  public Image icon;
  public Object data;
  public ActionListener listener;
  public String[] args;
  
  /**
   * Only this constructor takes a position; the others leave x and y at 0 or have no listener.
   */
  public MenuItem(String label, ActionListener listener, int actionId, Object data, int x, int y)
  {
    this.label = label;
    this.actionId = actionId;
    this.listener = listener;
    this.data = data;
    this.x = x;
    this.y = y;
    this.width = BaseScreen.buttonWidth;
    this.height = BaseScreen.buttonHeight;
  }
  
  public MenuItem(String label, ActionListener listener, int actionId, Object data)
  {
    this.label = label;
    this.actionId = actionId;
    this.listener = listener;
    this.data = data;
  }
  
  public MenuItem(String label, int actionId, Object data)
  {
    this.label = label;
    this.actionId = actionId;
    this.data = data;
  }
  
  public MenuItem(String label, int actionId)
  {
    this.label = label;
    this.actionId = actionId;
  }
  
  /**
   * Action id 0 makes fire do nothing, so this item is display-only.
   */
  public MenuItem(String label, int x, int y) {
    this.label = label;
    this.actionId = 0;
    this.x = x;
    this.y = y;
  }
  
  public final void fire() {
    if (actionId > 0)
    {
      if (listener != null)
      {
        listener.perform(actionId, data);
      } else
      {
        MainScreen.getInstance().performAction(actionId, data);
      }
    }
  }
  
  public final void paint(GameGraphics g)
  {
	  if(icon != null)
	  {
		  g.drawImage(icon,x + GameGraphics.imageWidth(icon) /2, y+ GameGraphics.imageHeight(icon)/2, 3);
	  }	
	  else
	  {
	  	// An empty label draws no button image, only text.
	  	if (label != "") {
		  if (!hovered) {
			  g.drawImage(MainScreen.buttonImage, x, y, 0);
		  } else {
			  g.drawImage(MainScreen.buttonPressedImage, x, y, 0);
		  }
	  	}
	    GameFont.buttonFont.drawString(g, label, x + 36, y + 6, 2);
	  }
  }
  
  public final boolean checkHit() {
    hovered = false;
    // The hit area is 3 pixels larger on each side, e.g. x 10 and width 60 cover 7 to 73.
    if (MainCanvas.isPointerIn(x - 3, y - 3, width + 6, height + 6)) {
        if (MainCanvas.pointerDown) {
            hovered = true;
        }

        // Fires only on a completed click and release inside the area; holding just shows the
        // pressed image.
        if (MainCanvas.pointerClicked && MainCanvas.pointerReleased) {
            return true;
        }
    }
    return false;
}
  
  public final void handleClick() {
    // Items left at x or y 0 never fire; clearing pointerDown stops the same press from acting as
    // still held.
    if (x > 0 && y > 0 && checkHit()) {
      fire();
      MainCanvas.pointerDown = false;
      hovered = false;
    }
  }
}
