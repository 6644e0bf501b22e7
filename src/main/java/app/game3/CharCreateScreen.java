/*
 * Runs the character-creation popup: a name input box plus two selectors, one for the class row
 * and one for the variant column, above a preview built from three part sets. One shared instance
 * is built lazily, but its selection state lives in static fields. The lookup tables from
 * initTables must therefore be filled before paint runs, and the static initializer does that.
 * handleInput moves focus among the rows with up/down keys and cycles the focused selector with
 * left/right. On touch screens the two buttons do the same through onEvent. Create sends the typed
 * name, the row and the item id chosen from itemIds to the game service.
 */
package app.game3;

public final class CharCreateScreen extends BaseScreen implements ActionListener {

   private static CharCreateScreen instance;
   private static ChoiceBox panel;
   private static int rowIndex;
   private static int colIndex;
   private static int focusIndex;
   /**
    * Indexed [rowIndex][colIndex] with two rows of four columns. Each entry is a part-set index
    * used both for the preview and as the item id on create, e.g. row 1, column 2 gives 24.
    */
   private static int[][] itemIds;
   /**
    * leftIds and rightIds are indexed by rowIndex only, so these two preview parts change with the
    * class but never with the variant.
    */
   private static int[] leftIds;
   private static int[] rightIds;

   private MenuItem classButton;

   private MenuItem variantButton;
   /**
    * Set to 1 or 2 by the class or variant button in onEvent and then compared there with
    * focusIndex.
    */
   private int lastAction = 0;

   public static void initTables() {
      itemIds = new int[][]{{11, 26, 27, 28}, {2, 23, 24, 25}};
      leftIds = new int[]{9, 0};
      rightIds = new int[]{10, 1};
   }

   /**
    * Lazy creation without locking; the constructor also resets the shared static selection state.
    */
   public static CharCreateScreen getInstance() {
      if (instance == null) {
         instance = new CharCreateScreen();
      }

      return instance;
   }

   public CharCreateScreen() {
      // 128-pixel screens get a 128x120 popup pinned to the top. Others get 170x190 centred
      // horizontally, placed vertically as if it were 220 tall, e.g. screen height 320 gives
      // popupY 50.
      if (MainCanvas.screenWidth == 128) {
         MainGame.setPopupSize(128, 120);
         MainGame.popupX = (MainCanvas.screenWidth - 128) / 2;
         MainGame.popupY = 0;
      } else {
         MainGame.setPopupSize(170, 190);
         MainGame.popupX = (MainCanvas.screenWidth - 170) / 2;
         MainGame.popupY = (MainCanvas.screenHeight - 220) / 2;
      }

      // Starting at row 1 means the first preview uses itemIds[1], leftIds[1] and rightIds[1].
      rowIndex = 1;
      panel = new ChoiceBox();
      panel.hint = GameData.nameLabel;
      panel.width = 100;
      panel.x = MainGame.popupX + 45;
      // Centres the box using width 100, giving popupX + 35 in a 170 popup; paint recentres every
      // frame with whatever width is current.
      panel.x = MainGame.popupX + MainGame.popupWidth / 2 - panel.width / 2;
      panel.y = MainGame.popupY + 62;
      if (MainCanvas.screenWidth == 128) {
         panel.width = 60;
      }

      panel.height = 26;
      panel.focused = true;
      panel.setInputMode(0);
      rowIndex = 1;
      colIndex = 0;
      // Ids 8000 to 8003 all come back to onEvent because this screen is passed as the listener.
      this.centerCommand = new MenuItem(GameData.createText, this, 8000, null);
      this.leftCommand = new MenuItem(GameData.backText, this, 8001, null);
      // Both buttons are centred horizontally, 100 and 140 pixels below the popup top; their ids
      // 8002 and 8003 step the class and the variant.
      this.classButton = new MenuItem("", this, 8002, null,
          MainGame.popupX + MainGame.popupWidth / 2 - BaseScreen.buttonWidth / 2, MainGame.popupY + 70 + 30);
      this.variantButton = new MenuItem("", this, 8003, null,
          MainGame.popupX + MainGame.popupWidth / 2 - BaseScreen.buttonWidth / 2, MainGame.popupY + 70 + 70);
      // While the name field has focus, the right soft command is the panel's own command;
      // handleInput swaps it per focused row.
      this.rightCommand = panel.command;
   }

   @Override
   public final void tick() {
      super.tick();
   }

   @Override
   public final void handleKey(int key) {
      // Every key code goes to the name panel, whichever row has focus.
      panel.handleKey(key);
   }

   @Override
   public final void update() {
      // The background scroll wraps: on a 240-wide screen it climbs past 820 and restarts at 100.
      ++MainGame.bgScrollX;
      if (MainGame.bgScrollX > MainCanvas.screenWidth * 3 + 100) {
         MainGame.bgScrollX = 100;
      }

      // Wide touch screens lay the three soft commands along a row 26 pixels above the bottom, at
      // centre minus 160, minus 35 and plus 88.
      if (MainCanvas.isTouch && MainCanvas.screenWidth >= 320) {
         if (this.leftCommand != null) {
            this.leftCommand.posX = MainCanvas.screenWidth / 2 - 160;
            this.leftCommand.posY = MainCanvas.screenHeight - 26;
         }

         if (this.centerCommand != null) {
            this.centerCommand.posX = MainCanvas.screenWidth / 2 - 35;
            this.centerCommand.posY = MainCanvas.screenHeight - 26;
         }

         if (this.rightCommand != null) {
            this.rightCommand.posX = MainCanvas.screenWidth / 2 + 88;
            this.rightCommand.posY = MainCanvas.screenHeight - 26;
         }
      }

      if (this.variantButton != null) {
         // Polled every update; a release inside a button fires its id into onEvent.
         this.variantButton.handleClick();
      }

      if (this.classButton != null) {
         this.classButton.handleClick();
      }

   }

   @Override
   public final void handleInput() {
      // Key slots 2 and 8 move focus up and down, wrapping over createCharRows. With length 3, up
      // from 0 lands on 2 and down from 2 lands on 0.
      if (MainCanvas.keysPressed[2] && --focusIndex < 0) {
         focusIndex = GameData.createCharRows.length - 1;
      }

      if (MainCanvas.keysPressed[8] && ++focusIndex >= GameData.createCharRows.length) {
         focusIndex = 0;
      }

      // Only the name row feeds updates to the panel and restores its right command.
      if (focusIndex == 0) {
         this.rightCommand = panel.command;
         panel.update();
      }

      if (focusIndex == 1) {
         // Key slots 4 and 6 cycle rowIndex over classNames, wrapping at both ends.
         if (MainCanvas.keysPressed[4] && --rowIndex < 0) {
            rowIndex = GameData.classNames.length - 1;
         }

         if (MainCanvas.keysPressed[6] && ++rowIndex > GameData.classNames.length - 1) {
            rowIndex = 0;
         }

         // Cleared while the class row has focus; the variant row sets nothing, so moving down
         // from the class row keeps it null.
         this.rightCommand = null;
      }

      if (focusIndex == 2) {
         // The wrap limit comes from variantNames[0], so every class is cycled over the first
         // class's variant count.
         if (MainCanvas.keysPressed[4] && --colIndex < 0) {
            colIndex = GameData.variantNames[0].length - 1;
         }

         if (MainCanvas.keysPressed[6] && ++colIndex > GameData.variantNames[0].length - 1) {
            colIndex = 0;
         }
      }

      // A tap on the strip at popupY + 65 returns focus to the name field.
      if (MainCanvas.pointerClicked && MainCanvas.isPointerIn(MainGame.popupX + 5, MainGame.popupY + 65, MainGame.popupWidth - 5, BaseScreen.rowHeight)) {
         focusIndex = 0;
      }

      // The base class sees this frame's input before it is cleared, and clearing keeps the same
      // press from acting again next frame.
      super.handleInput();
      MainCanvas.clearKeys();
      MainCanvas.clearPointer();
   }

   @Override
   public final void paint(GameGraphics g) {
      try {
         MainCanvas.paintBackground(g);
         PaintUtil.paintFrame(MainGame.popupX, MainGame.popupY, MainGame.popupWidth, MainGame.popupHeight, g);
         // Vertical spacing between rows: 40 normally, 20 on 128-pixel screens.
         int exSp = 40;
         if (MainCanvas.screenWidth == 128) {
            exSp = 20;
         }

         // Each of the three parts is drawn from the part index in CharInfo.partOffsets[0][k][0].
         // Its position is the screen centre plus offset [k][1] and popupY + 50 minus [k][2], plus
         // the part's own dx and dy.
         int itemId = itemIds[rowIndex][colIndex];
         int leftId = leftIds[rowIndex];
         int rightId = rightIds[rowIndex];
         PartSet itemFrame = MainGame.partSets[itemId];
         PartSet leftFrame = MainGame.partSets[leftId];
         PartSet rightFrame = MainGame.partSets[rightId];
         int centerX = MainCanvas.screenWidth / 2;
         int baseY = MainGame.popupY + 50;
         SmallImage.draw(g, itemFrame.parts[CharInfo.partOffsets[0][0][0]].imageId,
             centerX + CharInfo.partOffsets[0][0][1] + itemFrame.parts[CharInfo.partOffsets[0][0][0]].dx,
             baseY + -CharInfo.partOffsets[0][0][2] + itemFrame.parts[CharInfo.partOffsets[0][0][0]].dy, 0, 0);
         SmallImage.draw(g, leftFrame.parts[CharInfo.partOffsets[0][1][0]].imageId,
             centerX + CharInfo.partOffsets[0][1][1] + leftFrame.parts[CharInfo.partOffsets[0][1][0]].dx,
             baseY + -CharInfo.partOffsets[0][1][2] + leftFrame.parts[CharInfo.partOffsets[0][1][0]].dy, 0, 0);
         SmallImage.draw(g, rightFrame.parts[CharInfo.partOffsets[0][2][0]].imageId,
             centerX + CharInfo.partOffsets[0][2][1] + rightFrame.parts[CharInfo.partOffsets[0][2][0]].dx,
             baseY + -CharInfo.partOffsets[0][2][2] + rightFrame.parts[CharInfo.partOffsets[0][2][0]].dy, 0, 0);
         // Without touch, image 989 marks both sides of the focused row. Rows below the first are
         // raised 5 pixels, so row 2 sits at popupY + 151 when spacing is 40. The marks shift 1
         // pixel on ticks whose remainder by 7 is 4, 5 or 6.
         if (!MainCanvas.isTouch) {
            for (int i = 0; i < GameData.createCharRows.length; ++i) {
               if (focusIndex == i) {
                  int offSet = i > 0 ? -5 : 0;
                  SmallImage.draw(g, 989,
                      MainGame.popupX + 10 + (MainCanvas.tickCount % 7 > 3 ? 1 : 0),
                      MainGame.popupY + 76 + i * exSp + offSet, 2, GraphicsConst.centerAnchor);
                  SmallImage.draw(g, 989,
                      MainGame.popupX + MainGame.popupWidth - 15 - (MainCanvas.tickCount % 7 > 3 ? 1 : 0),
                      MainGame.popupY + 76 + i * exSp + offSet, 0, GraphicsConst.centerAnchor);
               }
            }
         }

         // Touch buttons show the current class and variant names as their text.
         if (MainCanvas.isTouch) {
            this.classButton.text = GameData.classNames[rowIndex];
            this.classButton.draw(g);
            this.variantButton.text = GameData.variantNames[rowIndex][colIndex];
            this.variantButton.draw(g);
         } else {
            // The focused box is filled with focusColor and its outline painted again over the
            // fill.
            PaintUtil.paintInputBox(this.classButton.posX, this.classButton.posY,
                this.classButton.width, this.classButton.height, g);
            if (focusIndex == 1) {
               g.setColor(PaintUtil.focusColor);
               g.fillRect(this.classButton.posX, this.classButton.posY,
                   this.classButton.width, this.classButton.height);
               PaintUtil.paintInputBox(this.classButton.posX, this.classButton.posY,
                   this.classButton.width, this.classButton.height, g);
            }

            PaintUtil.paintInputBox(this.variantButton.posX, this.variantButton.posY,
                this.variantButton.width, this.variantButton.height, g);
            if (focusIndex == 2) {
               g.setColor(PaintUtil.focusColor);
               g.fillRect(this.variantButton.posX, this.variantButton.posY,
                   this.variantButton.width, this.variantButton.height);
               PaintUtil.paintInputBox(this.variantButton.posX, this.variantButton.posY,
                   this.variantButton.width, this.variantButton.height, g);
            }

            // Class and variant labels are drawn one and two spacings below popupY + 66.
            GameFont.labelFont.drawString(g, GameData.classNames[rowIndex], MainGame.popupX + 85, MainGame.popupY + 66 + exSp, 2);
            GameFont.labelFont.drawString(g, GameData.variantNames[rowIndex][colIndex], MainGame.popupX + 85,
                MainGame.popupY + 66 + (exSp << 1), 2);
         }

         // Recentred with the current width, so the 60-wide box on a 128 screen lands at popupX +
         // 34.
         panel.x = MainGame.popupX + MainGame.popupWidth / 2 - panel.width / 2;
         panel.y = MainGame.popupY + 62;
         panel.label = GameData.nameLabel;
         panel.paint(g);
         // Drawn after the popup so the soft commands sit on top.
         super.paint(g);
         g.setColor(0);
      } catch (Exception e) {
         System.out.println("CreateCharScr.paint(): 0");
         e.printStackTrace();
      }

   }

   @Override
   public final void onEvent(int cmd, Object obj) {
      switch (cmd) {
         case 8000:
            // The third argument is the itemIds entry, not the column, e.g. row 0, column 1 sends
            // 26.
            GameService.getInstance().createCharacter(panel.getText(), rowIndex, itemIds[rowIndex][colIndex]);
            return;
         case 8001:
            // Back goes to the server screen when the character list has characters, otherwise to
            // character select.
            if (CharSelectScreen.getInstance().hasChars) {
               MainCanvas.serverScreen.show();
            } else {
               CharSelectScreen.getInstance().show();
            }
            return;
         case 8002:
            // lastAction has just been made equal to focusIndex, so only the step matters: 8002
            // moves rowIndex back, wrapping to the last class, and 8003 moves colIndex forward,
            // wrapping to 0.
            this.lastAction = 1;
            focusIndex = 1;
            if (this.lastAction == focusIndex && --rowIndex < 0) {
               rowIndex = GameData.classNames.length - 1;
               return;
            }
            break;
         case 8003:
            this.lastAction = 2;
            focusIndex = 2;
            if (this.lastAction == focusIndex && ++colIndex > GameData.variantNames[0].length - 1) {
               colIndex = 0;
               return;
            }
      }

   }

   /**
    * Drops the instance, the panel and the tables; initTables or cinitclone must run again before
    * paint indexes them.
    */
   public static void reset() {
      instance = null;
      panel = null;
      rowIndex = 0;
      colIndex = 0;
      focusIndex = 0;
      itemIds = null;
      leftIds = null;
      rightIds = null;
   }

   public static void cinitclone() {
      // Preloads resource group 19 and then fills the tables; the static initializer calls this at
      // class load.
      Preloader.load(19);
      initTables();
   }

   public static void clears() {
      instance=null;
      panel=null;
      rowIndex=0;
      colIndex=0;
      focusIndex=0;
      itemIds=null;
      leftIds=null;
      rightIds=null;
   }

   static {
      // Registers the class under id 23 and then initialises it.
      Static.regClass(23);cinitclone();
   }
}
