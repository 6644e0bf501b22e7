/*
 * Runs the character creation popup, where the player types a name, picks a class and picks a
 * variant, with a live preview of the character drawn from part frames. The screen is a singleton,
 * but its selection, name widget and lookup tables are static, so every instance shares them. The
 * tables must be built by initTables, which the static initializer calls, before paint or the
 * create action runs. handleInput moves focus over three rows (name, class, variant) and cycles
 * the focused value; layout routes touch taps on the class and variant buttons to onAction; paint
 * renders from the same state.
 */
package app.client6;

public final class CreateCharScreen extends Screen implements ActionListener {
	private static CreateCharScreen instance;
	/**
	 * The name entry widget. It is shared as a static, and paint re-centres it every frame.
	 */
	private static ChoiceBox charWidget;
	private static int classIndex;
	private static int variantIndex;
	/**
	 * Focused row: 0 is the name widget, 1 is the class, 2 is the variant. Both key and touch
	 * input change it.
	 */
	private static int focusIndex;
	/**
	 * variantTable[classIndex][variantIndex] gives the part frame id for the previewed variant,
	 * and that id is also sent when the character is created. leftIndexes and rightIndexes give
	 * one fixed part frame id per class.
	 */
	private static int[][] variantTable;
	private static int[] leftIndexes;
	private static int[] rightIndexes;
	private MenuItem classItem;
	private MenuItem variantItem;
	private int lastAction = 0;

	public static void initTables() {
		variantTable = new int[][] {{ 11, 26, 27, 28 }, { 2, 23, 24,25 }};
		leftIndexes = new int[] { 9, 0 };
		rightIndexes = new int[] { 10, 1 };
	}

	/**
	 * Creates the screen lazily on first use. After resetState or clears, the next call builds a
	 * new one.
	 */
	public static CreateCharScreen getInstance() {
		if (CreateCharScreen.instance == null) {
			CreateCharScreen.instance = new CreateCharScreen();
		}
		return CreateCharScreen.instance;
	}

	/**
	 * Sizes the popup: 128x120 pinned to the top on 128-pixel-wide screens, otherwise 170x190
	 * centred. Then it builds the name widget and the three commands.
	 */
	public CreateCharScreen() {
		if (GameCanvas.screenWidth == 128) {
			Layout.setPopupSize(128, 120);
			Layout.popupX = (GameCanvas.screenWidth - 128) / 2;
			Layout.popupY = 0;
		} else {
			Layout.setPopupSize(170, 190);
			Layout.popupX = (GameCanvas.screenWidth - 170) / 2;
			Layout.popupY = (GameCanvas.screenHeight - 220) / 2;
		}
		classIndex = 1;
		(CreateCharScreen.charWidget = new ChoiceBox()).label = GameData.nameLabel;
		CreateCharScreen.charWidget.width = 100;
		CreateCharScreen.charWidget.x = Layout.popupX + 45;
		// Replaces the x set just above, centring the widget in the popup. Example: with popupX 35
		// and popupWidth 170, x = 35 + 85 - 50 = 70.
		CreateCharScreen.charWidget.x = Layout.popupX + Layout.popupWidth / 2
				- CreateCharScreen.charWidget.width / 2;
		CreateCharScreen.charWidget.y = Layout.popupY + 62;
		if (GameCanvas.screenWidth == 128) {
			// The narrower width is set after x was centred for width 100. paint re-centres the
			// widget every frame, which corrects this.
			CreateCharScreen.charWidget.width = 60;
		}
		CreateCharScreen.charWidget.height = 26;
		CreateCharScreen.charWidget.focused = true;
		CreateCharScreen.charWidget.setInputMode(0);
		classIndex = 1;
		variantIndex = 0;
		// Action ids 8000 to 8003 come back through onAction. The class and variant items only get
		// a position so that tryActivate accepts taps on them.
		centerCommand = new MenuItem(GameData.createText, this, 8000, null);
		leftCommand = new MenuItem(GameData.backText, this, 8001, null);
		this.classItem = new MenuItem("", this, 8002, null, Layout.popupX + Layout.popupWidth / 2 - Screen.buttonWidth / 2,
				Layout.popupY + 70 + 30);
		this.variantItem = new MenuItem("", this, 8003, null,
				Layout.popupX + Layout.popupWidth / 2 - Screen.buttonWidth / 2, Layout.popupY + 70 + 70);
		rightCommand = CreateCharScreen.charWidget.clearItem;
	}

	@Override
	public final void update() {
		super.update();
	}

	@Override
	public final void handleKey(final int keyCode) {
		CreateCharScreen.charWidget.keyPressed(keyCode);
	}

	@Override
	public final void layout() {
		// Wraps the shared animation counter back to 100 once it passes three screen widths plus
		// 100.
		if (++Layout.animCounter > GameCanvas.screenWidth * 3 + 100) {
			Layout.animCounter = 100;
		}
		// On touch screens at least 320 wide, the three soft commands sit along the bottom 26
		// pixels. Example: at width 320, left is at x 0, centre at 125 and right at 248.
		if (GameCanvas.touchScreen && GameCanvas.screenWidth >= 320) {
			if (leftCommand != null) {
				leftCommand.x = GameCanvas.screenWidth / 2 - 160;
				leftCommand.y = GameCanvas.screenHeight - 26;
			}
			if (centerCommand != null) {
				centerCommand.x = GameCanvas.screenWidth / 2 - 35;
				centerCommand.y = GameCanvas.screenHeight - 26;
			}
			if (rightCommand != null) {
				rightCommand.x = GameCanvas.screenWidth / 2 + 88;
				rightCommand.y = GameCanvas.screenHeight - 26;
			}
		}
		// A tap on either button fires onAction with 8003 or 8002 through MenuItem.fire.
		if (this.variantItem != null) {
			this.variantItem.tryActivate();
		}
		if (this.classItem != null) {
			this.classItem.tryActivate();
		}
	}

	@Override
	public final void handleInput() {
		// Key flags 2 and 8 move focus back and forward, wrapping across the rows in
		// GameData.createCharRows.
		if (GameCanvas.keys[2] && --CreateCharScreen.focusIndex < 0) {
			CreateCharScreen.focusIndex = GameData.createCharRows.length - 1;
		}
		if (GameCanvas.keys[8] && ++CreateCharScreen.focusIndex >= GameData.createCharRows.length) {
			CreateCharScreen.focusIndex = 0;
		}
		// Only the name row passes input to the widget and shows its clear command on the right
		// soft key.
		if (CreateCharScreen.focusIndex == 0) {
			rightCommand = CreateCharScreen.charWidget.clearItem;
			CreateCharScreen.charWidget.update();
		}
		if (CreateCharScreen.focusIndex == 1) {
			if (GameCanvas.keys[4] && --classIndex < 0) {
				classIndex = GameData.classNames.length - 1;
			}
			if (GameCanvas.keys[6] && ++classIndex > GameData.classNames.length - 1) {
				classIndex = 0;
			}
			rightCommand = null;
		}
		// The variant row leaves rightCommand as it was. The range comes from the first class's
		// name list, whatever class is selected.
		if (CreateCharScreen.focusIndex == 2) {
			if (GameCanvas.keys[4] && --variantIndex < 0) {
				variantIndex = GameData.variantNames[0].length - 1;
			}
			if (GameCanvas.keys[6] && ++variantIndex > GameData.variantNames[0].length - 1) {
				variantIndex = 0;
			}
		}
		// A pointer press on the name row returns focus to it.
		if (GameCanvas.pointerPressed && GameCanvas.isPointerIn(Layout.popupX + 5, Layout.popupY + 65,
				Layout.popupWidth - 5, Screen.rowHeight)) {
			CreateCharScreen.focusIndex = 0;
		}
		super.handleInput();
		// Key and pointer state is cleared after super.handleInput, so each press counts for one
		// frame only.
		GameCanvas.resetKeys();
		GameCanvas.resetPointer();
	}

	@Override
	public final void paint(final Canvas canvas) {
		try {
			GameCanvas.paintBackground(canvas);
			ClipPainter.paintFrame(Layout.popupX, Layout.popupY, Layout.popupWidth,
					Layout.popupHeight, canvas);
			int rowSpacing = 40;
			if (GameCanvas.screenWidth == 128) {
				rowSpacing = 20;
			}
			// The preview draws three parts: the variant frame and this class's left and right
			// frames. Each partOffsets entry holds a part index, an x offset that is added and a y
			// offset that is subtracted from baseY.
			final int variantId = CreateCharScreen.variantTable[CreateCharScreen.classIndex][CreateCharScreen.variantIndex];
			final int leftId = CreateCharScreen.leftIndexes[CreateCharScreen.classIndex];
			final int rightId = CreateCharScreen.rightIndexes[CreateCharScreen.classIndex];
			final ResourceFrame variantFrame = Layout.partFrames[variantId];
			final ResourceFrame leftFrame = Layout.partFrames[leftId];
			final ResourceFrame rightFrame = Layout.partFrames[rightId];
			final int centerX = GameCanvas.screenWidth / 2;
			final int baseY = Layout.popupY + 50;
			SpriteRenderer.drawPart(canvas, variantFrame.parts[Constants.partOffsets[0][0][0]].imageId,
					centerX + Constants.partOffsets[0][0][1]
							+ variantFrame.parts[Constants.partOffsets[0][0][0]].dx,
					baseY - Constants.partOffsets[0][0][2]
							+ variantFrame.parts[Constants.partOffsets[0][0][0]].dy,
					0, 0);
			SpriteRenderer.drawPart(canvas, leftFrame.parts[Constants.partOffsets[0][1][0]].imageId,
					centerX + Constants.partOffsets[0][1][1]
							+ leftFrame.parts[Constants.partOffsets[0][1][0]].dx,
					baseY - Constants.partOffsets[0][1][2]
							+ leftFrame.parts[Constants.partOffsets[0][1][0]].dy,
					0, 0);
			SpriteRenderer.drawPart(canvas, rightFrame.parts[Constants.partOffsets[0][2][0]].imageId,
					centerX + Constants.partOffsets[0][2][1]
							+ rightFrame.parts[Constants.partOffsets[0][2][0]].dx,
					baseY - Constants.partOffsets[0][2][2]
							+ rightFrame.parts[Constants.partOffsets[0][2][0]].dy,
					0, 0);
			if (!GameCanvas.touchScreen) {
				for (int k = 0; k < GameData.createCharRows.length; ++k) {
					if (CreateCharScreen.focusIndex == k) {
						// Marker image 989 brackets the focused row on each side. It shifts 1
						// pixel on 4 of every 7 ticks, and rows after the first are raised 5
						// pixels. Example: row 1 with spacing 40 sits at popupY + 111.
						final int rowOffset = (k > 0) ? -5 : 0;
						SpriteRenderer.drawPart(canvas, 989, Layout.popupX + 10 + ((GameCanvas.tick % 7 > 3) ? 1 : 0),
								Layout.popupY + 76 + k * rowSpacing + rowOffset, 2, Anchor.center);
						SpriteRenderer.drawPart(canvas, 989,
								Layout.popupX + Layout.popupWidth - 15
										- ((GameCanvas.tick % 7 > 3) ? 1 : 0),
								Layout.popupY + 76 + k * rowSpacing + rowOffset, 0, Anchor.center);
					}
				}
			}
			if (GameCanvas.touchScreen) {
				this.classItem.text = GameData.classNames[CreateCharScreen.classIndex];
				this.classItem.paint(canvas);
				this.variantItem.text = GameData.variantNames[CreateCharScreen.classIndex][CreateCharScreen.variantIndex];
				this.variantItem.paint(canvas);
			} else {
				ClipPainter.paintBox(this.classItem.x, this.classItem.y, this.classItem.width, this.classItem.height,
						canvas);
				// The focused row is filled with focusColor, and its border is redrawn so it shows
				// above the fill.
				if (CreateCharScreen.focusIndex == 1) {
					canvas.setColor(ClipPainter.focusColor);
					canvas.fillRect(this.classItem.x, this.classItem.y, this.classItem.width, this.classItem.height);
					ClipPainter.paintBox(this.classItem.x, this.classItem.y, this.classItem.width, this.classItem.height,
							canvas);
				}
				ClipPainter.paintBox(this.variantItem.x, this.variantItem.y, this.variantItem.width, this.variantItem.height,
						canvas);
				if (CreateCharScreen.focusIndex == 2) {
					canvas.setColor(ClipPainter.focusColor);
					canvas.fillRect(this.variantItem.x, this.variantItem.y, this.variantItem.width, this.variantItem.height);
					ClipPainter.paintBox(this.variantItem.x, this.variantItem.y, this.variantItem.width, this.variantItem.height,
							canvas);
				}
				// Non-touch screens draw the class and variant names as plain text, one row
				// spacing and two row spacings below popupY + 66.
				TextRenderer.labelFont.drawString(canvas, GameData.classNames[CreateCharScreen.classIndex], Layout.popupX + 85,
						Layout.popupY + 66 + rowSpacing, 2);
				TextRenderer.labelFont.drawString(canvas, GameData.variantNames[CreateCharScreen.classIndex][CreateCharScreen.variantIndex],
						Layout.popupX + 85, Layout.popupY + 66 + (rowSpacing << 1), 2);
			}
			CreateCharScreen.charWidget.x = Layout.popupX + Layout.popupWidth / 2
					- CreateCharScreen.charWidget.width / 2;
			CreateCharScreen.charWidget.y = Layout.popupY + 62;
			CreateCharScreen.charWidget.hint = GameData.nameLabel;
			CreateCharScreen.charWidget.paint(canvas);
			super.paint(canvas);
			canvas.setColor(0);
		} catch (Exception ex) {
			System.out.println("CreateCharScr.paint(): 0");
			ex.printStackTrace();
		}
	}

	@Override
	public final void onAction(final int actionId, final Object data) {
		switch (actionId) {
		case 8000:
			// The character gets the table's frame id, not variantIndex. Example: class 1 with
			// variant 2 sends 24.
			CharacterManager.getInstance().createCharacter(CreateCharScreen.charWidget.getText(), CreateCharScreen.classIndex,
					CreateCharScreen.variantTable[CreateCharScreen.classIndex][CreateCharScreen.variantIndex]);
			break;
		case 8001:
			// Back goes to the server list when logged in, otherwise to the login screen.
			if (LoginManager.getInstance().loggedIn) {
				GameCanvas.serverListScreen.show();
				break;
			}
			LoginManager.getInstance().show();
			break;
		case 8002:
			this.lastAction = 1;
			CreateCharScreen.focusIndex = 1;
			// The comparison always passes, since both values were just set to 1, so every tap
			// steps the class back by one. From 0 it goes to -1, then wraps to classNames.length -
			// 1.
			if (this.lastAction != CreateCharScreen.focusIndex || --CreateCharScreen.classIndex >= 0) {
				break;
			}
			CreateCharScreen.classIndex = GameData.classNames.length - 1;
			break;
		case 8003:
			this.lastAction = 2;
			CreateCharScreen.focusIndex = 2;
			// Each tap steps the variant forward, wrapping past the last index to 0.
			if (this.lastAction != CreateCharScreen.focusIndex
					|| ++CreateCharScreen.variantIndex <= GameData.variantNames[0].length - 1) {
				break;
			}
			CreateCharScreen.variantIndex = 0;
			break;
		}
	}

	/**
	 * Drops the singleton and nulls the tables. Until initTables runs again, paint and the create
	 * action cannot index them.
	 */
	public static void resetState() {
		CreateCharScreen.instance = null;
		CreateCharScreen.charWidget = null;
		CreateCharScreen.classIndex = 0;
		CreateCharScreen.variantIndex = 0;
		CreateCharScreen.focusIndex = 0;
		CreateCharScreen.variantTable = null;
		CreateCharScreen.leftIndexes = null;
		CreateCharScreen.rightIndexes = null;
	}

	/**
	 * Runs Setup.load(19), then rebuilds the lookup tables.
	 */
	public static void cinitclone() {
		Setup.load(19);
		initTables();
	}

	public static void clears() {
		CreateCharScreen.instance = null;
		CreateCharScreen.charWidget = null;
		CreateCharScreen.classIndex = 0;
		CreateCharScreen.variantIndex = 0;
		CreateCharScreen.focusIndex = 0;
		CreateCharScreen.variantTable = null;
		CreateCharScreen.leftIndexes = null;
		CreateCharScreen.rightIndexes = null;
	}

	static {
		// Registers the class and builds the tables as soon as it is loaded.
		Static.regClass(23);
		cinitclone();
	}
}
