/*
 * A singleton popup for making a character: a name typed into a ChoiceBox, a class, a style and a
 * three-part preview sprite. The static tables are filled once when the class loads and are
 * indexed by classIndex and itemIndex. Keys move focusRow and cycle the values in handleInput,
 * while touch buttons do the same through onAction. OK sends the name, class and preset id to
 * CharacterManager. reset and clears null the tables, and only initTables refills them.
 */
package app.game6;

/**
 * Create screen
 */
public final class CreateCharScreen extends BaseScreen implements ActionListener {

    private static CreateCharScreen instance;
    private Button nameButton;
    private Button styleButton;
    private static ChoiceBox preview; 
    private  static int classIndex;
    private  static int itemIndex;
    private  static int focusRow;
    private int inputMode;
    /**
     * Preset part ids by [classIndex][itemIndex], giving two classes with four styles each.
     * leftIds and rightIds hold one side part per class.
     */
    private static int[][] presetIds;
    private static int[] leftIds;
    private static int[] rightIds;
    
    static {
        // The static block runs once per class load, so after reset or clears the tables stay null
        // until initTables is called directly.
        Static.regClass(23);
        cinitclone();
    }

    public static void initTables() {
        presetIds = new int[][]{{11, 26, 27, 28}, {2, 23, 24, 25}};
        leftIds = new int[]{9, 0};
        rightIds = new int[]{10, 1};
    }

    public static CreateCharScreen getInstance() {
        if (instance == null) instance = new CreateCharScreen();
        return instance;
    }

    public CreateCharScreen() {
        this.inputMode = 0;
        // Only a 128 px wide screen gets the small popup with its top at y=0. On a 240x320 screen
        // popupX = (240-170)/2 = 35 and popupY = (320-220)/2 = 50.
        if (PointerState.screenWidth != 128) {
            Layout.setPopupSize(170, 190);
            Layout.popupX = (PointerState.screenWidth - 170) / 2; 
            Layout.popupY = (PointerState.screenHeight - 220) / 2; 
        } else {
            Layout.setPopupSize(128, 120);
            Layout.popupX = (PointerState.screenWidth - 128) / 2; 
            Layout.popupY = 0; 
        }
        classIndex = 1;
        preview = new ChoiceBox();
        preview.label = GameData.nameText;
        preview.width = 100;
        preview.x = Layout.popupX + 45;
        // Centres the 100 px name field in the popup, then places it 62 px below the popup top.
        preview.x = Layout.popupX + Layout.popupWidth / 2 - preview.width / 2;
        preview.y = Layout.popupY + 62;
        if (PointerState.screenWidth == 128) preview.width = 60;
        preview.height = 26;
        preview.focused = true;
        preview.setMode(0);
        classIndex = 1;
        itemIndex = 0;
        this.centerButton = new Button(GameData.okText, this, 8000, null);
        this.leftButton = new Button(GameData.backText, this, 8001, null);
        // The name and style buttons are centred horizontally, 100 and 140 px below the popup top.
        this.nameButton = new Button("", this, 8002, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2, Layout.popupY + 70 + 30);
        this.styleButton = new Button("", this, 8003, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2, Layout.popupY + 70 + 70); 
        // The right soft key is the ChoiceBox's own button, so it acts on the name field.
        this.rightButton = preview.button;
    }

    @Override
    public final void update() {
        // Runs before super.update and steps both indices with the frame counter. At frame 7 that
        // gives class 1 and item 3, so the preset is presetIds[1][3] = 25.
        classIndex = PointerState.frameCount % 2;
        itemIndex = PointerState.frameCount % 4;
        super.update();
    }

    @Override
    public final void onSelect(int itemId) {
        preview.keyPressed(itemId);
    }

    @Override
    public final void tick() {
        // The background scroll wraps to 100 after passing three screen widths plus 100. At width
        // 240 that happens once scrollX exceeds 820.
        Layout.scrollX++;
        if (Layout.scrollX > PointerState.screenWidth * 3 + 100) {
            Layout.scrollX = 100;
        }
        // In touch mode on screens at least 320 px wide, the soft keys sit in a row 26 px above
        // the bottom. At width 320 they land at x = 0, 125 and 248.
        if (PointerState.touchMode && PointerState.screenWidth >= 320) {
            if (this.leftButton != null) {
                this.leftButton.x = PointerState.screenWidth / 2 - 160;
                this.leftButton.y = PointerState.screenHeight - 26;
            }
            if (this.centerButton != null) {
                this.centerButton.x = PointerState.screenWidth / 2 - 35;
                this.centerButton.y = PointerState.screenHeight - 26;
            }
            if (this.rightButton != null) {
                this.rightButton.x = PointerState.screenWidth / 2 + 88;
                this.rightButton.y = PointerState.screenHeight - 26;
            }
        }
        if (this.styleButton != null) this.styleButton.handleClick();
        if (this.nameButton != null) this.nameButton.handleClick();
    }

    @Override
    public final void handleInput() {
        // Keys 2 and 8 move the focus up or down and wrap around the length of GameData.menuRows.
        if (PointerState.keyPressed[2] && --focusRow < 0) focusRow = GameData.menuRows.length - 1;
        if (PointerState.keyPressed[8] && ++focusRow >= GameData.menuRows.length) focusRow = 0;
        // Row 0 edits the name, so it gets the right soft key and forwards input to the ChoiceBox.
        // Row 1 removes that key, while row 2 leaves it as it was.
        if (focusRow == 0) {
            this.rightButton = preview.button;
            preview.update();
        }        
        if (focusRow == 1) {
            if (PointerState.keyPressed[4] && --classIndex < 0) {
                classIndex = GameData.classNames.length - 1;
            }
            if (PointerState.keyPressed[6] && ++classIndex > GameData.classNames.length - 1) {
                classIndex = 0;
            }
            this.rightButton = null;
        }
        if (focusRow == 2) {
            // Style cycling is bounded by styleNames[0].length, so every class is assumed to have
            // the same number of styles.
            if (PointerState.keyPressed[4] && --itemIndex < 0) {
                itemIndex = GameData.styleNames[0].length - 1;
            }
            if (PointerState.keyPressed[6] && ++itemIndex > GameData.styleNames[0].length - 1) {
                itemIndex = 0;
            }        
        }
        // A tap on the name row, 65 px below the popup top, moves the focus back to row 0.
        if (PointerState.pointerClicked && PointerState.isPointerIn(Layout.popupX + 5, Layout.popupY + 65, Layout.popupWidth - 5, BaseScreen.rowHeight)) {
            focusRow = 0;
        }        
        super.handleInput();
        // Keys and pointer are cleared after super.handleInput, so each press is used in only one
        // frame.
        PointerState.clearKeys();
        PointerState.clearPointer();
    }

    @Override
    public final void paint(Graphics g) {
        try {
            PointerState.paintBackground(g);
            ClipPainter.paintPanel(Layout.popupX, Layout.popupY, Layout.popupWidth, Layout.popupHeight, g);      
            // Vertical spacing between menu rows, halved on 128 px screens.
            int distance = 40;
            if (PointerState.screenWidth == 128) distance = 20;
            int newId = presetIds[classIndex][itemIndex];
            int leftId = leftIds[classIndex];
            int rightId = rightIds[classIndex];
            ResourceFrame newBody = Layout.parts[newId];
            ResourceFrame leftBody = Layout.parts[leftId];
            ResourceFrame rightBody = Layout.parts[rightId];
            int x = PointerState.screenWidth / 2;
            int y = Layout.popupY + 50;
            // Each part is drawn at the screen centre. x is shifted by its charPartLayout offset
            // plus the frame's dx, and y is raised by the layout value and then shifted by dy.
            SpriteDrawer.draw(g, newBody.frames[Constants.charPartLayout[0][0][0]].imageId, x + Constants.charPartLayout[0][0][1] + newBody.frames[Constants.charPartLayout[0][0][0]].dx, y - Constants.charPartLayout[0][0][2] + newBody.frames[Constants.charPartLayout[0][0][0]].dy, 0, 0);
            SpriteDrawer.draw(g, leftBody.frames[Constants.charPartLayout[0][1][0]].imageId, x + Constants.charPartLayout[0][1][1] + leftBody.frames[Constants.charPartLayout[0][1][0]].dx, y - Constants.charPartLayout[0][1][2] + leftBody.frames[Constants.charPartLayout[0][1][0]].dy, 0, 0);
            SpriteDrawer.draw(g, rightBody.frames[Constants.charPartLayout[0][2][0]].imageId, x + Constants.charPartLayout[0][2][1] + rightBody.frames[Constants.charPartLayout[0][2][0]].dx, y - Constants.charPartLayout[0][2][2] + rightBody.frames[Constants.charPartLayout[0][2][0]].dy, 0, 0);
            if (!PointerState.touchMode) {
                for (int i = 0; i < GameData.menuRows.length; ++i) {
                    if (focusRow == i) {
                        int xx = i > 0 ? -5 : 0;
                        // Sprite 989 is drawn on both sides of the focused row. It nudges 1 px
                        // inward on frames 4 to 6 of every 7, and rows after the first are raised
                        // 5 px.
                        SpriteDrawer.draw(g, 989, Layout.popupX + 10 + (PointerState.frameCount % 7 > 3 ? 1 : 0), Layout.popupY + 76 + i * distance + xx, 2, Palette.defaultAnchor);
                        SpriteDrawer.draw(g, 989, Layout.popupX + Layout.popupWidth - 15 - (PointerState.frameCount % 7 > 3 ? 1 : 0), Layout.popupY + 76 + i * distance + xx, 0, Palette.defaultAnchor);
                    }
                }
            }
            // In touch mode the buttons themselves show the current class and style. Otherwise
            // framed boxes are painted, filled with the focus colour on the focused row, and the
            // text is drawn over them.
            if (PointerState.touchMode) {
                this.nameButton.text = GameData.classNames[classIndex];
                this.nameButton.paint(g);
                this.styleButton.text = GameData.styleNames[classIndex][itemIndex];
                this.styleButton.paint(g);
            } else {
                ClipPainter.paintBox(this.nameButton.x, this.nameButton.y, this.nameButton.width, this.nameButton.height, g);
                if (focusRow == 1) {
                    g.setColor(ClipPainter.focusColor);
                    g.fillRect(this.nameButton.x, this.nameButton.y, this.nameButton.width, this.nameButton.height);
                    ClipPainter.paintBox(this.nameButton.x, this.nameButton.y, this.nameButton.width, this.nameButton.height, g);
                }
                ClipPainter.paintBox(this.styleButton.x, this.styleButton.y, this.styleButton.width, this.styleButton.height, g);
                if (focusRow == 2) {
                    g.setColor(ClipPainter.focusColor);
                    g.fillRect(this.styleButton.x, this.styleButton.y, this.styleButton.width, this.styleButton.height);
                    ClipPainter.paintBox(this.styleButton.x, this.styleButton.y, this.styleButton.width, this.styleButton.height, g);
                }
                FontRenderer.labelFont.drawString(g, GameData.classNames[classIndex], Layout.popupX + 85, Layout.popupY + 66 + distance, 2);
                FontRenderer.labelFont.drawString(g, GameData.styleNames[classIndex][itemIndex], Layout.popupX + 85, Layout.popupY + 66 + (distance << 1), 2);
            }    
            preview.x = Layout.popupX + Layout.popupWidth / 2 - preview.width / 2;
            preview.y = Layout.popupY + 62;
            preview.hint = GameData.nameText;
            preview.paint(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }

    @Override
    public final void onAction(int actionId, Object payload) {
        switch (actionId) {
            case 8000:
                CharacterManager.getInstance().create(preview.getText(), classIndex, presetIds[classIndex][itemIndex]);
                break;
            case 8001:
                // Back goes to the login screen if the login manager is active, and otherwise asks
                // it to show itself.
                if (LoginManager.getInstance().active) {
                    PointerState.loginScreen.update();
                } else {
                    LoginManager.getInstance().show();
                }
                break;
            case 8002:
                this.inputMode = 1;
                focusRow = 1;
                // inputMode and focusRow were both just set to 1, so the test holds and each tap
                // steps the class back by one with wrap-around. Case 8003 steps the style forward
                // the same way.
                if (this.inputMode == focusRow && --classIndex < 0) {
                    classIndex = GameData.classNames.length - 1;
                }
                break;
            case 8003:
                this.inputMode = 2;
                focusRow = 2;
                if (this.inputMode == focusRow && ++itemIndex > GameData.styleNames[0].length - 1) {
                    itemIndex = 0;
                }
                break;
            default:
                break;
        }
    }

   public static void reset() {
       instance = null;
       preview = null;
       classIndex = 0;
       itemIndex = 0;
       focusRow = 0;
       presetIds = (int[][]) (int[][]) null;
       leftIds = null;
       rightIds = null;
   }

   public static void cinitclone() {
        // Bootstrap.init(19) runs before the tables are built.
        Bootstrap.init(19);
        initTables();
   }

   public static void clears() {
        instance = null;
        preview = null;
        classIndex = 0;
        itemIndex = 0;
        focusRow = 0;
        presetIds = null;
        leftIds = null;
        rightIds = null;
   }
}
