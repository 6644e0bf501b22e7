/*
 * Holds one on-screen button or softkey: a caption or icon, a position, a size taken from
 * BaseScreen, a command number and a payload. fire sends the command to the item's listener or,
 * when there is none, to Layout. Command numbers of 0 or less do nothing. Screens call handleClick
 * every frame; it uses isPointerInside to track a press, which switches to the focus image while
 * held, and fires once on a click released inside.
 */
package app.scroll;

import javax.microedition.lcdui.Image;

public final class MenuItem {
   /**
    * Caption drawn on the button; screens may replace it before each paint.
    */
   public String text;
   public String[] options;
   /**
    * When null, fire sends the command to Layout.getInstance() instead.
    */
   public ActionListener listener;
   /**
    * Must be above 0 for fire to do anything.
    */
   public int command;
   public Image icon;
   public int posX = 0;
   public int posY = 0;
   public int width;
   public int height;
   private boolean focused;
   public Object data;

   public MenuItem(String text, ActionListener listener, int command, Object data, int posX, int posY) {
      this.width = BaseScreen.buttonWidth;
      this.height = BaseScreen.buttonHeight;
      this.focused = false;
      this.text = text;
      this.command = command;
      this.listener = listener;
      this.data = data;
      this.posX = posX;
      this.posY = posY;
      this.width = BaseScreen.buttonWidth;
      this.height = BaseScreen.buttonHeight;
   }

   public MenuItem(String text, ActionListener listener, int command, Object data) {
      this.width = BaseScreen.buttonWidth;
      this.height = BaseScreen.buttonHeight;
      this.focused = false;
      this.text = text;
      this.command = command;
      this.listener = listener;
      this.data = data;
   }

   public MenuItem(String text, int command, Object data) {
      this.width = BaseScreen.buttonWidth;
      this.height = BaseScreen.buttonHeight;
      this.focused = false;
      this.text = text;
      this.command = command;
      this.data = data;
   }

   /**
    * Created without a listener, so its command goes to Layout.
    */
   public MenuItem(String text, int command) {
      this.width = BaseScreen.buttonWidth;
      this.height = BaseScreen.buttonHeight;
      this.focused = false;
      this.text = text;
      this.command = command;
   }

   /**
    * Command 0 makes this a caption-only item whose fire does nothing.
    */
   public MenuItem(String text, int posX, int posY) {
      this.width = BaseScreen.buttonWidth;
      this.height = BaseScreen.buttonHeight;
      this.focused = false;
      this.text = text;
      this.command = 0;
      this.posX = posX;
      this.posY = posY;
   }

   public final void fire() {
      if(this.command > 0) {
         if(this.listener != null) {
            this.listener.perform(this.command, this.data);
         } else {
            Layout.getInstance().performCommand(this.command, this.data);
         }

      }
   }

   public final void paint(Graphics g) {
      if(this.icon != null) {
         // The icon is placed at its own centre point, half its width and height past posX and
         // posY.
         g.drawImage(this.icon, this.posX + Graphics.getImageWidth(this.icon) / 2, this.posY + Graphics.getImageHeight(this.icon) / 2, 3);
      } else {
         // No background image is drawn when text is the very "" literal, but the caption is still
         // drawn.
         if(this.text != "") {
            if(!this.focused) {
               g.drawImage(Layout.buttonImage, this.posX, this.posY, 0);
            } else {
               g.drawImage(Layout.buttonFocusImage, this.posX, this.posY, 0);
            }
         }

         // The caption starts 36 pixels right of and 6 pixels below the button's corner.
         FontRenderer.buttonFont.drawString(g, this.text, this.posX + 36, this.posY + 6, 2);
      }
   }

   public final boolean isPointerInside() {
      // Focus is cleared on every call and set again only while the pointer is held down inside.
      this.focused = false;
      // The hit box extends 3 pixels past each edge, e.g. a 60-wide button accepts a 66-wide band
      // from posX - 3.
      if(PointerState.isPointerIn(this.posX - 3, this.posY - 3, this.width + 6, this.height + 6)) {
         if(PointerState.isPointerDown) {
            this.focused = true;
         }

         // Reports a hit only on the frame where a click is released inside.
         if(PointerState.isPointerJustReleased && PointerState.isPointerClick) {
            return true;
         }
      }

      return false;
   }

   public final void handleClick() {
      // Items at x or y of 0 or less never react, including those built without a position.
      if(this.posX > 0 && this.posY > 0 && this.isPointerInside()) {
         this.fire();
         // Clears the pointer-down flag after firing, so later checks in the same frame do not see
         // the pointer as held.
         PointerState.isPointerDown = false;
         this.focused = false;
      }

   }
}
