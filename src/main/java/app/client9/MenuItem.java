/*
 * Holds one button or soft command: a label or image, a position and size, and an action id with
 * an optional listener. fire sends the id and payload to the listener or, with no listener, to the
 * Layout instance; handleClick polls the pointer each frame and fires on a completed tap inside
 * the slightly enlarged bounds.
 */
package app.client9;

import javax.microedition.lcdui.Image;

public final class MenuItem {

	public String text;
	public String[] 		options;
	public ActionListener 	action;
	public int actionId;
	public Image image;
	public int x 			= 0;
	public int y 			= 0;
	/**
	 * Size defaults to the shared button dimensions for every constructor.
	 */
	public int width 		= BaseScreen.buttonWidth;
	public int height 		= BaseScreen.buttonHeight;
	private boolean hovered 	= false;
	public Object   data;

    public MenuItem(final String text, final ActionListener action, final int actionId, final Object data) {
        this.text     = text;
        this.actionId = actionId;
        this.action   = action;
        this.data     = data;
    }

    public MenuItem(final String text, final int actionId, final Object data) {
        this.text      = text;
        this.actionId  = actionId;
        this.data      = data;
    }

	

	public MenuItem(String text, ActionListener action, int actionId, Object data, int x, int y) {
		this.text		= text;
		this.actionId	= actionId;
		this.action		= action;
		this.data		= data;
		this.x			= x;
		this.y			= y;
		this.width 		= BaseScreen.buttonWidth;
		this.height 	= BaseScreen.buttonHeight;
	}

	public MenuItem(final String text, final int actionId) {
		this.text		= text;
		this.actionId	= actionId;
	}

	public MenuItem(final String text, final int x, final int y) {
		this.text		= text;
		this.actionId	= 0;
		this.x			= x;
		this.y			= y;
	}

	public final void fire() {
		// Ids of zero or below never dispatch, e.g. items built with the text-and-position
		// constructor.
		if (actionId > 0)
			if (action != null)
				action.perform(actionId, data);
			else
				Layout.getInstance().handleAction(actionId, data);
	}

	public final void paint(final Graphics g) {
		if (image != null) {
			// Anchor 3 centres the image on the point given, so offsetting by half its size puts
			// its top-left corner at x, y.
			g.drawImage(image, x + Graphics.getImageWidth(image) / 2, y + Graphics.getImageHeight(image) / 2, 3);
		} else {
	        if (text != "") {
		        if (!hovered) {
		        	g.drawImage(Layout.buttonImage, x, y, 0);
		        } else {
		        	g.drawImage(Layout.buttonFocusImage, x, y, 0);
		        }
	        }
			FontRenderer.buttonFont.drawString(g, text, x + 36, y + 6, 2);
		}
	}

	//ham xu lu giao diem
	public final boolean isPointerInside() {
		// Hover is recomputed on every poll and holds only while the pointer is down inside the
		// bounds.
		hovered = false;
		// The hit area extends 3 pixels past each edge.
		if (GameCanvas.isPointerIn(x - 3, y - 3, width + 6, height + 6)) {
			if (GameCanvas.pointerDown) {
				hovered = true;
			}
			if (GameCanvas.pointerReleased && GameCanvas.pointerClicked) {
				return true;
			}
		}
		return false;
	}
    // ham onclick
	public final void handleClick() {
		// Items left at a zero or negative position are never polled for clicks.
		if (x > 0 && y > 0 && isPointerInside()) {
			fire();
			GameCanvas.pointerDown = false;
			hovered = false;
		}
	}
}
