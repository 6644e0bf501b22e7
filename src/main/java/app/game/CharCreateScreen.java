/*
 * Runs the character creation popup: a text form for the name, two choice rows that cycle through
 * options, and a preview built from three body parts. The selection state lives in static fields,
 * so the singleton from getInstance shares it, and it stays until reset or clears runs. Each
 * frame, handleInput moves focus and cycles the focused row, updateLayout places the commands and
 * polls the two tappable fields, and paint draws the popup. Buttons reach onAction by code: 8000
 * submits, 8001 goes back, and 8002 and 8003 cycle the rows. The part tables must be filled by
 * initParts first; the static initializer does this through cinitclone.
 */
package app.game;

public final class CharCreateScreen extends Screen implements ActionListener {
    /**
     * Created lazily by getInstance; reset and clears null it, so the next call builds a fresh
     * screen with a fresh layout.
     */
    private static CharCreateScreen instance;
    private static MenuWidget form;
    /**
     * Row into partIds, leftPartIds, rightPartIds, nameOptions and styleOptions; partIds has two
     * rows, so nameOptions may hold at most two entries.
     */
    private static int nameIndex;
    /**
     * Column into partIds[nameIndex]; it wraps against styleOptions[0].length, which must not
     * exceed the four ids in each row.
     */
    private static int styleIndex;
    /**
     * 0 is the name form, 1 the first choice row and 2 the second; it wraps at rowTitles.length.
     */
    private static int focusedRow;
    private static int[][] partIds;
    private static int[] leftPartIds;
    private static int[] rightPartIds;
    private MenuItem nameField;
    private MenuItem styleField;
    private int focusState = 0;


    static {
        // Runs once at class load, so the part tables exist before any instance is painted.
        Static.regClass(23);
        CharCreateScreen.cinitclone();
    }

    public static void initParts() {
        // Each partIds row holds the four selectable ids for one nameIndex, and leftPartIds and
        // rightPartIds give that row's fixed companion parts; nameIndex 1 with styleIndex 2 picks
        // 24, 0 and 1.
        CharCreateScreen.partIds =
            new int[][]{
                new int[]{11, 26, 27, 28}, new int[]{2, 23, 24, 25}};
        CharCreateScreen.leftPartIds = new int[]{9, 0};
        CharCreateScreen.rightPartIds = new int[]{10, 1};
    }

    public static CharCreateScreen getInstance() {
        if (CharCreateScreen.instance == null) {
            CharCreateScreen.instance = new CharCreateScreen();
        }
        return CharCreateScreen.instance;
    }

    public CharCreateScreen() {
        // A 128-wide screen gets a popup flush with the top-left corner; otherwise a 170x190 popup
        // is centred, so 240x320 gives popupX 35 and popupY 50, with 220 used for the vertical
        // centring.
        if (GameCanvas.screenWidth == 128) {
            GameScreen.setPopupSize(128, 120);
            GameScreen.popupX = (GameCanvas.screenWidth - 128) / 2;
            GameScreen.popupY = 0;
        } else {
            GameScreen.setPopupSize(170, 190);
            GameScreen.popupX = (GameCanvas.screenWidth - 170) / 2;
            GameScreen.popupY = (GameCanvas.screenHeight - 220) / 2;
        }

        nameIndex = 1;
        form = new MenuWidget();
        form.title = SettingsStore.charNameText;
        form.width = 100;
        form.x = GameScreen.popupX + 45;
        // Centres the 100-wide form, giving 35+85-50 = 70 in that example; on 128-wide screens the
        // width is narrowed afterwards, and paint recomputes x from the current width.
        form.x = GameScreen.popupX + GameScreen.popupWidth / 2 - form.width / 2;
        form.y = GameScreen.popupY + 62;
        if (GameCanvas.screenWidth == 128) {
            form.width = 60;
        }
        form.height = 26;
        form.focused = true;
        form.setInputMode(0);
        // The starting selection is the second part row and the first style; focusedRow keeps its
        // earlier static value.
        nameIndex = 1;
        styleIndex = 0;
        centerCommand = new MenuItem(SettingsStore.createText, this, 8000, null);
        leftCommand = new MenuItem(SettingsStore.backText, this, 8001, null);
        // Both fields are centred in the popup, 100 and 140 below popupY; taps reach onAction
        // through the tryClick polling in updateLayout.
        nameField =
            new MenuItem(
                "", this, 8002, null, GameScreen.popupX + GameScreen.popupWidth / 2 - Screen.buttonWidth / 2, GameScreen.popupY + 70 + 30);
        styleField =
            new MenuItem(
                "", this, 8003, null, GameScreen.popupX + GameScreen.popupWidth / 2 - Screen.buttonWidth / 2, GameScreen.popupY + 70 + 70);
        // The form's own command is swapped in and out by handleInput as focus moves.
        rightCommand = form.command;
    }

    @Override
    public final void updateAnimation() {
        super.updateAnimation();
    }

    @Override
    public final void handleKey(int key) {
        // Raw keys go only to the form; row navigation reads GameCanvas.keyPressed in handleInput
        // instead.
        form.handleKey(key);
    }

    @Override
    public final void updateLayout() {
        // Wraps the shared counter back to 100 once it passes three screen widths plus 100, which
        // is 820 on a 240-wide screen.
        if (++GameScreen.scrollOffset > GameCanvas.screenWidth * 3 + 100) {
            GameScreen.scrollOffset = 100;
        }

        // On touch screens at least 320 wide, the three commands sit 26 pixels above the bottom;
        // at width 320 they land at x 0, 125 and 248.
        if (GameCanvas.touchScreen && GameCanvas.screenWidth >= 320) {
            if (leftCommand != null) {
                leftCommand.x = GameCanvas.screenWidth / 2 - 160;
                leftCommand.y = GameCanvas.screenHeight - 26;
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

        // tryClick fires only when the field's x and y are positive and the pointer is released
        // over it, within a 3-pixel margin.
        if (styleField != null) {
            styleField.tryClick();
        }

        if (nameField != null) {
            nameField.tryClick();
        }
    }

    @Override
    public final void handleInput() {
        // keyPressed[2] and keyPressed[8] step focus backward and forward with wraparound; with
        // three row titles, 0 steps back to 2.
        if (GameCanvas.keyPressed[2] && --focusedRow < 0) {
            focusedRow = SettingsStore.rowTitles.length - 1;
        }
        if (GameCanvas.keyPressed[8] && ++focusedRow >= SettingsStore.rowTitles.length) {
            focusedRow = 0;
        }

        // The form is updated, and its command shown, only while it has focus.
        if (focusedRow == 0) {
            rightCommand = form.command;
            form.update();
        }

        if (focusedRow == 1) {
            // With two name options, stepping back from 0 gives 1; the right command is hidden on
            // this row.
            if (GameCanvas.keyPressed[4] && --nameIndex < 0) {
                nameIndex = SettingsStore.nameOptions.length - 1;
            }
            if (GameCanvas.keyPressed[6] && ++nameIndex > SettingsStore.nameOptions.length - 1) {
                nameIndex = 0;
            }
            rightCommand = null;
        }

        if (focusedRow == 2) {
            // Rows of styleOptions are assumed to be at least as long as row 0; rightCommand is
            // left as it was.
            if (GameCanvas.keyPressed[4] && --styleIndex < 0) {
                styleIndex = SettingsStore.styleOptions[0].length - 1;
            }

            if (GameCanvas.keyPressed[6] && ++styleIndex > SettingsStore.styleOptions[0].length - 1) {
                styleIndex = 0;
            }
        }

        // A release inside the strip one rowHeight tall at popupY+65 returns focus to the name
        // form.
        if (GameCanvas.pointerReleased
            && GameCanvas.isPointerIn(
            GameScreen.popupX + 5,
            (GameScreen.popupY + 65),
            GameScreen.popupWidth - 5,
            Screen.rowHeight)) {
            focusedRow = 0;
        }

        // Keys and pointer are cleared after the base class sees them, so each press acts once.
        super.handleInput();
        GameCanvas.clearKeys();
        GameCanvas.clearPointer();
    }

    @Override
    public final void paint(GraphicsContext g) {

        try {
            GameCanvas.paintBackground(g);

            Painter.paintFrame(GameScreen.popupX, GameScreen.popupY, GameScreen.popupWidth, GameScreen.popupHeight, g);
            // Gap between the choice rows.
            int rowSpacing = 40;
            if (GameCanvas.screenWidth == 128) {
                rowSpacing = 20;
            }

            // All three ids index GameScreen.bodyParts: the selected part plus the two fixed parts
            // for nameIndex.
            int partId = CharCreateScreen.partIds[nameIndex][styleIndex];
            int leftId = CharCreateScreen.leftPartIds[nameIndex];
            int rightId = CharCreateScreen.rightPartIds[nameIndex];
            BodyPart part = GameScreen.bodyParts[partId];
            BodyPart leftPart = GameScreen.bodyParts[leftId];
            BodyPart rightPart = GameScreen.bodyParts[rightId];
            int centerX = GameCanvas.screenWidth / 2;
            int baseY = GameScreen.popupY + 50;

            // Each part draws the piece named by PartOffsets.table[0][k][0], placed at centreX
            // plus the table's x offset and baseY minus its y offset, then shifted by the piece's
            // dx and dy.
            ImageRenderer.drawImage(
                g,
                part.pieces[PartOffsets.table[0][0][0]].imageId,
                centerX
                    + PartOffsets.table[0][0][1]
                    + part.pieces[PartOffsets.table[0][0][0]].dx,
                baseY
                    - PartOffsets.table[0][0][2]
                    + part.pieces[PartOffsets.table[0][0][0]].dy,
                0, 0);
            ImageRenderer.drawImage(
                g,
                leftPart.pieces[PartOffsets.table[0][1][0]].imageId,
                centerX
                    + PartOffsets.table[0][1][1]
                    + leftPart.pieces[PartOffsets.table[0][1][0]].dx,
                baseY
                    - PartOffsets.table[0][1][2]
                    + leftPart.pieces[PartOffsets.table[0][1][0]].dy,
                0, 0);
            ImageRenderer.drawImage(
                g,
                rightPart.pieces[PartOffsets.table[0][2][0]].imageId,
                centerX
                    + PartOffsets.table[0][2][1]
                    + rightPart.pieces[PartOffsets.table[0][2][0]].dx,
                baseY
                    - PartOffsets.table[0][2][2]
                    + rightPart.pieces[PartOffsets.table[0][2][0]].dy,
                0, 0);

            // Without touch, the focused row gets an image at each popup edge that shifts a pixel
            // when tick % 7 is above 3; rows after the first sit 5 pixels higher.
            if (!GameCanvas.touchScreen) {
                for (int row = 0; row < SettingsStore.rowTitles.length; ++row) {
                    if (focusedRow == row) {
                        int offsetY = row > 0 ? -5 : 0;
                        ImageRenderer.drawImage(
                            g, 989, GameScreen.popupX + 10 + (GameCanvas.tick % 7 > 3 ? 1 : 0),
                            GameScreen.popupY + 76 + row * rowSpacing + offsetY,
                            2, Anchors.center);
                        ImageRenderer.drawImage(
                            g,
                            989,
                            GameScreen.popupX
                                + GameScreen.popupWidth - 15 - (GameCanvas.tick % 7 > 3 ? 1 : 0),
                            GameScreen.popupY + 76 + row * rowSpacing + offsetY,
                            0, Anchors.center);
                    }
                }
            }

            // Touch screens show the choices as button labels; otherwise input boxes filled with
            // focusColor when focused, with text at rowSpacing and twice rowSpacing below
            // popupY+66.
            if (GameCanvas.touchScreen) {
                nameField.label = SettingsStore.nameOptions[nameIndex];
                nameField.draw(g);
                styleField.label = SettingsStore.styleOptions[nameIndex][styleIndex];
                styleField.draw(g);
            } else {
                Painter.paintInputBox(nameField.x, nameField.y, nameField.width, nameField.height, g);

                if (focusedRow == 1) {
                    g.setColor(Painter.focusColor);
                    g.fillRect(nameField.x, nameField.y, nameField.width, nameField.height);
                    Painter.paintInputBox(nameField.x, nameField.y, nameField.width, nameField.height, g);
                }

                Painter.paintInputBox(styleField.x, styleField.y, styleField.width, styleField.height, g);

                if (focusedRow == 2) {
                    g.setColor(Painter.focusColor);
                    g.fillRect(styleField.x, styleField.y, styleField.width, styleField.height);
                    Painter.paintInputBox(styleField.x, styleField.y, styleField.width, styleField.height, g);
                }

                GameFont.labelFont.drawString(
                    g,
                    SettingsStore.nameOptions[nameIndex],
                    GameScreen.popupX + 85,
                    GameScreen.popupY
                        + 66
                        + rowSpacing,
                    2);
                GameFont.labelFont.drawString(
                    g,
                    SettingsStore.styleOptions[nameIndex][styleIndex],
                    GameScreen.popupX + 85,
                    GameScreen.popupY
                        + 66
                        + (rowSpacing << 1),
                    2);
            }

            // The form is repositioned each frame and drawn after the preview and rows, so it lies
            // above them.
            form.x = GameScreen.popupX + GameScreen.popupWidth / 2 - form.width / 2;
            form.y = GameScreen.popupY + 62;
            form.hint = SettingsStore.charNameText;
            form.paint(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception e) {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }


    @Override
    public final void onAction(int code, Object data) {
        switch (code) {
            case 8000:

                // Sends the typed name, the row index and the chosen part id; nameIndex 0 with
                // styleIndex 3 sends 28.
                CharacterService.getInstance().createCharacter(form.getText(), nameIndex, CharCreateScreen.partIds[nameIndex][styleIndex]);

                return;

            case 8001:
                // Shows the server screen when the purchase manager is active and opens it
                // otherwise.
                if (PurchaseManager.getInstance().active) {
                    GameCanvas.serverScreen.show();
                } else {
                    PurchaseManager.getInstance().open();
                }

                return;

            // Focuses row 1 and steps nameIndex backward with wraparound, the opposite of
            // keyPressed[6].
            case 8002:
                focusState = 1;
                focusedRow = 1;
                if (nameIndex == 0) {
                    nameIndex = SettingsStore.nameOptions.length - 1;
                    return;
                } else {
                    nameIndex--;
                    return;
                }

            // Focuses row 2 and steps styleIndex forward, wrapping to 0 past the last option.
            case 8003:
                focusState = 2;
                focusedRow = 2;
                if (++styleIndex > SettingsStore.styleOptions[0].length - 1) {
                    styleIndex = 0;
                }
                return;
        }
    }

    /**
     * Nulls the part tables too; initParts must run again before the next paint, since the static
     * initializer does not repeat.
     */
    public static void reset() {
        CharCreateScreen.instance = null;

        CharCreateScreen.form = null;
        CharCreateScreen.nameIndex = 0;
        CharCreateScreen.styleIndex = 0;
        CharCreateScreen.focusedRow = 0;
        CharCreateScreen.partIds = null;
        CharCreateScreen.leftPartIds = null;
        CharCreateScreen.rightPartIds = null;
    }


    /**
     * Registers the class, then builds the part tables.
     */
    public static void cinitclone() {
        Registry.register(19);
        CharCreateScreen.initParts();
    }

    /**
     * Clears the same static state as reset.
     */
    public static void clears() {
        CharCreateScreen.instance = null;
        CharCreateScreen.form = null;
        CharCreateScreen.nameIndex = 0;
        CharCreateScreen.styleIndex = 0;
        CharCreateScreen.focusedRow = 0;
        CharCreateScreen.partIds = null;
        CharCreateScreen.leftPartIds = null;
        CharCreateScreen.rightPartIds = null;
    }
}
