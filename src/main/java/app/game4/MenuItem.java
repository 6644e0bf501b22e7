/*
 * Defines a positioned, clickable item with text or an icon, an action id and an optional data
 * object. fire sends the id and data to the item's handler, or with no handler to Layout's
 * navigator; ids of 0 or less do nothing. handleClick is polled each pass and uses
 * isPointerInside, which also sets the hover flag that draw uses to pick a background.
 */
package app.game4;

import javax.microedition.lcdui.Image;

public final class MenuItem {
    public String text;
    public String[] lines;
    public ActionListener handler;
    public int actionId;
    public Image icon;
    public int posX = 0;
    public int posY = 0;
    /**
     * Defaults to the BaseScreen item size; only the positioned constructor sets these again.
     */
    public int width = BaseScreen.itemWidth;
    public int height = BaseScreen.itemHeight;
    private boolean hovered = false;
    public Object data;

    public MenuItem(String text, ActionListener handler, int actionId, Object data, int x, int y)
    {
        this.text = text;
        this.actionId = actionId;
        this.handler = handler;
        this.data = data;
        posX = x;
        posY = y;
        width = BaseScreen.itemWidth;
        height = BaseScreen.itemHeight;
    }

    public MenuItem(String text, ActionListener handler, int actionId, Object data)
    {
        this.text = text;
        this.actionId = actionId;
        this.handler = handler;
        this.data = data;
    }
    /**
     * Has no handler, so fire routes through Layout's navigator.
     */
    public MenuItem(String text, int action, Object data)
    {
        this.text = text;
        this.actionId = action;
        this.data = data;
    }
    public MenuItem(String text, int action)
    {
        this.text = text;
        this.actionId = action;
    }

    /**
     * Action id 0 makes fire a no-op, so the item is a label only.
     */
    public MenuItem(String text, int x, int y)
    {
        this.text = text;
        this.actionId = 0;
        posX = x;
        posY = y;
    }

    public final void fire()
    {
        if (actionId > 0)
        {
            if (handler != null)
            {
                handler.onAction(actionId, data);
            }
            else
            {
                Layout.getNavigator().handleAction(actionId, data);
            }
        }
    }

    public final void draw(GraphicsContext graphics) {
        if (icon != null) {
            graphics.drawImage(icon, posX + GraphicsContext.imageWidth(icon) / 2, posY + GraphicsContext.imageHeight(icon) / 2, 3);
        } else {
            if (text != "") {
                if (!hovered) { 
                    graphics.drawImage(Layout.itemBg, posX, posY, 0); 
                } else { 
                    graphics.drawImage(Layout.itemBgSelected, posX, posY, 0); 
                }
            }
            // Text is drawn 36 pixels right of and 6 below the item's corner.
            TextRenderer.smallFont.drawText(graphics, text, posX + 36, posY + 6, 2);
        }
    }

    public final boolean isPointerInside() {
        hovered = false;
        // The hit area grows by 3 pixels on each side: a 100x20 item at (10,10) accepts x 7 to 113
        // and y 7 to 33.
        if (MainDisplay.isInside(posX - 3, posY - 3, width + 6, height + 6)) {
            if (MainDisplay.pointerHover) {
                hovered = true;
            }
            // A click counts only when both the down and up pointer flags are set.
            if (MainDisplay.pointerDown && MainDisplay.pointerUp) {
                return true;
            }
        }
        return false;
    }
    
    public final void handleClick() {
        // Items at x or y of 0 or less never react, including those built without coordinates.
        if (posX > 0 && posY > 0) {
            if (isPointerInside()) {
                fire();
                // Hover is cleared after firing so the item is not drawn as selected.
                MainDisplay.pointerHover = false;
                hovered = false;
            }
        }
    }

}
