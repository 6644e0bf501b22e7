/*
 * A clickable screen button that draws either an icon or a text label over a background image,
 * tracks pointer hover, and reports clicks by action id. handleClick hit-tests the pointer; on a
 * click it calls fire, which passes the id and payload to the listener, or to Layout when there is
 * no listener.
 */
package app.scroll2;

import javax.microedition.lcdui.Image;

public final class UiButton {

    public String text;
    public String[] lines;
    public ButtonListener listener;
    public int actionId;
    public Image icon;
    public int x = 0;
    public int y = 0;
    public int width = UiScreen.buttonWidth;
    public int height = UiScreen.buttonHeight;
    private boolean hovered = false; 
    public Object payload;

    public UiButton(String text, ButtonListener listener, int actionId, Object payload, int x, int y) {
        this.text = text;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = payload;
        this.x = x;
        this.y = y;
        this.width = UiScreen.buttonWidth;
        this.height = UiScreen.buttonHeight;
    }

    public UiButton(String text, ButtonListener listener, int actionId, Object payload) {
        this.text = text;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = payload;
    }

    public UiButton(String text, int actionId, Object payload) {
        this.text = text;
        this.actionId = actionId;
        this.payload = payload;
    }

    public UiButton(String text, int actionId) {
        this.text = text;
        this.actionId = actionId;
    }

    public UiButton(String text, int x, int y) {
        this.text = text;
        this.actionId = 0;
        this.x = x;
        this.y = y;
    }

    public final void fire() {
        // Ids of zero or below do nothing; the text and position constructor always sets zero.
        if (this.actionId > 0) {
            if (this.listener != null) {
                this.listener.onCallback(this.actionId, this.payload);
            } else {
                Layout.getInstance().performAction(this.actionId, this.payload);
            }
        }
    }

    public final void paint(GameGraphics g) {
       
        if (icon != null) {

            // The icon is drawn with anchor 3 at a point half its width and height in from x and
            // y.
            int width_icon = GameGraphics.getImageWidth(icon) / 2;
            int height_icon = GameGraphics.getImageHeight(icon) / 2;
            g.drawImage(icon, x + width_icon, y + height_icon, 3);
        } else {
             // The background image is skipped only when text is the same object as the empty
             // literal.
             if (text != "") {
                if (!hovered) {
                       g.drawImage(Layout.buttonImage, x, y, 0);
                } else {
                      g.drawImage(Layout.buttonFocusImage, x, y, 0);
                }
            }
            int tx = x + 36;
            int ty = y + 6;
            FontRenderer.buttonFont.drawString(g, text, tx, ty, 2);
        }

    }
    public final boolean isPointerInside() {
        hovered = false;
        // The hit area extends three pixels past each edge; hover lasts only while the pointer is
        // held, and a click counts once the pointer is released.
        if (PointerState.isPointerIn(x - 3, y - 3, width + 6, height + 6)) {
           
            if (PointerState.pointerHeld) {
                hovered = true;
            }
            if (PointerState.pointerClicked && PointerState.pointerUp) {
                return true;
            }
        }
        return false;
    }
    public final void handleClick() {
         // Buttons left at x or y of zero or less are never hit-tested.
         if (x > 0 && y > 0) {
            if (isPointerInside()) {
                fire();
                // Clearing the hold after firing stops the same press from leaving the button
                // shown as hovered.
                PointerState.pointerHeld = false;
                hovered = false;
            }
         }
          
    }
}
