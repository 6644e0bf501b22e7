/*
 * Runs the character-creation popup, which has a name field, a class selector and an option
 * selector, and draws a preview figure built from the chosen parts. Keys move focus through the
 * rows and step the selected value. Touch or clicks reach the same state through the two selector
 * buttons, whose ids 8002 and 8003 come back to onCommand with the create (8000) and back (8001)
 * soft keys. All selection state and the lookup tables are static and shared with the single
 * instance. The tables load in the static initializer, and reset or clears null them, so
 * initTables must run again before the next paint or create.
 */
package game.scroll;

public final class CharCreateScreen extends BaseScreen implements ActionListener {

    /**
     * Lazily created by getInstance and dropped by reset or clears, so the next getInstance builds
     * a fresh screen.
     */
    private static CharCreateScreen instance;
    private static ChoiceBox charPanel;
    private static int classIndex;
    private static int optionIndex;
    private static int focusIndex;
    /**
     * Rows are class indexes and columns are option indexes. The values are part ids used to index
     * Layout.parts and are also passed to createCharacter.
     */
    private static int[][] optionIds;
    /**
     * The head and weapon part ids for each class, indexed like the rows of optionIds.
     */
    private static int[] headIds;
    private static int[] weaponIds;
    private MenuButton classButton;
    private MenuButton optionButton;
    /**
     * Written only in onCommand, and always set to the focus value assigned right after it.
     */
    private int lastChoice = 0;

    static {
        Static.regClass(23);
        cinitclone();
    }

    /**
     * The two rows must match GameData.classNames, and each row must be at least as long as
     * optionNames[0], or paint and create index past the end.
     */
    public static void initTables() {
        optionIds = new int[][]{
            {11, 26, 27, 28},
            {2, 23, 24, 25}
        };
        headIds = new int[]{9, 0};
        weaponIds = new int[]{10, 1};
    }

    public static CharCreateScreen getInstance() {
        if (instance == null) {
            instance = new CharCreateScreen();
        }
        return instance;
    }

    public CharCreateScreen() {
        // A 128-wide screen gets a 128x120 popup pinned to the top. Any other screen gets a
        // 170x190 popup, for example at (35, 50) on a 240x320 screen, since (240-170)/2 = 35 and
        // (320-220)/2 = 50.
        if (PointerState.screenWidth == 128) {
            Layout.setSize(128, 120);
            Layout.popupX = (PointerState.screenWidth - 128) / 2;
            Layout.popupY = 0;
        } else {
            Layout.setSize(170, 190);
            Layout.popupX = (PointerState.screenWidth - 170) / 2;//ceter width
            Layout.popupY = (PointerState.screenHeight - 220) / 2;// center height
        }
        classIndex = 1;
        charPanel = new ChoiceBox();
        charPanel.label = GameData.nameLabel;
        charPanel.width = 100;
        charPanel.x = Layout.popupX + 45;
        // Centres the 100-wide field in the popup. On 128-wide screens the width drops to 60
        // afterwards, and paintScreen recentres it every frame.
        charPanel.x = Layout.popupX + Layout.popupWidth / 2 - charPanel.width / 2;
        charPanel.y = Layout.popupY + 62;

        if (PointerState.screenWidth == 128) {
            charPanel.width = 60;
        }

        charPanel.height = 26;
        charPanel.focused = true;
        charPanel.setInputMode(0);
        classIndex = 1;
        optionIndex = 0;
        centerCommand = new MenuButton(GameData.createText, this, 8000, null);
        leftCommand = new MenuButton(GameData.backText, this, 8001, null);

        classButton = new MenuButton("", this, 8002, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2, Layout.popupY + 70 + 30);
        optionButton = new MenuButton("", this, 8003, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2, Layout.popupY + 70 + 70);

        // While the name row has focus, the right soft key is the text field's own command.
        rightCommand = charPanel.commandButton;
    }

    @Override
    public final void update() {
        // Each tick overwrites both selections. Tick 7, for example, gives class 1 and option 3,
        // which is part id 25, and both values stay inside the table bounds.
        classIndex = PointerState.gameTick % 2;
        optionIndex = PointerState.gameTick % 4;
        super.update();
    }

    @Override
    public final void handleKey(int keyCode) {
        charPanel.keyPressed(keyCode);
    }

    @Override
    public final void updateLayout() {
        // Scrolls the background one step per frame. On a 240-wide screen it wraps back to 100
        // once it passes 820.
        if (++Layout.backgroundOffset > PointerState.screenWidth * 3 + 100) {
            Layout.backgroundOffset = 100;
        }
        // Only wide touch screens get the three soft keys laid out along a bottom strip 26 px
        // high, spread around the screen middle.
        if (PointerState.isTouch && PointerState.screenWidth >= 320) {
            if (leftCommand != null) {
                leftCommand.posX = PointerState.screenWidth / 2 - 160;
                leftCommand.posY = PointerState.screenHeight - 26;
            }
            if (centerCommand != null) {
                centerCommand.posX = PointerState.screenWidth / 2 - 35;
                centerCommand.posY = PointerState.screenHeight - 26;
            }
            if (rightCommand != null) {
                rightCommand.posX = PointerState.screenWidth / 2 + 88;
                rightCommand.posY = PointerState.screenHeight - 26;
            }
        }
        // Polls both selector buttons every frame, so a tap on them reaches onCommand from here
        // rather than from handleInput.
        if (optionButton!= null){
                optionButton.tryClick();
        }
        if (classButton!= null){
                classButton.tryClick();
        }
    }

    @Override
    public final void handleInput() {
        // Key slots 2 and 8 move focus back and forward, wrapping through charMenuItems.
        if (PointerState.keyPressed[2] && --focusIndex < 0) {
            focusIndex = GameData.charMenuItems.length - 1;
        }
        if (PointerState.keyPressed[8] && ++focusIndex >= GameData.charMenuItems.length) {
            focusIndex = 0;
        }

        //text
        if (focusIndex == 0) {
            rightCommand = charPanel.commandButton;
            charPanel.update();
        }
        //class
        if (focusIndex == 1) {
            // Slots 4 and 6 step the class down or up with wrap-around. The right soft key is
            // hidden while this row has focus.
            if (PointerState.keyPressed[4] && --classIndex < 0) {
                classIndex = GameData.classNames.length - 1;
            }
            if (PointerState.keyPressed[6] && ++classIndex > GameData.classNames.length - 1) {
                classIndex = 0;
            }
            rightCommand = null;
        }
        //option
        if (focusIndex == 2) {
            if (PointerState.keyPressed[4] && --optionIndex < 0) {
                // The option wrap uses the length of the first class's row for every class, so all
                // rows of optionNames must be equally long.
                optionIndex = GameData.optionNames[0].length - 1;
            }
            if (PointerState.keyPressed[6] && ++optionIndex > GameData.optionNames[0].length - 1) {
                optionIndex = 0;
            }
        }
        // A click on the name row moves focus back to the text field.
        if (PointerState.pointerClicked && PointerState.isPointerIn(Layout.popupX + 5, Layout.popupY + 65, Layout.popupWidth - 5, BaseScreen.itemHeight)) {
            focusIndex = 0;
        }

        super.handleInput();
        // The pointer and key flags are cleared after the base class has seen them, so each press
        // acts only once.
        PointerState.resetPointer();
        PointerState.resetKeys();
    }

    @Override
    public final void paintScreen(Graphics g) {
        try {

            PointerState.paintBackground(g);
            ClipPainter.paintFrame(Layout.popupX, Layout.popupY, Layout.popupWidth, Layout.popupHeight, g);
            // Row spacing between the name, class and option rows, halved on 128-wide screens.
            int dy = 40;
            if (PointerState.screenWidth == 128) {
                dy = 20;
            }
            int optionId = optionIds[classIndex][optionIndex];
            int headId = headIds[classIndex];
            int weaponId = weaponIds[classIndex];
            ResourceFrame option = Layout.parts[optionId];
            ResourceFrame head = Layout.parts[headId];
            ResourceFrame weapon = Layout.parts[weaponId];
            int midx = PointerState.screenWidth / 2;
            int midy = Layout.popupY + 50;
            // offsets[pose][part] holds {frame index, x offset, y offset}
            SpriteDrawer.drawSprite(g, option.frames[CharPose.offsets[0][0][0]].imageId, midx + CharPose.offsets[0][0][1] + option.frames[CharPose.offsets[0][0][0]].dx, midy - CharPose.offsets[0][0][2] + option.frames[CharPose.offsets[0][0][0]].dy, 0, 0);
            SpriteDrawer.drawSprite(g, head.frames[CharPose.offsets[0][1][0]].imageId, midx + CharPose.offsets[0][1][1] + head.frames[CharPose.offsets[0][1][0]].dx, midy - CharPose.offsets[0][1][2] + head.frames[CharPose.offsets[0][1][0]].dy, 0, 0);
            SpriteDrawer.drawSprite(g, weapon.frames[CharPose.offsets[0][2][0]].imageId, midx + CharPose.offsets[0][2][1] + weapon.frames[CharPose.offsets[0][2][0]].dx, midy - CharPose.offsets[0][2][2] + weapon.frames[CharPose.offsets[0][2][0]].dy, 0, 0);
            if (!PointerState.isTouch) {
                for (int i = 0; i < GameData.charMenuItems.length; i++) {
                    if (focusIndex == i) {
                        // Rows after the first are raised 5 px. The two markers shift 1 px inward
                        // on ticks 4 to 6 of every 7, which makes them bob.
                        int s = i > 0 ? -5 : 0;
                        SpriteDrawer.drawSprite(g, 989, Layout.popupX + 10 + (PointerState.gameTick % 7 > 3 ? 1 : 0), Layout.popupY + 76 + i * dy + s, 2, Palette.center);
                        SpriteDrawer.drawSprite(g, 989, Layout.popupX + Layout.popupWidth - 15 - (PointerState.gameTick % 7 > 3 ? 1 : 0), Layout.popupY + 76 + i * dy + s, 0, Palette.center);
                    }
                }
            }
            // On touch, the selections are drawn as button labels. Otherwise they are drawn as
            // boxes, with the focused one filled with the highlight colour before its outline is
            // redrawn.
            if (PointerState.isTouch) {
                    classButton.text = GameData.classNames[classIndex];
                    classButton.paint(g);
                    optionButton.text = GameData.optionNames[classIndex][optionIndex];
                    optionButton.paint(g);
            } else {
                ClipPainter.paintBox(classButton.posX, classButton.posY, classButton.width, classButton.height, g);
                if(focusIndex == 1) {
                    g.setColor(ClipPainter.highlightColor);
                    g.fillRect(classButton.posX, classButton.posY, classButton.width, classButton.height);
                    ClipPainter.paintBox(classButton.posX, classButton.posY, classButton.width, classButton.height, g);
                }
                ClipPainter.paintBox(optionButton.posX, optionButton.posY, optionButton.width, optionButton.height, g);
                if(focusIndex == 2) {
                    g.setColor(ClipPainter.highlightColor);
                    g.fillRect(optionButton.posX, optionButton.posY, optionButton.width, optionButton.height);
                    ClipPainter.paintBox(optionButton.posX, optionButton.posY, optionButton.width, optionButton.height, g);
                }
                FontRenderer.textFont.drawString(g, GameData.classNames[classIndex], Layout.popupX + 85, Layout.popupY + 66 + dy, 2);
                FontRenderer.textFont.drawString(g, GameData.optionNames[classIndex][optionIndex], Layout.popupX + 85, Layout.popupY + 66 + (dy << 1), 2);
            }
            
            // Recomputed on each paint so the field stays centred after its width changes.
            charPanel.x = Layout.popupX + Layout.popupWidth / 2 - charPanel.width / 2;
            charPanel.y = Layout.popupY + 62;
            charPanel.hint = GameData.nameLabel;
            charPanel.paint(g);
            super.paintScreen(g);
            g.setColor(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }

    @Override
    public final void onCommand(int command, Object data) {
        switch (command) {
            case 8000:
                //create
                CharacterManager.getInstance().createCharacter(charPanel.getText(), classIndex, optionIds[classIndex][optionIndex]);
                break;
            case 8001:
                //back
                if (LoginManager.getInstance().returnToMain) {
                    PointerState.mainScreen.update();
                } else {
                    LoginManager.getInstance().update();
                }
                break;
            case 8002:
                this.lastChoice = 1;
                focusIndex = 1;
                // This condition always holds, so every tap on the class button focuses that row
                // and steps the class backwards with wrap-around.
                if(this.lastChoice == focusIndex) {
                    if (--classIndex < 0) {
                        classIndex = GameData.classNames.length - 1;
                    }
                }
                break;
            case 8003:
                this.lastChoice = 2;
                focusIndex = 2;
                // This condition always holds, so every tap on the option button focuses that row
                // and steps the option forwards with wrap-around.
                if (this.lastChoice == focusIndex) {
                    if (++optionIndex > GameData.optionNames[0].length - 1) {
                        optionIndex = 0;
                    }
                }
                break;
        }
    }

    public static void reset() {
        instance = null;
        charPanel = null;
        classIndex = 0;
        optionIndex = 0;
        focusIndex = 0;
        optionIds = (int[][]) null;
        headIds = null;
        weaponIds = null;
    }

    /**
     * Called from the static initializer after class registration; it loads the bootstrap data
     * before building the tables.
     */
    public static void cinitclone() {
        Bootstrap.load(19);
        initTables();
    }

    public static void clears() {
        instance = null;
        charPanel = null;
        classIndex = 0;
        optionIndex = 0;
        focusIndex = 0;
        optionIds = (int[][]) null;
        headIds = null;
        weaponIds = null;
    }
}
