/*
 * Runs the character-creation screen as one shared instance whose selection lives in static
 * fields. rowIndex picks a class and its row in the id tables, colIndex picks a part within that
 * row, and focusIndex picks which of the panel, class row or part row the arrow keys drive.
 * handleInput and the touch items in onAction move these indexes with wrap-around. paint reads
 * them to draw the preview figure and labels, and action 8000 passes the chosen panel entry, row
 * and part id to the dialog manager. The id tables must be filled by initTables before paint runs.
 */
package app.game2;

public final class CharCreateScreen extends BaseScreen implements ActionListener {
   private static CharCreateScreen instance;
   private static Panel panel;
   private static int rowIndex;
   private static int colIndex;
   private static int focusIndex;
   /**
    * Two rows of four part ids, indexed [rowIndex][colIndex]. The wrap limits in handleInput and
    * onAction come from Settings.classNames and Settings.partGrid[0], so those lengths must not
    * exceed 2 and 4.
    */
   private static int[][] partIds;
   /**
    * Indexed by rowIndex alone, like hairIds, so the body and hair follow the class and not the
    * part.
    */
   private static int[] bodyIds;
   private static int[] hairIds;
   private MenuItem upperItem;
   private MenuItem lowerItem;
   /**
    * Written by the touch actions only; nothing else in this screen reads it.
    */
   private int lastFocus = 0;
   /**
    * Fills the tables that reset and clears set to null, so the static initializer calls it again
    * through cinitclone.
    */
   public static void initTables() {
    partIds = new int[][]{{11, 26, 27, 28}, {2, 23, 24, 25}};
    bodyIds = new int[]{9, 0};
    hairIds = new int[]{10, 1};
  }
   public static CharCreateScreen getInstance() {
      if(instance == null) {
         instance = new CharCreateScreen();
      }

      return instance;
   }

   public CharCreateScreen() {
      // A 128-pixel screen gets a compact 128x120 layout at the top-left. Wider screens get
      // 170x190 centred horizontally, with the vertical offset computed from a height of 220. For
      // example, a 240x320 screen gives offsetX 35 and offsetY 50.
      if(Game.screenWidth == 128) {
         Layout.setSize(128, 120);
         Layout.offsetX = (Game.screenWidth - 128) / 2;
         Layout.offsetY = 0;
      } else {
         Layout.setSize(170, 190);
         Layout.offsetX = (Game.screenWidth - 170) / 2;
         Layout.offsetY = (Game.screenHeight - 220) / 2;
      }

      rowIndex = 1;
      panel = new Panel();
      panel.image = Settings.panelImage;
      panel.width = 100;
      panel.x = Layout.offsetX + 45;
      // Centres the panel in the layout width. The width is narrowed to 60 only afterwards on
      // small screens, and paint recomputes x from the current width on every frame, so the
      // centring still comes out right there.
      panel.x = Layout.offsetX + Layout.layoutWidth / 2 - panel.width / 2;
      panel.y = Layout.offsetY + 62;
      if(Game.screenWidth == 128) {
         panel.width = 60;
      }

      panel.height = 26;
      panel.visible = true;
      panel.setIndex(0);
      rowIndex = 1;
      colIndex = 0;
      // Action ids 8000 to 8003 are dispatched in onAction.
      leftButton = new MenuItem(Settings.leftLabel, this, 8000, (Object)null);
      rightButton = new MenuItem(Settings.rightLabel, this, 8001, (Object)null);
      // The class and part items sit 30 and 70 pixels below the preview base line, centred on the
      // layout.
      this.upperItem = new MenuItem("", this, 8002, (Object)null, Layout.offsetX + Layout.layoutWidth / 2 - BaseScreen.itemWidth / 2, Layout.offsetY + 70 + 30);
      this.lowerItem = new MenuItem("", this, 8003, (Object)null, Layout.offsetX + Layout.layoutWidth / 2 - BaseScreen.itemWidth / 2, Layout.offsetY + 70 + 70);
      // The panel's own item serves as the centre softkey while focus is on the panel. handleInput
      // puts it back whenever focus returns to 0.
      centerButton = panel.item;
   }

   @Override
   public final void update() {
      super.update();
   }

   @Override
   public final void handleKey(int keyCode) {
      panel.handleKey(keyCode);
   }

   @Override
   public final void layoutItems() {
      // A running counter that wraps back to 100, not 0, once it passes three screen widths plus
      // 100. On a 240-wide screen it runs up to 820.
      ++Layout.tick;
      if(Layout.tick > Game.screenWidth * 3 + 100) {
         Layout.tick = 100;
      }

      // Only wide touch screens get the three buttons placed in a row 26 pixels above the bottom
      // edge, with the right button leftmost.
      if(Game.touchMode && Game.screenWidth >= 320) {
         if(rightButton != null) {
            rightButton.x = Game.screenWidth / 2 - 160;
            rightButton.y = Game.screenHeight - 26;
         }

         if(leftButton != null) {
            leftButton.x = Game.screenWidth / 2 - 35;
            leftButton.y = Game.screenHeight - 26;
         }

         if(centerButton != null) {
            centerButton.x = Game.screenWidth / 2 + 88;
            centerButton.y = Game.screenHeight - 26;
         }
      }

      if(this.lowerItem != null) {
         this.lowerItem.handleTouch();
      }

      if(this.upperItem != null) {
         this.upperItem.handleTouch();
      }

   }

   @Override
   public final void handleInput() {
      // Keys 2 and 8 move focus up and down through the focus entries, wrapping at both ends.
      if(Game.keys[2]) {
         --focusIndex;
         if(focusIndex < 0) {
            focusIndex = Settings.focusNames.length - 1;
         }
      }

      if(Game.keys[8]) {
         ++focusIndex;
         if(focusIndex >= Settings.focusNames.length) {
            focusIndex = 0;
         }
      }

      if(focusIndex == 0) {
         // Focus on the panel restores the centre button and hands input to the panel.
         centerButton = panel.item;
         panel.update();
      }

      if(focusIndex == 1) {
         // Keys 4 and 6 step the class backward and forward, wrapping by the class-name count.
         if(Game.keys[4]) {
            --rowIndex;
            if(rowIndex < 0) {
               rowIndex = Settings.classNames.length - 1;
            }
         }

         if(Game.keys[6]) {
            ++rowIndex;
            if(rowIndex > Settings.classNames.length - 1) {
               rowIndex = 0;
            }
         }

         // Clears the centre button while the class row has focus. Focus 2 leaves it as it was.
         centerButton = null;
      }

      if(focusIndex == 2) {
         if(Game.keys[4]) {
            --colIndex;
            if(colIndex < 0) {
               colIndex = Settings.partGrid[0].length - 1;
            }
         }

         if(Game.keys[6]) {
            ++colIndex;
            if(colIndex > Settings.partGrid[0].length - 1) {
               colIndex = 0;
            }
         }
      }

      // A tap on the band at the panel's height sends focus back to the panel, whatever row had
      // it.
      if(Game.pressed && Game.contains(Layout.offsetX + 5, Layout.offsetY + 65, Layout.layoutWidth - 5, BaseScreen.buttonHeight)) {
         focusIndex = 0;
      }

      // The base screen processes the keys first, then the game's input and state updates run.
      super.handleInput();
      Game.updateInput();
      Game.updateState();
   }

   @Override
   public final void paint(Painter painter) {
       try {
         Game.paint(painter);
         Drawer.drawPanel(Layout.offsetX, Layout.offsetY, Layout.layoutWidth, Layout.layoutHeight, painter);
         // Vertical spacing between focus rows: 40 pixels, or 20 on a 128-wide screen.
         int itemIdx = 40;
         if(Game.screenWidth == 128) {
            itemIdx = 20;
         }

         // Each partOffsets[0][k] entry holds a sub-part index followed by an x and a y offset.
         // The three layers are drawn in order part, body, hair, so hair is painted last and ends
         // up on top.
         int partId = partIds[rowIndex][colIndex];
         int bodyId = bodyIds[rowIndex];
         int hairId = hairIds[rowIndex];
         Frame partFrame = Layout.frames[partId];
         Frame bodyFrame = Layout.frames[bodyId];
         Frame hairFrame = Layout.frames[hairId];
         int cx = Game.screenWidth / 2;
         int baseY = Layout.offsetY + 50;
         Renderer.drawFrame(painter, partFrame.parts[Offsets.partOffsets[0][0][0]].imageId, cx + Offsets.partOffsets[0][0][1] + partFrame.parts[Offsets.partOffsets[0][0][0]].dx, baseY - Offsets.partOffsets[0][0][2] + partFrame.parts[Offsets.partOffsets[0][0][0]].dy, 0, 0);
         Renderer.drawFrame(painter, bodyFrame.parts[Offsets.partOffsets[0][1][0]].imageId, cx + Offsets.partOffsets[0][1][1] + bodyFrame.parts[Offsets.partOffsets[0][1][0]].dx, baseY - Offsets.partOffsets[0][1][2] + bodyFrame.parts[Offsets.partOffsets[0][1][0]].dy, 0, 0);
         Renderer.drawFrame(painter, hairFrame.parts[Offsets.partOffsets[0][2][0]].imageId, cx + Offsets.partOffsets[0][2][1] + hairFrame.parts[Offsets.partOffsets[0][2][0]].dx, baseY - Offsets.partOffsets[0][2][2] + hairFrame.parts[Offsets.partOffsets[0][2][0]].dy, 0, 0);
         int i;
         int offset;
         if(!Game.touchMode) {
            for(i = 0; i < Settings.focusNames.length; ++i) {
               if(focusIndex == i) {
                  // Rows after the first are lifted 5 pixels. With spacing 40 and focus 2, the
                  // markers sit at offsetY + 76 + 80 - 5 = offsetY + 151.
                  offset = i > 0?-5:0;
                  // Frame 989 is drawn at both ends of the focused row. It shifts one pixel inward
                  // when frame % 7 is 4, 5 or 6, which makes it pulse.
                  Renderer.drawFrame(painter, 989, Layout.offsetX + 10 + (Game.frame % 7 > 3?1:0), Layout.offsetY + 76 + i * itemIdx + offset, 2, ColorTable.highlight);
                  Renderer.drawFrame(painter, 989, Layout.offsetX + Layout.layoutWidth - 15 - (Game.frame % 7 > 3?1:0), Layout.offsetY + 76 + i * itemIdx + offset, 0, ColorTable.highlight);
               }
            }
         }

         if(Game.touchMode) {
            this.upperItem.text = Settings.classNames[rowIndex];
            this.upperItem.paint(painter);
            this.lowerItem.text = Settings.partGrid[rowIndex][colIndex];
            this.lowerItem.paint(painter);
         } else {
            // The current clip is saved so it can be restored after each highlight is clipped to a
            // single item.
            int clipX = painter.getClipX();
            int clipY = painter.getClipY();
            int clipW = painter.getClipWidth();
            int clipH = painter.getClipHeight();
            Drawer.drawBorder(this.upperItem.x, this.upperItem.y, this.upperItem.width, this.upperItem.height, painter);
            // The focused item's border is drawn a second time with the Drawer.clip pattern,
            // limited to the item's own rectangle.
            if(focusIndex == 1) {
               painter.setPattern(Drawer.clip);
               painter.setClip(this.upperItem.x, this.upperItem.y, this.upperItem.width, this.upperItem.height);
               Drawer.drawBorder(this.upperItem.x, this.upperItem.y, this.upperItem.width, this.upperItem.height, painter);
               painter.setClip(clipX, clipY, clipW, clipH);
            }

            Drawer.drawBorder(this.lowerItem.x, this.lowerItem.y, this.lowerItem.width, this.lowerItem.height, painter);
            if(focusIndex == 2) {
               painter.setPattern(Drawer.clip);
               painter.setClip(this.lowerItem.x, this.lowerItem.y, this.lowerItem.width, this.lowerItem.height);
               Drawer.drawBorder(this.lowerItem.x, this.lowerItem.y, this.lowerItem.width, this.lowerItem.height, painter);
               painter.setClip(clipX, clipY, clipW, clipH);
            }

            TextRenderer.smallFont.drawText(painter, Settings.classNames[rowIndex], Layout.offsetX + 85, Layout.offsetY + 66 + itemIdx, 2);
            // The part label sits one spacing below the class label, since itemIdx << 1 is twice
            // the spacing.
            TextRenderer.smallFont.drawText(painter, Settings.partGrid[rowIndex][colIndex], Layout.offsetX + 85, Layout.offsetY + 66 + (itemIdx << 1), 2);
         }

         // Panel position and image are reset every frame, so changes to the panel's width since
         // construction are centred again.
         panel.x = Layout.offsetX + Layout.layoutWidth / 2 - panel.width / 2;
         panel.y = Layout.offsetY + 62;
         panel.displayImage = Settings.panelImage;
         panel.paint(painter);
         super.paint(painter);
         painter.setColor(0);
      } catch (Exception ex) {
         System.out.println("CreateCharScr.paint(): 0");
         ex.printStackTrace();
      }
   }

   @Override
   public final void onAction(int actionId, Object data) {
      switch(actionId) {
      case 8000:
         // Passes the panel selection, the class row and the part id taken from the current row
         // and column.
         DialogManager.getInstance().open(panel.getSelected(), rowIndex, partIds[rowIndex][colIndex]);
         break;
      case 8001:
         // Refreshes the current screen if the network manager is already connected; otherwise
         // starts a connection.
         if(NetworkManager.getInstance().connected) {
            Game.screen.refresh();
         } else {
            NetworkManager.getInstance().connect();
         }
         break;
      case 8002:
    	  // Both values are set to 1 just before the check, so each tap steps the class back by
    	  // one, wrapping to the last.
    	  lastFocus = 1;
          focusIndex = 1;
        if (lastFocus == focusIndex) {
            --rowIndex;
            if(rowIndex < 0) {
               rowIndex = Settings.classNames.length - 1;
            }
         }
         break;
      case 8003:
    	  // Likewise, each tap steps the part forward by one, wrapping to the first.
    	  lastFocus = 2;
          focusIndex = 2;
        if (lastFocus == focusIndex) {
            ++colIndex;
            if(colIndex > Settings.partGrid[0].length - 1) {
               colIndex = 0;
            }
         }
      }

   }

   /**
    * Drops the instance and the tables. getInstance then builds a fresh screen, but the tables
    * stay null until initTables runs again.
    */
   public static void reset() {
      instance = null;
      panel = null;
      rowIndex = 0;
      colIndex = 0;
      focusIndex = 0;
      partIds = (int[][])null;
      bodyIds = null;
      hairIds = null;
   }
   /**
    * The static initializer calls this after registering the class.
    */
   public static void cinitclone() {
      Bootstrap.init(19);
      initTables();
   }
   static {
      Static.regClass(23);
      cinitclone();
   }
   /**
    * Clears the same fields as reset.
    */
   public static void clears() {
    instance = null;
    panel = null;
    rowIndex = 0;
    colIndex = 0;
    focusIndex = 0;
    partIds = null;
    bodyIds = null;
    hairIds = null;
  }
}
