/*
 * Runs the character-creation popup: the player types a name in a ChoiceBox panel, cycles a class
 * and a style, and sees a three-part sprite preview built from those choices. Selection state
 * lives in static fields shared by the constructor, handleInput, paint and onCallback, so a new
 * instance resets some of it but not menuSelection. Keys or taps change the indexes, paint reads
 * them each frame to pick frames and labels, and the create button passes them to
 * CharacterManager. The lookup tables must be filled by initStatics, which the static block calls,
 * before paint or the create callback index them.
 */
package app.scroll2;

public final class CharacterCreateScreen extends UiScreen implements ButtonListener {

    private static CharacterCreateScreen instance;
    private static ChoiceBox panel;
    private static int classIndex;
    private static int styleIndex;
    private static int menuSelection;
    /**
     * Rows are indexed by classIndex and columns by styleIndex; each value is a frame index into
     * Layout.frames, e.g. class 1, style 0 gives 2.
     */
    private static int[][] layouts;
    private static int[] headIds;
    private static int[] bodyIds;
   
    private UiButton nameInput;
    private UiButton hairInput;
    private int mode = 0;

    static {
        // Registration and table setup run once, when the class is first loaded.
        Static.regClass(23);
        initStatics();
    }

    public static void initTables() {
        layouts = new int[][]{{11, 26, 27, 28}, {2, 23, 24, 25}};
        headIds = new int[]{9, 0};
        bodyIds = new int[]{10, 1};
    }

    public static CharacterCreateScreen getInstance() {
        if (instance == null) {
            instance = new CharacterCreateScreen();
        }
        return instance;
    }

    public CharacterCreateScreen() {
        // A 128-pixel-wide screen gets a 128x120 popup pinned to the top; others get 170x190,
        // centered using 220 as the height, e.g. a 240x320 screen gives popupX 35 and popupY 50.
        if (PointerState.screenWidth == 128) {
            Layout.setPopupSize(128, 120);
            Layout.popupX = (PointerState.screenWidth - 128) / 2;
            Layout.popupY = 0;
        } else {
            Layout.setPopupSize(170, 190);
            Layout.popupX = (PointerState.screenWidth - 170) / 2;
            Layout.popupY = (PointerState.screenHeight - 220) / 2;
        }
        classIndex = 1;
        panel = new ChoiceBox();
        panel.hint = GameData.nameTitle;
        panel.width = 100;
        panel.x = Layout.popupX + 45;
        // Centers the panel horizontally: with popupX 35 the panel's x is 35 + 85 - 50 = 70.
        panel.x = Layout.popupX + Layout.popupWidth / 2 - panel.width / 2;
        panel.y = Layout.popupY + 62;
        if (PointerState.screenWidth == 128) {
            panel.width = 60;
        }
        panel.height = 26;
        panel.focused = true;
        panel.setInputType(0);
        classIndex = 1;
        styleIndex = 0;
        centerButton = new UiButton(GameData.createText, this, 8000, null);
        leftButton = new UiButton(GameData.backText, this, 8001, null);
        // Both row buttons are centered in the popup, the second placed 40 pixels below the first.
        nameInput = new UiButton("", this, 8002, null, Layout.popupX + Layout.popupWidth / 2 - UiScreen.buttonWidth / 2, Layout.popupY + 70 + 30);
        hairInput = new UiButton("", this, 8003, null, Layout.popupX + Layout.popupWidth / 2 - UiScreen.buttonWidth / 2, Layout.popupY + 70 + 70);
        // The right soft button is the panel's own action button while the name row is active.
        rightButton = panel.actionButton;
    }

    @Override
    public final void updateAnimation() {
        super.updateAnimation();
    }

    @Override
    public final void setOpacity(int d) {
        // Forwards the value straight to the name panel's key handler.
        panel.keyPressed(d);
    }

    @Override
    public final void tick() {
        // The scroll offset wraps back to 100 once it passes three screen widths plus 100, e.g.
        // past 820 on a 240-wide screen.
        Layout.scrollOffset++;
        if (Layout.scrollOffset > PointerState.screenWidth * 3 + 100) {
            Layout.scrollOffset = 100;
        }
        // On wide touch screens the three soft buttons are moved into a row 26 pixels above the
        // bottom edge every tick.
        if (PointerState.isTouch && PointerState.screenWidth >= 320) {
            if (leftButton != null) {
                leftButton.x = (PointerState.screenWidth / 2) - 160;
                leftButton.y = PointerState.screenHeight - 26;
            }
            if (centerButton != null) {
                centerButton.x = (PointerState.screenWidth / 2) - 35;
                centerButton.y = PointerState.screenHeight - 26;
            }
            if (rightButton != null) {
                rightButton.x = (PointerState.screenWidth / 2) + 88;
                rightButton.y = PointerState.screenHeight - 26;
            }
        }
        // Polls both row buttons for taps so touch users can cycle class and style.
        if (hairInput != null) {
            hairInput.handleClick();
        }
        if (nameInput != null) {
            nameInput.handleClick();
        }
        
    }

    @Override
    public final void handleInput() {
        // Key 2 moves the selection up and key 8 moves it down, wrapping around the rows in
        // GameData.createCharRows.
        if (PointerState.keys[2]) {
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = GameData.createCharRows.length - 1;
            }
        }
        if (PointerState.keys[8]) {
            menuSelection++;
            if (menuSelection >= GameData.createCharRows.length) {
                menuSelection = 0;
            }
        }
        if (menuSelection == 0) {
            // Only the name row gets the panel's action button and updates; the class row removes
            // the right button.
            rightButton = panel.actionButton;
            panel.update();
        }
        if (menuSelection == 1) {
            // Keys 4 and 6 step the class index down or up, wrapping within genderNames.
            if (PointerState.keys[4]) {
                classIndex--;
                if (classIndex < 0) {
                    classIndex = GameData.genderNames.length - 1;
                }
            }
            if (PointerState.keys[6]) {
                classIndex++;
                if (classIndex > GameData.genderNames.length - 1) {
                    classIndex = 0;
                }
            }
            rightButton = null;
        }
        if (menuSelection == 2) {
            // The style index wraps within the first row of hairNames, whatever the current class.
            if (PointerState.keys[4]) {
                styleIndex--;
                if (styleIndex < 0) {
                    styleIndex = GameData.hairNames[0].length - 1;
                }
            }
            if (PointerState.keys[6]) {
                styleIndex++;
                if (styleIndex > GameData.hairNames[0].length - 1) {
                    styleIndex = 0;
                }
            }
        }
        // tapping the name row moves the selection back to it
        if (PointerState.pointerClicked) {
            if (PointerState.isPointerIn(Layout.popupX + 5, Layout.popupY + 65, Layout.popupWidth - 5, UiScreen.rowHeight)) {
                menuSelection = 0;
            }
        }
        // Keys and pointer state are cleared after the base class handles them, so each press acts
        // in one frame only.
        super.handleInput();
        PointerState.clearPointer();
        PointerState.clearKeys();
    }

    @Override
    public final void paint(GameGraphics g) {
    	        try {
            PointerState.paintBackground(g);
            ClipPainter.paintFrame(Layout.popupX, Layout.popupY, Layout.popupWidth, Layout.popupHeight, g);
            int space = 40;
            // Row spacing is 40 pixels, or 20 on 128-wide screens; the class label sits one
            // spacing below the name and the style label two.
            if (PointerState.screenWidth == 128) {
                space = 20;
            }

            // The three frame indexes come from the lookup tables, so classIndex and styleIndex
            // must stay within their rows.
            int ha = layouts[classIndex][styleIndex];
            int bo = headIds[classIndex];
            int mat = bodyIds[classIndex];

            ResourceFrame headFr = Layout.frames[ha];
            ResourceFrame clothFr = Layout.frames[bo];
            ResourceFrame matFr = Layout.frames[mat];
            final int animIndex = 0; 
            int dx = PointerState.screenWidth / 2;
            int dy = Layout.popupY + 50;
            // draw the three character parts of the preview
            SpriteDrawer.draw(g, headFr.parts[CharacterPart.offsets[animIndex][0][0]].imageId, dx + CharacterPart.offsets[animIndex][0][1] + headFr.parts[CharacterPart.offsets[animIndex][0][0]].dx, dy - CharacterPart.offsets[animIndex][0][2] + headFr.parts[CharacterPart.offsets[animIndex][0][0]].dy, 0, 0);
            SpriteDrawer.draw(g, clothFr.parts[CharacterPart.offsets[animIndex][1][0]].imageId, dx + CharacterPart.offsets[animIndex][1][1] + clothFr.parts[CharacterPart.offsets[animIndex][1][0]].dx, dy - CharacterPart.offsets[animIndex][1][2] + clothFr.parts[CharacterPart.offsets[animIndex][1][0]].dy, 0, 0);
            SpriteDrawer.draw(g, matFr.parts[CharacterPart.offsets[animIndex][2][0]].imageId, dx + CharacterPart.offsets[animIndex][2][1] + matFr.parts[CharacterPart.offsets[animIndex][2][0]].dx, dy - CharacterPart.offsets[animIndex][2][2] + matFr.parts[CharacterPart.offsets[animIndex][2][0]].dy, 0, 0);
            if (!PointerState.isTouch) {
                for (int i = 0; i < GameData.createCharRows.length; i++) {
                    if (menuSelection == i) {
                        // Rows after the first raise their selection arrows by 5 pixels.
                        int dey = i > 0 ? -5 : 0;
                        // The two arrows face each other and move one pixel inward when frameCount
                        // modulo 7 is over 3, so they shift on three of every seven frames.
                        SpriteDrawer.draw(g, 989, Layout.popupX + 10 + (PointerState.frameCount % 7 > 3 ? 1 : 0), Layout.popupY + 76 + i * space + dey, 2, Palette.anchorCenter);
                        SpriteDrawer.draw(g, 989, Layout.popupX + Layout.popupWidth - 15 - (PointerState.frameCount % 7 > 3 ? 1 : 0), Layout.popupY + 76 + i * space + dey, 0, Palette.anchorCenter);
                    }
                }
            }
            // Touch mode shows the choices as button labels; otherwise they are drawn as boxes,
            // highlighted when their row is selected.
            if (PointerState.isTouch) {
                nameInput.text = GameData.genderNames[classIndex];
                nameInput.paint(g);
                hairInput.text = GameData.hairNames[classIndex][styleIndex];
                hairInput.paint(g);
            } else {
                ClipPainter.paintBox(nameInput.x, nameInput.y, nameInput.width, nameInput.height, g);
                if (menuSelection == 1) {
                    g.setColor(ClipPainter.highlightColor);
                    g.fillRect(nameInput.x, nameInput.y, nameInput.width, nameInput.height);
                    ClipPainter.paintBox(nameInput.x, nameInput.y, nameInput.width, nameInput.height, g);
                }
                ClipPainter.paintBox(hairInput.x, hairInput.y, hairInput.width, hairInput.height, g);
                if (menuSelection == 2) {
                    g.setColor(ClipPainter.highlightColor);
                    g.fillRect(hairInput.x, hairInput.y, hairInput.width, hairInput.height);
                    ClipPainter.paintBox(hairInput.x, hairInput.y, hairInput.width, hairInput.height, g);
                }
                FontRenderer.normalFont.drawString(g, GameData.genderNames[classIndex], Layout.popupX + 85, Layout.popupY + 66 + space, 2);
                FontRenderer.normalFont.drawString(g, GameData.hairNames[classIndex][styleIndex], Layout.popupX + 85, Layout.popupY + 66 + (space << 1), 2);
            }
            // The panel is placed again each frame so it follows any change to the popup position.
            panel.x = Layout.popupX + Layout.popupWidth / 2 - panel.width / 2;
            panel.y = Layout.popupY + 62;
            panel.title = GameData.nameTitle;
            panel.paint(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }

    @Override
    public final void onCallback(int i, Object obj) {
        switch (i) {
            case 8000: {
            	// Creation uses the typed name, the class index and the head frame index picked by
            	// class and style.
            	CharacterManager.getInstance().createCharacter(panel.getText(), classIndex, layouts[classIndex][styleIndex]);
                break;
            }
            case 8001: {
                // Back returns to the main screen if the login manager is active, and closes the
                // login manager if not.
                if (LoginManager.getInstance().isActive) {
                    PointerState.mainScreen.show();
                } else {
                    LoginManager.getInstance().close();
                }
                break;
            }
            case 8002: {
                // A tap on the class button selects that row and steps the class index down by
                // one, wrapping to the last name.
                mode = 1;
                menuSelection = 1;
                if (mode == menuSelection) {
                    classIndex--;
                    if (classIndex < 0) {
                        classIndex = GameData.genderNames.length - 1;
                    }
                }
                break;
            }
            case 8003: {
                // A tap on the style button selects that row and steps the style index up by one,
                // wrapping to zero.
                mode = 2;          
                menuSelection = 2;
                if (mode == menuSelection) {
                    styleIndex++;
                    if (styleIndex > GameData.hairNames[0].length - 1) {
                        styleIndex = 0;
                    }
                }
                break;
            }
        }
    }

    /**
     * Drops the instance, panel and tables and zeroes the indexes; initTables must run again
     * before another screen is painted.
     */
    public static void reset() {
        instance = null;
        panel = null;
        classIndex = 0;
        styleIndex = 0;
        menuSelection = 0;
        layouts = null;
        headIds = null;
        bodyIds = null;
    }
    public static void initStatics() {
        // Loads resource 19 and then fills the lookup tables.
        Bootstrap.load(19);
        initTables();
    }

    /**
     * Clears exactly the same fields as reset.
     */
    public static void clearStatics() {
        instance = null;
        panel = null;
        classIndex = 0;
        styleIndex = 0;
        menuSelection = 0;
        layouts = null;
        headIds = null;
        bodyIds = null;
    }
}
