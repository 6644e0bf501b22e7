/*
 * Runs a character-creation popup as a singleton whose selection lives in static fields: a class
 * row, a variant column, and a focus row that decides which line takes left and right input.
 * handleInput moves focus and the two indices, wrapping at each end. paint reads them to pick
 * frames from the three image tables and names from the GameData tables. onAction turns button ids
 * 8000 to 8003 into a create call, a login, or a step of one index. The static initializer fills
 * the image tables before any instance exists.
 */
package app.engine;

public final class CharCreateScreen extends BaseScreen implements ActionListener {
    private static CharCreateScreen instance;
    private static ChoiceBox panel;
    /**
     * Index into GameData.classNames and the first dimension of the image tables, which have two
     * rows, so classNames needs at most two entries for paint to index them.
     */
    private static int selectedRow;
    /**
     * Wraps over subClassNames[0].length, so every row of subClassNames and imageIds needs at
     * least that many entries; imageIds rows hold four.
     */
    private static int selectedColumn;
    /**
     * Says which line takes left and right: 0 is the panel, 1 the class row and 2 the variant row;
     * it wraps over GameData.menuItems.length.
     */
    private static int focusRow;
    /**
     * Frame indexes into Layout.frames; the center frame depends on row and column, and the side
     * frames depend only on the row.
     */
    private static int[][] imageIds;
    private static int[] leftIconIds;
    private static int[] rightIconIds;
    private MenuItem nameField;
    private MenuItem detailField;
    /**
     * Set by actions 8002 and 8003 to the same value as focusRow just before they are compared, so
     * the step that follows always runs.
     */
    private int pendingAction = 0;

    static {
        // Runs once at class load, so the image tables are filled before getInstance or paint can
        // use them.
        Static.regClass(23);
        cinitclone();
    }

    /**
     * Row 1 is the starting row because the constructor sets selectedRow to 1; for example, row 1
     * column 0 gives center frame 2, left frame 0 and right frame 1.
     */
    public static void initImageIds() {
        int[][] parsedImages = new int[][]{{11, 26, 27, 28}, {2, 23, 24, 25}};
        imageIds = parsedImages;
        leftIconIds = new int[]{9, 0};
        rightIconIds = new int[]{10, 1};
    }

    public static CharCreateScreen getInstance() {
        // reset and clears set instance back to null, so the next call builds a fresh screen and
        // redoes the layout sizing.
        if (instance == null) {
            instance = new CharCreateScreen();
        }
        return instance;
    }

    public CharCreateScreen() {
        // A 128-wide screen gets a 128x120 popup at the top; any other width gets 170x190,
        // centered horizontally.
        if (GameCanvas.screenWidth == 128) {
            Layout.setSize(128, 120);
            Layout.popupX = (GameCanvas.screenWidth - 128) / 2;
            Layout.popupY = 0;
        } else {
            Layout.setSize(170, 190);
            Layout.popupX = (GameCanvas.screenWidth - 170) / 2;
            // Centers against a height of 220 rather than 190; for example, a 320-high screen
            // gives popupY 50.
            Layout.popupY = (GameCanvas.screenHeight - 220) / 2;
        }
        selectedRow = 1;
        panel = new ChoiceBox();
        panel.label = GameData.charIcon;
        panel.width = 100;
        panel.x = Layout.popupX + 45;
        // Replaces the x set just above by centering the 100-wide panel; with popupX 35 and
        // popupWidth 170, x is 35+85-50=70.
        panel.x = Layout.popupX + Layout.popupWidth / 2 - panel.width / 2;
        panel.y = Layout.popupY + 62;
        if (GameCanvas.screenWidth == 128) {
            // The width shrinks after x was centered for 100, but paint recenters the panel every
            // frame.
            panel.width = 60;
        }
        panel.height = 26;
        panel.enabled = true;
        panel.reset(0);
        selectedRow = 1;
        selectedColumn = 0;
        // These ids come back to onAction: left creates the character and right logs in.
        leftButton = new MenuItem(GameData.labelLeft, this, 8000, null);
        rightButton = new MenuItem(GameData.labelRight, this, 8001, null);
        nameField = new MenuItem("", this, 8002, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.defaultWidth / 2, Layout.popupY + 70 + 30);
        detailField = new MenuItem("", this, 8003, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.defaultWidth / 2, Layout.popupY + 70 + 70);
        // Starts with focusRow 0, so the center soft button is the panel's current item.
        centerButton = panel.current;
    }

    @Override
    public final void update() {
        super.update();
    }

    @Override
    public final void handleKey(int key) {
        // Keys go straight to the panel whatever the focus is; row and index changes come from the
        // keyPressed polling in handleInput.
        panel.handleKey(key);
    }

    @Override
    public final void updateLayout() {
        // Wraps a shared tick back to 100 once it passes three screen widths plus 100; on a
        // 240-wide screen that is after 820.
        if (++Layout.tick > GameCanvas.screenWidth * 3 + 100) {
            Layout.tick = 100;
        }
        if (GameCanvas.touchMode) {
            // Only touch screens at least 320 wide move the three soft buttons to a bar 26 pixels
            // above the bottom edge; both touch and key modes update field hover.
            if (GameCanvas.screenWidth >= 320) {
                if (rightButton != null) {
                    rightButton.x = GameCanvas.screenWidth / 2 - 160;
                    rightButton.y = GameCanvas.screenHeight - 26;
                }
                if (leftButton != null) {
                    leftButton.x = GameCanvas.screenWidth / 2 - 35;
                    leftButton.y = GameCanvas.screenHeight - 26;
                }
                if (centerButton != null) {
                    centerButton.x = GameCanvas.screenWidth / 2 + 88;
                    centerButton.y = GameCanvas.screenHeight - 26;
                }
            }
            if (detailField != null) {
                detailField.updateHover();
            }
            if (nameField != null) {
                nameField.updateHover();
            }
        } else {
            if (detailField != null) {
                detailField.updateHover();
            }
            if (nameField != null) {
                nameField.updateHover();
            }
        }
    }

    @Override
    public final void handleInput() {
        // Entries 2 and 8 move focus up and down with wrap; because && short-circuits, the counter
        // only changes when the key is down.
        if (GameCanvas.keyPressed[2] && --focusRow < 0) {
            focusRow = GameData.menuItems.length - 1;
        }
        if (GameCanvas.keyPressed[8] && ++focusRow >= GameData.menuItems.length) {
            focusRow = 0;
        }
        // While the panel has focus, the center button follows the panel's current item and the
        // panel handles its own input.
        if (focusRow == 0) {
            centerButton = panel.current;
            panel.update();
        }
        if (focusRow == 1) {
            // Entries 4 and 6 step the class with wrap; with two classes, stepping left from 0
            // gives 1.
            if (GameCanvas.keyPressed[4] && --selectedRow < 0) {
                selectedRow = GameData.classNames.length - 1;
            }
            if (GameCanvas.keyPressed[6] && ++selectedRow > GameData.classNames.length - 1) {
                selectedRow = 0;
            }
            // Hides the center button on the class row; on row 2 it keeps whatever value it had
            // last.
            centerButton = null;
        }
        if (focusRow == 2) {
            if (GameCanvas.keyPressed[4] && --selectedColumn < 0) {
                selectedColumn = GameData.subClassNames[0].length - 1;
            }
            if (GameCanvas.keyPressed[6] && ++selectedColumn > GameData.subClassNames[0].length - 1) {
                selectedColumn = 0;
            }
        }
        // A press in the lower part of the popup sends focus back to the panel.
        if (GameCanvas.pressed && GameCanvas.inArea(Layout.popupX + 5, Layout.popupY + 65, Layout.popupWidth - 5, BaseScreen.bottomY)) {
            focusRow = 0;
        }
        super.handleInput();
        // Clears keys after the base class has seen them, so each press counts for one frame only.
        GameCanvas.clearKeys();
        GameCanvas.updateKeys();
    }

    /**
     * Any exception is printed and ends the frame early, so the later layers are skipped for that
     * frame.
     */
    @Override
    public final void paint(Graphics g) {
        try {
            GameCanvas.paintOverlay(g);
            ClipPainter.drawBox(Layout.popupX, Layout.popupY, Layout.popupWidth, Layout.popupHeight, g);
            // Row spacing for the focus arrows and name lines is 40 pixels, or 20 on 128-wide
            // screens.
            int rowHeight = 40;
            if (GameCanvas.screenWidth == 128) {
                rowHeight = 20;
            }
            int centerImageId = imageIds[selectedRow][selectedColumn];
            int leftImageId = leftIconIds[selectedRow];
            int rightImageId = rightIconIds[selectedRow];
            ResourceFrame centerImage = Layout.frames[centerImageId];
            ResourceFrame leftImage = Layout.frames[leftImageId];
            ResourceFrame rightImage = Layout.frames[rightImageId];
            int centerX = GameCanvas.screenWidth / 2;
            int baseY = Layout.popupY + 50;

            // Each slot entry is part index, x offset and upward lift; the chosen part's own
            // offsets are added, and y grows downward from baseY.
            SpriteDrawer.drawSprite(g, centerImage.parts[Constants.SLOT_LAYOUT[0][0][0]].imageId,  centerX + Constants.SLOT_LAYOUT[0][0][1] + centerImage.parts[Constants.SLOT_LAYOUT[0][0][0]].offsetX, baseY - Constants.SLOT_LAYOUT[0][0][2] + centerImage.parts[Constants.SLOT_LAYOUT[0][0][0]].offsetY, 0, 0);
            SpriteDrawer.drawSprite(g, leftImage.parts[Constants.SLOT_LAYOUT[0][1][0]].imageId,   centerX + Constants.SLOT_LAYOUT[0][1][1] + leftImage.parts[Constants.SLOT_LAYOUT[0][1][0]].offsetX,  baseY - Constants.SLOT_LAYOUT[0][1][2] + leftImage.parts[Constants.SLOT_LAYOUT[0][1][0]].offsetY, 0, 0);
            SpriteDrawer.drawSprite(g, rightImage.parts[Constants.SLOT_LAYOUT[0][2][0]].imageId,  centerX + Constants.SLOT_LAYOUT[0][2][1] + rightImage.parts[Constants.SLOT_LAYOUT[0][2][0]].offsetX, baseY - Constants.SLOT_LAYOUT[0][2][2] + rightImage.parts[Constants.SLOT_LAYOUT[0][2][0]].offsetY, 0, 0);

            if (!GameCanvas.touchMode) {
                for (int rowIndex = 0; rowIndex < GameData.menuItems.length; rowIndex++) {
                    if (CharCreateScreen.focusRow == rowIndex) {
                        // Rows after the first draw 5 pixels higher; the arrows move one pixel
                        // inward on 4 of every 7 ticks, when gameTick % 7 is above 3.
                        int offset = rowIndex > 0 ? -5 : 0;
                        SpriteDrawer.drawSprite(g, 989, Layout.popupX + 10 + (GameCanvas.gameTick % 7 > 3 ? 1 : 0), Layout.popupY + 76 + rowIndex * rowHeight + offset, 2, Palette.accent);
                        SpriteDrawer.drawSprite(g, 989, Layout.popupX + Layout.popupWidth - 15 - (GameCanvas.gameTick % 7 > 3 ? 1 : 0), Layout.popupY + 76 + rowIndex * rowHeight + offset, 0, Palette.accent);
                    }
                }
            }

            if (GameCanvas.touchMode) {
                // Touch mode puts the names into the field labels so they draw as tappable
                // buttons.
                nameField.label = GameData.classNames[selectedRow];
                nameField.draw(g);
                detailField.label = GameData.subClassNames[selectedRow][selectedColumn];
                detailField.draw(g);
            } else {
                // Saves the clip so that the focus highlight, clipped to one field, can be undone
                // afterwards.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                ClipPainter.drawHighlight(nameField.x, nameField.y, nameField.width, nameField.height, g);
                if (CharCreateScreen.focusRow == 1) {
                    g.setColor(ClipPainter.highlight);
                    g.clip(nameField.x, nameField.y, nameField.width, nameField.height);
                    ClipPainter.drawHighlight(nameField.x, nameField.y, nameField.width, nameField.height, g);
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                ClipPainter.drawHighlight(detailField.x, detailField.y, detailField.width, detailField.height, g);
                if (CharCreateScreen.focusRow == 2) {
                    g.setColor(ClipPainter.highlight);
                    g.clip(detailField.x, detailField.y, detailField.width, detailField.height);
                    ClipPainter.drawHighlight(detailField.x, detailField.y, detailField.width, detailField.height, g);
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                FontRenderer.medium.draw(g, GameData.classNames[selectedRow], Layout.popupX + 85, Layout.popupY + 66 + rowHeight, 2);
                FontRenderer.medium.draw(g, GameData.subClassNames[selectedRow][selectedColumn], Layout.popupX + 85, Layout.popupY + 66 + (rowHeight << 1), 2);
            }
            // Recenters the panel each frame so it follows the current popup position and width.
            panel.x = Layout.popupX + Layout.popupWidth / 2 - panel.width / 2;
            panel.y = Layout.popupY + 62;
            panel.icon = GameData.charIcon;
            panel.paint(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }

    @Override
    public final void onAction(int actionId, Object data) {
        switch (actionId) {
            case 8000:
                // Passes the panel's selected index, the class row and the shown frame id; row 1
                // column 0 passes 2.
                CharacterManager.getInstance().create(panel.getSelectedIndex(), selectedRow, imageIds[selectedRow][selectedColumn]);
                return;
            case 8001:
                // While a login is already connecting, the current screen is shown again and no
                // second login starts.
                if (LoginManager.getInstance().connecting) {
                    GameCanvas.screen.show();
                    return;
                }
                LoginManager.getInstance().login();
                return;
            case 8002:
                // Tapping the name field focuses row 1 and steps the class back one with wrap.
                pendingAction = 1;
                focusRow = 1;
                if (pendingAction == focusRow && --selectedRow < 0) {
                    selectedRow = GameData.classNames.length - 1;
                    return;
                }
                break;
            case 8003:
                // Tapping the detail field focuses row 2 and steps the variant forward one with
                // wrap.
                pendingAction = 2;
                focusRow = 2;
                if (pendingAction == focusRow && ++selectedColumn > GameData.subClassNames[0].length - 1) {
                    selectedColumn = 0;
                }
                break;
        }
    }

    public static void reset() {
        // Also nulls the image tables, so initImageIds must run again before paint can index them.
        instance = null;
        panel = null;
        selectedRow = 0;
        selectedColumn = 0;
        focusRow = 0;
        imageIds = (int[][]) (int[][]) null;
        leftIconIds = null;
        rightIconIds = null;
    }

    public static void cinitclone() {
        // Called from the static initializer; the image tables are filled after Bootstrap.init.
        Bootstrap.init(19);
        initImageIds();
    }

    public static void clears() {
        // Has the same effect as reset.
        instance = null;
        panel = null;
        selectedRow = 0;
        selectedColumn = 0;
        focusRow = 0;
        imageIds = null;
        leftIconIds = null;
        rightIconIds = null;
    }
}
