/*
 * Runs a character-creation popup with a name field, a style row and a pose row. The current
 * choices live in static fields shared by the single instance. Keys move focus between rows and
 * cycle the choice in focus. The two touch buttons send commands 8002 and 8003 into perform, which
 * steps the same choices. paint uses styleIndex and poseIndex to pick sprite ids from the choice
 * tables and draws a body, a left part and a right part. reset and clears null those tables, so
 * initChoices must run again before paint or perform can index them.
 */
package ui;

public final class CharCreateScreen extends BaseScreen
    implements CommandListener {
        /**
         * Created lazily by getInstance. The choice fields below are static, so they outlive any
         * one instance until reset or clears.
         */
        private static CharCreateScreen instance;
        private static PanelWidget panel;
        /**
         * Selects the row of choiceIds and the entry of leftIds and rightIds, which have two
         * entries each, so it must stay 0 or 1. It also indexes GameData.styleNames and poseNames.
         */
        private static int styleIndex;
        /**
         * Selects the column within a choiceIds row; each row has four entries, so the valid range
         * is 0 to 3.
         */
        private static int poseIndex;
        /**
         * Row in focus, as updateKey uses it: 0 is the name field, 1 is style and 2 is pose.
         */
        private static int focusIndex;
        private static int[][] choiceIds;
        private static int[] leftIds;
        private static int[] rightIds;
        private MenuItem prevButton;
        private MenuItem nextButton;
        /**
         * Set by perform just before it is compared with focusIndex.
         */
        private int lastAction = 0;

        static {
            // Runs at class load, so the choice tables are filled before the first instance is
            // built.
            Static.regClass(23);
            cinitclone();
        }

        public static void initChoices() {
            // Two style rows of four body sprite ids, indexed [styleIndex][poseIndex]. The id
            // picked here is also what the create command sends as the look.
            choiceIds = (new int[][] {
            {11, 26, 27, 28},
            {2, 23, 24, 25}
        });
        // leftIds and rightIds give one sprite id per style, in the same order as the choiceIds
        // rows.
        leftIds = (new int[] {
            9, 0
        });
        rightIds = (new int[] {
            10, 1
        });
        }
        public static CharCreateScreen getInstance() {
            if (instance == null) {
                instance = new CharCreateScreen();
            }
            return instance;
        }
        public CharCreateScreen() {
        String next;
        // On a 128-pixel-wide screen the popup is 128x120 at the top. Otherwise it is 170x190,
        // centred across and placed (height - 220) / 2 down; at width 240 that gives popupX = 35.
        if (GameCanvas.screenWidth == 128) {
            Layout.setPopupSize(128, 120);
            Layout.popupX = (GameCanvas.screenWidth - 128) / 2;
            Layout.popupY = 0;
        } else {
            Layout.setPopupSize(170, 190);
            Layout.popupX = (GameCanvas.screenWidth - 170) / 2;
            Layout.popupY = (GameCanvas.screenHeight - 220) / 2;
        }
        styleIndex = 1;
        panel = new PanelWidget();
        panel.title = GameData.nameHint;
        panel.width = 100;
        panel.x = Layout.popupX + 45;
        // Overrides the x set on the line above and centres a 100-wide panel. On 128-wide screens
        // the width shrinks to 60 only after this, so paint recomputes x each frame.
        panel.x = Layout.popupX + Layout.popupWidth / 2 - panel.width / 2;
        panel.y = Layout.popupY + 62;
        if (GameCanvas.screenWidth == 128) {
            panel.width = 60;
        }
        panel.height = 26;
        panel.focused = true;
        panel.setInputMode(0);
        // Defaults only; switchToMe replaces both before the screen is shown.
        styleIndex = 1;
        poseIndex = 0;
        next = GameData.createText;
        centerCommand = new MenuItem(next, this, 8000, null);
        leftCommand = new MenuItem(GameData.backText, this, 8001, null);
        // Both buttons are centred under the field, at popupY + 100 and popupY + 140. Their empty
        // labels are filled in by paint in touch mode.
        prevButton = new MenuItem("", this, 8002, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2, Layout.popupY + 70 + 30);
        nextButton = new MenuItem("", this, 8003, null, Layout.popupX + Layout.popupWidth / 2 - BaseScreen.buttonWidth / 2, Layout.popupY + 70 + 70);
        // The right soft key starts as the text panel's own command, which is what focus 0 shows.
        rightCommand = panel.softCommand;
        }

        @Override
        public final void switchToMe() {
            // Picks a starting look from the frame tick that stays in table bounds; for example,
            // tick 13 gives style 1 and pose 1.
            styleIndex = GameCanvas.tick % 2;
            poseIndex = GameCanvas.tick % 4;
            super.switchToMe();
        }

        @Override
        public final void keyPress(int k) {
            panel.handleKey(k);
        }
        
        @Override
        public final void update() {
            // The animation counter wraps back to 100 once it passes screenWidth * 3 + 100, which
            // is above 820 on a 240-wide screen.
            Layout.animCounter++;
            if (Layout.animCounter > GameCanvas.screenWidth * 3 + 100) {
                Layout.animCounter = 100;
            }
            // On wide touch screens the three soft commands sit along the bottom edge, 26 pixels
            // up, at fixed offsets from the centre.
            if (GameCanvas.touchMode && GameCanvas.screenWidth >= 320) {
                if (leftCommand != null) {
                    leftCommand.x = (GameCanvas.screenWidth / 2 - 160);
                    leftCommand.y = (GameCanvas.screenHeight - 26);
                }
                if (centerCommand != null) {
                    centerCommand.x = GameCanvas.screenWidth / 2 - 35;
                    centerCommand.y = GameCanvas.screenHeight - 26;
                }

                if (rightCommand != null) {
                    rightCommand.x = GameCanvas.screenWidth / 2 + 88;
                    rightCommand.y = GameCanvas.screenHeight - 26;
                }
            }
            // Each tapped button fires its command into perform.
            if (nextButton != null) {
                nextButton.triggerIfTouched();
            }
            if (prevButton != null) {
                prevButton.triggerIfTouched();
            }
        }

        @Override
        public final void updateKey() {
            // keyPressed[2] moves focus up and keyPressed[8] moves it down. Both wrap around the
            // length of GameData.createItems.
            if (GameCanvas.keyPressed[2] && --focusIndex < 0) {
                focusIndex = GameData.createItems.length - 1;
            }
            if (GameCanvas.keyPressed[8] && ++focusIndex >= GameData.createItems.length) {
                focusIndex = 0;
            }
            // Only the name row passes input to the panel and shows its soft command. Style clears
            // the right command and pose leaves it as it was.
            if (focusIndex == 0) {
                rightCommand = panel.softCommand;
                panel.processInput();
            }
            if (focusIndex == 1) {
                // Style wraps over styleNames, so that array must have as many entries as
                // choiceIds has rows (two).
                if (GameCanvas.keyPressed[4] && --styleIndex < 0) {
                    styleIndex = GameData.styleNames.length - 1;
                }
                if (GameCanvas.keyPressed[6] && ++styleIndex > GameData.styleNames.length - 1) {
                    styleIndex = 0;
                }
                rightCommand = null;
            }
            if (focusIndex == 2) {
                if (GameCanvas.keyPressed[4] && --poseIndex < 0) {
                    // Pose wraps over poseNames[0] for every style, so each poseNames row must
                    // match the four choiceIds columns.
                    poseIndex = GameData.poseNames[0].length - 1;
                }
                if (GameCanvas.keyPressed[6] && ++poseIndex > GameData.poseNames[0].length - 1) {
                    poseIndex = 0;
                }
            }
            // A tap anywhere across the name row puts focus back on the text field.
            if (GameCanvas.pointerReleased && GameCanvas.isPointerIn(Layout.popupX + 5, Layout.popupY + 65, Layout.popupWidth - 5, BaseScreen.rowHeight)) {
                focusIndex = 0;
            }
            // Key and pointer state are cleared after the base handling, so one press is not acted
            // on again next frame.
            super.updateKey();
            GameCanvas.resetKeyState();
            GameCanvas.resetPointerState();
        }

        @Override
        public final void paint(Graphics g)
    {
        try
        {
            GameCanvas.paintBackground(g);
            Drawing.paintPopup(Layout.popupX, Layout.popupY, Layout.popupWidth, Layout.popupHeight, g);
            // Vertical gap between the rows, used by the focus arrows and the labels.
            int gapY = 40;
            if (GameCanvas.screenWidth == 128) {
                gapY = 20;
            }
            // With style 1 and pose 2 this gives body 24, left 0 and right 1.
            int bodyId = choiceIds[styleIndex][poseIndex];
            int leftId = leftIds[styleIndex];
            int rightId = rightIds[styleIndex];
            SpriteFrame bodyFrame = Layout.sprites[bodyId];
            SpriteFrame leftFrame = Layout.sprites[leftId];
            SpriteFrame rightFrame = Layout.sprites[rightId];
            int centerX = GameCanvas.screenWidth / 2;
            int baseY = Layout.popupY + 50;

            // offsets[0][k] holds a part index, an x offset and a y offset for part k. The sprite
            // part's own dx and dy are added on top, and the y offset is taken away from baseY.
            Painter.drawImage(g, bodyFrame.parts[ImageOffsets.offsets[0][0][0]].imageId,
                      centerX + ImageOffsets.offsets[0][0][1] + bodyFrame.parts[ImageOffsets.offsets[0][0][0]].dx,
                      baseY - ImageOffsets.offsets[0][0][2] + bodyFrame.parts[ImageOffsets.offsets[0][0][0]].dy,
                      0, 0);

            Painter.drawImage(g, leftFrame.parts[ImageOffsets.offsets[0][1][0]].imageId,
                      centerX + ImageOffsets.offsets[0][1][1] + leftFrame.parts[ImageOffsets.offsets[0][1][0]].dx,
                      baseY - ImageOffsets.offsets[0][1][2] + leftFrame.parts[ImageOffsets.offsets[0][1][0]].dy,
                      0, 0);

            Painter.drawImage(g, rightFrame.parts[ImageOffsets.offsets[0][2][0]].imageId,
                      centerX + ImageOffsets.offsets[0][2][1] + rightFrame.parts[ImageOffsets.offsets[0][2][0]].dx,
                      baseY - ImageOffsets.offsets[0][2][2] + rightFrame.parts[ImageOffsets.offsets[0][2][0]].dy,
                      0, 0);

            // Arrows appear only without touch, one on each side of the focused row. They move by
            // a pixel when tick % 7 > 3, and rows after the first are raised 5 pixels.
            if (!GameCanvas.touchMode)
                for (int offY = 0; offY < GameData.createItems.length; offY++)
                {
                    if (focusIndex == offY)
                    {
                        int yPad = 0;
                        if (offY > 0) yPad = -5;
                        Painter
                            .drawImage(g, 989, 10 + Layout.popupX + (GameCanvas.tick % 7 > 3 ? 1 : 0),
                               76 + Layout.popupY + offY * gapY + yPad, 2, Palette.highlight);
                        Painter
                            .drawImage(g, 989, Layout.popupX + Layout.popupWidth - 15 - (GameCanvas.tick % 7 > 3 ? 1 : 0),
                               76 + Layout.popupY + offY * gapY + yPad, 0, Palette.highlight);
                    }
                }

            // In touch mode the buttons carry the style and pose names. Otherwise plain fields are
            // drawn, filled for the focused row, with the names drawn as text at popupX + 85.
            if (GameCanvas.touchMode) {
                prevButton.label = GameData.styleNames[styleIndex];
                prevButton.paint(g);
                nextButton.label = GameData.poseNames[styleIndex][poseIndex];
                nextButton.paint(g);
            } else {
                Drawing.paintField(prevButton.x, prevButton.y, prevButton.width, prevButton.height, g);
                if (focusIndex == 1) {
                    g.setColor(Drawing.focusColor);
                    g.fillRect(prevButton.x, prevButton.y, prevButton.width, prevButton.height);
                    Drawing.paintField(prevButton.x, prevButton.y, prevButton.width, prevButton.height, g);
                }

                Drawing.paintField(nextButton.x, nextButton.y, nextButton.width, nextButton.height, g);
                if (focusIndex == 2) {
                    g.setColor(Drawing.focusColor);
                    g.fillRect(nextButton.x, nextButton.y, nextButton.width, nextButton.height);
                    Drawing.paintField(nextButton.x, nextButton.y, nextButton.width, nextButton.height, g);
                }

                TextRenderer.labelFont.drawString(g, GameData.styleNames[styleIndex], Layout.popupX + 85, 66 + Layout.popupY + gapY, 2);
                TextRenderer.labelFont.drawString(g, GameData.poseNames[styleIndex][poseIndex], Layout.popupX + 85, 66 + Layout.popupY + (gapY << 1), 2);
            }

            // The panel is repositioned every frame, so the narrower width used on small screens
            // is still centred.
            panel.x = Layout.popupX + Layout.popupWidth / 2 - panel.width / 2;
            panel.y = Layout.popupY + 62;
            panel.hint = GameData.nameHint;
            panel.paint(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }

    @Override
    public final void perform(int action, Object obj)
    {
        switch (action)
        {
            case 8000:
                // Sends the typed name, the style index and the body sprite id from choiceIds
                // rather than the pose index.
                ProfileService.getInstance().createCharacter(panel.getText(), styleIndex, choiceIds[styleIndex][poseIndex]);
                break;

            case 8001:
                // Back goes to the server screen when an account is active, and otherwise to the
                // account screen.
                if (AccountManager.getInstance().active) {
                    GameCanvas.serverScreen.switchToMe();
                } else {
                    AccountManager.getInstance().show();
                }
                break;

            case 8002:
                // lastAction and focusIndex are both set to 1, so the test passes and each tap
                // moves focus to style and steps it back by one, wrapping to the last style.
                lastAction = 1;
                focusIndex = 1;
                if (lastAction == focusIndex && --styleIndex < 0) {
                    styleIndex = GameData.styleNames.length - 1;
                }
                break;

            case 8003:
                // Same pattern for pose: each tap focuses the pose row and steps it forward,
                // wrapping to 0.
                lastAction = 2;
                focusIndex = 2;
                if (lastAction == focusIndex && ++poseIndex > GameData.poseNames[0].length - 1) {
                    poseIndex = 0;
                }
                break;
        }
    }

    /**
     * Does the same as clears. After either call, getInstance builds a new screen, and the tables
     * stay null until initChoices runs.
     */
    public static void reset() {
        instance = null;
        panel = null;
        styleIndex = 0;
        poseIndex = 0;
        focusIndex = 0;
        choiceIds = null;
        leftIds = null;
        rightIds = null;
    }

    /**
     * Called from the static block. It runs the bootstrap step before filling the choice tables.
     */
    public static void cinitclone() {
        Bootstrap.init(19);
        initChoices();
    }

    public static void clears() {
        instance = null;
        panel = null;
        styleIndex = 0;
        poseIndex = 0;
        focusIndex = 0;
        choiceIds = null;
        leftIds = null;
        rightIds = null;
    }

}
