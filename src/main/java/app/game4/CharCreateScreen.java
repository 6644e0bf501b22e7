/*
 * Runs the character-creation screen as a lazily built singleton whose choices live in static
 * fields: an OptionList for the avatar, a class index, a style index and the row the key cursor is
 * on. handleInput moves the cursor over three rows and cycles each row's value. In touch mode the
 * name and style MenuItems are polled in layoutItems and route their clicks to onAction. paint
 * picks three sprite sets from lookup tables indexed by class and style, then draws them with the
 * labels. Confirm (8000) passes avatar, class and part id to CharCreateService. The tables are
 * filled when the class loads and nulled by releaseResources or clears, so initTables must run
 * again before paint or confirm.
 */
package app.game4;

public final class CharCreateScreen extends BaseScreen implements ActionListener
{
    /**
     * Created on first getInstance; reset to null by releaseResources and clears.
     */
    private static CharCreateScreen instance;
    private static OptionList avatarPanel;
    /**
     * Class index: first index of partIds and index into bodyIds, hairIds and classNames;
     * updateTick folds it into 0..1.
     */
    private static int armIndex;
    /**
     * Style index: second index of partIds and of styleNames; updateTick folds it into 0..3.
     */
    private static int styleIndex;
    /**
     * Cursor row for key input: 0 avatar list, 1 class, 2 style; it wraps over rowLabels.length.
     */
    private static int selectedRow;
    /**
     * partIds[class][style] picks the sprite set drawn first and is also the part id sent on
     * confirm.
     */
    private static int[][] partIds;
    private static int[] bodyIds;
    private static int[] hairIds;
    private MenuItem nameItem;
    private MenuItem styleItem;
    /**
     * Set by the touch actions 8002 and 8003 just before selectedRow, so their comparison always
     * matches.
     */
    private int focusRow = 0;

    static {
        // Registers under id 23, then preloads and fills the tables, so they exist as soon as the
        // class is loaded.
        Static.regClass(23);
        cinitclone();
    }

    public static void initTables()
    {
        // Worked example: class 1, style 2 gives partIds[1][2] = 24, bodyIds[1] = 0 and hairIds[1]
        // = 1.
        partIds = new int[][] { 
            { 11, 26, 27, 28 }, 
            { 2, 23, 24, 25 }
        };
        bodyIds = new int[] { 9, 0 };
        hairIds = new int[] { 10, 1 };
    }
    
    /**
     * Not synchronized; meant to be called from one thread.
     */
    public static CharCreateScreen getInstance()
    {
        if (instance == null)
        {
            instance = new CharCreateScreen();
        }
        return instance;
    }
    
    /**
     * On 128-wide screens the panel is 128x120 at the top, with offsetX 0. Otherwise it is
     * 170x190, centred horizontally and vertically against a 220-pixel band. For example, a
     * 240x320 screen gives offsetX 35 and offsetY 50.
     */
    public CharCreateScreen()
    {
        if (MainDisplay.screenWidth == 128) {
            Layout.setSize(128, 120);
            Layout.offsetX = (MainDisplay.screenWidth - 128) / 2;
            Layout.offsetY = 0;
        } else {
            Layout.setSize(170, 190);
            Layout.offsetX = (MainDisplay.screenWidth - 170) / 2;
            Layout.offsetY = (MainDisplay.screenHeight - 220) / 2;
        }
        
        // The class starts at index 1; it is set again below after the list is built.
        armIndex = 1;

        avatarPanel = new OptionList();
        avatarPanel.items = PersistentStore.choiceItems;
        avatarPanel.width = 100;
        // This x is overwritten on the next line, which centres the list inside the panel.
        avatarPanel.x = Layout.offsetX + 45;
        avatarPanel.x = Layout.offsetX + Layout.panelWidth / 2 - avatarPanel.width / 2;
        avatarPanel.y = Layout.offsetY + 62;
        if (MainDisplay.screenWidth == 128) {
            // The width shrinks after x was computed from 100; paint re-centres with the current
            // width each frame.
            avatarPanel.width = 60;
        }
        avatarPanel.rowHeight = 26;
        avatarPanel.enabled = true;
        avatarPanel.setSelection(0);
        
        armIndex = 1;
        styleIndex = 0;
        
        // Passing this screen as handler sends ids 8000 to 8003 back to onAction. confirmButton,
        // cancelButton and extraButton are inherited fields.
        confirmButton = new MenuItem(PersistentStore.confirmLabel, this, 8000, null);
        cancelButton = new MenuItem(PersistentStore.cancelLabel, this, 8001, null);
        // Both items are centred in the panel, 100 and 140 pixels below its top.
        // MenuItem.handleClick reacts only to positive coordinates.
        nameItem = new MenuItem("", this, 8002, null, Layout.offsetX + Layout.panelWidth / 2 - BaseScreen.itemWidth / 2, Layout.offsetY + 70 + 30);
        styleItem = new MenuItem("", this, 8003, null,  Layout.offsetX + Layout.panelWidth / 2 - BaseScreen.itemWidth / 2, Layout.offsetY + 70 + 70);
        // The list's selector acts as the third button until the class row replaces it.
        extraButton = avatarPanel.selector;
    }
    
    @Override
    public final void updateTick()
    {
        // Each tick keeps the chosen class within 0..1 and style within 0..3. This keeps them
        // inside partIds bounds.
        armIndex = armIndex % 2;
        styleIndex = styleIndex % 4;
        
        // The base tick runs only after the indexes are folded into range.
        super.updateTick();
    }
    
    @Override
    public final void handleKey(int keyCode)
    {
        // Every key goes to the avatar list; row movement reads MainDisplay.keyDown in handleInput
        // instead.
        avatarPanel.handleKey(keyCode);
    }
    
    @Override
    public final void layoutItems()
    {
        // Advances one step per layout pass and wraps back to 100 once past 3*width+100; on a
        // 240-wide screen that is after 820.
        Layout.scrollOffset++;

        if (Layout.scrollOffset > MainDisplay.screenWidth * 3 + 100) {
            Layout.scrollOffset = 100;
        }

        // Touch screens at least 320 wide get a bottom row 26 pixels above the edge: cancel at
        // centre-160, confirm at centre-35, selector at centre+88.
        if (MainDisplay.touchMode && MainDisplay.screenWidth >= 320) {
            if (cancelButton != null) {
                cancelButton.posX = MainDisplay.screenWidth / 2 - 160;
                cancelButton.posY = MainDisplay.screenHeight - 26;
            }
            if (confirmButton != null) {
                confirmButton.posX = MainDisplay.screenWidth / 2 - 35;
                confirmButton.posY = MainDisplay.screenHeight - 26;
            }
            if (extraButton != null) {
                extraButton.posX = MainDisplay.screenWidth / 2 + 88;
                extraButton.posY = MainDisplay.screenHeight - 26;
            }
        }
        
        // Polled on every layout pass; a click fires 8003 or 8002 into onAction.
        if (styleItem != null) styleItem.handleClick();
        if (nameItem != null) nameItem.handleClick();
    }
    
    @Override
    public final void handleInput()
    {
        // keys 2/8 move between rows, 4/6 change the value of the row
        if (MainDisplay.keyDown[2])
        {
            // Moving up from row 0 wraps to the last row.
            selectedRow--;
            if (selectedRow < 0)
            {
                selectedRow = PersistentStore.rowLabels.length - 1;
            }
        }
        
        if (MainDisplay.keyDown[8])
        {
            selectedRow++;
            if (selectedRow >= PersistentStore.rowLabels.length)
            {
                selectedRow = 0;
            }
        }
        
        // While row 0 is chosen, each pass gives extraButton back to the selector and opens the
        // list again.
        if (selectedRow == 0)
        {
            extraButton = avatarPanel.selector;
            avatarPanel.open();
        }
        
        // The class cycles over classNames; with two names it goes 1, 0, 1. The selector is
        // dropped as extraButton while this row is chosen.
        if (selectedRow == 1)
        {
            if (MainDisplay.keyDown[4])
            {
                armIndex--;
                if (armIndex < 0)
                {
                    armIndex = PersistentStore.classNames.length - 1;
                }
            }
            
            if (MainDisplay.keyDown[6])
            {
                armIndex++;
                if (armIndex > PersistentStore.classNames.length - 1)
                {
                    armIndex = 0;
                }
            }
            
            extraButton = null;
        }
        
        // Styles wrap against the length of styleNames[0], the first class's list, for every
        // class. This row leaves extraButton as it was.
        if (selectedRow == 2)
        {
            if (MainDisplay.keyDown[4])
            {
                styleIndex--;
                if (styleIndex < 0)
                {
                    styleIndex = PersistentStore.styleNames[0].length - 1;
                }
            }
            
            if (MainDisplay.keyDown[6])
            {
                styleIndex++;
                if (styleIndex > PersistentStore.styleNames[0].length - 1)
                {
                    styleIndex = 0;
                }
            }
        }
        
        // A pointer press inside the panel area below the header selects row 0.
        if (MainDisplay.pointerDown && MainDisplay.isInside(Layout.offsetX + 5, Layout.offsetY + 65, Layout.panelWidth - 5, BaseScreen.bottomY)) {
            selectedRow = 0;
        }
        
        // The base class handles input first; then pointer and key flags are cleared so the same
        // press is not read again next pass.
        super.handleInput();
        MainDisplay.clearPointer();
        MainDisplay.clearKeys();
    }

    @Override
    public final void paint(GraphicsContext graphics)
    {
        try
        {
            MainDisplay.drawBackground(graphics);
            Drawing.drawPanel(Layout.offsetX, Layout.offsetY, Layout.panelWidth, Layout.panelHeight, graphics);

            // Vertical spacing between rows: 40, or 20 on 128-wide screens.
            int yOffset = 40;
            if (MainDisplay.screenWidth == 128) {
                yOffset = 20;
            }

            // Three sprite sets come from the partIds, bodyIds and hairIds entries, in that order.
            // Row k of Offsets.partOffsets[0] gives, for the k-th set, [0] the part index within
            // the set, [1] an x shift and [2] an upward lift.
            int partIndex = partIds[armIndex][styleIndex];
            int bodyIndex = bodyIds[armIndex];
            int hairIndex = hairIds[armIndex];
            
            SpriteSet bodySet = Layout.sprites[partIndex];
            SpriteSet hairSet = Layout.sprites[bodyIndex];
            SpriteSet styleSet = Layout.sprites[hairIndex];
            
            // Sprites are placed around the screen centre, 50 pixels below the panel top; the lift
            // is subtracted, so positive values move up.
            int centerX = MainDisplay.screenWidth / 2;
            int baseY = Layout.offsetY + 50;

            SpriteRenderer.drawSprite(graphics, 
                        bodySet.parts[Offsets.partOffsets[0][0][0]].spriteId,
                        centerX + Offsets.partOffsets[0][0][1] + bodySet.parts[Offsets.partOffsets[0][0][0]].offsetX, 
                        baseY - Offsets.partOffsets[0][0][2] + bodySet.parts[Offsets.partOffsets[0][0][0]].offsetY,
                        0, 0);

            SpriteRenderer.drawSprite(graphics, 
                        hairSet.parts[Offsets.partOffsets[0][1][0]].spriteId,
                        centerX + Offsets.partOffsets[0][1][1] + hairSet.parts[Offsets.partOffsets[0][1][0]].offsetX, 
                        baseY - Offsets.partOffsets[0][1][2] + hairSet.parts[Offsets.partOffsets[0][1][0]].offsetY, 
                        0, 0);
            
            SpriteRenderer.drawSprite(graphics, 
                        styleSet.parts[Offsets.partOffsets[0][2][0]].spriteId,
                        centerX + Offsets.partOffsets[0][2][1] + styleSet.parts[Offsets.partOffsets[0][2][0]].offsetX, 
                        baseY - Offsets.partOffsets[0][2][2] + styleSet.parts[Offsets.partOffsets[0][2][0]].offsetY, 
                        0, 0);

            // Key mode only: sprite 989 is drawn on both sides of the selected row. It jiggles 1
            // pixel on ticks 4 to 6 of every 7. Row 0 sits at offsetY+76 and later rows 5 pixels
            // higher, so row 1 is at 76+40-5 = 111.
            if (!MainDisplay.touchMode) {
                for (int i = 0; i < PersistentStore.rowLabels.length; i++)
                {
                    if (selectedRow == i)
                    {
                        int extraY = 0;
                        if (i > 0) {
                            extraY = -5;
                        }
                        SpriteRenderer.drawSprite(graphics, 989, Layout.offsetX + 10 + ((MainDisplay.tick % 7 > 3) ? 1 : 0), Layout.offsetY + 76 + (i * yOffset) + extraY, 2, Palette.highlight);
                        SpriteRenderer.drawSprite(graphics, 989, Layout.offsetX + Layout.panelWidth - 15 - ((MainDisplay.tick % 7 > 3) ? 1 : 0), Layout.offsetY + 76 + (i * yOffset) + extraY, 0, Palette.highlight);
                    }
                }
            }

            // Touch mode shows the names on the clickable items; key mode draws bordered boxes and
            // the text directly.
            if (MainDisplay.touchMode) {
                nameItem.text = PersistentStore.classNames[armIndex];
                nameItem.draw(graphics);
                
                styleItem.text = PersistentStore.styleNames[armIndex][styleIndex];
                styleItem.draw(graphics);
            } else {
                // DRAW BUTTON
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipW = graphics.getClipWidth();
                int clipH = graphics.getClipHeight();
                Drawing.drawBorder(nameItem.posX, nameItem.posY, nameItem.width, nameItem.height, graphics);
                if (selectedRow == 1) {
                    graphics.setImage(Drawing.cursorImage);
                    graphics.clipRect(nameItem.posX, nameItem.posY, nameItem.width, nameItem.height);
                    Drawing.drawBorder(nameItem.posX, nameItem.posY, nameItem.width, nameItem.height, graphics);
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }
                
                Drawing.drawBorder(styleItem.posX, styleItem.posY, styleItem.width, styleItem.height, graphics);
                if (selectedRow == 2) {
                    graphics.setImage(Drawing.cursorImage);
                    graphics.clipRect(styleItem.posX, styleItem.posY, styleItem.width, styleItem.height);
                    Drawing.drawBorder(styleItem.posX, styleItem.posY, styleItem.width, styleItem.height, graphics);
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }
                
                // Labels go at x offset+85 and y 66+yOffset, then 66+2*yOffset (the shift doubles
                // it).
                TextRenderer.mainFont.drawText(graphics, PersistentStore.classNames[armIndex], Layout.offsetX + 85, Layout.offsetY + 66 + yOffset, 2);
                TextRenderer.mainFont.drawText(graphics, PersistentStore.styleNames[armIndex][styleIndex], Layout.offsetX + 85, Layout.offsetY + 66 + (yOffset << 1), 2);
            }
            
            // The list is re-centred and its items reloaded each frame, so layout or store changes
            // show at once.
            avatarPanel.x = Layout.offsetX + Layout.panelWidth / 2 - avatarPanel.width / 2;
            avatarPanel.y = Layout.offsetY + 62;
            avatarPanel.currentItems = PersistentStore.choiceItems;
            avatarPanel.draw(graphics);
            
            super.paint(graphics);
            
            graphics.setAnchor(0);
        }
        catch (Exception e)
        {
            System.out.println("CreateCharScr.paint(): 0");
            e.printStackTrace();
        }
    }
    
    @Override
    public final void onAction(int eventId, Object param)
    {        
        switch (eventId)
        {
            case 8000:
            {
                // Sends the selected avatar, the class index and the table part id; for example
                // class 0, style 3 sends part 28.
                int charId = avatarPanel.getSelection();
                int classId = armIndex;
                int partId = partIds[armIndex][styleIndex];
                CharCreateService.getInstance().createCharacter(charId, classId, partId);
                return;
            }

            case 8001:
            {
                // Cancel refreshes the active screen when logged in, and otherwise starts a login.
                if (SessionManager.getInstance().loggedIn) {
                    MainDisplay.activeScreen.refresh();
                } else {
                    SessionManager.getInstance().login();
                }
                return;
            }

            // Touching the class item selects row 1 and steps the class back one, wrapping to the
            // last name.
            case 8002: {
                focusRow = 1;
                selectedRow = 1; 
                if (focusRow == selectedRow) {
                    armIndex--;
                    if (armIndex < 0) { armIndex = PersistentStore.classNames.length - 1; }
                }
                return; 
            }

            // Touching the style item selects row 2 and steps the style forward, wrapping to 0.
            case 8003: {
                focusRow = 2;
                selectedRow = 2; 
                if (focusRow == selectedRow) {
                    styleIndex++;
                    if (styleIndex > PersistentStore.styleNames[0].length - 1) { styleIndex = 0; }
                }
                return; 
            }
        }
    }
    
    /**
     * Resets the same fields as clears; afterwards the tables are null until initTables runs.
     */
    public static void releaseResources()
    {
        instance = null;
        avatarPanel = null;
        armIndex = 0;
        styleIndex = 0;
        selectedRow = 0;
        partIds = null;
        bodyIds = null;
        hairIds = null;
    }

    /**
     * Preloads resource 19 and builds the lookup tables; called from the static initializer.
     */
    public static void cinitclone()
    {
        Preloader.load(19);
        initTables();
    }
    
    public static void clears()
    {
        instance = null;
        avatarPanel = null;
        armIndex = 0;
        styleIndex = 0;
        selectedRow = 0;
        partIds = null;
        bodyIds = null;
        hairIds = null;
    }
}
