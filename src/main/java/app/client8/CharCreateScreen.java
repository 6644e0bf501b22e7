/*
 * A character-creation dialog with a name field, a class selector and a skin selector, and a
 * preview built from three figures. The selections live in static fields shared by every instance.
 * The lookup tables are built when the class loads and are cleared by release or clears.
 * handleInput moves keyboard focus across rows and changes the selection, and the touch buttons
 * reach the same selection changes through handleCommand. draw renders the preview and the current
 * choices, and the create command passes the name, the class and the table value for the chosen
 * class and skin to the character service.
 */
package app.client8;

public final class CharCreateScreen extends Widget implements
		ActionListener {    
	private static CharCreateScreen instance;

    private static ChoicePanel formPanel;
    private static int classIndex;
    private static int skinIndex;
    private static int menuRow;
    /**
     * Indexed as choices[classIndex][skinIndex]: two class rows of four values each, and the
     * selected value is sent when the character is created.
     */
    private static int[][] choices;
    /**
     * classRow and skinRow are both indexed by classIndex, each giving one figure id for the
     * preview.
     */
    private static int[] classRow;
    private static int[] skinRow;
    
    private Button classButton;
    private Button skinButton;
    private int focusRow = 0;

    static {
        // Registers the class before the tables are built, and cinitclone requires 19 before
        // initTables runs.
        Static.regClass(23);

        cinitclone();
    }

    
	public static void initTables() {

	    choices = new int[][] {{11, 26, 27, 28}, {2, 23, 24, 25}};
	    classRow = new int[] {9, 0};
	    skinRow = new int[] {10, 1};
	}
    
	public static CharCreateScreen getInstance() {
		if (instance == null) {
			instance = new CharCreateScreen();
		}

		return instance;
	}

	public CharCreateScreen() {
		// A 128-pixel-wide screen gets a smaller dialog pinned to the top; otherwise a 170 by 190
		// dialog is centred horizontally, for example at x 35 on a 240-wide screen, and placed
		// vertically against a height of 220.
		if (GameScreen.width == 128) {
			Layout.setDialogSize(128, 120);
			Layout.dialogX = (GameScreen.width - 128) / 2;
			Layout.dialogY = 0;

		} else {
			Layout.setDialogSize(170, 190);
			Layout.dialogX = (GameScreen.width - 170) / 2;
			Layout.dialogY = (GameScreen.height - 220) / 2;
		}
        classIndex = 1;
        formPanel = new ChoicePanel();
        formPanel.caption = GameData.namePrompt;
        formPanel.width = 100;
        formPanel.x = Layout.dialogX + 45;
        // Overrides the line above, centring the panel: with width 100 it starts 50 pixels left of
        // the dialog's middle.
        formPanel.x = Layout.dialogX + Layout.dialogWidth/2 - formPanel.width/2;
        formPanel.y = Layout.dialogY + 62;
        if (GameScreen.width == 128) {
        	// The width shrinks after x is computed, so draw recomputes x every frame to re-centre
        	// it.
        	formPanel.width = 60;
        }
        formPanel.height = 26;
        formPanel.focused = true;
        formPanel.setMode(0);
        classIndex = 1;
        skinIndex = 0;
		centerCommand = new Button(GameData.createLabel, this, 8000, null);
		leftCommand = new Button(GameData.backLabel, this, 8001, null);
		// The class and skin buttons are centred horizontally and sit 100 and 140 pixels below the
		// dialog top.
		classButton = new Button("", this, 8002, null, Layout.dialogX + Layout.dialogWidth/2 - Widget.buttonWidth/2, Layout.dialogY + 70 + 30);
		skinButton = new Button("", this, 8003, null, Layout.dialogX + Layout.dialogWidth/2 - Widget.buttonWidth/2, Layout.dialogY + 70 + 70);
		// The right soft command is owned by the name panel while the name row is active;
		// handleInput swaps it out on the class row.
		rightCommand = formPanel.commandButton;
	}

	@Override
	public final void update() {
		super.update();
	}

	@Override
	public final void handleKey(int keyCode) {
		formPanel.handleKey(keyCode);
	}

	@Override
	public final void tick() {
		// Advances a shared scroll counter and wraps it back to 100, for example once it passes
		// 820 on a 240-wide screen.
		if (++Layout.scrollOffset > GameScreen.width * 3 + 100) {
			Layout.scrollOffset = 100;
		}
		// On wide touch screens the three soft commands sit 26 pixels above the bottom, at the
		// centre minus 160, minus 35 and plus 88.
		if (GameScreen.touchScreen && GameScreen.width >= 320) {
			if (leftCommand != null) {
				leftCommand.posX = GameScreen.width/2 - 160;
				leftCommand.posY = GameScreen.height - 26;
			}
			if (centerCommand != null) {
				centerCommand.posX = GameScreen.width/2 - 35;
				centerCommand.posY = GameScreen.height - 26;
			}
			if (rightCommand != null) {
				rightCommand.posX = GameScreen.width/2 + 88;
				rightCommand.posY = GameScreen.height - 26;
			}
		}
		if (skinButton != null) {
			skinButton.trigger();
		}
		if (classButton != null) {
			classButton.trigger();
		}
	}

	@Override
	public final void handleInput() {
		// Row focus moves through GameData.menuItems.length rows and wraps at both ends, while
		// only rows 0 to 2 act on input.
		if (GameScreen.keyPressed[2]) {
			if(--menuRow < 0)
				menuRow = GameData.menuItems.length - 1;
		}
		if (GameScreen.keyPressed[8]) {
			if(++menuRow >= GameData.menuItems.length)
				menuRow = 0;
		}
		if (menuRow == 0) {
			rightCommand = formPanel.commandButton;
			formPanel.handleInput();
		}
		if (menuRow == 1) {
			if(GameScreen.keyPressed[4]) {
				// Class index wraps: stepping back from 0 gives the last class, stepping past the
				// last gives 0.
				if(--classIndex < 0)
					classIndex = GameData.classNames.length - 1;
			}
			if(GameScreen.keyPressed[6]) {
				if(++classIndex > GameData.classNames.length - 1)
					classIndex = 0;
			}
			rightCommand = null;
		}

		if (menuRow == 2) {			
			if(GameScreen.keyPressed[4]) {
				if(--skinIndex < 0)
					skinIndex = GameData.skinNames[0].length - 1;
			}
			if(GameScreen.keyPressed[6]) {
				if(++skinIndex > GameData.skinNames[0].length - 1)
					skinIndex = 0;
			}			
		}
		// Releasing the pointer over the name row area gives that row focus.
		if (GameScreen.pointerReleased
				&& GameScreen.isPointerIn(Layout.dialogX + 5, Layout.dialogY + 65,
						Layout.dialogWidth - 5, Widget.itemHeight)) {
			menuRow = 0;
		}

		super.handleInput();
		
		// The key and pointer flags read above are cleared after the base handling.
		GameScreen.resetKeys();
		GameScreen.resetPointer();
	}

	@Override
	public final void draw(Graphics g) {
		try {

    		GameScreen.paintBackground(g);
			Frames.drawDialog(Layout.dialogX, Layout.dialogY, Layout.dialogWidth,
					Layout.dialogHeight, g);

			// Vertical spacing between the class and skin rows, halved on the small screen.
			int m = 40;
			if (GameScreen.width == 128) {
				m = 20;
			}
				
			// The preview combines three figures: one from the class-and-skin table, and two from
			// the per-class rows, none of them depending on skinIndex.
			int choiceId = choices[classIndex][skinIndex];				
			int classId = classRow[classIndex];
			int skinId = skinRow[classIndex];

            Figure choiceFigure = Layout.figures[choiceId];
            Figure classFigure = Layout.figures[classId];
            Figure skinFigure = Layout.figures[skinId];

            int centerX = GameScreen.width/2;
			int baseY = Layout.dialogY + 50;
			
			// Each sprite uses the part that partOffsets[0][k][0] selects, placed at the screen
			// centre plus the table's x offset and the part's own offset, and at baseY minus the
			// table's y offset plus the part's offset.
			Painter.drawSprite(g, choiceFigure.parts[Offsets.partOffsets[0][0][0]].imageId, 
					centerX + Offsets.partOffsets[0][0][1]
					+ choiceFigure.parts[Offsets.partOffsets[0][0][0]].offsetX, baseY
					- Offsets.partOffsets[0][0][2]
					+ choiceFigure.parts[Offsets.partOffsets[0][0][0]].offsetY, 0, 0);

			Painter.drawSprite(g, classFigure.parts[Offsets.partOffsets[0][1][0]].imageId, 
					centerX + Offsets.partOffsets[0][1][1]
					+ classFigure.parts[Offsets.partOffsets[0][1][0]].offsetX, baseY
					- Offsets.partOffsets[0][1][2]
					+ classFigure.parts[Offsets.partOffsets[0][1][0]].offsetY, 0, 0);

			
			Painter.drawSprite(g, skinFigure.parts[Offsets.partOffsets[0][2][0]].imageId, 
					centerX + Offsets.partOffsets[0][2][1]
					+ skinFigure.parts[Offsets.partOffsets[0][2][0]].offsetX, baseY
					- Offsets.partOffsets[0][2][2]
					+ skinFigure.parts[Offsets.partOffsets[0][2][0]].offsetY, 0, 0);
            
            
			if (!GameScreen.touchScreen) {
				// Only the focused row gets a pair of arrow sprites (id 989) at its left and right
				// edges, y = dialogY + 76 + row * m, raised 5 pixels for rows after the first.
				for (int l = 0; l < GameData.menuItems.length; l++) {
					if (menuRow == l) {
						int off0 = 0;
						if(l > 0)
							off0 = -5;
						Painter.drawSprite(
								g,
								989,
								Layout.dialogX + 10
										+ (GameScreen.frameCount % 7 > 3 ? 1 : 0),
								Layout.dialogY + 76 + l * m + off0,
								2, Colors.highlight);
						Painter
								.drawSprite(
										g,
										989,
										Layout.dialogX
												+ Layout.dialogWidth
												- 15
												- (GameScreen.frameCount % 7 > 3 ? 1
														: 0),
										Layout.dialogY + 76 + l *m + off0 ,
										0, Colors.highlight);
					}
				}
			}
			// Touch screens show the names as button captions; otherwise boxes are drawn, filled
			// with the highlight colour when focused, and the names are written at 66 + m and 66 +
			// 2m below the dialog top.
			if (GameScreen.touchScreen) {
				classButton.caption = GameData.classNames[classIndex];
				classButton.draw(g);
				skinButton.caption = GameData.skinNames[classIndex][skinIndex];
				skinButton.draw(g);

			} else {
				Frames.drawBox(classButton.posX, classButton.posY,
						classButton.width, classButton.height, g);
				if (menuRow == 1) {
					g.setColor(Frames.highlightColor);
					g.fillRect(classButton.posX, classButton.posY,
							classButton.width, classButton.height);
					Frames.drawBox(classButton.posX, classButton.posY,
							classButton.width, classButton.height, g);
				}
		
				Frames.drawBox(skinButton.posX, skinButton.posY, skinButton.width,
						skinButton.height, g);
                if(menuRow == 2) {
                    g.setColor(Frames.highlightColor);
                    g.fillRect(skinButton.posX, skinButton.posY, skinButton.width, skinButton.height);
                    Frames.drawBox(skinButton.posX, skinButton.posY, skinButton.width, skinButton.height, g);
                }				
				Fonts.textFont.drawString(g,
						GameData.classNames[classIndex],
						Layout.dialogX + 85, Layout.dialogY + 66 + m,
						2);
				Fonts.textFont.drawString(g,
						GameData.skinNames[classIndex][skinIndex],
						Layout.dialogX + 85, 
						Layout.dialogY + 66 + (m << 1), 2);

			}
			// Repositioned every frame so the centring follows the panel's current width.
			formPanel.x = Layout.dialogX + Layout.dialogWidth/2 - formPanel.width/2;
			formPanel.y = Layout.dialogY + 62;
			formPanel.hint = GameData.namePrompt;
			formPanel.draw(g);
			super.draw(g);
			g.setColor(0);
		} catch (Exception ex) {
			System.out.println("CreateCharScr.paint(): 0");
			ex.printStackTrace();

		}
	}

	@Override
	public final void handleCommand(int cmd, Object parent) {
		switch (cmd) {
		case 8000:

			// Sends the typed name, the class index and the table value for the chosen class and
			// skin.
			CharacterService.getInstance().createCharacter(formPanel.getText(), classIndex, choices[classIndex][skinIndex]);
			break;
		case 8001:
			// Back returns to the main screen once the login service reports ready, and otherwise
			// cancels the login.
			if (LoginService.getInstance().ready) {
				GameScreen.mainScreen.update();
			} else {
				LoginService.getInstance().cancel();
			}
			break;
		case 8002:
			// A tap focuses the class row and steps the class backwards; for example, from class 0
			// it wraps to the last class.
			focusRow = 1;
			menuRow = 1;

			if (focusRow == menuRow) {
				if (--classIndex < 0) {
					classIndex = GameData.classNames.length - 1;
					return;
				}
			}
			break;
		case 8003:
			// A tap focuses the skin row and steps the skin forwards, wrapping to 0 after the
			// last.
			focusRow = 2;
			menuRow = 2;

			if (focusRow == menuRow) {
				if (++skinIndex > GameData.skinNames[0].length - 1) {
					skinIndex = 0;
					return;
				}
			}
			break;
		}
	}
	
	/**
	 * Drops the instance and the tables; initTables must run again before draw or the create
	 * command, because both index choices.
	 */
	public static void release(){
		instance = null;
        formPanel = null;
        classIndex = 0;
        skinIndex = 0;
        menuRow = 0;
        choices = null;
        classRow = null;
        skinRow = null;
	 }

	/**
	 * Static setup run at class load: requires 19, then fills the lookup tables.
	 */
	public static void cinitclone() {
		Init.require(19);
		initTables();	
	}

	/**
	 * Resets the same static state as release.
	 */
	public static void clears() {
		instance = null;
        formPanel = null;
        classIndex = 0;
        skinIndex = 0;
        menuRow = 0;
        choices = null;
        classRow = null;
        skinRow = null;
	}
}
