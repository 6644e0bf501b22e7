/*
 * A popup for creating a character, with three rows: a name field (a ChoiceBox), a gender choice
 * (rowIndex) and a hair style choice (colIndex). All selection state is static and shared through
 * the single instance from getInstance. In updateKey, keys move focusIndex between the rows and
 * step the focused choice. In update, the touch buttons prev and next fire onAction, which steps
 * the same indexes. paint builds a preview from charOptions[rowIndex][colIndex] and the gender's
 * part frames. The create action passes the name, the gender row and that frame index to
 * CharacterManager. The static block fills the tables when the class loads, and resetState or
 * clears set them back to null.
 */
package app.client2;

public final class CreateCharScreen extends BaseScreen implements ActionListener {
    private static CreateCharScreen instance;
    private static ChoiceBox panel;
    /**
     * The selected gender row. It indexes charOptions, leftPartIds and rightPartIds, which have
     * two rows, and it wraps by the length of GameData.genderNames.
     */
    private static int rowIndex;
    /**
     * The selected hair style column. It wraps by the length of GameData.hairStyleNames[0], while
     * each row of charOptions holds four entries.
     */
    private static int colIndex;
    /**
     * The row that has key focus: 0 is the name field, 1 is gender, 2 is hair style. It wraps by
     * the length of GameData.createCharRows.
     */
    private static int focusIndex;
    /**
     * The frame index for each [gender][hair style] pair. paint uses it for the preview, and the
     * create action sends it.
     */
    private static int[][] charOptions;
    private static int[] leftPartIds;
    private static int[] rightPartIds;
    private Button prevButton;
    private Button nextButton;
    /**
     * Set by the prev and next actions to the row they act on.
     */
    private int mode = 0;

    /**
     * paint and the create action read these tables, so after resetState or clears they are null
     * until this runs again.
     */
    public static void initOptions() {
        charOptions = new int[][]{
                {11, 26, 27, 28},
                {2, 23, 24, 25}
        };
        leftPartIds = new int[]{9, 0};
        rightPartIds = new int[]{10, 1};
    }

    public static CreateCharScreen getInstance() {
        if (instance == null) {
            instance = new CreateCharScreen();
        }
        return instance;
    }

    /**
     * Sizes the popup and places it. On a screen 128 pixels wide it is 128x120 at the top.
     * Otherwise it is 170x190 and centred as if 220 high, so a 240x320 screen gives popupX 35 and
     * popupY 50.
     */
    public CreateCharScreen() {
        if (PointerState.screenWidth == 128) {
            Layout.setPopupSize(128, 120);
            Layout.popupX = (PointerState.screenWidth - 128) / 2;
            Layout.popupY = 0;
        } else {
            Layout.setPopupSize(170, 190);
            Layout.popupX = (PointerState.screenWidth - 170) / 2;
            Layout.popupY = (PointerState.screenHeight - 220) / 2;
        }

        rowIndex = 1;
        panel = new ChoiceBox();
        panel.title = GameData.nameLabel;
        panel.width = 100;
        panel.x = Layout.popupX + 45;
        // Replaces the previous x to centre the panel. The 60-pixel width for small screens is set
        // afterwards, and paint centres the panel again using that width.
        panel.x = Layout.popupX + Layout.popupWidth / 2 - panel.width / 2;
        panel.y = Layout.popupY + 62;
        if (PointerState.screenWidth == 128) {
            panel.width = 60;
        }
        panel.height = 26;
        panel.editable = true;
        panel.setInputMode(0);
        
        rowIndex = 1;
        colIndex = 0;
        // Action ids 8000 to 8003 come back to onAction because this screen is their listener.
        centerButton = new Button(GameData.createLabel, this, 8000, null);
        leftButton = new Button(GameData.backLabel, this, 8001, null);
        // The label starts empty; in touch mode, paint fills in the gender or hair style name
        // before drawing. The buttons are centred 100 and 140 pixels below the popup top.
        prevButton = new Button("", this, 8002, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2, Layout.popupY + 70 + 30);
        nextButton = new Button("", this, 8003, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2, Layout.popupY + 70 + 70);
        rightButton = panel.actionButton;
    }

    @Override
    public final void show() {
        // Picks the starting gender and hair style from the game tick; for example, tick 7 gives
        // row 1 and column 3.
        rowIndex = PointerState.gameTick % 2;
        colIndex = PointerState.gameTick % 4;
        super.show();
    }

    @Override
    public final void keyPressed(int direction) {
        panel.keyPressed(direction);
    }


    @Override
    public final void update() {
        // The counter wraps back to 100 once it passes three screen widths plus 100, for example
        // past 820 on a screen 240 wide.
        Layout.animCounter++;
        if (Layout.animCounter > PointerState.screenWidth * 3 + 100) {
            Layout.animCounter = 100;
        }
        // On touch screens at least 320 wide, the soft buttons sit on a bottom bar 26 pixels from
        // the bottom edge, at the centre minus 160, minus 35 and plus 88.
        if (PointerState.touchMode && PointerState.screenWidth >= 320) {
            if (leftButton != null) {
                leftButton.x = PointerState.screenWidth / 2 - 160;
                leftButton.y = PointerState.screenHeight - 26;
            }
            if (centerButton != null) {
                centerButton.x = PointerState.screenWidth / 2 - 35;
                centerButton.y = PointerState.screenHeight - 26;
            }
            if (rightButton != null) {
                rightButton.x = PointerState.screenWidth / 2 + 88;
                rightButton.y = PointerState.screenHeight - 26;
            }
        }
        // Clicks on the gender and hair style buttons are read here in update, while keys are read
        // in updateKey.
        if (nextButton != null) {
            nextButton.handleClick();
        }
        if (prevButton != null) {
            prevButton.handleClick();
        }
    }

    @Override
    public final void updateKey() {
    		// keys[2] and keys[8] move focus up and down, wrapping at both ends.
    		if (PointerState.keys[2]) {
                if (--focusIndex < 0) {
                    focusIndex = GameData.createCharRows.length - 1;
                }
            }
    		if (PointerState.keys[8]) {
                if (++focusIndex >= GameData.createCharRows.length) {
                    focusIndex = 0;
                }
            }
        
        // With focus on the name field, the field's action button becomes the right soft button
        // and the field takes input.
        if (focusIndex == 0) {
            rightButton = panel.actionButton;
            panel.update();
        }

        if (focusIndex == 1) {
            // keys[4] and keys[6] step the gender back and forward, wrapping at both ends.
            if (PointerState.keys[4]) {
                if (--rowIndex < 0) {
                    rowIndex = GameData.genderNames.length - 1;
                }
            }
            if (PointerState.keys[6]) {
                if (++rowIndex > GameData.genderNames.length - 1) {
                    rowIndex = 0;
                }
            }
            // The gender row shows no right soft button. The hair style row leaves whatever button
            // was set before.
            rightButton = null;
        }
        if (focusIndex == 2) {
            if (PointerState.keys[4]) {
                if (--colIndex < 0) {
                    colIndex = GameData.hairStyleNames[0].length - 1;
                }
            }
            if (PointerState.keys[6]) {
                if (++colIndex > GameData.hairStyleNames[0].length - 1) {
                    colIndex = 0;
                }
            }
        }
        
        // A pointer release over the band of the name field moves focus back to it.
        if (PointerState.pointerReleased && PointerState.isPointerIn(Layout.popupX + 5, Layout.popupY + 65, Layout.popupWidth - 5, itemHeight)) {
            focusIndex = 0;
        }
        // Base handling runs before pointer and key state is cleared, so each input is read once
        // per frame.
        super.updateKey();
        PointerState.resetPointer();
        PointerState.resetKeys();
    }

    @Override
    public final void paint(Graphics g) {
        try {
            PointerState.drawBackground(g);
            ClipPainter.drawPopup(Layout.popupX, Layout.popupY, Layout.popupWidth, Layout.popupHeight, g);
            int yOffset = 40;
            if (PointerState.screenWidth == 128) {
                yOffset = 20;
            }
            // For example, row 1 and column 2 give frame 24, with part frames 0 and 1 for the two
            // sides.
            int currentChar = charOptions[rowIndex][colIndex];
            int leftPartId = leftPartIds[rowIndex];
            int rightPartId = rightPartIds[rowIndex];

            ResourceFrame leftFrame = Layout.frames[currentChar];
            ResourceFrame centerFrame = Layout.frames[leftPartId];
            ResourceFrame rightFrame = Layout.frames[rightPartId];

            int centerX = PointerState.screenWidth / 2;
            int centerY = Layout.popupY + 50;
            // Each entry partPositions[0][n] holds a part index, an x offset and a y offset. The x
            // offset is added to centerX and the y offset is subtracted from centerY, and then the
            // part's own dx and dy are added.
            SpriteDrawer.drawSprite(g, leftFrame.parts[ConstantsResource.partPositions[0][0][0]].id, centerX + ConstantsResource.partPositions[0][0][1] + leftFrame.parts[ConstantsResource.partPositions[0][0][0]].dx,
                    centerY - ConstantsResource.partPositions[0][0][2] + leftFrame.parts[ConstantsResource.partPositions[0][0][0]].dy, 0, 0);
            SpriteDrawer.drawSprite(g, centerFrame.parts[ConstantsResource.partPositions[0][1][0]].id, centerX + ConstantsResource.partPositions[0][1][1] + centerFrame.parts[ConstantsResource.partPositions[0][1][0]].dx,
                    centerY - ConstantsResource.partPositions[0][1][2] + centerFrame.parts[ConstantsResource.partPositions[0][1][0]].dy, 0, 0);
            SpriteDrawer.drawSprite(g, rightFrame.parts[ConstantsResource.partPositions[0][2][0]].id, centerX + ConstantsResource.partPositions[0][2][1] + rightFrame.parts[ConstantsResource.partPositions[0][2][0]].dx,
                    centerY - ConstantsResource.partPositions[0][2][2] + rightFrame.parts[ConstantsResource.partPositions[0][2][0]].dy, 0, 0);

            if (!PointerState.touchMode) {
                for (int i = 0; i < GameData.createCharRows.length; i++) {
                    if (focusIndex == i) {
                        // Arrows are drawn on both sides of the focused row. Rows after the first
                        // are raised by 5 pixels, and the arrows shift by one pixel whenever tick
                        // % 7 is above 3.
                        int yMod = (i > 0) ? -5 : 0;
                        SpriteDrawer.drawSprite(g, 989, Layout.popupX + 10 + (PointerState.gameTick % 7 > 3 ? 1 : 0), Layout.popupY + 76 + i * yOffset + yMod, 2, Palette.centerAnchor);
                        SpriteDrawer.drawSprite(g, 989, Layout.popupX + Layout.popupWidth - 15 - (PointerState.gameTick % 7 > 3 ? 1 : 0), Layout.popupY + 76 + i * yOffset + yMod, 0, Palette.centerAnchor);
                    }
                }
            }

            // The button labels are set every frame from the current selection, so the buttons
            // always show it.
            if (PointerState.touchMode) {
                prevButton.label = GameData.genderNames[rowIndex];
                prevButton.paint(g);

                nextButton.label = GameData.hairStyleNames[rowIndex][colIndex];
                nextButton.paint(g);
            } else {
                // In key mode, each choice is drawn as a box that is filled with the focus colour
                // when focused. Its text is drawn one and two yOffsets below the popup's text
                // line.
                ClipPainter.drawBox(prevButton.x, prevButton.y, prevButton.width, prevButton.height, g);
                if (focusIndex == 1) {
                    g.setColor(ClipPainter.focusColor);
                    g.fillRect(prevButton.x, prevButton.y, prevButton.width, prevButton.height);
                    ClipPainter.drawBox(prevButton.x, prevButton.y, prevButton.width, prevButton.height, g);
                }

                ClipPainter.drawBox(nextButton.x, nextButton.y, nextButton.width, nextButton.height, g);
                if (focusIndex == 2) {
                    g.setColor(ClipPainter.focusColor);
                    g.fillRect(nextButton.x, nextButton.y, nextButton.width, nextButton.height);
                    ClipPainter.drawBox(nextButton.x, nextButton.y, nextButton.width, nextButton.height, g);
                }

                FontRenderer.labelFont.drawString(g, GameData.genderNames[rowIndex], Layout.popupX + 85, Layout.popupY + 66 + yOffset, 2);
                FontRenderer.labelFont.drawString(g, GameData.hairStyleNames[rowIndex][colIndex], Layout.popupX + 85, Layout.popupY + 66 + (yOffset << 1), 2);
            }

            // Centred again every frame using the panel's current width.
            panel.x = Layout.popupX + Layout.popupWidth / 2 - panel.width / 2;
            panel.y = Layout.popupY + 62;
            panel.caption = GameData.nameLabel;
            panel.paint(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }

    @Override
    public final void onAction(int actionId, Object data) { switch (actionId) {
        // mode is set equal to focusIndex just before the comparison, so this case always steps
        // the gender back, wrapping at the start.
        case 8002:
            mode = 1;
            focusIndex = 1;
            if (mode == focusIndex) {
                if (--rowIndex < 0) {
                    rowIndex = GameData.genderNames.length - 1;
                }
            }
            break;
        // This case always steps the hair style forward, wrapping at the end.
        case 8003:
            mode = 2;
            focusIndex = 2;
            if (mode == focusIndex) {
                if (++colIndex > GameData.hairStyleNames[0].length - 1) {
                    colIndex = 0;
                }
            }
            break;
        case 8000:
            // Sends the text of the name field, the gender row and the frame index for the chosen
            // pair.
            CharacterManager.getInstance().createCharacter(panel.getText(), rowIndex, charOptions[rowIndex][colIndex]);
            break;
        case 8001:
            // Back returns to the menu screen when the login manager is active, and otherwise
            // shows the login screen.
            if (LoginManager.getInstance().active) {
                PointerState.menuScreen.show();
            } else {
                LoginManager.getInstance().show();
            }
            break;
    }
    }

    /**
     * Sets every static field to null or zero, including the instance, so the next getInstance
     * builds a new screen. clears does the same.
     */
    public static void resetState() {
        panel = null;
        rowIndex = 0;
        colIndex = 0;
        focusIndex = 0;
        charOptions = null;
        leftPartIds = null;
        rightPartIds = null;
        CreateCharScreen.instance = null;
    }

    public static void cinitclone() {

        Bootstrap.load(19);
        CreateCharScreen.initOptions();
    }
    public static void clears(){
        panel = null;
        rowIndex = 0;
        colIndex = 0;
        focusIndex = 0;
        charOptions = null;
        leftPartIds = null;
        rightPartIds = null;
        CreateCharScreen.instance = null;
    }

    static {
    // Runs when the class loads: it calls Static.regClass(23), then Bootstrap.load(19), then fills
    // the option tables.
    Static.regClass(23);
    CreateCharScreen.cinitclone();
    }

}
