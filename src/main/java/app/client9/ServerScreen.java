/*
 * Shows one field for the activation id, with Back, Activate and the field's own Clear as its
 * commands. Typed keys go straight to the field, and Activate hands over to ServerClient.
 */
package app.client9;

/**
 * serverScreen, the activation screen: the id typed into idField is sent by ServerClient's
 * retryActivation.
 */
public final class ServerScreen extends BaseScreen implements ActionListener {
	public ChoiceBox idField;

	public ServerScreen() {
		idField = new ChoiceBox();
		idField.title = GameData.idLabel;
		idField.x = 10;
		idField.y = 60;
		idField.width = GameCanvas.screenWidth - 20;
		idField.height = 26;
		idField.isFocused = true;
		idField.setMode(0);
		leftCommand = new MenuItem(GameData.backLabel, 1);
		centerCommand = new MenuItem(GameData.activateLabel, 2);
		// The right soft key is the field's Clear command, whose listener is the field itself, so
		// it empties the text.
		rightCommand = idField.command;
	}

	@Override
	public void onKey(int key) {
		idField.handleKey(key);
	}

	@Override
	public void update() {
		idField.update();
	}

	@Override
	public void paint(Graphics g) {
		GameCanvas.paintBackground(g);
		FontRenderer.labelFont.drawString(g, GameData.activateLabel, GameCanvas.screenWidth / 2, 6, 2);
		idField.paint(g);
		super.paint(g);
	}

	public void perform(int id, Object data) {
		if (id == 1)
			GameCanvas.mainScreen.show();
		else if (id == 2)
			ServerClient.instance.retryActivation();
	}
}
