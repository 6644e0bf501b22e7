/*
 * Runs the character-creation popup: a name field, a class selector and a colour selector, above a
 * three-part preview sprite. All selection state lives in static fields shared with the single
 * instance from getInstance. Input arrives through updateKey for keys and update for pointer
 * polling; both funnel button presses into perform under ids 8000 to 8003. paint indexes the id
 * tables built by initTables, so those tables must be filled before any paint; reset and clears
 * null them again, and only initTables refills them.
 */
package app.client9;

public final class CharCreateScreen extends BaseScreen implements ActionListener {

	private static CharCreateScreen instance;

	/**
	 * Text input for the character name; its command becomes the right soft key while the name row
	 * has focus.
	 */
	private static ChoiceBox nameField;
	private static int classIndex;
	/**
	 * focusIndex picks the active row: 0 name, 1 class, 2 colour.
	 */
	private static int colorIndex, focusIndex;

	/**
	 * Rows by classIndex (0 or 1), columns by colorIndex (0 to 3); the chosen entry is both the
	 * preview frame and the id sent on create.
	 */
	private static int[][] presetIds;
	/**
	 * Per-class frame ids for the second and third preview parts, indexed by classIndex like
	 * presetIds.
	 */
	private static int[] leftIds;
	private static int[] rightIds;
	private MenuItem classButton, colorButton;
    private int selectedButton = 0;

    static {
        // Runs once at class load, so the tables exist before any instance is built.
        Static.regClass(23);
        cinitclone();
    }

    public static void initTables() {
        presetIds  = new int[][] {{11, 26, 27, 28}, {2, 23, 24, 25}};
        leftIds    = new int[] {9, 0};
        rightIds   = new int[] {10, 1};
    }

	public static CharCreateScreen getInstance() {
		if (instance == null)
			instance = new CharCreateScreen();
		return instance;
	}

	public CharCreateScreen() {
        // A 128-pixel-wide screen gets a smaller popup pinned to the top; other sizes centre a
        // 170-wide popup horizontally, e.g. screenWidth 240 gives popupX 35.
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
		nameField = new ChoiceBox();
		nameField.title = GameData.nameLabel;
		nameField.width = 100;
		nameField.x = Layout.popupX + 45;
		// Centres the field in the popup using the 100-pixel width; on 128-wide screens the width
		// shrinks to 60 afterwards, and paint recentres with the new width each frame.
		nameField.x = Layout.popupX + Layout.popupWidth / 2 - nameField.width / 2;
		nameField.y = Layout.popupY + 62;
		if (GameCanvas.screenWidth == 128)
			nameField.width  = 60;
		nameField.height = 26;
		nameField.isFocused = true;
		nameField.setMode(0);
		classIndex = 1;
		colorIndex = 0;
		centerCommand = new MenuItem(GameData.createLabel, this, 8000, null);
		leftCommand = new MenuItem(GameData.backLabel, this, 8001, null);

		// Class and colour buttons sit centred, 100 and 140 pixels below the popup top.
		classButton  = new MenuItem("", this, 8002, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth/2, Layout.popupY + 70 + 30);
		colorButton = new MenuItem("", this, 8003, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth/2, Layout.popupY + 70 + 70);
		rightCommand = nameField.command;
	}

	@Override
	public final void show() {
		// Starts from a tick-based choice, e.g. gameTick 7 gives class 1 and colour 3, so
		// presetIds[1][3] = 25.
		classIndex = GameCanvas.gameTick % 2;
		colorIndex = GameCanvas.gameTick % 4;
		super.show();
	}

	@Override
	public final void onKey(final int key) {
		nameField.handleKey(key);
	}

	@Override
	public final void update() {
		// Advances the shared scroll offset, wrapping back to 100 once it passes three screen
		// widths plus 100.
		if (++Layout.scrollX > GameCanvas.screenWidth * 3 + 100)
			Layout.scrollX = 100;
		// On wide touch screens the three soft commands are laid out along the bottom edge, 26
		// pixels above it, around the screen centre.
		if (GameCanvas.isTouch && GameCanvas.screenWidth >= 320) {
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
		// Polls both touch buttons; a completed tap reaches perform through MenuItem.fire.
		if (colorButton != null) colorButton.handleClick();
		if (classButton != null) classButton.handleClick();
	}

	@Override
	public final void updateKey() {
        // Up and down move focus through the menu rows with wrap-around at both ends.
        if (GameCanvas.keysPressed[2] && --focusIndex < 0)
            focusIndex = GameData.menuRows.length - 1;

        if (GameCanvas.keysPressed[8] && ++focusIndex >= GameData.menuRows.length)
            focusIndex = 0;

        //Name
        if (focusIndex == 0) {
            rightCommand = nameField.command;
            nameField.update();
        }

        //Class
        if (focusIndex == 1) {
            if (GameCanvas.keysPressed[4] && --classIndex < 0)
                classIndex = GameData.charTypeNames.length - 1;

            if (GameCanvas.keysPressed[6] && ++classIndex > GameData.charTypeNames.length - 1)
                classIndex = 0;

            // The class row has no right command; it stays null on the colour row too, since only
            // the name row restores it.
            rightCommand = null;
        }

        //Color
        if (focusIndex == 2) {
            if (GameCanvas.keysPressed[4] && --colorIndex < 0)
                colorIndex = GameData.charColorNames[0].length - 1;

            if (GameCanvas.keysPressed[6] && ++colorIndex > GameData.charColorNames[0].length - 1)
                colorIndex = 0;
        }

        // Releasing the pointer over the name row moves focus there.
        if (GameCanvas.pointerReleased && GameCanvas.isPointerIn(Layout.popupX + 5, Layout.popupY + 65, Layout.popupWidth-5, BaseScreen.rowHeight)) {
            focusIndex = 0;
        }

		super.updateKey();
        // Keys and pointer state are cleared after handling so a single press is acted on only
        // once.
        GameCanvas.resetKeys();
        GameCanvas.resetPointer();
	}

	/**************************************************************************
	 * Vẽ
	 * 1. Tiêu đề
	 * 2. Hoạt ảnh nhân vật
	 * 3. Chọn tên hoặc màu
	 * 4. Tiêu đề phụ
	 **************************************************************************/
	@Override
	public final void paint(Graphics g) {
        try {
            GameCanvas.paintBackground(g);                                    // Nền Game
            DrawPainter.paintFrame(Layout.popupX, Layout.popupY, Layout.popupWidth, Layout.popupHeight, g);   // Box tiêu đề
            // Animation
            int sp = 40;
            if (GameCanvas.screenWidth == 128) {
                sp = 20;
            }
            int id = presetIds[classIndex][colorIndex],
                id0 = leftIds[classIndex],
                id1 = rightIds[classIndex];

            // Animation
            ResourceFrame rf = Layout.frames[id],
                    rf0 = Layout.frames[id0],
                    rf1 = Layout.frames[id1];

            // Animation
            int xAnim = GameCanvas.screenWidth / 2, yAnim = Layout.popupY + 50;

            // Animation
            SpriteDrawer.drawSprite(g, rf.parts[Constants.charPartOffsets[0][0][0]].imageId, xAnim + Constants.charPartOffsets[0][0][1] + rf.parts[Constants.charPartOffsets[0][0][0]].dx, yAnim - Constants.charPartOffsets[0][0][2] + rf.parts[Constants.charPartOffsets[0][0][0]].dy, 0, 0);
            SpriteDrawer.drawSprite(g, rf0.parts[Constants.charPartOffsets[0][1][0]].imageId, xAnim + Constants.charPartOffsets[0][1][1] + rf0.parts[Constants.charPartOffsets[0][1][0]].dx, yAnim - Constants.charPartOffsets[0][1][2] + rf0.parts[Constants.charPartOffsets[0][1][0]].dy, 0, 0);
            SpriteDrawer.drawSprite(g, rf1.parts[Constants.charPartOffsets[0][2][0]].imageId, xAnim + Constants.charPartOffsets[0][2][1] + rf1.parts[Constants.charPartOffsets[0][2][0]].dx, yAnim - Constants.charPartOffsets[0][2][2] + rf1.parts[Constants.charPartOffsets[0][2][0]].dy, 0, 0);

            // Khung chọn
            if (!GameCanvas.isTouch){
                for(int i = 0; i < GameData.menuRows.length; i++) {
                    if (focusIndex == i){
                        // Rows after the name row sit 5 pixels higher; with sp 40, row 1 arrows
                        // land at popupY + 111.
                        int q = i > 0 ? -5 : 0;
                        // Left and right arrows bracket the focused row and shift 1 pixel on ticks
                        // where gameTick % 7 is 4, 5 or 6.
                        SpriteDrawer.drawSprite(g, 989, Layout.popupX + 10 + (GameCanvas.gameTick % 7 > 3 ? 1 : 0), Layout.popupY + 76 + i * sp + q, 2, Palette.highlight);
                        SpriteDrawer.drawSprite(g, 989, Layout.popupX + Layout.popupWidth - 15 - (GameCanvas.gameTick % 7 > 3 ? 1 : 0), Layout.popupY + 76 + i * sp + q, 0, Palette.highlight);
                    }
                }
            }

            // Class
            if (GameCanvas.isTouch) {
                classButton.text  =  GameData.charTypeNames[classIndex];
                classButton.paint(g);
                colorButton.text =  GameData.charColorNames[classIndex][colorIndex];
                colorButton.paint(g);
            } else {
                // Without touch, the focused button is filled with the highlight colour and its
                // box redrawn over the fill.
                DrawPainter.paintBox(classButton.x, classButton.y, classButton.width, classButton.height, g);
                if (focusIndex == 1) {
                    g.setColor(DrawPainter.highlightColor);
                    g.fillRect(classButton.x, classButton.y, classButton.width, classButton.height);
                    DrawPainter.paintBox(classButton.x, classButton.y, classButton.width, classButton.height, g);
                }

                DrawPainter.paintBox(colorButton.x, colorButton.y, colorButton.width, colorButton.height, g);
                if (focusIndex == 2) {
                    g.setColor(DrawPainter.highlightColor);
                    g.fillRect(colorButton.x, colorButton.y, colorButton.width, colorButton.height);
                    DrawPainter.paintBox(colorButton.x, colorButton.y, colorButton.width, colorButton.height, g);
                }

                FontRenderer.labelFont.drawString(g, GameData.charTypeNames[classIndex], Layout.popupX + 85, Layout.popupY + 66 + sp, 2);
                FontRenderer.labelFont.drawString(g, GameData.charColorNames[classIndex][colorIndex], Layout.popupX + 85, Layout.popupY + 66 + (sp << 1), 2);
            }
            nameField.x = Layout.popupX  + Layout.popupWidth / 2 - nameField.width / 2;
            nameField.y = Layout.popupY + 62;

            nameField.hint = GameData.nameLabel;
            nameField.paint(g);
            super.paint(g);
            g.setColor(0);
        }catch (Exception ex){
            // Any exception aborts the rest of this frame's drawing and is only printed.
            System.out.println("CreateCharScr.paint(): 0");ex.printStackTrace();
        }
	}

	@Override
	public final void perform(final int id, final Object data) {
		switch (id) {
		default:
			break;

		case 8000: // Create character button
			// Sends the typed name, the class and the preset id that the preview shows.
			CharacterManager.getInstance().createCharacter(nameField.getText(), classIndex, presetIds[classIndex][colorIndex]);
			break;

		case 8001: // Back button
			// Back goes to the main screen when the login manager is active, otherwise to the
			// login screen.
			if (LoginManager.getInstance().isActive)
				GameCanvas.mainScreen.show();
			else
				LoginManager.getInstance().show();
			break;

		case 8003: // Color select
			selectedButton = 2;
			focusIndex = 2;
			// Both values were just set to the same number, so the step below always runs.
			if (selectedButton == focusIndex) {
				// A tap on the colour button steps the colour forward, wrapping to 0.
				if (++colorIndex > GameData.charColorNames[0].length - 1) {  //Màu
					colorIndex = 0;
				}
			}
			break;

		case 8002: // Class select
			selectedButton = 1;
			focusIndex = 1;
			if (selectedButton == focusIndex) {
				// A tap on the class button steps the class backward, wrapping to the last class.
				if (--classIndex < 0) {
					classIndex = GameData.charTypeNames.length - 1;
				}
			}
			break;
		}
	}

    /**
     * Drops the instance and all static state; getInstance builds a fresh screen afterwards, but
     * the id tables stay null until initTables runs again.
     */
    public static void reset() {
        instance = null;
        nameField = null;
        classIndex = 0;
        colorIndex = 0;
        focusIndex = 0;
        presetIds  = null;
        leftIds = null;
        rightIds = null;
    }

	public static  void cinitclone() {
        ClassInit.init(19);
        initTables();
    }

	/**
	 * Clears exactly the same state as reset.
	 */
	public static  void clears() {
		instance = null;
		nameField = null;
		classIndex = 0;
		colorIndex = 0;
		focusIndex = 0;
		presetIds = null;
		leftIds = null;
		rightIds  = null;
	}

}
