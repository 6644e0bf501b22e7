/*
 * Builds the character-creation screen: a name text box, two choices that cycle (a head type and a
 * body variant), and a live preview of the combined sprite. The selections live in static fields
 * shared with the single instance. show() seeds them, updateKeys() and the tap handlers in
 * onCommand() change them, and paint() reads them to pick preview frames and labels. The static
 * initializer fills the part tables before any instance exists. The create command passes the
 * typed name, the head index and the part id looked up from those tables to CharacterManager.
 */
package app.widget;

public final class CharCreateScreen extends BaseScreen implements ActionListener {
    private static CharCreateScreen instance;
    private static ChoiceBox form;
    private static int headIndex;
    private static int bodyIndex;
    private static int focusIndex;
    /**
     * Rows are indexed by headIndex and columns by bodyIndex. Each cell is the part-frame id used
     * both for the preview and as the created character's part, so headIndex must stay within 0..1
     * and bodyIndex within 0..3.
     */
    private static int[][] partTable;
    /**
     * Per head type, these hold the part-frame ids drawn beside the main part in the preview; both
     * arrays are indexed by headIndex like the rows of partTable.
     */
    private static int[] leftPartIndex;
    private static int[] rightPartIndex;
    private MenuCommand nameItem;
    private MenuCommand valueItem;
    /**
     * Set to the focus row a tap targets just before the comparison in onCommand, so that
     * comparison holds for both tap commands.
     */
    private int focusState;

    public static void initPartTable() {
        // Example: headIndex 1 with bodyIndex 2 selects part 24 with side parts 0 and 1, while
        // headIndex 0 with bodyIndex 0 selects part 11 with side parts 9 and 10.
        CharCreateScreen.partTable = new int[][]{{11, 26, 27, 28}, {2, 23, 24, 25}};
        CharCreateScreen.leftPartIndex = new int[]{9, 0};
        CharCreateScreen.rightPartIndex = new int[]{10, 1};
    }

    public static CharCreateScreen getInstance() {
        // The instance is created lazily on the first call; resetStatics() or clears() drop it, so
        // the next call builds a fresh screen.
        if (CharCreateScreen.instance == null) {
            CharCreateScreen.instance = new CharCreateScreen();
        }
        return CharCreateScreen.instance;
    }

    public CharCreateScreen() {
        this.focusState = 0;
        // A 128-pixel-wide screen gets a small panel pinned to the top. Other screens get a
        // 170x190 panel centred horizontally, with the vertical offset computed against 220 rather
        // than the panel height. Example: a 240x320 screen gives panelX 35 and panelY 50.
        if (PointerState.screenWidth == 128) {
            Layout.setPanelSize(128, 120);
            Layout.panelX = (PointerState.screenWidth - 128) / 2;
            Layout.panelY = 0;
        } else {
            Layout.setPanelSize(170, 190);
            Layout.panelX = (PointerState.screenWidth - 170) / 2;
            Layout.panelY = (PointerState.screenHeight - 220) / 2;
        }
        CharCreateScreen.headIndex = 1;
        (CharCreateScreen.form = new ChoiceBox()).label = GameData.nameLabel;
        CharCreateScreen.form.width = 100;
        CharCreateScreen.form.x = Layout.panelX + 45;
        // Centres the text box in the panel using its 100-pixel width. On 128-wide screens the
        // width shrinks to 60 below, and paint() recomputes x each frame with the current width.
        CharCreateScreen.form.x = Layout.panelX + Layout.panelWidth / 2 - CharCreateScreen.form.width / 2;
        CharCreateScreen.form.y = Layout.panelY + 62;
        if (PointerState.screenWidth == 128) {
            CharCreateScreen.form.width = 60;
        }
        CharCreateScreen.form.height = 26;
        CharCreateScreen.form.focused = true;
        CharCreateScreen.form.setInputMode(0);
        CharCreateScreen.headIndex = 1;
        CharCreateScreen.bodyIndex = 0;
        this.centerCommand = new MenuCommand(GameData.createLabel, this,8000,null);
        this.leftCommand = new MenuCommand(GameData.backLabel, this,8001,null);
        // Tap targets for the head and body choices, centred and stacked 40 pixels apart below the
        // name box; handlePress fires them only because their x and y are positive.
        this.nameItem = new MenuCommand("", this, 8002,null, Layout.panelX + Layout.panelWidth / 2 - BaseScreen.buttonWidth / 2, Layout.panelY + 70 + 30);
        this.valueItem = new MenuCommand("", this, 8003,null, Layout.panelX + Layout.panelWidth / 2 - BaseScreen.buttonWidth / 2, Layout.panelY + 70 + 70);
        // The right soft command starts as the text box's own command, matching focus row 0.
        this.rightCommand = CharCreateScreen.form.command;
    }

    @Override
    public final void show() {
        // Each time the screen opens, the preview is seeded with a selection taken from the frame
        // counter. For example, frameCount 7 gives head 1 and body 3, both within the range of
        // partTable.
        CharCreateScreen.headIndex = PointerState.frameCount % 2;
        CharCreateScreen.bodyIndex = PointerState.frameCount % 4;
        super.show();
    }

    @Override
    public final void keyPressed(final int key) {
        // Raw key presses go straight to the text box, whichever row has focus.
        CharCreateScreen.form.keyPressed(key);
    }

    @Override
    public final void update() {
        // Advances the shared background scroll by one each frame and wraps it back to 100 once it
        // passes three screen widths plus 100, e.g. past 820 on a 240-wide screen.
        if (++Layout.scrollX > PointerState.screenWidth * 3 + 100) {
            Layout.scrollX = 100;
        }
        // On wide touch screens the three soft commands are laid out in a row 26 pixels above the
        // bottom edge, each offset from the screen centre.
        if (PointerState.touchEnabled && PointerState.screenWidth >= 320) {
            if (this.leftCommand != null) {
                this.leftCommand.x = PointerState.screenWidth / 2 - 160;
                this.leftCommand.y = PointerState.screenHeight - 26;
            }
            if (this.centerCommand != null) {
                this.centerCommand.x = PointerState.screenWidth / 2 - 35;
                this.centerCommand.y = PointerState.screenHeight - 26;
            }
            if (this.rightCommand != null) {
                this.rightCommand.x = PointerState.screenWidth / 2 + 88;
                this.rightCommand.y = PointerState.screenHeight - 26;
            }
        }
        // Polls the two choice buttons, so a tap on either runs onCommand with 8003 or 8002.
        if (this.valueItem != null) {
            this.valueItem.handlePress();
        }
        if (this.nameItem != null) {
            this.nameItem.handlePress();
        }
    }

    @Override
    public final void updateKeys() {
        // Key slots 2 and 8 move focus up and down through the createCharItems rows, wrapping at
        // both ends.
        if (PointerState.keysPressed[2] && --CharCreateScreen.focusIndex < 0) {
            CharCreateScreen.focusIndex = GameData.createCharItems.length - 1;
        }
        if (PointerState.keysPressed[8] && ++CharCreateScreen.focusIndex >= GameData.createCharItems.length) {
            CharCreateScreen.focusIndex = 0;
        }
        // Only the name row puts the text box's command on the right soft key and lets the box
        // process input.
        if (CharCreateScreen.focusIndex == 0) {
            this.rightCommand = CharCreateScreen.form.command;
            CharCreateScreen.form.update();
        }
        if (CharCreateScreen.focusIndex == 1) {
            // Key slots 4 and 6 cycle the head type backwards and forwards, wrapping over
            // headNames.
            if (PointerState.keysPressed[4] && --CharCreateScreen.headIndex < 0) {
                CharCreateScreen.headIndex = GameData.headNames.length - 1;
            }
            if (PointerState.keysPressed[6] && ++CharCreateScreen.headIndex > GameData.headNames.length - 1) {
                CharCreateScreen.headIndex = 0;
            }
            // Clearing the right command hides it while the head row has focus; the body row
            // leaves whatever command was last set.
            this.rightCommand = null;
        }
        if (CharCreateScreen.focusIndex == 2) {
            if (PointerState.keysPressed[4] && --CharCreateScreen.bodyIndex < 0) {
                // Wraps using the length of the first bodyNames row, so every head type is treated
                // as offering the same number of bodies.
                CharCreateScreen.bodyIndex = GameData.bodyNames[0].length - 1;
            }
            if (PointerState.keysPressed[6] && ++CharCreateScreen.bodyIndex > GameData.bodyNames[0].length - 1) {
                CharCreateScreen.bodyIndex = 0;
            }
        }
        // A pointer release over the text box row moves focus back to the name field.
        if (PointerState.pointerUp && PointerState.isPointerIn(Layout.panelX + 5, Layout.panelY + 65, Layout.panelWidth - 5, BaseScreen.rowHeight)) {
            CharCreateScreen.focusIndex = 0;
        }
        super.updateKeys();
        // Key and pointer state are cleared after the base handling so that each press is acted on
        // only once.
        PointerState.clearKeys();
        PointerState.clearPointer();
    }

    @Override
    public final void paint(final Graphics g) {
        try {
            PointerState.paintBackground(g);
            ClipPainter.paintPanel(Layout.panelX, Layout.panelY, Layout.panelWidth, Layout.panelHeight, g);
            int y = 40;
            if (PointerState.screenWidth == 128) {
                y = 20;
            }
            // The preview combines the body part from partTable with the two side parts for the
            // head type; e.g. head 0 with body 3 draws parts 28, 9 and 10.
            final int row = CharCreateScreen.partTable[CharCreateScreen.headIndex][CharCreateScreen.bodyIndex];
            final int l = CharCreateScreen.leftPartIndex[CharCreateScreen.headIndex];
            final int r = CharCreateScreen.rightPartIndex[CharCreateScreen.headIndex];
            final ResourceFrame rowPart = Layout.partFrames[row];
            final ResourceFrame lPart = Layout.partFrames[l];
            final ResourceFrame rPart = Layout.partFrames[r];
            final int centerX = PointerState.screenWidth / 2;
            final int baseY = Layout.panelY + 50;
            // Each charPartOffsets entry gives a frame index, an x offset from the screen centre,
            // and a height that is subtracted from baseY. The frame's own offsets are then added
            // on top.
            SpriteDrawer.draw(g, rowPart.frames[Constants.charPartOffsets[0][0][0]].imageId, centerX + Constants.charPartOffsets[0][0][1] + rowPart.frames[Constants.charPartOffsets[0][0][0]].offsetX, baseY - Constants.charPartOffsets[0][0][2] + rowPart.frames[Constants.charPartOffsets[0][0][0]].offsetY, 0, 0);
            SpriteDrawer.draw(g, lPart.frames[Constants.charPartOffsets[0][1][0]].imageId, centerX + Constants.charPartOffsets[0][1][1] + lPart.frames[Constants.charPartOffsets[0][1][0]].offsetX, baseY - Constants.charPartOffsets[0][1][2] + lPart.frames[Constants.charPartOffsets[0][1][0]].offsetY, 0, 0);
            SpriteDrawer.draw(g, rPart.frames[Constants.charPartOffsets[0][2][0]].imageId, centerX + Constants.charPartOffsets[0][2][1] + rPart.frames[Constants.charPartOffsets[0][2][0]].offsetX, baseY - Constants.charPartOffsets[0][2][2] + rPart.frames[Constants.charPartOffsets[0][2][0]].offsetY, 0, 0);
            if (!PointerState.touchEnabled) {
                for (int i = 0; i < GameData.createCharItems.length; ++i) {
                    if (CharCreateScreen.focusIndex == i) {
                        // On key devices two sprite markers flank the focused row and shift 1
                        // pixel when frameCount % 7 is 4 to 6, so they bob. Rows after the first
                        // are lifted 5 pixels; e.g. row 1 with spacing 40 sits at panelY + 111.
                        final int addY = (i > 0) ? -5 : 0;
                        SpriteDrawer.draw(g, 989, Layout.panelX + 10 + ((PointerState.frameCount % 7 > 3) ? 1 : 0), Layout.panelY + 76 + i * y + addY, 2, Palette.anchorCenter);
                        SpriteDrawer.draw(g, 989, Layout.panelX + Layout.panelWidth - 15 - ((PointerState.frameCount % 7 > 3) ? 1 : 0), Layout.panelY + 76 + i * y + addY, 0, Palette.anchorCenter);
                    }
                }
            }
            if (PointerState.touchEnabled) {
                // Touch devices show the current choices as button labels. Key devices instead
                // draw boxes, highlight the focused one and write the labels at fixed offsets.
                this.nameItem.label = GameData.headNames[CharCreateScreen.headIndex];
                this.nameItem.paint(g);
                this.valueItem.label = GameData.bodyNames[CharCreateScreen.headIndex][CharCreateScreen.bodyIndex];
                this.valueItem.paint(g);
            } else {
                ClipPainter.paintBox(this.nameItem.x, this.nameItem.y, this.nameItem.width, this.nameItem.height, g);
                if (CharCreateScreen.focusIndex == 1) {
                    g.setColor(ClipPainter.highlightColor);
                    g.fillRect(this.nameItem.x, this.nameItem.y, this.nameItem.width, this.nameItem.height);
                    ClipPainter.paintBox(this.nameItem.x, this.nameItem.y, this.nameItem.width, this.nameItem.height, g);
                }
                ClipPainter.paintBox(this.valueItem.x, this.valueItem.y, this.valueItem.width, this.valueItem.height, g);
                if (CharCreateScreen.focusIndex == 2) {
                    g.setColor(ClipPainter.highlightColor);
                    g.fillRect(this.valueItem.x, this.valueItem.y, this.valueItem.width, this.valueItem.height);
                    ClipPainter.paintBox(this.valueItem.x, this.valueItem.y, this.valueItem.width, this.valueItem.height, g);
                }
                FontRenderer.textFont.drawString(g, GameData.headNames[CharCreateScreen.headIndex], Layout.panelX + 85, Layout.panelY + 66 + y, 2);
                FontRenderer.textFont.drawString(g, GameData.bodyNames[CharCreateScreen.headIndex][CharCreateScreen.bodyIndex], Layout.panelX + 85, Layout.panelY + 66 + (y << 1), 2);
            }
            // Re-centres the text box every frame using its current width, which differs on
            // 128-wide screens.
            CharCreateScreen.form.x = Layout.panelX + Layout.panelWidth / 2 - CharCreateScreen.form.width / 2;
            CharCreateScreen.form.y = Layout.panelY + 62;
            CharCreateScreen.form.hint = GameData.nameLabel;
            CharCreateScreen.form.paint(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }

    @Override
    public final void onCommand(int commandId, Object data) {
        switch (commandId) {
            case 8000:
                // Creates the character from the typed name, the head type, and the part id chosen
                // by the head and body selections.
                CharacterManager.getInstance().createCharacter(CharCreateScreen.form.getText(), CharCreateScreen.headIndex, CharCreateScreen.partTable[CharCreateScreen.headIndex][CharCreateScreen.bodyIndex]);
                break;
            case 8001:
                // Back returns to the server screen when already logged in, and to the login
                // screen otherwise.
                if (LoginManager.getInstance().loggedIn) {
                    PointerState.serverScreen.show();
                    break;
                }
                LoginManager.getInstance().show();
                break;
            case 8002:
                this.focusState = 1;
                CharCreateScreen.focusIndex = 1;
                // Tapping the head button steps the head type backwards with wrap-around, like key
                // slot 4.
                if (this.focusState == CharCreateScreen.focusIndex && --CharCreateScreen.headIndex < 0) {
                    CharCreateScreen.headIndex = GameData.headNames.length - 1;
                    break;
                }
                break;
            case 8003:
                this.focusState = 2;
                CharCreateScreen.focusIndex = 2;
                // Tapping the body button steps the body variant forwards with wrap-around, like
                // key slot 6.
                if (this.focusState == CharCreateScreen.focusIndex && ++CharCreateScreen.bodyIndex > GameData.bodyNames[0].length - 1) {
                    CharCreateScreen.bodyIndex = 0;
                    break;
                }
                break;
        }
    }

    /**
     * Drops the singleton and the shared tables; initPartTable() must run again before paint() or
     * the create command index into them.
     */
    public static void resetStatics() {
        instance = null;
        form = null;
        headIndex = 0;
        bodyIndex = 0;
        focusIndex = 0;
        partTable = null;
        leftPartIndex = null;
        rightPartIndex = null;
    }

    /**
     * Runs from the static initializer after class registration, so the part tables exist before
     * the first instance is painted.
     */
    public static void cinitclone() {
        Bootstrap.load(19);
        CharCreateScreen.initPartTable();
    }

    /**
     * Performs the same reset as resetStatics().
     */
    public static void clears() {
        instance = null;
        form = null;
        headIndex = 0;
        bodyIndex = 0;
        focusIndex = 0;
        partTable = null;
        leftPartIndex = null;
        rightPartIndex = null;
    }

    static {
        Static.regClass(23);
        CharCreateScreen.cinitclone();
    }
}
