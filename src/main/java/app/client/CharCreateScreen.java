/*
 * Character-creation screen: one instance, with its selection state held in static fields. Keys or
 * touch move between a choice panel (tab 0), a class row (tab 1) and a variant row (tab 2). paint
 * draws a three-part preview whose sprite frame ids come from per-class lookup tables. The static
 * initializer fills those tables before any instance exists, and getInstance builds the layout and
 * widgets once. Each frame the game calls handleInput, updateLayout and paint, while onAction
 * receives ids 8000 to 8003 from the four MenuItems created here. dispose and clears both null the
 * instance and tables, so paint needs initTables to run again first.
 */
package app.client;

public final class CharCreateScreen extends BaseScreen implements ActionListener {
    private static CharCreateScreen instance;
    private static ChoiceBox panel;
    private static int selectedClass;
    private static int selectedVariant;
    private static int selectedTab;
    /**
     * Rows are indexed by selectedClass (0 or 1) and columns by selectedVariant (0 to 3); each
     * value is a body frame id into Layout.frames, e.g. class 1, variant 2 gives 24.
     */
    private static int[][] partOptions;
    /**
     * Per-class frame ids for the side parts: class 0 draws frames 9 and 10, class 1 draws 0 and
     * 1.
     */
    private static int[] leftSlots;
    private static int[] rightSlots;
    private MenuItem nameField;
    private MenuItem otherField;
    /**
     * Set to 1 or 2 by the tap handlers in onAction, always to the same value they give
     * selectedTab.
     */
    private int focusState = 0;

    static {
        // The tables must exist before any paint, so static init registers the class and then
        // fills them through cinitclone.
        Static.regClass(23);
        cinitclone();
    }

    public static void initTables() {
        partOptions = new int[][]{
                {11, 26, 27, 28},
                {2, 23, 24, 25}
        };
        leftSlots = new int[]{9, 0};
        rightSlots = new int[]{10, 1};
    }

    public static CharCreateScreen getInstance() {
        if (instance == null) {
            instance = new CharCreateScreen();
        }
        return instance;
    }

    public CharCreateScreen(){
        // 128-wide screens get a compact 128x120 frame at the top. Otherwise a 170x190 frame is
        // centred, using 220 as the height, e.g. a 240x320 screen gives x0 = 35 and y0 = 50.
        if (GameCanvas.screenWidth == 128) {
            Layout.setSize(128, 120);
            Layout.x0 = (GameCanvas.screenWidth - 128) / 2;
            Layout.y0 = 0;
        } else {
            Layout.setSize(170, 190);
            Layout.x0 = (GameCanvas.screenWidth - 170) / 2;
            Layout.y0 = (GameCanvas.screenHeight - 220) / 2;
        }
        selectedClass = 1;
        panel = new ChoiceBox();
        panel.image = GameData.previewImage;
        panel.width = 100;
        panel.x = Layout.x0 + 45;
        // Overrides the line above and centres the panel from width 100. On 128-wide screens the
        // width drops to 60 only after this, but paint recomputes x from the current width each
        // frame.
        panel.x = Layout.x0 + Layout.width / 2 - panel.width / 2;
        panel.y = Layout.y0 + 62;
        if (GameCanvas.screenWidth == 128) {
            panel.width = 60;
        }
        panel.rowHeight = 26;
        panel.visible = true;
        panel.setIndex(0);
        selectedClass = 1;
        selectedVariant = 0;
        // These ids are the cases onAction switches on: 8000 confirm, 8001 back, 8002 and 8003 the
        // two field taps.
        confirmItem = new MenuItem(GameData.confirmLabel, this, 8000, null);
        loginItem = new MenuItem(GameData.backLabel, this, 8001, null);
        // Both fields are centred horizontally, at y0 + 100 and y0 + 140.
        nameField = new MenuItem("", this, 8002, null, Layout.x0 + Layout.width / 2 - BaseScreen.defaultWidth / 2, Layout.y0 + 70 + 30);
        otherField = new MenuItem("", this, 8003, null, Layout.x0 + Layout.width / 2 - BaseScreen.defaultWidth / 2, Layout.y0 + 70 + 70);
        this.choiceFocus = panel.focusItem;
    }

    @Override
    public final void show(){
        // Picks a starting class 0 to 1 and variant 0 to 3 from the frame counter, which stays
        // inside the 2x4 partOptions table.
        selectedClass = GameCanvas.frameCounter % 2;
        selectedVariant = GameCanvas.frameCounter % 4;
        super.show();
    }

    @Override
    public final void handleKey(int keyCode){
        // Only the panel sees raw key codes; row navigation in handleInput reads the
        // GameCanvas.keys flags instead.
        panel.handleKey(keyCode);
    }

    @Override
    public final void updateLayout() {
        // The tick wraps back to 100 once it passes 3 x width + 100, e.g. past 820 on a 240-wide
        // screen.
        if (++Layout.tick > GameCanvas.screenWidth * 3 + 100) {
            Layout.tick = 100;
        }
        // Only touch screens at least 320 wide move the buttons into one row 26 px above the
        // bottom edge: back at centre minus 160, confirm at centre minus 35, choice focus at
        // centre plus 88.
        if (GameCanvas.isTouch && GameCanvas.screenWidth >= 320) {
            if (this.loginItem != null) {
                loginItem.x = GameCanvas.screenWidth / 2 - 160;
                loginItem.y = GameCanvas.screenHeight - 26;
            }
            if (this.confirmItem != null) {
                confirmItem.x = GameCanvas.screenWidth / 2 - 35;
                confirmItem.y = GameCanvas.screenHeight - 26;
            }
            if (this.choiceFocus != null) {
                choiceFocus.x = GameCanvas.screenWidth / 2 + 88;
                choiceFocus.y = GameCanvas.screenHeight - 26;
            }
        }
        if (otherField != null) {
            otherField.update();
        }
        if (nameField != null) {
            nameField.update();
        }
    }

    @Override
    public final void handleInput() {
        // keys[2] and keys[8] step the tab up or down and wrap, e.g. with 3 tabs, going up from 0
        // lands on 2.
        if (GameCanvas.keys[2] && --selectedTab < 0) {
            selectedTab = GameData.tabs.length - 1;
        }
        if (GameCanvas.keys[8] && ++selectedTab >= GameData.tabs.length) {
            selectedTab = 0;
        }
        // While tab 0 is selected the panel's focus item is re-bound and the panel reopened every
        // frame.
        if (selectedTab == 0) {
            this.choiceFocus = panel.focusItem;
            panel.open();
        }
        if (selectedTab == 1) {
            // keys[4] and keys[6] cycle the class over classNames.length. partOptions has two
            // rows, so classNames must not be longer than that.
            if (GameCanvas.keys[4] && --selectedClass < 0) {
                selectedClass = GameData.classNames.length - 1;
            }
            if (GameCanvas.keys[6] && ++selectedClass > GameData.classNames.length - 1) {
                selectedClass = 0;
            }
            // With the class row active, BaseScreen gets no choice focus item.
            choiceFocus = null;
        }
        if (selectedTab == 2) {
            // The variant range comes from variantNames[0] for every class, while paint reads
            // variantNames[selectedClass], so every class row needs at least that many names.
            if (GameCanvas.keys[4] && --selectedVariant < 0) {
                selectedVariant = GameData.variantNames[0].length - 1;
            }
            if (GameCanvas.keys[6] && ++selectedVariant > GameData.variantNames[0].length - 1) {
                selectedVariant = 0;
            }
        }
        // A click anywhere in the content area returns focus to the panel.
        if (GameCanvas.clicked && GameCanvas.isInside(Layout.x0 + 5, Layout.y0 + 65, Layout.width - 5, BaseScreen.footerY)) {
            selectedTab = 0;
        }
        // The base class consumes this frame's input before it is cleared, so one press acts only
        // once.
        super.handleInput();
        GameCanvas.clearTouch();
        GameCanvas.clearKeys();
    }

    @Override
    public final void paint(GameGraphics g) {
        try {
            GameCanvas.paint(g);
            ClipPainter.drawFrame(Layout.x0, Layout.y0, Layout.width, Layout.height, g);
            int rowGap = 40;
            if (GameCanvas.screenWidth == 128) {
                rowGap = 20;
            }
            // Example: class 0, variant 3 draws body frame 28 with side frames 9 and 10.
            int bodyId = partOptions[selectedClass][selectedVariant];
            int leftId = leftSlots[selectedClass];
            int rightId = rightSlots[selectedClass];
            ResourceFrame bodyFrame = Layout.frames[bodyId];
            ResourceFrame leftFrame = Layout.frames[leftId];
            ResourceFrame rightFrame = Layout.frames[rightId];
            int centerX = GameCanvas.screenWidth / 2;
            int baseY = Layout.y0 + 50;
            // Each slotOffsets[0][slot] entry holds a part index, an x offset and a y offset. x
            // adds the offset and the part's dx to the screen centre; y subtracts the offset from
            // baseY and then adds the part's dy.
            SpriteDrawer.drawSprite(g, bodyFrame.parts[CharacterPose.slotOffsets[0][0][0]].image, centerX + CharacterPose.slotOffsets[0][0][1] + bodyFrame.parts[CharacterPose.slotOffsets[0][0][0]].dx, baseY - CharacterPose.slotOffsets[0][0][2] + bodyFrame.parts[CharacterPose.slotOffsets[0][0][0]].dy, 0, 0);
            SpriteDrawer.drawSprite(g, leftFrame.parts[CharacterPose.slotOffsets[0][1][0]].image, centerX + CharacterPose.slotOffsets[0][1][1] + leftFrame.parts[CharacterPose.slotOffsets[0][1][0]].dx, baseY - CharacterPose.slotOffsets[0][1][2] + leftFrame.parts[CharacterPose.slotOffsets[0][1][0]].dy, 0, 0);
            SpriteDrawer.drawSprite(g, rightFrame.parts[CharacterPose.slotOffsets[0][2][0]].image, centerX + CharacterPose.slotOffsets[0][2][1] + rightFrame.parts[CharacterPose.slotOffsets[0][2][0]].dx, baseY - CharacterPose.slotOffsets[0][2][2] + rightFrame.parts[CharacterPose.slotOffsets[0][2][0]].dy, 0, 0);
            if (!GameCanvas.isTouch) {
                for (int tab = 0; tab < GameData.tabs.length; ++tab) {
                    if (selectedTab == tab) {
                        // Rows after the first are raised 5 px. frameCounter % 7 is above 3 on 3
                        // of every 7 frames, which nudges both arrows 1 px toward the centre.
                        int offset = tab > 0 ? -5 : 0;
                        SpriteDrawer.drawSprite(g, 989, Layout.x0 + 10 + (GameCanvas.frameCounter % 7 > 3 ? 1 : 0), Layout.y0 + 76 + tab * rowGap + offset, 2, Palette.highlight);
                        SpriteDrawer.drawSprite(g, 989, Layout.x0 + Layout.width - 15 - (GameCanvas.frameCounter % 7 > 3 ? 1 : 0), Layout.y0 + 76 + tab * rowGap + offset, 0, Palette.highlight);
                    }
                }
            }
            // Touch mode shows the names inside the tappable fields. Key mode draws focus boxes
            // and writes the names itself.
            if (GameCanvas.isTouch) {
                nameField.text = GameData.classNames[selectedClass];
                nameField.paint(g);
                otherField.text = GameData.variantNames[selectedClass][selectedVariant];
                otherField.paint(g);
            } else {
                // The clip is saved so the highlight can be clipped to one field and the full clip
                // then restored.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                ClipPainter.drawFocus(nameField.x, nameField.y, nameField.width, nameField.height, g);
                if (selectedTab == 1) {
                    g.setFill(ClipPainter.focusImage);
                    // clipRect intersects with the current clip, which keeps the highlight fill
                    // inside the field.
                    g.clipRect(nameField.x, nameField.y, nameField.width, nameField.height);
                    ClipPainter.drawFocus(nameField.x, nameField.y, nameField.width, nameField.height, g);
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                ClipPainter.drawFocus(otherField.x, otherField.y, otherField.width, otherField.height, g);
                if (selectedTab == 2) {
                    g.setFill(ClipPainter.focusImage);
                    g.clipRect(otherField.x, otherField.y, otherField.width, otherField.height);
                    ClipPainter.drawFocus(otherField.x, otherField.y, otherField.width, otherField.height, g);
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                // Class and variant names are drawn on the same rows as the tab arrows: y0 + 66
                // plus one and two row gaps.
                FontRenderer.large.drawText(g, GameData.classNames[selectedClass], Layout.x0 + 85, Layout.y0 + 66 + rowGap, 2);
                FontRenderer.large.drawText(g, GameData.variantNames[selectedClass][selectedVariant], Layout.x0 + 85, Layout.y0 + 66 + (rowGap << 1), 2);
            }
            // The panel is repositioned every paint, so it tracks layout and width changes.
            panel.x = Layout.x0 + Layout.width / 2 - panel.width / 2;
            panel.y = Layout.y0 + 62;
            panel.selectedImage = GameData.previewImage;
            panel.paint(g);
            super.paint(g);
            g.setFill(0);
        } catch (Exception ex) {
            System.out.println("CreateCharScr.paint(): 0");
            ex.printStackTrace();
        }
    }

    @Override
    public final void onAction(int id, Object payload) {
        switch (id) {
            case 8000: {
                // Sends the frame id, not the variant index, e.g. class 1 with variant 0 sends 2.
                CharacterManager.getInstance().createCharacter(panel.getSelected(), selectedClass, partOptions[selectedClass][selectedVariant]);
                break;
            }
            case 8001:
                // Back returns to the current GameCanvas screen when already logged in; otherwise
                // it starts a login.
                if (LoginManager.getInstance().loggedIn){
                    GameCanvas.screen.show();
                }else {
                    LoginManager.getInstance().login();
                }
                break;
            case 8002: {
                // focusState is set to the same value as selectedTab, so the check below always
                // passes and a tap steps the class backwards, wrapping to the last class.
                focusState = 1;
                selectedTab = 1;
                if (focusState != selectedTab) break;
                if (--selectedClass < 0) {
                    selectedClass = GameData.classNames.length - 1;
                }
                break;
            }
            case 8003: {
                focusState = 2;
                selectedTab = 2;
                // The same pattern for variants: a tap advances the variant and wraps to 0 after
                // the last one.
                if (focusState != selectedTab || ++selectedVariant <= GameData.variantNames[0].length - 1) {
                    break;
                }
                selectedVariant = 0;
                break;
            }
            default:
                break;
        }
    }


    /**
     * Clears the singleton and all static state, including the lookup tables.
     */
    public static void dispose() {
        instance = null;
        panel = null;
        selectedClass = 0;
        CharCreateScreen.selectedVariant = 0;
        CharCreateScreen.selectedTab = 0;
        CharCreateScreen.partOptions = null;
        CharCreateScreen.leftSlots = null;
        CharCreateScreen.rightSlots = null;
    }

    public static void cinitclone() {
        Bootstrap.register(19);
        initTables();
    }

    /**
     * Performs the same reset as dispose.
     */
    public static void clears() {
        instance = null;
        panel = null;
        selectedClass = 0;
        CharCreateScreen.selectedVariant = 0;
        CharCreateScreen.selectedTab = 0;
        CharCreateScreen.partOptions = null;
        CharCreateScreen.leftSlots = null;
        CharCreateScreen.rightSlots = null;
    }
}
