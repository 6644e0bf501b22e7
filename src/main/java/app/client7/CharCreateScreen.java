/*
 * Runs the character creation dialog: a name box, a character type selector and a costume
 * selector, above a preview of the character. Type and costume indexes pick a body item from
 * itemIds and weapon items from the left and right tables, and paint draws those frames' parts.
 * Keys change focus and selections in handleInput, while taps go through the two field buttons
 * into onAction. The create action sends the name, the type and the body item to CharacterManager.
 * All selection state is static and shared through the single instance, and the static initializer
 * fills the tables before any use.
 */
package app.client7;

public final class CharCreateScreen extends BaseScreen implements ActionListener {
    /**
     * Lazily built by getInstance and dropped again by reset or clearStatics.
     */
    private static CharCreateScreen instance;
    private static ChoiceBox charSelector;
    private static int charType;        // Loại nhân vật được chọn
    private static int costumeIndex;    // Index trang phục được chọn
    private static int focusIndex;      // Đang focus vào field nào

    // Bảng item ID cho từng loại nhân vật
    private static int[][] itemIds;
    private static int[] leftItemIds;
    private static int[] rightItemIds;

    private Button nameField;
    private Button costumeField;
    /**
     * Set by the field actions just before focusIndex is updated.
     */
    private int pendingFocus = 0;

    static {
        Static.regClass(23);
        // Fills the item tables as soon as the class is first used, so paint and the create action
        // find them filled.
        initStatics();
    }

    /**
     * Rows are indexed by charType and columns by costumeIndex, so charType must stay 0 or 1 and
     * costumeIndex 0 to 3. leftItemIds and rightItemIds are indexed by charType alone. Every value
     * is used as an index into Layout.frames in paint.
     */
    public static void initTables() {
        itemIds = new int[][]{
            {11, 26, 27, 28},
            {2, 23, 24, 25}
        };

        leftItemIds = new int[]{9, 0};
        rightItemIds = new int[]{10, 1};
    }

    /**
     * After reset or clearStatics, the next call builds a fresh screen, which reruns the
     * constructor's dialog layout.
     */
    public static CharCreateScreen getInstance() {
        if (instance == null) {
            instance = new CharCreateScreen();
        }
        return instance;
    }

    /**
     * On a 128-pixel-wide screen the dialog is 128x120 and pinned to the top. Otherwise it is
     * 170x190, centered horizontally and offset vertically as if it were 220 high; on a 240x320
     * screen, for example, dialogX is 35 and dialogY is 50.
     */
    public CharCreateScreen() {
        // Layout cho màn hình tạo nhân vật
        if (PointerState.screenWidth == 128) {
            Layout.setDialogSize(128, 120);
            Layout.dialogX = (PointerState.screenWidth - 128) / 2;
            Layout.dialogY = 0;
        } else {
            Layout.setDialogSize(170, 190);
            Layout.dialogX = (PointerState.screenWidth - 170) / 2;
            Layout.dialogY = (PointerState.screenHeight - 220) / 2;
        }

        charType = 1;

        // === TÊN NHÂN VẬT ===
        charSelector = new ChoiceBox();
        charSelector.caption = GameData.charNameLabel;
        charSelector.width = 100;
        charSelector.x = Layout.dialogX + 45;
        // The second assignment wins, centering the box on the dialog using its 100-pixel width.
        charSelector.x = Layout.dialogX + Layout.dialogWidth / 2 - charSelector.width / 2;
        charSelector.y = Layout.dialogY + 62;

        if (PointerState.screenWidth == 128) {
            charSelector.width = 60;
        }

        charSelector.height = 26;
        charSelector.active = true;
        charSelector.setMode(0);

        charType = 1;
        costumeIndex = 0;

        // Button tạo nhân vật
        BaseScreen.centerButton = new Button(GameData.createText, this, 8000, null);
        // Button quay lại
        BaseScreen.leftButton = new Button(GameData.backText, this, 8001, null);

        // Field tên loại nhân vật (có thể click để đổi)
        this.nameField = new Button("", this, 8002, null,
            Layout.dialogX + Layout.dialogWidth / 2 - BaseScreen.buttonWidth / 2,
            Layout.dialogY + 70 + 30);

        // Field trang phục (có thể click để đổi)
        this.costumeField = new Button("", this, 8003, null,
            Layout.dialogX + Layout.dialogWidth / 2 - BaseScreen.buttonWidth / 2,
            Layout.dialogY + 70 + 70);

        // The right soft button starts as the name box's action button, matching focus index 0.
        BaseScreen.rightButton = charSelector.actionButton;
    }

    @Override
    public final void updateCounters() {
        // Both selections follow the global tick. For example, tick 7 gives charType 1 and
        // costumeIndex 3, which selects body item itemIds[1][3] = 25. The modulos match the 2 rows
        // and 4 columns of itemIds.
        charType = PointerState.tick % 2;
        costumeIndex = PointerState.tick % 4;
        super.updateCounters();
    }

    @Override
    public final void handleKey(final int n) {
        // Raw key codes go only to the name box; focus movement and selection use the key flags
        // read in handleInput.
        charSelector.keyPressed(n);
    }

    @Override
    public final void updateLayout() {
        // animTick counts up on each layout pass and wraps back to 100 once it passes three screen
        // widths plus 100, which is 820 on a 240-wide screen.
        if (++Layout.animTick > PointerState.screenWidth * 3 + 100) {
            Layout.animTick = 100;
        }

        // Update button positions
        if (PointerState.touchMode && PointerState.screenWidth >= 320) {
            // Only touch screens at least 320 wide get the three soft buttons laid along one row
            // 26 pixels above the bottom. On a 320-wide screen they sit at x 0, 125 and 248.
            if (BaseScreen.leftButton != null) {
                BaseScreen.leftButton.x = PointerState.screenWidth / 2 - 160;
                BaseScreen.leftButton.y = PointerState.screenHeight - 26;
            }
            if (BaseScreen.centerButton != null) {
                BaseScreen.centerButton.x = PointerState.screenWidth / 2 - 160 + 125;
                BaseScreen.centerButton.y = PointerState.screenHeight - 26;
            }
            if (BaseScreen.rightButton != null) {
                BaseScreen.rightButton.x = PointerState.screenWidth / 2 + 160 - 72;
                BaseScreen.rightButton.y = PointerState.screenHeight - 26;
            }
        }

        // The field buttons are polled here so a tap reaches onAction with 8002 or 8003. Their
        // constructor positions are positive, so handleClick does not skip them.
        if (this.costumeField != null) {
            this.costumeField.handleClick();
        }
        if (this.nameField != null) {
            this.nameField.handleClick();
        }
    }

    @Override
    public final void handleInput() {
        // Up arrow: di chuyển focus lên
        if (PointerState.keys[2]) {
            // Focus wraps over GameData.focusItems.length, so moving up from 0 lands on the last
            // item.
            if (--focusIndex < 0) {
                focusIndex = GameData.focusItems.length - 1;
            }
        }
        // Down arrow: di chuyển focus xuống
        if (PointerState.keys[8]) {
            if (++focusIndex >= GameData.focusItems.length) {
                focusIndex = 0;
            }
        }

        // Khi focus vào tên (index 0): ChoiceBox tên
        if (focusIndex == 0) {
            // The name box is updated and its action button shown only while it has focus. Type
            // focus hides the right button, and costume focus leaves whichever button was last
            // set.
            BaseScreen.rightButton = charSelector.actionButton;
            charSelector.update();
        }

        // Khi focus vào loại nhân vật (index 1): điều khiển bằng LEFT/RIGHT
        if (focusIndex == 1) {
            if (PointerState.keys[4]) {
                if (--charType < 0) {
                    // Moving left from the first type wraps to the last entry of charTypeNames.
                    charType = GameData.charTypeNames.length - 1;
                }
            }
            if (PointerState.keys[6]) {
                if (++charType > GameData.charTypeNames.length - 1) {
                    charType = 0;
                }
            }
            BaseScreen.rightButton = null;
        }

        // Khi focus vào trang phục (index 2): điều khiển bằng LEFT/RIGHT
        if (focusIndex == 2) {
            if (PointerState.keys[4]) {
                if (--costumeIndex < 0) {
                    // Wrapping uses the length of the first type's costume list for every type.
                    costumeIndex = GameData.costumeNames[0].length - 1;
                }
            }
            if (PointerState.keys[6]) {
                if (++costumeIndex > GameData.costumeNames[0].length - 1) {
                    costumeIndex = 0;
                }
            }
        }

        // Click vào vùng tên để focus
        if (PointerState.pointerReleased && PointerState.isPointerIn(Layout.dialogX + 5, Layout.dialogY + 65,
                Layout.dialogWidth - 5, BaseScreen.rowHeight)) {
            // The tap band starts 65 pixels below the dialog top and is one rowHeight tall.
            focusIndex = 0;
        }

        // Pointer and key flags are cleared after the base class has seen them, so each press acts
        // in only one frame.
        super.handleInput();
        PointerState.resetPointer();
        PointerState.resetKeys();
    }

    @Override
    public final void paint(final Graphics g) {
        try {
            PointerState.drawBackground(g);
            ClipPainter.drawFrame(Layout.dialogX, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight, g);

            // Rows below the name are spaced 40 pixels apart, or 20 on a 128-wide screen. Both the
            // arrows and the non-touch labels use this spacing.
            int spacing = 40;
            if (PointerState.screenWidth == 128) {
                spacing = 20;
            }

            // Lấy item IDs cho loại nhân vật hiện tại
            final int bodyItemId = itemIds[charType][costumeIndex];
            final int leftWeaponId = leftItemIds[charType];
            final int rightWeaponId = rightItemIds[charType];

            // Lấy ResourceFrame cho các item
            final ResourceFrame bodyFrame = Layout.frames[bodyItemId];
            final ResourceFrame leftFrame = Layout.frames[leftWeaponId];
            final ResourceFrame rightFrame = Layout.frames[rightWeaponId];

            final int centerX = PointerState.screenWidth / 2;
            final int centerY = Layout.dialogY + 50;  // Vị trí y chung

            // Each partOffsets[0][k] entry gives a part index into the frame, an x offset added to
            // centerX and a y offset subtracted from centerY. Body, left weapon and right weapon
            // are drawn in that order, with each part's own dx and dy added on top.
            SpriteDrawer.draw(g,
                bodyFrame.parts[Constants.partOffsets[0][0][0]].imageId,
                centerX + Constants.partOffsets[0][0][1] + bodyFrame.parts[Constants.partOffsets[0][0][0]].dx,
                centerY - Constants.partOffsets[0][0][2] + bodyFrame.parts[Constants.partOffsets[0][0][0]].dy,
                0, 0);

            SpriteDrawer.draw(g,
                leftFrame.parts[Constants.partOffsets[0][1][0]].imageId,
                centerX + Constants.partOffsets[0][1][1] + leftFrame.parts[Constants.partOffsets[0][1][0]].dx,
                centerY - Constants.partOffsets[0][1][2] + leftFrame.parts[Constants.partOffsets[0][1][0]].dy,
                0, 0);

            SpriteDrawer.draw(g,
                rightFrame.parts[Constants.partOffsets[0][2][0]].imageId,
                centerX + Constants.partOffsets[0][2][1] + rightFrame.parts[Constants.partOffsets[0][2][0]].dx,
                centerY - Constants.partOffsets[0][2][2] + rightFrame.parts[Constants.partOffsets[0][2][0]].dy,
                0, 0);

            // === VẼ INDICATOR FOCUS (mũi tên 2 bên) ===
            if (!PointerState.touchMode) {
                for (int i = 0; i < GameData.focusItems.length; i++) {
                    if (CharCreateScreen.focusIndex == i) {
                        // Arrows for rows after the name are raised 5 pixels, so with focus 1 and
                        // spacing 40 they sit at dialogY + 111.
                        int offsetY = (i > 0) ? -5 : 0;
                        int ArrowLeftFrame = 989;
                        int ArrowRightFrame = 989;
                        // Both arrows shift 1 pixel inward while tick % 7 is 4, 5 or 6, giving a
                        // small pulse.
                        int leftArrowX = Layout.dialogX + 10 + (PointerState.tick % 7 > 3 ? 1 : 0);
                        int rightArrowX = Layout.dialogX + Layout.dialogWidth - 15 - (PointerState.tick % 7 > 3 ? 1 : 0);
                        int arrowY = Layout.dialogY + 76 + (i * spacing) + offsetY;
                        SpriteDrawer.draw(g, ArrowLeftFrame, leftArrowX, arrowY, 2, Palette.highlight);
                        SpriteDrawer.draw(g, ArrowRightFrame, rightArrowX, arrowY, 0, Palette.highlight);
                    }
                }
            }
            // In touch mode the fields are drawn as buttons whose labels are refreshed each frame
            // from the current selections. Otherwise plain boxes are drawn, and the focused one is
            // filled with focusColor before its border is redrawn over the fill.
            if (PointerState.touchMode) {
                this.nameField.label = GameData.charTypeNames[charType];
                this.nameField.draw(g);
                this.costumeField.label = GameData.costumeNames[charType][costumeIndex];
                this.costumeField.draw(g);
            } else {
                // === VẼ Ô LOẠI NHÂN VẬT (có thể click để đổi loại nhân vật) ===
                ClipPainter.drawBox(this.nameField.x, this.nameField.y,
                    this.nameField.width, this.nameField.height, g);
                if (CharCreateScreen.focusIndex == 1) {
                    g.setColor(ClipPainter.focusColor);
                    g.fillRect(this.nameField.x, this.nameField.y,
                        this.nameField.width, this.nameField.height);
                    ClipPainter.drawBox(this.nameField.x, this.nameField.y,
                        this.nameField.width, this.nameField.height, g);
                }

                // === VẼ Ô TRANG PHỤC (có thể click để đổi trang phục) ===
                ClipPainter.drawBox(this.costumeField.x, this.costumeField.y,
                    this.costumeField.width, this.costumeField.height, g);
                if (CharCreateScreen.focusIndex == 2) {
                    g.setColor(ClipPainter.focusColor);
                    g.fillRect(this.costumeField.x, this.costumeField.y,
                        this.costumeField.width, this.costumeField.height);
                    ClipPainter.drawBox(this.costumeField.x, this.costumeField.y,
                        this.costumeField.width, this.costumeField.height, g);
                }

             // Text label
                FontRenderer.labelFont.drawString(g, GameData.charTypeNames[charType],Layout.dialogX + 85,Layout.dialogY + 66 + spacing,2);
               
                
                // The type and costume names sit one and two spacings below dialogY + 66.
                FontRenderer.labelFont.drawString(g, GameData.costumeNames[charType][costumeIndex],Layout.dialogX + 85,Layout.dialogY + 66 + (spacing << 1),2);
                
            }
        
            // Update charSelector position
            charSelector.x = Layout.dialogX + Layout.dialogWidth / 2 - charSelector.width / 2;
            charSelector.y = Layout.dialogY + 62;

            charSelector.title = GameData.charNameLabel;

            charSelector.paint(g);

            super.paint(g);
            g.setColor(0);
        } catch (Exception ex) {
            // Any exception while painting is printed and swallowed, so a bad frame index does not
            // end the paint loop.
            System.out.println("CreateCharScr.paint(): 0");
            ex.printStackTrace();
        }
    }

    @Override
    public final void onAction(final int n, final Object o) {
        switch (n) {
            // Back goes through the server screen's updateCounters when logged in; otherwise it
            // opens the login screen.
            case 8001: {
                if (LoginManager.getInstance().loggedIn) {
                    PointerState.serverScreen.updateCounters();
                    break;
                }
                LoginManager.getInstance().open();
                break;
            }
            case 8002: {
                // pendingFocus always equals the new focusIndex here, so each tap on the type
                // field steps charType back by one, wrapping from 0 to the last type.
                this.pendingFocus = 1;
                // Click vào loại nhân vật → chuyển vòng
                focusIndex = 1;
                if (this.pendingFocus == focusIndex) {
                    if (--charType < 0) {
                        charType = GameData.charTypeNames.length - 1;
                    }
                }
                break;
            }
            case 8003: {
                // Each tap on the costume field steps costumeIndex forward, wrapping from the last
                // index of the first type's list back to 0.
                this.pendingFocus = 2;
                // Click vào trang phục → chuyển vòng
                focusIndex = 2;
                if (this.pendingFocus == focusIndex) {
                    if (++costumeIndex > GameData.costumeNames[0].length - 1) {
                        costumeIndex = 0;
                    }
                }
                break;
            }
            case 8000: {
            	// Sends the typed name, the type and the body item id for the chosen costume; for
            	// example, type 0 with costume 2 sends item 27.
            	CharacterManager.getInstance().createCharacter(charSelector.getText(), charType, itemIds[charType][costumeIndex]);
                break;
            }
        }
    }

    /**
     * Clears all shared state, tables included, so initTables must run again before paint or the
     * create action index itemIds.
     */
    public static void reset() {
        instance = null;
        charSelector = null;
        charType = 0;
        costumeIndex = 0;
        focusIndex = 0;
        itemIds = null;
        leftItemIds = null;
        rightItemIds = null;
    }

    public static void initStatics() {
        Bootstrap.load(19);
        initTables();
    }

    /**
     * Performs the same clearing as reset.
     */
    public static void clearStatics() {
        instance = null;
        charSelector = null;
        charType = 0;
        costumeIndex = 0;
        focusIndex = 0;
        itemIds = null;
        leftItemIds = null;
        rightItemIds = null;
    }
}
