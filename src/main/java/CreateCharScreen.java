/**
 * A single, lazily built character-creation screen where the player types a name in a choice box,
 * then picks a class and a sub-option. It then either creates the character or goes back. Most
 * state sits in static fields. classIndex and subIndex select entries of classSlots, slotA and
 * slotB, which index Layout.frames for the preview sprites in paint, and the same classSlots value
 * goes to createCharacter. Keys move focusRow between the name, class and sub-option rows. On
 * touch screens the two MenuItems change those values instead. The tables must exist before paint
 * or creation reads them.
 */
public final class CreateCharScreen extends BaseScreen implements ActionListener {

    /**
     * Cached by getInstance; resetState and clearStatics set it back to null so the next
     * getInstance builds a new screen.
     */
    private static CreateCharScreen instance;
    private static ChoiceBox panel;
    /**
     * Selected class, used as the first index into classSlots, slotA, slotB and GameData.subNames;
     * it wraps within GameData.classNames.length.
     */
    private static int classIndex;
    /**
     * Selected sub-option, the second index into classSlots; it wraps using the length of
     * GameData.subNames[0] whatever class is chosen.
     */
    private static int subIndex;
    /**
     * Keyboard focus: 0 is the name box, 1 the class row, 2 the sub-option row; it wraps over
     * GameData.rowNames.length.
     */
    private static int focusRow;
    private MenuItem nameItem;
    private MenuItem valueItem;
    /**
     * Per class, one frame index per sub-option; the chosen value is both drawn as the avatar and
     * passed to createCharacter.
     */
    private static int[][] classSlots;
    /**
     * Per class, the frame index of one extra preview sprite; slotB holds the second.
     */
    private static int[] slotA;
    private static int[] slotB;
    /**
     * Set by the touch handlers to the row of the item that was tapped.
     */
    private int pendingAction;

    static {
        // Runs regClass first, then initStatics, so the tables are filled before any instance is
        // created.
        Static.regClass(23);
        initStatics();
    }

    public static void initTables() {
        // Two class rows with four sub-options each; for example classIndex 0 and subIndex 2
        // select frame 27.
        classSlots = new int[][]{{11, 26, 27, 28}, {2, 23, 24, 25}};
        slotA = new int[]{9, 0};
        slotB = new int[]{10, 1};
    }

    public static CreateCharScreen getInstance() {
        if (instance == null) {
            instance = new CreateCharScreen();
        }

        return instance;
    }

    /**
     * On a 128-wide screen the layout is 128x120, centred horizontally and top-aligned. Otherwise
     * it is 170x190, and on a 240x320 screen its origin is (35, 50).
     */
    public CreateCharScreen() {
        this.pendingAction = 0;
        if (PointerState.screenWidth == 128) {
            Layout.setSize(128, 120);
            Layout.originX = (PointerState.screenWidth - 128) / 2;
            Layout.originY = 0;
        } else {
            Layout.setSize(170, 190);
            Layout.originX = (PointerState.screenWidth - 170) / 2;
            Layout.originY = (PointerState.screenHeight - 220) / 2;
        }

        classIndex = 1;

        panel = new ChoiceBox();
        panel.labels = GameData.nameHint;
        panel.width = 100;
        panel.x = Layout.originX + 45;
        // Centres the box: with a 170-wide layout at originX 35 this gives 35 + 85 - 50 = 70;
        // paint centres it again after the width changes for 128-wide screens.
        panel.x = Layout.originX + Layout.width / 2 - panel.width / 2;
        panel.y = Layout.originY + 62;
        if (PointerState.screenWidth == 128) {
            panel.width = 60;
        }

        panel.height = 26;
        panel.focused = true;
        panel.setInputMode(0);
        classIndex = 1;
        subIndex = 0;
        // Command ids 8000 to 8003 come back to handleClick through each item's listener.
        createButton = new MenuItem(GameData.createLabel, this, 8000, null);
        loginButton = new MenuItem(GameData.backLabel, this, 8001, null);
        // Both touch items are centred below the name box, at originY + 100 and originY + 140.
        this.nameItem = new MenuItem("", this, 8002, null, Layout.originX + Layout.width / 2 - BaseScreen.itemWidth / 2, Layout.originY + 70 + 30);
        this.valueItem = new MenuItem("", this, 8003, null, Layout.originX + Layout.width / 2 - BaseScreen.itemWidth / 2, Layout.originY + 70 + 70);
        // Exposing the choice box's button as arrowButton lets inherited handling include it while
        // the name row is focused.
        arrowButton = panel.button;
    }

    @Override
    public final void show() {
        // The starting choice comes from the tick: tick 7 gives class 1 and sub-option 3.
        classIndex = PointerState.tick % 2;
        subIndex = PointerState.tick % 4;
        super.show();
    }

    @Override
    public final void keyPress(int code) {
        // Raw key codes always go to the choice box, whatever row has focus.
        panel.handleKey(code);
    }

    @Override
    public final void update() {
        // Layout.tick wraps back to 100 once it passes 3 * width + 100, for example 1060 on a
        // 320-wide screen.
        ++Layout.tick;
        if (Layout.tick > PointerState.screenWidth * 3 + 100) {
            Layout.tick = 100;
        }

        // On touch screens at least 320 wide, the three buttons are pinned every frame to a bar 26
        // pixels above the bottom edge: back at centre - 160, create at centre - 35, arrow at
        // centre + 88.
        if (PointerState.isTouch && PointerState.screenWidth >= 320) {
            if (loginButton != null) {
                loginButton.x = PointerState.screenWidth / 2 - 160;
                loginButton.y = PointerState.screenHeight - 26;
            }

            if (createButton != null) {
                createButton.x = PointerState.screenWidth / 2 - 35;
                createButton.y = PointerState.screenHeight - 26;
            }

            if (arrowButton != null) {
                arrowButton.x = PointerState.screenWidth / 2 + 88;
                arrowButton.y = PointerState.screenHeight - 26;
            }
        }

        // Tap handling for the two touch items runs here, not in updateKey.
        if (this.valueItem != null) {
            this.valueItem.handleClick();
        }

        if (this.nameItem != null) {
            this.nameItem.handleClick();
        }

    }

    @Override
    public final void updateKey() {
        // Keys 2 and 8 move the focus up and down with wrap; keys 4 and 6 then change the value of
        // the focused row.
        if (PointerState.keys[2]) {
            --focusRow;
            if (focusRow < 0) {
                focusRow = GameData.rowNames.length - 1;
            }
        }

        if (PointerState.keys[8]) {
            ++focusRow;
            if (focusRow >= GameData.rowNames.length) {
                focusRow = 0;
            }
        }

        // Only the name row updates the choice box and exposes its button; the class row clears
        // arrowButton, and row 2 leaves it as it was.
        if (focusRow == 0) {
            arrowButton = panel.button;
            panel.update();
        }

        if (focusRow == 1) {
            if (PointerState.keys[4]) {
                --classIndex;
                if (classIndex < 0) {
                    classIndex = GameData.classNames.length - 1;
                }
            }

            if (PointerState.keys[6]) {
                ++classIndex;
                if (classIndex > GameData.classNames.length - 1) {
                    classIndex = 0;
                }
            }

            arrowButton = null;
        }

        if (focusRow == 2) {
            if (PointerState.keys[4]) {
                --subIndex;
                if (subIndex < 0) {
                    subIndex = GameData.subNames[0].length - 1;
                }
            }

            if (PointerState.keys[6]) {
                ++subIndex;
                if (subIndex > GameData.subNames[0].length - 1) {
                    subIndex = 0;
                }
            }
        }

        // Releasing the pointer inside the area below originY + 65 gives focus back to the name
        // box.
        if (PointerState.pointerReleased && PointerState.isInside(Layout.originX + 5, Layout.originY + 65, Layout.width - 5, BaseScreen.buttonRowY)) {
            focusRow = 0;
        }

        // Key and pointer flags are cleared after the inherited handling, so each press acts in
        // one frame only.
        super.updateKey();
        PointerState.resetKeys();
        PointerState.resetPointer();
    }

    @Override
    public final void paint(Graphics graphics) {
        try {
            PointerState.paintBackground(graphics);
            ClipPainter.paintFrame(Layout.originX, Layout.originY, Layout.width, Layout.height, graphics);
            // Vertical spacing between rows.
            int step = 40;
            if (PointerState.screenWidth == 128) {
                step = 20;
            }

            // Each of the three frames is drawn from the part chosen by anchorOffsets[0][n][0]. It
            // sits around screen centre and originY + 50, shifted right by [n][1], up by [n][2],
            // and by the part's own dx and dy.
            int avatarIndex = classSlots[classIndex][subIndex];
            int weaponAIndex = slotA[classIndex];
            int weaponBIndex = slotB[classIndex];
            ResourceFrame avatarFrame = Layout.frames[avatarIndex];
            ResourceFrame weaponAFrame = Layout.frames[weaponAIndex];
            ResourceFrame weaponBFrame = Layout.frames[weaponBIndex];
            int offsetX = PointerState.screenWidth / 2;
            int offsetY = Layout.originY + 50;


            SpriteDrawer.draw(graphics, avatarFrame.parts[Constants.anchorOffsets[0][0][0]].imageId, offsetX + Constants.anchorOffsets[0][0][1] + avatarFrame.parts[Constants.anchorOffsets[0][0][0]].dx, offsetY - Constants.anchorOffsets[0][0][2] + avatarFrame.parts[Constants.anchorOffsets[0][0][0]].dy, 0, 0);
            SpriteDrawer.draw(graphics, weaponAFrame.parts[Constants.anchorOffsets[0][1][0]].imageId, offsetX + Constants.anchorOffsets[0][1][1] + weaponAFrame.parts[Constants.anchorOffsets[0][1][0]].dx, offsetY - Constants.anchorOffsets[0][1][2] + weaponAFrame.parts[Constants.anchorOffsets[0][1][0]].dy, 0, 0);
            SpriteDrawer.draw(graphics, weaponBFrame.parts[Constants.anchorOffsets[0][2][0]].imageId, offsetX + Constants.anchorOffsets[0][2][1] + weaponBFrame.parts[Constants.anchorOffsets[0][2][0]].dx, offsetY - Constants.anchorOffsets[0][2][2] + weaponBFrame.parts[Constants.anchorOffsets[0][2][0]].dy, 0, 0);

            // Keyboard mode draws a marker on each side of the focused row; rows after the first
            // are raised 5 pixels. When tick % 7 is 4, 5 or 6, both markers step one pixel inward.
            if (!PointerState.isTouch) {
                for (int row = 0; row < GameData.rowNames.length; ++row) {
                    if (focusRow == row) {
                        int rowOffset = 0;

                        if (row > 0) {
                            rowOffset = -5;
                        }

                        SpriteDrawer.draw(graphics, 989, Layout.originX + 10 + (PointerState.tick % 7 > 3 ? 1 : 0), Layout.originY + 76 + row * step + rowOffset, 2, Palette.highlight);
                        SpriteDrawer.draw(graphics, 989, Layout.originX + Layout.width - 15 - (PointerState.tick % 7 > 3 ? 1 : 0), Layout.originY + 76 + row * step + rowOffset, 0, Palette.highlight);
                    }
                }
            }

            // On touch, the items themselves carry the class and sub-option names. Otherwise
            // bordered boxes are drawn and the focused one gets a border in the highlight colour.
            if (PointerState.isTouch) {
                this.nameItem.label = GameData.classNames[classIndex];
                this.nameItem.paint(graphics);
                this.valueItem.label = GameData.subNames[classIndex][subIndex];
                this.valueItem.paint(graphics);
            } else {
                ClipPainter.paintBorder(this.nameItem.x, this.nameItem.y, this.nameItem.width, this.nameItem.height, graphics);
                if (focusRow == 1) {
                    graphics.setColor(ClipPainter.highlightColor);
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipW = graphics.getClipWidth();
                    int clipH = graphics.getClipHeight();
                    // The clip is saved and restored so the highlight border stays inside the item
                    // and later drawing is not clipped.
                    graphics.clipRect(this.nameItem.x, this.nameItem.y, this.nameItem.width, this.nameItem.height);
                    ClipPainter.paintBorder(this.nameItem.x, this.nameItem.y, this.nameItem.width, this.nameItem.height, graphics);
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }

                ClipPainter.paintBorder(this.valueItem.x, this.valueItem.y, this.valueItem.width, this.valueItem.height, graphics);
                if (focusRow == 2) {
                    graphics.setColor(ClipPainter.highlightColor);
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipW = graphics.getClipWidth();
                    int clipH = graphics.getClipHeight();
                    graphics.clipRect(this.valueItem.x, this.valueItem.y, this.valueItem.width, this.valueItem.height);
                    ClipPainter.paintBorder(this.valueItem.x, this.valueItem.y, this.valueItem.width, this.valueItem.height, graphics);
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }

                // Names are drawn at originX + 85, one step and two steps below originY + 66.
                FontRenderer.valueFont.drawText(graphics, GameData.classNames[classIndex], Layout.originX + 85, Layout.originY + 66 + step, 2);
                FontRenderer.valueFont.drawText(graphics, GameData.subNames[classIndex][subIndex], Layout.originX + 85, Layout.originY + 66 + (step << 1), 2);
            }

            // The box is repositioned on every paint so it follows the width set in the
            // constructor.
            panel.x = Layout.originX + Layout.width / 2 - panel.width / 2;
            panel.y = Layout.originY + 62;
            panel.caption = GameData.nameHint;
            panel.paint(graphics);
            super.paint(graphics);
            graphics.setColor(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }

    @Override
    public final void handleClick(int id, Object arg) {
        switch (id) {
            case 8000:
                // Creates the character from the entered name, the class, and the same classSlots
                // frame that is shown as the avatar.
                CharacterManager.getInstance().createCharacter(panel.getSelected(), classIndex, classSlots[classIndex][subIndex]);
                return;
            case 8001:
                // Back returns to PointerState.screens when logged in, and starts login otherwise.
                if (LoginManager.getInstance().isLoggedIn) {
                    PointerState.screens.show();
                    return;
                }

                LoginManager.getInstance().login();
                return;
            case 8002:
                // A tap on the class item focuses row 1 and steps the class back by one with wrap.
                // A tap on the sub-option item focuses row 2 and steps forward.
                this.pendingAction = 1;
                focusRow = 1;
                if (this.pendingAction == focusRow) {
                    --classIndex;
                    if (classIndex < 0) {
                        classIndex = GameData.classNames.length - 1;
                    }
                    return;
                }
                break;
            case 8003:
                this.pendingAction = 2;
                focusRow = 2;
                if (this.pendingAction == focusRow) {
                    ++subIndex;
                    if (subIndex > GameData.subNames[0].length - 1) {
                        subIndex = 0;
                    }
                    return;
                }
        }
    }

    /**
     * Drops the instance, the choice box and all tables; initTables must run again before paint or
     * creation can index them.
     */
    public static void resetState() {
        instance = null;
        panel = null;
        classIndex = 0;
        subIndex = 0;
        focusRow = 0;
        classSlots = (int[][])null;
        slotA = null;
        slotB = null;
    }

    /**
     * Registers with Bootstrap, then builds the selection tables.
     */
    public static void initStatics() {
        Bootstrap.register(19);
        initTables();
    }
    /**
     * Clears the same state as resetState.
     */
    public static void clearStatics() {
        instance = null;
        panel = null;
        classIndex = 0;
        subIndex = 0;
        focusRow = 0;
        classSlots = null;
        slotA = null;
        slotB = null;
    }
}
