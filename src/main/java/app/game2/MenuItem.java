/*
 * Represents one menu entry: a position, the shared item size from BaseScreen, a label or image,
 * and an action id with optional data. handleTouch asks isPressed whether a touch hit the item,
 * and isPressed also sets the hover flag that paint reads to choose a background. On a hit, invoke
 * sends the action to the item's own listener, or to the current Layout's dispatch if the item has
 * none.
 */
package app.game2;

import javax.microedition.lcdui.Image;

public final class MenuItem {
  private boolean hovered = false;
  public int x;
  public int y;
  public int width;
  public int height;
  public String text;
  public Object data;
  public int actionId;
  public ActionListener listener;
  public Image image;
  public String[] lines;

  public MenuItem(String label, ActionListener listener, int actionId, Object data) {
    this.x = this.y = 0;
    this.width = BaseScreen.itemWidth;
    this.height = BaseScreen.itemHeight;
    this.text = label;
    this.actionId = actionId;
    this.listener = listener;
    this.data = data;
  }

  public MenuItem(String label, int actionId, Object data) {
    this.x = this.y = 0;
    this.width = BaseScreen.itemWidth;
    this.height = BaseScreen.itemHeight;
    this.text = label;
    this.actionId = actionId;
    this.data = data;
  }

  public MenuItem(String label, int actionId) {
    this.x = this.y = 0;
    this.width = BaseScreen.itemWidth;
    this.height = BaseScreen.itemHeight;
    this.text = label;
    this.actionId = actionId;
  }  public MenuItem(String label, int x, int y) {
    this.x = this.y = 0;
    this.width = BaseScreen.itemWidth;
    this.height = BaseScreen.itemHeight;
    this.text = label;
    this.actionId = 0;
    this.x = x;
    this.y = y;
  }
  public MenuItem(String label, ActionListener listener, int actionId, Object data, int x, int y) {
    this.x = this.y = 0;
    this.width = BaseScreen.itemWidth;
    this.height = BaseScreen.itemHeight;
    this.text = label;
    this.actionId = actionId;
    this.listener = listener;
    this.data = data;
    this.x = x;
    this.y = y;
    this.width = BaseScreen.itemWidth;
    this.height = BaseScreen.itemHeight;

  }
  public final void invoke() {
    // Ids of zero or below carry no action.
    if (this.actionId > 0) {
      if (this.listener != null) {
        this.listener.onAction(this.actionId, this.data);
      } else {
        Layout.getCurrent().dispatch(this.actionId, this.data);
      }
    }

  }

  public final void paint(Painter painter) {
    if (this.image != null) {
      painter.drawImage(
          this.image,
          this.x + Painter.imageWidth(this.image) / 2,
          this.y + Painter.imageHeight(this.image) / 2,
          3);
    } else {
      if (this.text != "") {
        if (!this.hovered) {
          painter.drawImage(Layout.normalBg, this.x, this.y, 0);
        } else {
          painter.drawImage(Layout.hoverBg, this.x, this.y, 0);
        }
      }

      TextRenderer.font.drawText(painter, this.text, this.x + 36, this.y + 6, 2);
    }
  }

  public final boolean isPressed() {
    // Hover is cleared first, so it only stays on while the touch keeps moving inside the item.
    this.hovered = false;
    // The area passed to Game.contains reaches 3 pixels past each edge: a 100 by 30 item at (10,
    // 10) gives x from 7 over 106 and y from 7 over 36.
    if (Game.contains(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
      if (Game.moving) {
        this.hovered = true;
      }

      if (Game.pressed && Game.released) {
        return true;
      }
    }

    return false;
  }

  public final void handleTouch() {
    // Items at x or y of 0 never react, and that includes items built without a position.
    if (this.x > 0 && this.y > 0 && this.isPressed()) {
      this.invoke();
      Game.moving = false;
      this.hovered = false;
    }
  }
}
