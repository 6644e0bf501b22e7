package app.client9;

/**
 * The login screen. Nothing in this client logs in, so isActive stays false; its command goes
 * back to the server list.
 */
public final class LoginManager extends BaseScreen implements ActionListener {
	private static LoginManager instance;

	public boolean isActive;

	public static LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public LoginManager() {
		// A command with no listener of its own; perform below acts whatever its id.
		leftCommand = new MenuItem(GameData.backLabel, 1);
	}

	@Override
	public void paint(Graphics g) {
		GameCanvas.paintBackground(g);
		FontRenderer.labelFont.drawString(g, GameData.loginTitle, GameCanvas.screenWidth / 2, 6, 2);
		super.paint(g);
	}

	/**
	 * Every id returns to the server list.
	 */
	public void perform(int id, Object data) {
		GameCanvas.mainScreen.show();
	}
}
