/*
 * Runs the character-creation screen. One instance is built on first request, and all chosen
 * values live in static fields that every instance shares. handleInput moves focus over three
 * rows: the preview panel, the class row and the style row. It also cycles class and style with
 * wraparound. paint builds the figure from head, torso and leg sprite tables indexed by class and
 * style, then draws the rows and the panel. onCommand handles the select, shop, name and style
 * item ids. The static block fills the tables, and reset or clears empties them again.
 */
package app.ui;

public final class CreateCharScreen extends Screen implements CommandListener {

    private static CreateCharScreen instance;
    /**
     * Preview panel shared by all instances; its button becomes previewButton while focus is on
     * row 0.
     */
    private static Preview panel;
    /**
     * Row into partIds, torsoIds and legIds, and index into Storage.nameOptions; paint needs it
     * below partIds.length, which is 2.
     */
    private static int classIndex;
    /**
     * Column of partIds and index into styleOptions[classIndex]; paint needs it below 4, the width
     * of each partIds row.
     */
    private static int styleIndex;
    /**
     * Focused row: 0 is the preview panel, 1 the class row, 2 the style row; it wraps over
     * Storage.fieldLabels.length.
     */
    private static int focusIndex;
    private static int[][] partIds;
    private static int[] torsoIds;
    private static int[] legIds;
    private MenuItem nameButton;
    private MenuItem styleButton;
    /**
     * Set by onCommand 8002 and 8003 to the row a tap aimed at, just before focusIndex is set to
     * the same row.
     */
    private int activeField = 0;

    static {
        // Registers the class, then fills the sprite tables through cinitclone, so they exist
        // before the first instance paints.
        Static.regClass(23);
        cinitclone();
    }

    public static void initTables() {
        // Head sprite ids, one row per class and one column per style; e.g. class 1, style 2 gives
        // head 24, torso 0 and legs 1.
        partIds = new int[][]{{11, 26, 27, 28}, {2, 23, 24, 25}};
        torsoIds = new int[]{9, 0};
        legIds = new int[]{10, 1};
    }

    public static CreateCharScreen getInstance() {
        if (instance == null) {
            instance = new CreateCharScreen();
        }
        return instance;
    }

    public CreateCharScreen() {
        // A 128-wide screen gets a 128x120 layout at the top. Others get 170x190, centred across
        // and offset down by (height-220)/2; e.g. on 240x320 that is x 35, y 50.
        if (Display.screenWidth == 128) {
            Layout.setSize(128, 120);
            Layout.layoutX = (Display.screenWidth - 128) / 2;
            Layout.layoutY = 0;
        } else {
            Layout.setSize(170, 190);
            Layout.layoutX = (Display.screenWidth - 170) / 2;
            Layout.layoutY = (Display.screenHeight - 220) / 2;
        }
        CreateCharScreen.classIndex = 1;
        CreateCharScreen.panel = new Preview();
        CreateCharScreen.panel.background = Storage.previewImage;
        panel.width = 100;
        panel.posX = Layout.layoutX + 45;
        // Centres the panel with width 100 (layoutX+35 for a 170-wide layout). On 128 screens the
        // width is cut to 60 only after this; paint recentres with the current width each frame.
        panel.posX = Layout.layoutX + Layout.layoutWidth / 2 - panel.width / 2;
        panel.posY = Layout.layoutY + 62;
        if (Display.screenWidth == 128) {
            panel.width = 60;
        }
        panel.height = 26;
        panel.visible = true;
        panel.setSelected(0);

        // The second class row is the default here, while reset and clears put 0.
        CreateCharScreen.classIndex = 1;
        CreateCharScreen.styleIndex = 0;
        this.selectButton = new MenuItem(Storage.selectLabel, this, 8000, null);
        this.shopButton = new MenuItem(Storage.shopLabel, this, 8001, null);
        // Name and style items are centred at layoutY+100 and +140; touch mode taps them, key mode
        // draws boxes at their bounds.
        this.nameButton = new MenuItem("", this, 8002, null, Layout.layoutX + Layout.layoutWidth / 2 - Screen.defaultWidth / 2, Layout.layoutY + 70 + 30);
        this.styleButton = new MenuItem("", this, 8003, null, Layout.layoutX + Layout.layoutWidth / 2 - Screen.defaultWidth / 2, Layout.layoutY + 70 + 70);
        this.previewButton = CreateCharScreen.panel.button;
    }

    @Override
    public final void update() {
        super.update();
    }

    @Override
    public final void handleKey(int n) {
        CreateCharScreen.panel.handleKey(n);
    }

    @Override
    public final void updateLayout() {
        // animTick counts frames and drops back to 100 once past screenWidth*3+100; e.g. past 820
        // on a 240-wide screen.
        if (++Layout.animTick > Display.screenWidth * 3 + 100) {
            Layout.animTick = 100;
        }
        // On touch screens at least 320 wide, shop, select and preview sit on one row 26 px above
        // the bottom, at centre -160, -35 and +88.
        if (Display.touchMode && Display.screenWidth >= 320) {
            if (this.shopButton != null) {
                this.shopButton.posX = Display.screenWidth / 2 - 160;
                this.shopButton.posY = Display.screenHeight - 26;
            }
            if (this.selectButton != null) {
                this.selectButton.posX = Display.screenWidth / 2 - 35;
                this.selectButton.posY = Display.screenHeight - 26;
            }
            if (this.previewButton != null) {
                this.previewButton.posX = Display.screenWidth / 2 + 88;
                this.previewButton.posY = Display.screenHeight - 26;
            }
        }
        // Polls the pointer each layout pass, so a tap on these items reaches onCommand as 8003 or
        // 8002.
        if (this.styleButton != null) {
            this.styleButton.handleClick();
        }
        if (this.nameButton != null) {
            this.nameButton.handleClick();
        }
    }

    @Override
    public final void handleInput() {
        // Keys 2 and 8 move focus up and down, wrapping; e.g. with three labels, up from 0 lands
        // on 2.
        if (Display.keys[2] && --CreateCharScreen.focusIndex < 0) {
            CreateCharScreen.focusIndex = Storage.fieldLabels.length - 1;
        }
        if (Display.keys[8] && ++CreateCharScreen.focusIndex >= Storage.fieldLabels.length) {
            CreateCharScreen.focusIndex = 0;
        }
        // Row 0 passes input to the panel and restores its button as previewButton; row 1 sets
        // previewButton to null.
        if (CreateCharScreen.focusIndex == 0) {
            this.previewButton = CreateCharScreen.panel.button;
            CreateCharScreen.panel.update();
        }
        if (CreateCharScreen.focusIndex == 1) {
            // Keys 4 and 6 step the class back or forward, wrapping at both ends of
            // Storage.nameOptions.
            if (Display.keys[4] && --CreateCharScreen.classIndex < 0) {
                CreateCharScreen.classIndex = Storage.nameOptions.length - 1;
            }
            if (Display.keys[6] && ++CreateCharScreen.classIndex > Storage.nameOptions.length - 1) {
                CreateCharScreen.classIndex = 0;
            }
            this.previewButton = null;
        }
        if (CreateCharScreen.focusIndex == 2) {
            if (Display.keys[4] && --CreateCharScreen.styleIndex < 0) {
                CreateCharScreen.styleIndex = Storage.styleOptions[0].length - 1;
            }
            // Every class's style count is taken from styleOptions[0].
            if (Display.keys[6] && ++CreateCharScreen.styleIndex > Storage.styleOptions[0].length - 1) {
                CreateCharScreen.styleIndex = 0;
            }
        }
        // A tap in the strip 65 px below the layout top returns focus to the panel.
        if (Display.pointerPressed && Display.pointerInside(Layout.layoutX + 5, Layout.layoutY + 65, Layout.layoutWidth - 5, Screen.rowHeight)) {
            CreateCharScreen.focusIndex = 0;
        }
        // The base handling runs before Display.updateKeys and updatePointer, after every check
        // above has read this frame's key and pointer state.
        super.handleInput();
        Display.updateKeys();
        Display.updatePointer();
    }

    @Override
    public final void paint(Graphics g) {
        
        try {
            Display.paint(g);
            Drawing.drawFrame(Layout.layoutX, Layout.layoutY, Layout.layoutWidth, Layout.layoutHeight, g);
            // Row spacing: the row for focus i is drawn at layoutY+76+i*yo, and text at 66+yo and
            // 66+2*yo.
            int yo = 40;
            if (Display.screenWidth == 128) {
                yo = 20;
            }
            
            int headId = CreateCharScreen.partIds[CreateCharScreen.classIndex][CreateCharScreen.styleIndex];
            int torsoId = CreateCharScreen.torsoIds[CreateCharScreen.classIndex];
            int legId = CreateCharScreen.legIds[CreateCharScreen.classIndex];
            SpriteDefinition head = Layout.sprites[headId];
            SpriteDefinition torso = Layout.sprites[torsoId];
            SpriteDefinition legs = Layout.sprites[legId];
            int centerX = Display.screenWidth / 2;
            int baseY = Layout.layoutY + 50;
            // Each CharModel.positions[0][k] triple gives a part index into the sprite's parts, an
            // x offset from screen centre and a height subtracted from baseY. Head, torso and legs
            // are drawn in that order, so later parts overlap earlier ones.
            SpriteDrawer.drawSprite(g, head.parts[CharModel.positions[0][0][0]].frame,
                    centerX + CharModel.positions[0][0][1] + head.parts[CharModel.positions[0][0][0]].offsetX,
                    baseY - CharModel.positions[0][0][2] + head.parts[CharModel.positions[0][0][0]].offsetY, 0, 0);
            SpriteDrawer.drawSprite(g, torso.parts[CharModel.positions[0][1][0]].frame,
                    centerX + CharModel.positions[0][1][1] + torso.parts[CharModel.positions[0][1][0]].offsetX,
                    baseY - CharModel.positions[0][1][2] + torso.parts[CharModel.positions[0][1][0]].offsetY, 0, 0);
            SpriteDrawer.drawSprite(g, legs.parts[CharModel.positions[0][2][0]].frame,
                    centerX + CharModel.positions[0][2][1] + legs.parts[CharModel.positions[0][2][0]].offsetX,
                    baseY - CharModel.positions[0][2][2] + legs.parts[CharModel.positions[0][2][0]].offsetY, 0, 0);
            // In key mode, sprite 989 marks both sides of the focused row. It moves in by 1 px on
            // frames 4–6 of every 7, and rows after the first are raised 5 px.
            if (!Display.touchMode) {
                for (int i = 0; i < Storage.fieldLabels.length; ++i) {
                    if (CreateCharScreen.focusIndex == i) {
                        int rowOffset = 0;
                        if (i > 0) {
                            rowOffset = -5;
                        }
                        SpriteDrawer.drawSprite(g, 989, Layout.layoutX + 10 + ((Display.frame % 7 > 3) ? 1 : 0), Layout.layoutY + 76 + i * yo + rowOffset, 2, Colors.selected);
                        SpriteDrawer.drawSprite(g, 989, Layout.layoutX + Layout.layoutWidth - 15 - ((Display.frame % 7 > 3) ? 1 : 0), Layout.layoutY + 76 + i * yo + rowOffset, 0, Colors.selected);
                    }
                }
            }
            if (Display.touchMode) {
                this.nameButton.label = Storage.nameOptions[CreateCharScreen.classIndex];
                this.nameButton.paint(g);
                
                this.styleButton.label = Storage.styleOptions[CreateCharScreen.classIndex][CreateCharScreen.styleIndex];
                this.styleButton.paint(g);
            } else {
                // The clip is saved so each highlight can be drawn clipped to its box and the full
                // clip restored afterwards.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                Drawing.drawBox(this.nameButton.posX, this.nameButton.posY, this.nameButton.width, this.nameButton.height, g);
                if (CreateCharScreen.focusIndex == 1) {
                    g.setColor(Drawing.highlight);
                    g.setClip(this.nameButton.posX, this.nameButton.posY, this.nameButton.width, this.nameButton.height);
                    Drawing.drawBox(this.nameButton.posX, this.nameButton.posY, this.nameButton.width, this.nameButton.height, g);
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                Drawing.drawBox(this.styleButton.posX, this.styleButton.posY, this.styleButton.width, this.styleButton.height, g);
                if (CreateCharScreen.focusIndex == 2) {
                    g.setColor(Drawing.highlight);
                    g.setClip(this.styleButton.posX, this.styleButton.posY, this.styleButton.width, this.styleButton.height);
                    Drawing.drawBox(this.styleButton.posX, this.styleButton.posY, this.styleButton.width, this.styleButton.height, g);
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                Fonts.textFont.drawString(g, Storage.nameOptions[CreateCharScreen.classIndex], Layout.layoutX + 85, Layout.layoutY + 66 + yo, 2);
                Fonts.textFont.drawString(g, Storage.styleOptions[CreateCharScreen.classIndex][CreateCharScreen.styleIndex], Layout.layoutX + 85, Layout.layoutY + 66 + (yo << 1), 2);
            }
            // The panel is placed again every frame, keeping it centred if its width or the layout
            // origin changes.
            CreateCharScreen.panel.posX = Layout.layoutX + Layout.layoutWidth / 2 - CreateCharScreen.panel.width / 2;
            CreateCharScreen.panel.posY = Layout.layoutY + 62;
            CreateCharScreen.panel.image = Storage.previewImage;
            CreateCharScreen.panel.paint(g);
            
            super.paint(g);
            
            g.setColor(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }

    @Override
    public final void onCommand(int n, Object o) {
        switch (n) {
            case 8000: {
                // Hands the panel's selected index, the class and the head sprite id for the
                // current class and style to CharSelector.
                CharSelector.getInstance().select(CreateCharScreen.panel.getSelectedIndex(), CreateCharScreen.classIndex, CreateCharScreen.partIds[CreateCharScreen.classIndex][CreateCharScreen.styleIndex]);
                return;
            }
            case 8001: {
                // When the shop is already open, the current screen is updated instead of showing
                // the shop again.
                if (ShopDialog.getInstance().open) {
                    Display.currentScreen.update();
                    return;
                }
                ShopDialog.getInstance().show();
                return;
            }
            case 8002: {
                // A tap on the name item focuses the class row and steps the class back one,
                // wrapping to the last option.
                activeField = 1;
                CreateCharScreen.focusIndex = 1;
                if (activeField == focusIndex && --CreateCharScreen.classIndex < 0) {
                    CreateCharScreen.classIndex = Storage.nameOptions.length - 1;
                    return;
                }
                break;
            }
            case 8003: {
                // A tap on the style item focuses the style row and steps the style forward,
                // wrapping to 0.
                activeField = 2;
                CreateCharScreen.focusIndex = 2;
                if (activeField == focusIndex && ++CreateCharScreen.styleIndex > Storage.styleOptions[0].length - 1) {
                    CreateCharScreen.styleIndex = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Empties all static state. getInstance then builds a new screen, but initTables must run
     * again before paint or command 8000 reads the sprite tables.
     */
    public static void reset() {

        instance = null;
        panel = null;

        classIndex = 0;
        styleIndex = 0;
        focusIndex = 0;

        partIds = null;
        torsoIds = null;
        legIds = null;

    }

    public static void cinitclone() {

        // Runs Bootstrap.init(19) and then fills the sprite tables.
        Bootstrap.init(19);
        CreateCharScreen.initTables();
    }

    public static void clears() {

        // Empties the same static fields as reset.
        CreateCharScreen.instance = null;
        CreateCharScreen.panel = null;
        CreateCharScreen.classIndex = 0;
        CreateCharScreen.styleIndex = 0;
        CreateCharScreen.focusIndex = 0;
        CreateCharScreen.partIds = null;
        CreateCharScreen.torsoIds = null;
        CreateCharScreen.legIds = null;
    }
}
