/*
 * A clickable button that carries an action id and an optional payload, drawn either as an icon or
 * as a text label over the button image. tryClick is polled each frame. It uses isHit to follow
 * the pointer and track the pressed look, then calls performAction, which sends the id to the
 * listener or, without one, to Layout's handler. Only the constructor that takes a position resets
 * the size. The others keep the field defaults, and those without a position stay at (0, 0), which
 * tryClick ignores.
 */
package game.scroll;

import javax.microedition.lcdui.Image;

public final class MenuButton {

    public String text;
    public String[] lines;
    public ActionListener listener;
    public int actionId;
    public Image icon;
    public int posX = 0;
    public int posY = 0;
    private boolean pressed = false;
    public int width = BaseScreen.buttonWidth;
    public int height = BaseScreen.buttonHeight;
    public Object data;

    public MenuButton(String txt, ActionListener lis, int act, Object obj, int x, int y) {
        text = txt;
        actionId = act;
        listener = lis;
        data = obj;
        posX = x;
        posY = y;
        width = BaseScreen.buttonWidth;
        height = BaseScreen.buttonHeight;
    }

    public MenuButton(String txt, ActionListener lis, int act, Object obj) {
        text = txt;
        actionId = act;
        listener = lis;
        data = obj;
    }

    public MenuButton(String txt, int act, Object obj) {
        text = txt;
        actionId = act;
        data = obj;
    }

    public MenuButton(String txt, int act) {
        text = txt;
        actionId = act;
    }

    public MenuButton(String txt, int x, int y) {
        text = txt;
        actionId = 0;
        posX = x;
        posY = y;
    }

    public final void performAction() {
        // An id of zero or below makes the button inert. The text-at-position constructor sets
        // zero.
        if (actionId > 0) {
            if (listener != null) {
                listener.onCommand(actionId, data);
            } else {
                Layout.getInstance().handleAction(actionId, data);
            }
        }
    }

    public final void paint(Graphics g) {
        if (icon != null) {
            // With anchor 3 (centre), the point given is the icon's middle, so its top-left corner
            // lands at posX, posY.
            g.drawImage(icon, posX + Graphics.getImageWidth(icon) / 2, posY + Graphics.getImageHeight(icon) / 2, 3);
        } else {
            if (text != "") {
                if (!pressed) {
                    g.drawImage(Layout.buttonImage, posX, posY, 0);
                } else {
                    g.drawImage(Layout.buttonPressedImage, posX, posY, 0);
                }
            }
            FontRenderer.buttonFont.drawString(g, text, posX + 36, posY + 6, 2);
        }
    }

    public final boolean isHit() {
        // The pressed look is cleared on every call and set again only while the pointer is down
        // inside the area.
        pressed = false;
        // The hit area is 3 px larger on each side. A 70x20 button, for example, becomes 76x26.
        if (PointerState.isPointerIn(posX - 3, posY - 3, width + 6, height + 6)) {
            if (PointerState.pointerDown) {
                pressed = true;
            }
            if (PointerState.pointerClicked && PointerState.pointerReleased) {
                return true;
            }
        }
        return false;
    }

    public final void tryClick() {
        // Buttons left at x or y zero never fire.
        if (posX > 0 && posY > 0) {
            if (isHit()) {
                performAction();
                // Clearing pointerDown after firing stops the same press from triggering another
                // button in the same frame.
                PointerState.pointerDown = false;
                pressed = false;
            }
        }
    }
}
