package app.client9;

/**
 * A one-line text field with a title or hint. A typed character arrives as its code; backspace (8, or -8 the clear
 * key) deletes the last one; its command clears the text. Mode 1 takes digits only.
 */
public final class ChoiceBox implements ActionListener {
	public String title = "";
	public String hint = "";
	public int x, y, width, height;
	public boolean isFocused;
	public MenuItem command;
	private String text = "";
	private int mode;
	private int caretTick;

	public ChoiceBox() {
		// Command id 1 reaches perform below, which clears the text whatever the id.
		command = new MenuItem(GameData.clearLabel, this, 1, null);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getText() {
		return text;
	}

	public void handleKey(int key) {
		if (!isFocused)
			return;
		// Backspace on empty text falls to the next branch, where 8 and -8 are below 32 and add
		// nothing.
		if ((key == 8 || key == -8) && text.length() > 0)
			text = text.substring(0, text.length() - 1);
		else if (key >= 32 && (mode != 1 || (key >= '0' && key <= '9')))
			text += (char) key;
	}

	// Called each frame while the field has the focus: the caret blinks
	public void update() {
		caretTick++;
	}

	public void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		DrawPainter.paintBox(x, y, width, height, g);
		// The text, or while it is empty the hint, or else the title
		String shown = text.length() > 0 ? text : hint.length() > 0 ? hint : title;
		// The caret blinks every 5 updates: ticks 5 to 9 show it, ticks 0 to 4 and 10 to 14 hide
		// it.
		FontRenderer.buttonFont.drawString(g, shown + (caretTick / 5 % 2 == 1 ? "|" : ""), x + 4, y + 6, 0);
	}

	public void perform(int id, Object data) {
		text = "";
	}
}
