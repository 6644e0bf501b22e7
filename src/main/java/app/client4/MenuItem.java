/*
 * Implements a text or icon button that has a position, a size taken from BaseScreen.fo and fp,
 * and a command number. handlePointer hit-tests it with isPressed and, on a press, fire sends the
 * command and data to its listener, or to Layout.n().b when there is no listener.
 */
package app.client4;

import javax.microedition.lcdui.Image;

public final class MenuItem {
	public int posX;
	public int posY;
	/**
	 * Items start at 0,0, and handlePointer ignores them until both coordinates are positive.
	 */
	public MenuItem(String s, ActionListener listener, int id, Object data) {
		this.posX = 0;
		this.posY = 0;
		this.focused = false;
		this.width = BaseScreen.fo;
		this.height = BaseScreen.fp;
		this.text = s;
		this.command = id;
		this.listener = listener;
		this.data = data;
	}
	
	/**
	 * Here w and h set the position, not the size; the size always comes from BaseScreen.fo and
	 * fp.
	 */
	public MenuItem(final String s, final ActionListener listener, final int id, final Object data, final int w, final int h) {
		this.posX = 0;
		this.posY = 0;
		this.focused = false;
		this.text = s;
		this.command = id;
		this.listener = listener;
		this.data = data;
		this.posX = w;
		this.posY = h;
		this.width = BaseScreen.fo;
		this.height = BaseScreen.fp;
	}

	public MenuItem(final String s, final int id, final Object data) {
		this.posX = 0;
		this.posY = 0;
		this.focused = false;
		this.width = BaseScreen.fo;
		this.height = BaseScreen.fp;
		this.text = s;
		this.command = id;
		this.listener = null;
		this.data = data;
	}

	public MenuItem(final String s, final int id) {
		this.posX = 0;
		this.posY = 0;
		this.focused = false;
		this.width = BaseScreen.fo;
		this.height = BaseScreen.fp;
		this.text = s;
		this.command = id;
		this.listener = null;
		this.data = null;
	}

	/**
	 * Command 0 makes fire do nothing, so this item is display only.
	 */
	public MenuItem(final String s, final int w, final int h) {
		this.posX = 0;
		this.posY = 0;
		this.focused = false;
		this.width = BaseScreen.fo;
		this.height = BaseScreen.fp;
		this.text = s;
		this.command = 0;
		this.listener = null;
		this.data = null;
		this.posX = w;
		this.posY = h;
	}

	public final void fire() {
		// Only positive commands are dispatched.
		if (this.command > 0) {
			if (this.listener != null) {
				this.listener.a(this.command, this.data);
			} else {
				Layout.n().b(this.command, this.data);
			}
		}
	}

	public final void paint(final Graphics graphics) {
		// An icon takes precedence over text and is drawn centred with anchor 3.
		if (this.icon != null) {
			graphics.a(this.icon, this.posX + Graphics.a(this.icon) / 2,
					this.posY + Graphics.b(this.icon) / 2, 3);
			return;
		}
		if (this.text != "") {
			if (!this.focused) {
				graphics.a(Layout.dr_2, this.posX, this.posY, 0);
			} else {
				graphics.a(Layout.ds, this.posX, this.posY, 0);
			}
		}
		// The label is drawn 36 px right of and 6 px below the item's corner, over the background
		// image, which depends on focus.
		FontRenderer.d.a(graphics, this.text, this.posX + 36, this.posY + 6, 2);
	}

	public final boolean isPressed() {
		this.focused = false;
		// The hit area extends 3 px past each edge; focused follows PointerState.m inside it, and
		// a press counts only when both o and n are set.
		if (PointerState.b(this.posX - 3, this.posY - 3, this.width + 6,
				this.height + 6)) {
			if (PointerState.m) {
				this.focused = true;
			}
			if (PointerState.o && PointerState.n) {
				return true;
			}
		}
		return false;
	}

	public final void handlePointer() {
		if (this.posX > 0 && this.posY > 0 && this.isPressed()) {
			this.fire();
			// Clearing PointerState.m means items checked later in the same pass do not show as
			// focused.
			PointerState.m = false;
			this.focused = false;
		}
	}

	public String text;
	public Image icon;
	public ActionListener listener;
	public int command;
	public String[] lines;
	public Object data;
	public int width;
	public int height;
	private boolean focused;
}
