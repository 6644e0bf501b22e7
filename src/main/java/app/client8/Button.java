/*
 * A button that shows a caption or an image at a screen position and carries an action code.
 * Screens call trigger each frame. trigger hit-tests the pointer through isTouched and, on a
 * click, calls fire. fire passes the code and data to the listener or, when there is none, to the
 * layout's command handler.
 */
package app.client8;

import javax.microedition.lcdui.Image;

public final class Button {

	public String caption;
	public String[] options;
	public ActionListener listener;
	public int actionCode;
	public Image image;
	public int posX = 0;
	public int posY = 0;
	public int width = Widget.buttonWidth;
	public int height = Widget.buttonHeight;
	/**
	 * True only while the pointer is held over the button; draw uses it to choose between the
	 * normal and pressed background image.
	 */
	private boolean pressed = false;
	public Object data;

	public Button(String caption, ActionListener listener, int actionCode, Object extra,
			int x, int y) {
		this.caption = caption;
		this.actionCode = actionCode;
		this.listener = listener;
		this.data = null;
		this.posX = x;
		this.posY = y;		
		this.width = Widget.buttonWidth;
		this.height = Widget.buttonHeight;
	}

	public Button(String caption, ActionListener listener, int actionCode, Object extra) {
		this.caption = caption;
		this.actionCode = actionCode;
		this.listener = listener;
		this.data = extra;
	}

	public Button(String caption, int actionCode, Object extra) {
		this.caption = caption;
		this.actionCode = actionCode;
		this.data = extra;
	}	
	
	public Button(String caption, int actionCode) {
		this.caption = caption;
		this.actionCode = actionCode;
	}	
	
	public Button(String caption, int x, int y) {
		this.caption = caption;
		this.actionCode = 0;
		this.posX = x;
		this.posY = y;
	}

	/**
	 * A code of zero or below does nothing, so buttons built with the caption-and-position
	 * constructor never dispatch.
	 */
	public final void fire() {
		if (actionCode > 0) {
			if (listener != null)
				listener.handleCommand(actionCode, data);
			else
				Layout.getInstance().performCommand(actionCode, data);
		}
	}

	public final void draw(Graphics g) {
		if (image != null) {
			g.drawImage(image, posX + Graphics.getImageWidth(image) / 2, posY + Graphics
					.getImageHeight(image) / 2, 3);
		} else {
			if (caption != "") {
				if (!pressed) {
					g.drawImage(Layout.buttonImage, posX, posY, 0);
				} else {
					g.drawImage(Layout.buttonPressedImage, posX, posY, 0);
				}
			}
			Fonts.buttonFont.drawString(g, caption, posX + 36, posY + 6, 2);
		}
	}

	/**
	 * The hit area reaches 3 pixels past each edge, and pressed is cleared first so it reflects
	 * only the current frame.
	 */
	public final boolean isTouched() {
		pressed = false;
		if (GameScreen.isPointerIn(posX - 3, posY - 3, width + 6,
				height + 6)) {
			if (GameScreen.pointerPressed) {
				pressed = true;
			}
			if (GameScreen.pointerReleased) {
				if (GameScreen.pointerClicked) {
					return true;
				}
			}
		}
		return false;
	}

	public final void trigger() {
		// A button still at 0 on either axis is never hit-tested.
		if (posX > 0 && posY > 0) {
			if (isTouched()) {				
				fire();
				// Clearing the shared press flag consumes the press here.
				GameScreen.pointerPressed = false;
				pressed = false;
			}
		}
	}
}
