package app.client9;

/**
 * Base of every screen. Its three soft-key commands sit on a bottom bar: left and right soft
 * keys and fire fire them, and so does a tap on them.
 */
public class BaseScreen {
	public static int buttonWidth	= 72;
	public static int buttonHeight	= 24;
	public static int rowHeight		= 26;

	public MenuItem leftCommand, centerCommand, rightCommand;

	public void show() {
		GameCanvas.currentScreen = this;
	}

	public void onKey(int key) {
	}

	public void update() {
	}

	public void updateKey() {
		MenuItem[] commands = {leftCommand, centerCommand, rightCommand};
		// Each command owns a third of the width. With 240 pixels, the slots are 80 wide and the
		// 72-wide buttons sit at x 4, 84 and 164.
		int slot = GameCanvas.screenWidth / 3;
		for (int i = 0; i < 3; i++) {
			MenuItem c = commands[i];
			if (c == null)
				continue;
			// A command not placed by its screen gets its slot on the bar
			if (c.y == 0) {
				c.width = Math.min(buttonWidth, slot - 6);
				c.x = i * slot + (slot - c.width) / 2;
				// One pixel above the bottom, inside the bar that paint fills from screenHeight -
				// buttonHeight - 2.
				c.y = GameCanvas.screenHeight - buttonHeight - 1;
			}
			// Left soft key (12), fire (5) and right soft key (13) fire the left, centre and right
			// command.
			int key = i == 0 ? 12 : i == 1 ? 5 : 13;
			if (GameCanvas.keysPressed[key]) {
				GameCanvas.keysPressed[key] = false;
				c.fire();
			} else {
				// With no key pressed, a tap on the button can still fire it.
				c.handleClick();
			}
		}
	}

	public void paint(Graphics g) {
		g.setColor(0x201810);
		g.fillRect(0, GameCanvas.screenHeight - buttonHeight - 2, GameCanvas.screenWidth, buttonHeight + 2);
		if (leftCommand != null) leftCommand.paint(g);
		if (centerCommand != null) centerCommand.paint(g);
		if (rightCommand != null) rightCommand.paint(g);
	}
}
