/*
 * A singleton character-creation screen built on BaseScreen, where the user picks an entry in a
 * choice panel, a character kind and a style, then confirms or goes back. The static tables turn
 * the kind and style indexes into frame ids in Layout.frames. paint uses those ids to draw a
 * three-part preview, and onCommand passes the chosen part id to CharacterManager.create. Keys
 * move a focus row (0 panel, 1 kind, 2 style) and step the focused index, while the two label
 * buttons raise commands 8002 and 8003. The static initializer fills the tables on class load, and
 * resetState or clears null them, so initTables has to run again before paint or onCommand can
 * index them.
 */
package app;

public final class CharCreateScreen extends BaseScreen implements ActionListener {
    /**
     * Created lazily by getInstance and dropped again by resetState and clears.
     */
    private static CharCreateScreen instance;
    private static ChoiceBox charPanel;
    /**
     * Selects the row of partIds and the entry of leftPartIds, rightPartIds and charNames; the
     * tables have two rows, so paint can only index 0 and 1.
     */
    private static int charIndex;
    /**
     * Selects the column of partIds, which has four entries per row, and the entry in
     * styleNames[charIndex].
     */
    private static int styleIndex;
    /**
     * Tells which row the left/right keys edit: 0 the panel, 1 the kind, 2 the style; it wraps
     * over GameData.focusRows.length.
     */
    private static int focusIndex;
    /**
     * Part frame ids indexed [charIndex][styleIndex]; the two one-dimensional tables hold the side
     * parts drawn for each kind.
     */
    private static int[][] partIds;
    private static int[] leftPartIds;
    private static int[] rightPartIds;
    private MenuItem nameButton;
    private MenuItem styleButton;
    /**
     * Records which button command (1 name, 2 style) ran last.
     */
    private int pendingAction = 0;

    static {
        // Registers the class under id 23, then loads resource set 19 and the tables, all once
        // when the class is loaded.
        Static.regClass(23);
        cinitclone();
    }

    public static void initTables() {
        // For example, partIds[1][2] is 24, so kind 1 with style 2 draws frame 24 together with
        // frames 0 and 1.
        partIds = new int[][] { { 11, 26, 27, 28 }, { 2, 23, 24, 25 } };
        leftPartIds = new int[] { 9, 0 };
        rightPartIds = new int[] { 10, 1 };
    }

    public static CharCreateScreen getInstance() {
        if (instance == null) {
            instance = new CharCreateScreen();
        }
        return instance;
    }

    public CharCreateScreen() {
        // A 128-pixel-wide screen gets a compact 128x120 box at the top. Any other width gets a
        // 170x190 box, centred horizontally and vertically as if it were 220 high; at width 240
        // that gives originX 35.
        if (PointerState.screenWidth == 128) {
            Layout.setSize(128, 120);
            Layout.originX = (PointerState.screenWidth - 128) / 2;
            Layout.originY = 0;
        } else {
            Layout.setSize(170, 190);
            Layout.originX = (PointerState.screenWidth - 170) / 2;
            Layout.originY = (PointerState.screenHeight - 220) / 2;
        }
        charIndex = 1;
        charPanel = new ChoiceBox();
        charPanel.items = GameData.panelTitles;
        charPanel.width = 100;
        charPanel.x = Layout.originX + 45;

        // Centres the panel: with a 170-wide box and a 100-wide panel, x is originX + 85 - 50 =
        // originX + 35. The width is narrowed to 60 afterwards on small screens, and paint
        // recentres the panel each frame.
        charPanel.x = Layout.originX + Layout.width / 2 - charPanel.width / 2;
        charPanel.y = Layout.originY + 62;
        if (PointerState.screenWidth == 128) {
            charPanel.width = 60;
        }
        charPanel.height = 26;
        charPanel.visible = true;
        charPanel.select(0);
        charIndex = 1;
        styleIndex = 0;
        confirmButton = new MenuItem(GameData.confirmText, this, 8000, null);
        backButton = new MenuItem(GameData.backText, this, 8001, null);
        nameButton = new MenuItem("", this, 8002, null, Layout.originX + Layout.width / 2 - BaseScreen.itemWidth / 2, Layout.originY + 70 + 30);
        styleButton = new MenuItem("", this, 8003, null, Layout.originX + Layout.width / 2 - BaseScreen.itemWidth / 2, Layout.originY + 70 + 70);
        // Hands the panel's item to BaseScreen as the third command button, next to confirm and
        // back.
        choiceMenu = charPanel.item;
    }

    @Override
    public final void update() {
        // Both indexes follow the frame counter before the base update runs; at frame 7, for
        // instance, charIndex is 1 and styleIndex is 3.
        charIndex = PointerState.frame % 2;
        styleIndex = PointerState.frame % 4;
        super.update();
    }

    @Override
    public final void handleKey(int key) {
        charPanel.handleKey(key);
    }

    @Override
    public final void tick() {
        // Layout.tick counts up and wraps back to 100; at width 240 it restarts after passing 820.
        if (++Layout.tick > PointerState.screenWidth * 3 + 100) {
            Layout.tick = 100;
        }
        // On large layouts at least 320 wide, the back, confirm and choice buttons sit in one row
        // 26 pixels above the bottom, at centre - 160, centre - 35 and centre + 88.
        if (PointerState.largeLayout && PointerState.screenWidth >= 320) {
            if (backButton != null) {
                backButton.x = PointerState.screenWidth / 2 - 160;
                backButton.y = PointerState.screenHeight - 26;
            }
            if (confirmButton != null) {
                confirmButton.x = PointerState.screenWidth / 2 - 35;
                confirmButton.y = PointerState.screenHeight - 26;
            }
            if (choiceMenu != null) {
                choiceMenu.x = PointerState.screenWidth / 2 + 88;
                choiceMenu.y = PointerState.screenHeight - 26;
            }
        }
        // Both label buttons are polled every tick, so a click reaches onCommand as 8003 or 8002.
        if (styleButton != null) {
            styleButton.handleClick();
        }
        if (nameButton != null) {
            nameButton.handleClick();
        }
    }

    @Override
    public final void handleInput() {
        // Focus wraps in both directions: key 2 on row 0 moves to the last row, and key 8 on the
        // last row moves back to 0.
        if (PointerState.keys[2] && --focusIndex < 0) {
            focusIndex = GameData.focusRows.length - 1;
        }
        if (PointerState.keys[8] && ++focusIndex >= GameData.focusRows.length) {
            focusIndex = 0;
        }
        // Only row 0 gives the panel its command button back and lets it cycle; row 1 removes the
        // button so that command cannot fire while a label has focus.
        if (focusIndex == 0) {
            choiceMenu = charPanel.item;
            charPanel.cycle();
        }
        if (focusIndex == 1) {
            if (PointerState.keys[4] && --charIndex < 0) {
                charIndex = GameData.charNames.length - 1;
            }
            if (PointerState.keys[6] && ++charIndex > GameData.charNames.length - 1) {
                charIndex = 0;
            }
            choiceMenu = null;
        }
        if (focusIndex == 2) {
            // The style count comes from styleNames[0], so every kind is stepped over the same
            // number of styles.
            if (PointerState.keys[4] && --styleIndex < 0) {
                styleIndex = GameData.styleNames[0].length - 1;
            }
            if (PointerState.keys[6] && ++styleIndex > GameData.styleNames[0].length - 1) {
                styleIndex = 0;
            }
        }
        // A press anywhere inside the box body above the footer returns focus to the panel row.
        if (PointerState.pressed && PointerState.inside(Layout.originX + 5, Layout.originY + 65, Layout.width - 5, BaseScreen.footerY)) {
            focusIndex = 0;
        }
        // The base class handles the same frame's input first; endFrame and updateInput then
        // consume it so no key is seen twice.
        super.handleInput();
        PointerState.endFrame();
        PointerState.updateInput();
    }

    @Override
    public final void paint(Graphics graphics) {
        try {
            PointerState.paint(graphics);
            ClipPainter.drawFrame(Layout.originX, Layout.originY, Layout.width, Layout.height, graphics);
            // The spacing between label rows; kind text is drawn one row below originY + 66 and
            // style text two rows below.
            int rowHeight = 40;
            if (PointerState.screenWidth == 128) {
                rowHeight = 20;
            }
            // For example, charIndex 0 and styleIndex 3 give part 28 with side parts 9 and 10.
            int partA = partIds[charIndex][styleIndex];
            int leftPart = leftPartIds[charIndex];
            int rightPart = rightPartIds[charIndex];
            ResourceFrame frameA = Layout.frames[partA];
            ResourceFrame frameB = Layout.frames[leftPart];
            ResourceFrame frameC = Layout.frames[rightPart];
            int centerX = PointerState.screenWidth / 2;
            int baseY = Layout.originY + 50;
            // Each part is placed at centerX plus the table's x offset plus the sprite's own
            // offsetX, and at baseY minus the table's y offset plus the sprite's offsetY; entry
            // [0][k][0] picks the sprite inside the frame.
            SpriteDrawer.draw(graphics, frameA.sprites[Constants.partOffsets[0][0][0]].image, centerX + Constants.partOffsets[0][0][1] + frameA.sprites[Constants.partOffsets[0][0][0]].offsetX,
                    baseY - Constants.partOffsets[0][0][2] + frameA.sprites[Constants.partOffsets[0][0][0]].offsetY, 0, 0);
            SpriteDrawer.draw(graphics, frameB.sprites[Constants.partOffsets[0][1][0]].image, centerX + Constants.partOffsets[0][1][1] + frameB.sprites[Constants.partOffsets[0][1][0]].offsetX,
                    baseY - Constants.partOffsets[0][1][2] + frameB.sprites[Constants.partOffsets[0][1][0]].offsetY, 0, 0);
            SpriteDrawer.draw(graphics, frameC.sprites[Constants.partOffsets[0][2][0]].image, centerX + Constants.partOffsets[0][2][1] + frameC.sprites[Constants.partOffsets[0][2][0]].offsetX,
                    baseY - Constants.partOffsets[0][2][2] + frameC.sprites[Constants.partOffsets[0][2][0]].offsetY, 0, 0);
            if (!PointerState.largeLayout) {
                for (int row = 0; row < GameData.focusRows.length; row++) {
                    if (focusIndex == row) {
                        int rowOffset = row > 0 ? -5 : 0;
                        // Arrow sprite 989 is drawn on both sides of the focused row. frame % 7 >
                        // 3 shifts it by one pixel for four of every seven frames, so it pulses,
                        // and rows after the first are raised 5 pixels.
                        SpriteDrawer.draw(graphics, 989, Layout.originX + 10 + (PointerState.frame % 7 > 3 ? 1 : 0), Layout.originY + 76 + row * rowHeight + rowOffset, 2, Palette.highlight);
                        SpriteDrawer.draw(graphics, 989, Layout.originX + Layout.width - 15 - (PointerState.frame % 7 > 3 ? 1 : 0), Layout.originY + 76 + row * rowHeight + rowOffset, 0,
                                Palette.highlight);
                    }
                }
            }
            if (PointerState.largeLayout) {
                nameButton.label = GameData.charNames[charIndex];
                nameButton.paint(graphics);
                styleButton.label = GameData.styleNames[charIndex][styleIndex];
                styleButton.paint(graphics);
            } else {
                // The clip is saved so the highlight fill can be limited to one button and then
                // restored for the rest of the frame.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipW = graphics.getClipWidth();
                int clipH = graphics.getClipHeight();
                ClipPainter.selectSlot(nameButton.x, nameButton.y, nameButton.width, nameButton.height, graphics);
                if (focusIndex == 1) {
                    graphics.setFill(ClipPainter.selectImage);
                    graphics.setClip(nameButton.x, nameButton.y, nameButton.width, nameButton.height);
                    ClipPainter.selectSlot(nameButton.x, nameButton.y, nameButton.width, nameButton.height, graphics);
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }
                ClipPainter.selectSlot(styleButton.x, styleButton.y, styleButton.width, styleButton.height, graphics);
                if (focusIndex == 2) {
                    graphics.setFill(ClipPainter.selectImage);
                    graphics.setClip(styleButton.x, styleButton.y, styleButton.width, styleButton.height);
                    ClipPainter.selectSlot(styleButton.x, styleButton.y, styleButton.width, styleButton.height, graphics);
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }
                FontRenderer.textFont.drawText(graphics, GameData.charNames[charIndex], Layout.originX + 85, Layout.originY + 66 + rowHeight, 2);
                FontRenderer.textFont.drawText(graphics, GameData.styleNames[charIndex][styleIndex], Layout.originX + 85, Layout.originY + 66 + (rowHeight << 1), 2);
            }
            // The panel is positioned again on every paint, so it follows any change to the Layout
            // origin or to its own width.
            charPanel.x = Layout.originX + Layout.width / 2 - charPanel.width / 2;
            charPanel.y = Layout.originY + 62;
            charPanel.texts = GameData.panelTitles;
            charPanel.paint(graphics);
            super.paint(graphics);
            graphics.setFill(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }

    @Override
    public final void onCommand(int actionId, Object payload) {
        switch (actionId) {
        case 8000:
            // Confirm passes the panel's selected entry, the kind and the part id from partIds to
            // CharacterManager.
            CharacterManager.getInstance().create(charPanel.getSelected(), charIndex, partIds[charIndex][styleIndex]);
            return;
        case 8001:
            // Back refreshes the current screen when already logged in; otherwise it starts a
            // login.
            if (LoginManager.getInstance().loggedIn) {
                PointerState.screen.update();
                return;
            }
            LoginManager.getInstance().login();
            return;
        case 8002:
            // The name button focuses row 1 and steps the kind down, wrapping to the last name.
            pendingAction = 1;
            focusIndex = 1;
            if (pendingAction == focusIndex && --charIndex < 0) {
                charIndex = GameData.charNames.length - 1;
                return;
            }
            break;
        case 8003:
            // The style button focuses row 2 and steps the style up, wrapping to 0 past the last
            // one.
            pendingAction = 2;
            focusIndex = 2;
            if (pendingAction == focusIndex && ++styleIndex > GameData.styleNames[0].length - 1) {
                styleIndex = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Nulls the singleton, the panel and the tables; getInstance builds a new screen, but the
     * tables stay null until initTables runs.
     */
    public static void resetState() {
        instance = null;
        charPanel = null;
        charIndex = 0;
        styleIndex = 0;
        focusIndex = 0;
        partIds = (int[][]) (int[][]) null;
        leftPartIds = null;
        rightPartIds = null;
    }

    /**
     * Loads resource set 19 before the tables are filled.
     */
    public static void cinitclone() {
        ServerLoader.load(19);
        initTables();
    }

    /**
     * Clears exactly the same state as resetState.
     */
    public static void clears() {
        instance = null;
        charPanel = null;
        charIndex = 0;
        styleIndex = 0;
        focusIndex = 0;
        partIds = null;
        leftPartIds = null;
        rightPartIds = null;
    }
}
