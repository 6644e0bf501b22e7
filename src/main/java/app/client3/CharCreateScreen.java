/*
 * Runs a character-creation popup with a name entry box, a class row and a style row, above a
 * preview of the character built from three frame resources. Key presses move a static focus row
 * (0 name, 1 class, 2 style) and cycle the class and style indices with wraparound. On touch
 * screens, two on-screen buttons do the cycling instead. The indices select entries in partTable,
 * bodyIds and handIds, which the static initializer fills through cinitclone and initTables.
 * Command 8000 hands the name, class and chosen part id to CharacterManager, and command 8001
 * leaves the screen.
 */
package app.client3;

public final class CharCreateScreen extends BaseScreen implements ActionListener {
    /**
     * Single shared screen built lazily by getInstance; resetStatics and clears set it back to
     * null.
     */
    private static CharCreateScreen instance;
    private static ChoiceBox panel;
    /**
     * Row selector for partTable, bodyIds and handIds; the constructor sets it to 1 and
     * resetStatics sets it to 0.
     */
    private static int classIndex;
    private static int styleIndex;
    /**
     * Focused row: 0 is the name panel, 1 the class row, 2 the style row. It is static, so a new
     * instance keeps the previous focus.
     */
    private static int focusRow ;
    /**
     * partTable[class][style] is both the frame drawn as the style layer and the part id sent on
     * create; for example class 1, style 2 gives 24.
     */
    private static int[][] partTable;
    private static int[] bodyIds;
    private static int[] handIds;

    private MenuItem classButton;
    private MenuItem styleButton;
    /**
     * Set by onAction just before it is compared with focusRow.
     */
    private int pendingRow = 0;

    /**
     * Runs from cinitclone in the static initializer. bodyIds and handIds hold one frame id per
     * class, in the same order as the rows of partTable.
     */
    public static void initTables() {
        partTable = new int[][] {
            {11, 26, 27, 28},
            {2, 23, 24, 25},
        };
        bodyIds = new int[] { 9, 0 };
        handIds = new int[] { 10, 1 };
    }

    /**
     * After resetStatics or clears, the next call builds a new screen, and its constructor resets
     * classIndex to 1 and styleIndex to 0.
     */
    public static CharCreateScreen getInstance() {
        if (instance == null) {
            instance = new CharCreateScreen();
        }
        return instance;
    }

    public CharCreateScreen() {

    	// Screens 128 wide get a 128x120 popup pinned to the top. Others get 170x190, centred
    	// horizontally and placed against a 220 px height; for a 240x320 screen that is popupX 35
    	// and popupY 50.
    	if (PointerState.screenWidth == 128) {
    		 Layout.setPopupSize(128, 120);
                Layout.popupX = (PointerState.screenWidth - 128)/2;
                Layout.popupY = 0;
            } else {
        Layout.setPopupSize(170, 190);
        Layout.popupX = (PointerState.screenWidth - 170)/2;
        Layout.popupY = (PointerState.screenHeight-220)/2;
        }
        classIndex = 1;

        panel = new ChoiceBox();
        panel.title = GameData.nameLabel;
        panel.width = 100;
        panel.x = Layout.popupX +45;
        // Centres the 100 px panel on the popup; with popupWidth 170 it lands at popupX + 35.
        panel.x = Layout.popupX + Layout.popupWidth / 2 - panel.width / 2;
        panel.y = Layout.popupY+62;
        if (PointerState.screenWidth == 128) {
        	 // The narrower width is applied after x was computed from 100, but paint recomputes x
        	 // from the current width on every frame.
        	 panel.width = 60;
        }
        panel.height = 26;
        panel.enabled = true;
        panel.setInputMode(0);

        classIndex = 1;
        styleIndex = 0;

        // Both commands report to this screen's onAction under their ids.
        centerCommand = new MenuItem(GameData.createLabel, this, 8000, null);
        leftCommand = new MenuItem(GameData.backLabel, this, 8001, null);

        // Both buttons are centred on the popup and sit 40 px apart; their labels stay empty until
        // paint fills them on touch screens.
        classButton = new MenuItem(
            "",
			this,
            8002,
            null,
            Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2,
            Layout.popupY + 70 +30
        );
        styleButton = new MenuItem(
            "",
			this,
            8003,
            null,
            Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2,
            Layout.popupY + 70 +70
        );
        // While the name row has focus, the right soft command is the panel's own command.
        rightCommand = panel.command;

    }

    @Override
    public final void update() {
        super.update() ;
    }

    @Override
    public final void handleKey(int keyCode) {
        // Raw key codes go only to the name panel; row and index changes are read from
        // PointerState.keyPressed in handleInput.
        panel.onKey(keyCode);
    }

    @Override
    public final void animate() {
        // The counter wraps back to 100 once it passes three screen widths plus 100; for a
        // 240-wide screen it resets after 820.
        Layout.animCounter ++;
        if (Layout.animCounter > PointerState.screenWidth * 3 + 100) {
            Layout.animCounter = 100;
        }

        // On touch screens at least 320 wide, the three soft commands are lined up 26 px above the
        // bottom, placed relative to the screen centre.
        if (PointerState.touchScreen && PointerState.screenWidth >= 320) {
            if (leftCommand != null) {
                leftCommand.x = PointerState.screenWidth/2 - 160;
                leftCommand.y = PointerState.screenHeight - 26;
            }
            if (centerCommand!= null) {
                centerCommand.x = PointerState.screenWidth/2 - 35;
                centerCommand.y = PointerState.screenHeight - 26;
            }
            if (rightCommand != null) {
                rightCommand.x = PointerState.screenWidth/2 + 88;
                rightCommand.y = PointerState.screenHeight - 26;
            }
        }

        // Each button checks the pointer here and, when tapped, fires onAction with 8003 or 8002.
        if (styleButton != null) {
            styleButton.update();
        }
        if (classButton != null) {
            classButton.update();
        }

    }

    @Override
    public final void handleInput() {
        // Key slot 2 moves focus to the previous row and slot 8 to the next, wrapping across
        // GameData.menuRows.length rows.
        if (PointerState.keyPressed[2]) {
            focusRow -= 1;
            if (focusRow < 0) {
                focusRow = GameData.menuRows.length - 1;
            }
        }
        if (PointerState.keyPressed[8]) {
            focusRow += 1;
            if (focusRow >= GameData.menuRows.length) {
                focusRow = 0;
            }
        }
        // Row 0 restores the panel command and lets the panel process input. Row 1 clears
        // rightCommand, and row 2 leaves it as it already is.
        if (focusRow == 0) {
            rightCommand = panel.command;

            panel.update();
        }
        if (focusRow == 1) {
            // Slots 4 and 6 step the class back and forward; with two class names, stepping back
            // from 0 gives 1.
            if (PointerState.keyPressed[4]) {
                classIndex -= 1;
                if (classIndex < 0) {
                    classIndex = GameData.classNames.length - 1;
                }
            }
            if (PointerState.keyPressed[6]) {
                classIndex += 1;
                if (classIndex > GameData.classNames.length - 1) {
                    classIndex = 0;
                }
            }
            rightCommand = null;
        }
        if (focusRow == 2) {
            if (PointerState.keyPressed[4]) {
                styleIndex -= 1;
                if (styleIndex < 0) {
                    // The style count comes from styleNames[0] whatever the current class is.
                    styleIndex = GameData.styleNames[0].length - 1;
                }
            }
            if (PointerState.keyPressed[6]) {
                styleIndex += 1;
                if (styleIndex > GameData.styleNames[0].length - 1) {
                    styleIndex = 0;
                }
            }
        }

        // A tap inside the band that starts at popupY + 65 puts focus back on the name row.
        if (PointerState.pointerClick
            && PointerState.isPointerIn(
                Layout.popupX + 5,
                Layout.popupY + 65,
                Layout.popupWidth - 5,
                BaseScreen.rowHeight
            )) {
            focusRow = 0;
        }
        // The base class sees this frame's keys first. Both key and pointer state are then cleared
        // so that each press is handled once.
        super.handleInput() ;
        PointerState.clearKeys();
        PointerState.clearPointer();
    }

    @Override
    public final void paint(Graphics g) {
        try {
            // Drawing order sets layering: background, popup frame, preview, focus arrows, class
            // and style rows, name panel, then the base commands on top.
            PointerState.paintBackground(g);
            ClipPainter.paintFrame(Layout.popupX, Layout.popupY, Layout.popupWidth, Layout.popupHeight, g);

            int dy = 0;
            // Row spacing for the arrows and texts; row i has its arrows at popupY + 76 + i *
            // distance.
            int distance = 40;
              if (PointerState.screenWidth == 128) {
            	  distance = 20;
              }
            // Each layer is drawn at the screen centre and popupY + 50. It is shifted by
            // partLayout[0][k], which gives the part index, an x offset and a y offset that is
            // subtracted, plus that part's own dx and dy.
            int partId = partTable[classIndex][styleIndex];
            int bodyId = bodyIds[classIndex];
            int handId = handIds[classIndex];
            ResourceFrame part3 = Layout.frames[partId];
            ResourceFrame part4 = Layout.frames[bodyId];
            ResourceFrame part5 = Layout.frames[handId];
            int x2 = PointerState.screenWidth / 2;
            int y2 = Layout.popupY + 50;

            Graphics cg = g;

            // The style part is drawn first, then the body, then the hand, so each covers the one
            // before.
            SpriteDrawer.draw(
                cg,
                part3.parts[Constants.partLayout[0][0][0]].imageId,
                x2 + Constants.partLayout[0][0][1] + part3.parts[Constants.partLayout[0][0][0]].dx,
                y2 - Constants.partLayout[0][0][2] + part3.parts[Constants.partLayout[0][0][0]].dy,
                0,
                0
            );
            SpriteDrawer.draw(
                cg,
                part4.parts[Constants.partLayout[0][1][0]].imageId,
                x2 + Constants.partLayout[0][1][1] + part4.parts[Constants.partLayout[0][1][0]].dx,
                y2 - Constants.partLayout[0][1][2] + part4.parts[Constants.partLayout[0][1][0]].dy,
                0,
                0
            );
            SpriteDrawer.draw(
                cg,
                part5.parts[Constants.partLayout[0][2][0]].imageId,
                x2 + Constants.partLayout[0][2][1] + part5.parts[Constants.partLayout[0][2][0]].dx,
                y2 - Constants.partLayout[0][2][2] + part5.parts[Constants.partLayout[0][2][0]].dy,
                0,
                0
            );


            // On key devices, a pair of sprite 989 arrows flanks the focused row. They shift 1 px
            // on ticks where tick % 7 is 4, 5 or 6, and rows below the first are raised by 5 px.
            if (!PointerState.touchScreen) {
                for (int i = 0; i < GameData.menuRows.length; i++) {
                    if (CharCreateScreen.focusRow == i) {
                     	dy = 0;
                        if (i > 0) {
                            	dy = -5;
                            }
                        SpriteDrawer.draw(
                            g,
                            989,
                            Layout.popupX + 10 + (PointerState.tick % 7 > 3 ? 1 : 0),
                            Layout.popupY + 76 + i * distance + dy,
                            2,
                            Palette.arrowAnchor
                        );
                        SpriteDrawer.draw(
                            g,
                            989,
                            Layout.popupX + Layout.popupWidth - 15 - (PointerState.tick % 7 > 3 ? 1 : 0),
                            Layout.popupY + 76 + i * distance + dy,
                            0,
                            Palette.arrowAnchor
                        );
                    }
                }
            }

            // On touch screens, the current names are written into the button labels each frame
            // before painting.
            if (PointerState.touchScreen) {
                classButton.label = GameData.classNames[classIndex];
                classButton.paint(g);
                styleButton.label = GameData.styleNames[classIndex][styleIndex];
                styleButton.paint(g);
            } else {
                // The focused row's box is filled with the highlight colour, and its outline is
                // drawn again over the fill.
                ClipPainter.paintBox(classButton.x, classButton.y, classButton.width, classButton.height, g);
                if (CharCreateScreen.focusRow == 1) {
                    g.setColor(ClipPainter.highlightColor);
                    g.fillRect(classButton.x, classButton.y, classButton.width, classButton.height);
                    ClipPainter.paintBox(classButton.x, classButton.y, classButton.width, classButton.height, g);
                }

                ClipPainter.paintBox(styleButton.x, styleButton.y, styleButton.width, styleButton.height, g);
                if (CharCreateScreen.focusRow == 2) {
                    g.setColor(ClipPainter.highlightColor);
                    g.fillRect(styleButton.x, styleButton.y, styleButton.width, styleButton.height);
                    ClipPainter.paintBox(styleButton.x, styleButton.y, styleButton.width, styleButton.height, g);
                }

                // Class and style texts sit one and two row spacings below popupY + 66; with
                // distance 40 they are at popupY + 106 and popupY + 146.
                FontRenderer.labelFont.drawString(
                    g,
                    GameData.classNames[classIndex],
                    Layout.popupX + 85,
                    Layout.popupY + 66+distance,
                    2
                );
                FontRenderer.labelFont.drawString(
                    g,
                    GameData.styleNames[classIndex][styleIndex],
                    Layout.popupX + 85,
                    Layout.popupY + 66 + distance* 2,
                    2
                );
            }

            // The panel is repositioned each frame from the current popup position and panel
            // width.
            panel.x = Layout.popupX + Layout.popupWidth / 2 - panel.width / 2;
            panel.y = Layout.popupY+62;
            panel.caption = GameData.nameLabel;
            panel.paint(g);
            super.paint(g) ;
            g.setColor(0);
        } catch (Exception ex) {
        	   System.out.println("CreateCharScr.paint(): 0");
           ex.printStackTrace();
        }
    }

    @Override
    public final void onAction(int id, Object data) {
        switch (id) {
            case 8000:
                // The third argument is the partTable entry for the selection, not the raw style
                // index.
                CharacterManager.getInstance().createCharacter(panel.getText(), classIndex, partTable[classIndex][styleIndex]);
                break;
        case 8001:
                // When logged in, back updates the main screen; otherwise it shows the login
                // screen.
                if (LoginManager.getInstance().loggedIn) {
                    PointerState.mainScreen.update();
                } else {
                    LoginManager.getInstance().show();
                }
                break;
            case 8002:
                // Tapping the class button focuses row 1 and steps the class back by one with
                // wraparound, as key slot 4 does.
                pendingRow = 1;
                focusRow = 1;
                if (pendingRow == focusRow) {
                    classIndex -= 1;
                    if (classIndex < 0) {
                        classIndex = GameData.classNames.length - 1;
                    }
                }
                break;
            case 8003:
                pendingRow = 2;
                focusRow = 2;
                // Tapping the style button focuses row 2 and steps the style forward by one,
                // wrapping on the length of styleNames[0].
                if (pendingRow == focusRow) {
                    styleIndex += 1;
                    if (styleIndex > GameData.styleNames[0].length - 1) {
                        styleIndex = 0;
                    }
                }
                break;
        }
    }

	
	
	/**
	 * After this or clears, initTables must run again before paint or create, since both index
	 * partTable, bodyIds and handIds.
	 */
	public static void resetStatics() {
		instance = null;
		panel = null;
		classIndex = 0;
		styleIndex = 0;
		focusRow = 0;
		partTable = null;
		bodyIds = null;
		handIds = null;
	}
	static {
		// The class is registered under 23 when it loads; cinitclone then calls
		// Bootstrap.require(19) and builds the tables before any instance exists.
		Static.regClass(23);
		cinitclone();
	}
	
	public static void cinitclone() {
		Bootstrap.require(19);
		initTables();
	}
	
	public static void clears() {
		instance = null;
		panel = null;
		classIndex = 0;
		styleIndex = 0;
		focusRow = 0;
		partTable = null;
		bodyIds = null;
		handIds = null;
	}
}
