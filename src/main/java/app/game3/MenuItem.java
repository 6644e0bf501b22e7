/*
 * Holds a button or soft command: its text or icon, a command id, an optional listener and a
 * payload. fire sends the id to the listener's onEvent or, with no listener, to MainGame.perform,
 * and ids of zero or below do nothing. Each frame, handleClick tests the pointer against a
 * slightly enlarged hit box and fires on a click release inside. The pressed flag set during that
 * test picks the image used by draw.
 */
package app.game3;

import javax.microedition.lcdui.Image;

public final class MenuItem {
   public String text;
   public String[] lines;
   public ActionListener listener;
   public int commandId;
   public Image icon;
   public int posX = 0;
   public int posY = 0;
   /**
    * Only the positioned constructor assigns these again; the others keep these defaults.
    */
   public int width = BaseScreen.buttonWidth;
   public int height = BaseScreen.buttonHeight;
   private boolean pressed;
   public Object data;


   public MenuItem(String btnText, ActionListener menu, int cmd, Object obj, int x, int y) {
      this.pressed = false;
      this.text = btnText;
      this.commandId = cmd;
      this.listener = menu;
      this.data = null;
      this.posX = x;
      this.posY = y;
      this.width = BaseScreen.buttonWidth;
      this.height = BaseScreen.buttonHeight;
   }

   public MenuItem(String btnText, ActionListener menu, int cmd, Object obj) {
      this.pressed = false;
      this.text = btnText;
      this.commandId = cmd;
      this.listener = menu;
      this.data = obj;
   }

   public MenuItem(String btnText, int cmd, Object obj) {
      this.pressed = false;
      this.text = btnText;
      this.commandId = cmd;
      this.data = obj;
   }

   public MenuItem(String btnText, int cmd) {
      this.pressed = false;
      this.text = btnText;
      this.commandId = cmd;
   }

   public MenuItem(String btnText, int x, int y) {
      this.pressed = false;
      this.text = btnText;
      // A command id of 0 makes fire do nothing, so this item only displays.
      this.commandId = 0;
      this.posX = x;
      this.posY = y;
   }

   public final void fire() {
      if (this.commandId > 0) {
         if (this.listener != null) {
            this.listener.onEvent(this.commandId, this.data);
         } else {
            MainGame.getInstance().perform(this.commandId, this.data);
         }
      }

   }

   public final void draw(GameGraphics g) {
      // An icon is centred by adding half its size and using anchor 3. Otherwise the text is drawn
      // 36 pixels right and 6 down from the button image.
      if (this.icon != null) {
         g.drawImage(this.icon, this.posX + GameGraphics.getImageWidth(this.icon) / 2,
             this.posY + GameGraphics.getImageHeight(this.icon) / 2, 3);
      } else {
         if (this.text != "") {
            if (!this.pressed) {
               g.drawImage(MainGame.buttonImage, this.posX, this.posY, 0);
            } else {
               g.drawImage(MainGame.buttonPressedImage, this.posX, this.posY, 0);
            }
         }

         GameFont.buttonFont.drawString(g, this.text, this.posX + 36, this.posY + 6, 2);
      }

   }

   public final boolean isPointerInside() {
      // Clears pressed on every call so it reflects only the current frame. The hit box reaches 3
      // pixels past each edge: a 60x20 item at (10,10) tests from (7,7), 66 by 26.
      this.pressed = false;
      if (MainCanvas.isPointerIn(this.posX - 3, this.posY - 3, this.width + 6, this.height + 6)) {
         if (MainCanvas.pointerDown) {
            this.pressed = true;
         }

         // True only on the frame when a click ends with the pointer released inside.
         return MainCanvas.pointerClicked && MainCanvas.pointerUp;
      } else {
         return false;
      }
   }

   public final void handleClick() {
      // Items at x or y of zero or less never fire. Clearing pointerDown afterwards stops later
      // items this frame from showing pressed.
      if (this.posX > 0 && this.posY > 0 && this.isPointerInside()) {
         this.fire();
         MainCanvas.pointerDown = false;
         this.pressed = false;
      }
   }

}
