/*
 * Shows the server names as rows, with the row in focus highlighted. A row is chosen by three
 * inputs: a row the shared scroller reports as snapped, Select on the focused row, or fire on it
 * through the bar. Up and down move the focus with wrap and scroll to it. Choosing stores the
 * index and opens character creation; the left command opens the activation screen.
 */
package app.client9;

/**
 * mainScreen: the servers of ServerList in a list that a drag scrolls; a tap, or fire on the
 * row in focus, chooses a server and opens character creation.
 */
public final class ServerListScreen extends BaseScreen implements ActionListener {
	/**
	 * Index of the highlighted row, which Select chooses.
	 */
	private int focusIndex;

	public ServerListScreen() {
		leftCommand = new MenuItem(GameData.activateLabel, 1);
		centerCommand = new MenuItem(GameData.selectLabel, 2);
	}

	@Override
	public void update() {
		ScrollController list = GameCanvas.serverMenu;
		if (list == null || ServerList.names == null)
			return;
		// When the scroller's state reports snapped with a target row inside the list, that row is
		// chosen.
		ScrollState state = list.update();
		list.animate();
		if (state.snapped && state.targetIndex >= 0 && state.targetIndex < ServerList.names.length)
			choose(state.targetIndex);
	}

	@Override
	public void updateKey() {
		if (ServerList.names != null && ServerList.names.length > 0 && GameCanvas.serverMenu != null) {
			// Focus wraps: with 3 servers, up from row 0 goes to row 2 and down from row 2 goes to
			// row 0.
			if (GameCanvas.keysPressed[2] && --focusIndex < 0)
				focusIndex = ServerList.names.length - 1;
			if (GameCanvas.keysPressed[8] && ++focusIndex >= ServerList.names.length)
				focusIndex = 0;
			// centerOn gets the row's pixel offset; row 2 at 26 pixels a row is 52.
			if (GameCanvas.keysPressed[2] || GameCanvas.keysPressed[8])
				GameCanvas.serverMenu.centerOn(focusIndex * rowHeight);
		}
		// Called last, so fire and the soft keys act on the focus that was just moved.
		super.updateKey();
	}

	@Override
	public void paint(Graphics g) {
		GameCanvas.paintBackground(g);
		FontRenderer.labelFont.drawString(g, GameData.serverTitle, GameCanvas.screenWidth / 2, 6, 2);
		ScrollController list = GameCanvas.serverMenu;
		if (list != null && ServerList.names != null) {
			list.clipToRegion(g);
			for (int i = 0; i < ServerList.names.length; i++) {
				// Rows are laid out from the scroller's regionY and drawn inside its clip, which
				// resetTransform ends below.
				int y = list.regionY + i * rowHeight;
				if (i == focusIndex) {
					g.setColor(DrawPainter.highlightColor);
					g.fillRect(0, y, GameCanvas.screenWidth, rowHeight - 2);
				}
				FontRenderer.labelFont.drawString(g, ServerList.names[i], 10, y + 6, 0);
			}
			GameUtil.resetTransform(g);
		}
		super.paint(g);
	}

	// Chooses server i, keeps the choice in the record store and opens character creation
	private void choose(int i) {
		focusIndex = i;
		ServerList.selected = i;
		// Kept as one byte, which reloadServers reads back on a later run.
		GameData.saveBytes("server", new byte[] {(byte) i});
		CharCreateScreen.getInstance().show();
	}

	public void perform(int id, Object data) {
		if (id == 1) {
			// The activation screen is built on first use and then kept, so the id typed into it
			// is still there after going back.
			if (GameCanvas.serverScreen == null)
				GameCanvas.serverScreen = new ServerScreen();
			GameCanvas.serverScreen.show();
		} else if (id == 2 && ServerList.names != null && focusIndex < ServerList.names.length) {
			choose(focusIndex);
		}
	}
}
