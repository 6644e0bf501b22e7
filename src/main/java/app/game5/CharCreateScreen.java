/*
 * Runs the character-creation popup, which has a name field (ChoiceBox) on row 0 and head and body
 * pickers on rows 1 and 2. Keys or taps change headIndex and bodyIndex. paint turns the two
 * indices into three part frames through the lookup tables and draws a preview. The create command
 * sends the typed name, headIndex and the partTable entry to CharacterManager. All selection state
 * is static and shared by every instance: the static initializer fills the tables once, and
 * releaseAll or clears null them again.
 */
package app.game5;

public final class CharCreateScreen extends BaseScreen implements CommandListener {
    private static CharCreateScreen instance;
    private static ChoiceBox charSlider = null;
    private static int headIndex = 0;
    private static int bodyIndex = 0;
    private static int focusRow = 0;

    // Dữ liệu
    private static int[][] partTable;
    /**
     * Indexed by headIndex; each array gives one more Layout.partFrames index drawn on top of the
     * body part in the preview.
     */
    private static int[] firstPartIds, secondPartIds;

    private MenuItem headOption, bodyOption;
    private int pressedRow = 0;

    static {
        // Runs once per class load, so the tables exist before getInstance, paint or perform first
        // use them.
        Static.regClass(23);
        cinitclone();
    }

    public static void initTables() {
        partTable = new int[][] {
            { 11, 26, 27, 28 },
            { 2, 23, 24, 25 }
        };
        firstPartIds = new int[] { 9, 0 };
        secondPartIds = new int[] { 10, 1 };
    }

    // --- Singleton ---
    public static CharCreateScreen getInstance() {
        // Built lazily on first use. After releaseAll or clears set instance to null, the next
        // call builds a new screen, which also creates a new name field.
        if (instance == null) {
            instance = new CharCreateScreen();
        }
        return instance;
    }

    public CharCreateScreen() {
        // Screens 128 px wide get a 128x120 popup pinned to the top. Others get a centred 170x190
        // popup; for example, screenWidth 240 gives popupX = (240-170)/2 = 35.
        if (GameCanvas.screenWidth == 128) {
            Layout.setPopupSize(128, 120);
            Layout.popupX = (GameCanvas.screenWidth - 128) / 2;
            Layout.popupY = 0;
        } else {
            Layout.setPopupSize(170, 190);
            Layout.popupX = (GameCanvas.screenWidth - 170) / 2;
            Layout.popupY = (GameCanvas.screenHeight - 220) / 2;
        }

        headIndex = 1;

        charSlider = new ChoiceBox();
        charSlider.caption = DataStore.nameText;
        charSlider.width = 100;
        charSlider.x = Layout.popupX + 45;
        // Centres the field in the popup: popupX 35, popupWidth 170 and width 100 give 35 + 85 -
        // 50 = 70.
        charSlider.x = (Layout.popupX + (Layout.popupWidth / 2 - charSlider.width / 2));
        charSlider.y = (Layout.popupY + 62);
        if (GameCanvas.screenWidth == 128)
            charSlider.width = 60;
        charSlider.height = 26;
        charSlider.isFocused = true;
        charSlider.setInputType(0);
        headIndex = 1;
        bodyIndex = 0;
        // Khởi tạo menu button
            this.centerCommand = new MenuItem(DataStore.createText, this, 8000, (Object) null);
            this.leftCommand = new MenuItem(DataStore.backText, this, 8001, (Object) null);

        // The head and body buttons are centred horizontally, 30 and 70 px below popupY+70. Their
        // labels start empty because paint fills them with the current names on touch screens.
        headOption = new MenuItem("",this, 8002, (Object) null,
                Layout.popupX + (Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2), Layout.popupY + 70 + 30);
        bodyOption = new MenuItem("",this, 8003, (Object) null,
                Layout.popupX + (Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2), Layout.popupY + 70 + 70);
        // While the name row has focus, the right soft command is the field's clear command;
        // updateKeys swaps it per row.
        this.rightCommand = charSlider.clearCommand;
    }

    @Override
    public final void switchToMe() {
        // Seeds a quasi-random look from the frame tick; %2 and %4 keep both indices inside
        // partTable's 2 by 4 size.
        headIndex = GameCanvas.tick % 2;
        bodyIndex = GameCanvas.tick % 4;
        super.switchToMe();
    }
    @Override
    public final void onKeyPress(int key) {
        charSlider.onKeyPress(key);
    }

    @Override
    public final void update() {
        // animCounter wraps back to 100 once it passes 3*screenWidth+100.
        if(++Layout.animCounter > GameCanvas.screenWidth * 3 + 100) Layout.animCounter = 100;
        // On touch screens at least 320 wide, the three soft commands are re-placed along the
        // bottom every frame, 26 px above the bottom edge.
        if (GameCanvas.isTouch && GameCanvas.screenWidth >= 320) {
            if (this.leftCommand != null) {
                ((BaseScreen) this).leftCommand.posX = GameCanvas.screenWidth / 2 - 160;
                ((BaseScreen) this).leftCommand.posY = GameCanvas.screenHeight - 26;
            }
            if (this.centerCommand != null) {
                ((BaseScreen) this).centerCommand.posX = GameCanvas.screenWidth / 2 - 35;
                ((BaseScreen) this).centerCommand.posY = GameCanvas.screenHeight - 26;
            }
            if (this.rightCommand != null) {
                ((BaseScreen) this).rightCommand.posX = GameCanvas.screenWidth / 2 + 88;
                ((BaseScreen) this).rightCommand.posY = GameCanvas.screenHeight - 26;
            }
        }
        // A tap on either button fires perform with 8003 or 8002.
        if (bodyOption != null) bodyOption.tryClick();
        if (headOption != null) headOption.tryClick();
    }

    @Override
    public final void updateKeys() {
        // focusRow cycles through rowLabels with wrap-around: key slot 2 steps back and key slot 8
        // steps forward. With 3 labels, focus 0 plus key 2 gives -1, which becomes 2.
        if (GameCanvas.keyPressed[2] && --focusRow < 0)
            focusRow = DataStore.rowLabels.length - 1;

        if (GameCanvas.keyPressed[8] && ++focusRow >= DataStore.rowLabels.length)
            focusRow = 0;
        // Only the name row forwards updates to the field and restores its clear command; the head
        // row removes the right command.
        if(focusRow == 0) {
            rightCommand = charSlider.clearCommand;
             charSlider.update();
        }
        if (focusRow == 1) {
            // Key slots 4 and 6 step the head choice back or forward, wrapping at both ends of
            // headNames.
            if (GameCanvas.keyPressed[4] && --headIndex < 0) {
                headIndex = DataStore.headNames.length - 1;
            }

            if (GameCanvas.keyPressed[6] && ++headIndex > DataStore.headNames.length - 1) {
                headIndex = 0;
            }
            rightCommand = null;
        }
        if (focusRow == 2) {
            // The body count is taken from bodyNames[0] for every head.
            if (GameCanvas.keyPressed[4] && --bodyIndex < 0) {
                bodyIndex = DataStore.bodyNames[0].length - 1;
            }

            if (GameCanvas.keyPressed[6] && ++bodyIndex > DataStore.bodyNames[0].length - 1) {
                bodyIndex = 0;
            }
        }

        // Releasing the pointer over the name row's strip moves focus back to the field.
        if (GameCanvas.isPointerJustReleased && GameCanvas.isPointerInRect(Layout.popupX + 5, Layout.popupY + 65, Layout.popupWidth - 5, BaseScreen.itemHeight)) {
            focusRow = 0;
        }
        // The base class handles soft commands first; the key and pointer state is then cleared so
        // each press acts only once.
        super.updateKeys();
        GameCanvas.resetKeyState();
        GameCanvas.resetPointerState();
    }



    @Override
    public final void paint(Graphics g) {
        try {
            GameCanvas.paintBackground(g);
            ClipPainter.paintFrame(Layout.popupX, Layout.popupY, Layout.popupWidth,
                    Layout.popupHeight, g);
            // Vertical spacing between the option rows, halved on 128 px screens.
            int gap = 40;
            if (GameCanvas.screenWidth == 128) gap = 20;
            // i2 comes from partTable, while i and j come from the head-only tables; all three
            // index Layout.partFrames.
            int i2 = partTable[headIndex][bodyIndex];
            int i = firstPartIds[headIndex];
            int j = secondPartIds[headIndex];

            ResourceFrame res_i2 = Layout.partFrames[i2];
            ResourceFrame res_i = Layout.partFrames[i];
            ResourceFrame res_j = Layout.partFrames[j];

            int cx = GameCanvas.screenWidth / 2;
            int cy = Layout.popupY + 50;
            int part0 = 0;
            // Each partOffsets[0][k] entry holds a frame index, an x offset added to cx and a y
            // offset subtracted from cy, plus that frame's own dx/dy. The partTable part is drawn
            // first, so the other two cover it.
            SpriteDrawer.drawSprite(g, res_i2.frames[Constants.partOffsets[part0][0][0]].imageId, cx + Constants.partOffsets[part0][0][1] + res_i2.frames[Constants.partOffsets[part0][0][0]].dx, cy - Constants.partOffsets[part0][0][2] + res_i2.frames[Constants.partOffsets[part0][0][0]].dy, 0, 0);
            SpriteDrawer.drawSprite(g, res_i.frames[Constants.partOffsets[part0][1][0]].imageId, cx + Constants.partOffsets[part0][1][1] + res_i.frames[Constants.partOffsets[part0][1][0]].dx, cy - Constants.partOffsets[part0][1][2] + res_i.frames[Constants.partOffsets[part0][1][0]].dy, 0, 0);
            SpriteDrawer.drawSprite(g, res_j.frames[Constants.partOffsets[part0][2][0]].imageId, cx + Constants.partOffsets[part0][2][1] + res_j.frames[Constants.partOffsets[part0][2][0]].dx, cy - Constants.partOffsets[part0][2][2] + res_j.frames[Constants.partOffsets[part0][2][0]].dy, 0, 0);

            // Vẽ các lựa chọn bên cạnh
            if (!GameCanvas.isTouch) {
                // Without touch, arrows flank only the focused row. Rows after 0 are lifted 5 px,
                // and both arrows shift 1 px inward on 4 of every 7 ticks.
                for (int typeIndex = 0; typeIndex < DataStore.rowLabels.length; typeIndex++) {
                    if (CharCreateScreen.focusRow == typeIndex) {
                        int y = typeIndex > 0 ? -5 : 0;
                        SpriteDrawer.drawSprite(g, 989, Layout.popupX + 10 + (GameCanvas.tick % 7 > 3 ? 1 : 0), Layout.popupY + 76 + typeIndex * gap + y, 2, Palette.arrowAnchor); // arrow trỏ trái
                        SpriteDrawer.drawSprite(g, 989, Layout.popupX + Layout.popupWidth - 15 - (GameCanvas.tick % 7 > 3 ? 1 : 0), Layout.popupY + 76 + typeIndex * gap + y, 0, Palette.arrowAnchor); // arrow trỏ phải
                    }
                }
            }
            // On touch screens the names go on the tappable buttons. Otherwise plain boxes are
            // drawn, and the focused box is filled with the highlight colour and outlined again so
            // its border shows over the fill.
            if (GameCanvas.isTouch) {
                headOption.label = DataStore.headNames[headIndex];
                headOption.paint(g);
                bodyOption.label = DataStore.bodyNames[headIndex][bodyIndex];
                bodyOption.paint(g);
            } else {
                ClipPainter.paintBox(headOption.posX, headOption.posY, headOption.width, headOption.height, g);
                if (CharCreateScreen.focusRow == 1) {
                    g.setColor(ClipPainter.highlightColor);
                    g.fillRect(headOption.posX, headOption.posY, headOption.width, headOption.height);
                    ClipPainter.paintBox(headOption.posX, headOption.posY, headOption.width, headOption.height, g);
                }
                ClipPainter.paintBox(bodyOption.posX, bodyOption.posY, bodyOption.width, bodyOption.height, g);
                if (CharCreateScreen.focusRow == 2) {
                    g.setColor(ClipPainter.highlightColor);
                    g.fillRect(bodyOption.posX, bodyOption.posY, bodyOption.width, bodyOption.height);
                    ClipPainter.paintBox(bodyOption.posX, bodyOption.posY, bodyOption.width, bodyOption.height, g);
                }
                // The names sit on rows at popupY+66+gap and popupY+66+2*gap (gap<<1).
                TextRenderer.labelFont.drawString(g, DataStore.headNames[headIndex], Layout.popupX + 85, Layout.popupY + 66 + gap, 2);
                TextRenderer.labelFont.drawString(g, DataStore.bodyNames[headIndex][bodyIndex], Layout.popupX + 85, Layout.popupY + 66 + (gap << 1), 2);
            }
            // The position is recomputed every frame from the current width, so the 60 px width on
            // 128 px screens is centred here.
            charSlider.x = Layout.popupX + Layout.popupWidth / 2 - charSlider.width / 2;
            charSlider.y = Layout.popupY + 62;
            charSlider.title = DataStore.nameText;
            charSlider.paint(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }

    @Override
    public final void perform(final int commandId, final Object o) {
        switch (commandId) {
            // Sends the partTable value, not bodyIndex itself, together with the raw headIndex.
            case 8000: {
                CharacterManager.getInstance().createCharacter(charSlider.getText(), headIndex,
                        partTable[headIndex][bodyIndex]);
                break;
            }
            // Goes back to the server screen if an account exists; otherwise it opens login.
            case 8001: {
                if (LoginManager.getInstance().hasAccount) {
                    GameCanvas.serverScreen.switchToMe();
                    break;
                }
                LoginManager.getInstance().open();
                break;
            }
            case 8002: {
				// Tapping the head button moves focus to row 1 and steps the head back one,
				// wrapping to the last name.
				pressedRow = 1;
				focusRow = 1;
                if(pressedRow != focusRow) return;

                if (--headIndex < 0) {
                    headIndex = DataStore.headNames.length - 1;
                }
                break;
            }
            case 8003: {
                // Tapping the body button moves focus to row 2 and steps the body forward,
                // wrapping to 0.
                pressedRow = 2;
				focusRow = 2;
                if(pressedRow != focusRow) return;
                if (++bodyIndex > DataStore.bodyNames[0].length - 1) {
                    bodyIndex = 0;
                }
                break;
            }
        }
    }

    /**
     * The static block does not run again, so initTables must be called before the next paint or
     * create command, or the table lookups hit null.
     */
    public static void releaseAll() {
        instance = null;
        charSlider = null;
        headIndex = 0;
        bodyIndex = 0;
        focusRow = 0;
        partTable = null;
        firstPartIds = null;
        secondPartIds = null;
    }

    /**
     * Requires class 19 and then fills the lookup tables.
     */
    public static void cinitclone() {
        Bootstrap.requireClass(19);
        initTables();
    }

    /**
     * Resets exactly the same state as releaseAll.
     */
    public static void clears() {
        instance = null;
        charSlider = null;
        headIndex = 0;
        bodyIndex = 0;
        focusRow = 0;
        partTable = null;
        firstPartIds = null;
        secondPartIds = null;
    }
}
