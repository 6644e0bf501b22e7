/*
 * Runs the character-creation popup, where the player picks a name, a row from the gender list and
 * a column from that row's list, while a three-part preview is drawn from character frames. All
 * selection state is static, so every instance returned by getInstance shares it and resetState or
 * clears wipes it. Key input flows through updateKey, which moves focus between rows and cycles
 * the choice in the focused row. On touch screens, update polls two MenuItems whose taps reach
 * perform as commands 8002 and 8003. Command 8000 passes the name, the row and the chosen option
 * id to CharacterManager.
 */
package app.scroll;

public final class CharCreateScreen extends BaseScreen implements ActionListener {
   private static CharCreateScreen instance;
   /**
    * Text entry for the name; it receives every raw key press through keyPress and also supplies
    * the clear softkey.
    */
   private static ChoiceBox characterPanel;
   /**
    * Index into the outer arrays of optionIds, leftIds, rightIds and GameData.hairNames; the
    * tables hold two rows.
    */
   private static int selectedRow;
   /**
    * Index into the inner array of optionIds, so it must stay below 4; updateKey and perform wrap
    * it at GameData.hairNames[0].length.
    */
   private static int selectedColumn;
   /**
    * Which row has keyboard focus: 0 is the name field, 1 the gender row and 2 the second choice
    * row.
    */
   private static int focusIndex;
   private static int[][] optionIds;
   private static int[] leftIds;
   private static int[] rightIds;
   private MenuItem classButton;
   private MenuItem subClassButton;
   private int focusedButton;

   static {
      Static.regClass(23);
      // Loads the tables while the class initialises, so they are filled before the first instance
      // paints.
      cinitclone();
   }

   public CharCreateScreen() {
      this.focusedButton = 0;
      // On 128-pixel-wide screens the popup is small and sits at the top; otherwise it is centred,
      // e.g. a 240x320 screen gives popupX 35 and popupY 50.
      if(PointerState.screenWidth == 128) {
         Layout.setPopupSize(128, 120);
         Layout.popupX = (PointerState.screenWidth - 128) / 2;
         Layout.popupY = 0;
      } else {
         Layout.setPopupSize(170, 190);
         Layout.popupX = (PointerState.screenWidth - 170) / 2;
         Layout.popupY = (PointerState.screenHeight - 220) / 2;
      }

      selectedRow = 1;
      characterPanel = new ChoiceBox();
      characterPanel.label = GameData.charNameLabel;
      characterPanel.width = 100;
      characterPanel.x = Layout.popupX + 45;
      // Centres the 100-wide name panel in the popup; with popupWidth 170 it lands at popupX + 35.
      characterPanel.x = Layout.popupX + Layout.popupWidth / 2 - characterPanel.width / 2;
      characterPanel.y = Layout.popupY + 62;
      if(PointerState.screenWidth == 128) {
         // The narrowed width does not move x here; paint recomputes x from the current width on
         // every frame.
         characterPanel.width = 60;
      }

      characterPanel.height = 26;
      characterPanel.isFocused = true;
      characterPanel.setInputType(0);
      selectedRow = 1;
      selectedColumn = 0;
      centerCommand = new MenuItem(GameData.createText, this, 8000, null);
      leftCommand = new MenuItem(GameData.backText, this, 8001, null);
      // The touch buttons sit in the popup's centre column, 100 and 140 pixels below its top.
      this.classButton = new MenuItem("", this, 8002, null, Layout.popupX + Layout.popupWidth / 2 - buttonWidth / 2, Layout.popupY + 70 + 30);
      this.subClassButton = new MenuItem("", this, 8003, null, Layout.popupX + Layout.popupWidth / 2 - buttonWidth / 2, Layout.popupY + 70 + 70);
      // The right softkey starts as the name field's clear command, matching focus row 0.
      rightCommand = characterPanel.clearCommand;
   }

   public static void initTables() {
      // Row 0 or 1 is chosen by selectedRow and one of four columns by selectedColumn; each value
      // is a Layout.charFrames index and is also the id sent on create.
      optionIds = new int[][]{{11, 26, 27, 28}, {2, 23, 24, 25}};
      // One frame index per row, for the two fixed preview parts drawn beside the chosen option.
      leftIds = new int[]{9, 0};
      rightIds = new int[]{10, 1};
   }

   public static CharCreateScreen getInstance() {
      if(instance == null) {
         instance = new CharCreateScreen();
      }

      return instance;
   }

   public final void switchToMe() {
      // Seeds the starting choice from the tick counter, e.g. tick 13 gives row 1 and column 1.
      selectedRow = PointerState.gameTick % 2;
      selectedColumn = PointerState.gameTick % 4;
      super.switchToMe();
   }

   public final void keyPress(int keyCode) {
      characterPanel.keyPress(keyCode);
   }

   public final void update() {
      // Wraps the shared scroll counter back to 100 once it passes three screen widths plus 100,
      // e.g. 820 on a 240-wide screen.
      if(++Layout.scrollCounter > PointerState.screenWidth * 3 + 100) {
         Layout.scrollCounter = 100;
      }

      // On wide touch screens the three softkeys are laid out along the bottom edge; on a 320-wide
      // screen left, centre and right land at x 0, 125 and 248.
      if(PointerState.isTouch && PointerState.screenWidth >= 320) {
         if(leftCommand != null) {
            leftCommand.posX = PointerState.screenWidth / 2 - 160;
            leftCommand.posY = PointerState.screenHeight - 26;
         }

         if(centerCommand != null) {
            centerCommand.posX = PointerState.screenWidth / 2 - 35;
            centerCommand.posY = PointerState.screenHeight - 26;
         }

         if(rightCommand != null) {
            rightCommand.posX = PointerState.screenWidth / 2 + 88;
            rightCommand.posY = PointerState.screenHeight - 26;
         }
      }

      // Each button checks the pointer itself and calls perform when it is tapped.
      if(this.subClassButton != null) {
         this.subClassButton.handleClick();
      }

      if(this.classButton != null) {
         this.classButton.handleClick();
      }

   }

   public final void updateKey() {
      // Key slot 2 moves focus up and slot 8 moves it down, each wrapping around the
      // GameData.createCharRows count.
      if(PointerState.keyPressed[2] && --focusIndex < 0) {
         focusIndex = GameData.createCharRows.length - 1;
      }

      if(PointerState.keyPressed[8] && ++focusIndex >= GameData.createCharRows.length) {
         focusIndex = 0;
      }

      // Only the name row restores the clear softkey and lets the field update.
      if(focusIndex == 0) {
         rightCommand = characterPanel.clearCommand;
         characterPanel.update();
      }

      if(focusIndex == 1) {
         // Slots 4 and 6 step the gender choice and wrap, e.g. stepping back from 0 with two names
         // gives 1.
         if(PointerState.keyPressed[4] && --selectedRow < 0) {
            selectedRow = GameData.genderNames.length - 1;
         }

         if(PointerState.keyPressed[6] && ++selectedRow > GameData.genderNames.length - 1) {
            selectedRow = 0;
         }

         // No clear softkey while the gender row has focus.
         rightCommand = null;
      }

      if(focusIndex == 2) {
         // Steps the column the same way, using the length of the first hair list for every row.
         if(PointerState.keyPressed[4] && --selectedColumn < 0) {
            selectedColumn = GameData.hairNames[0].length - 1;
         }

         if(PointerState.keyPressed[6] && ++selectedColumn > GameData.hairNames[0].length - 1) {
            selectedColumn = 0;
         }
      }

      // A pointer released inside the name row's band moves focus back to the name field.
      if(PointerState.isPointerJustReleased && PointerState.isPointerIn(Layout.popupX + 5, Layout.popupY + 65, Layout.popupWidth - 5, rowHeight)) {
         focusIndex = 0;
      }

      super.updateKey();
      // Clears pressed and held keys after the base class has seen them, so each press acts in one
      // frame only.
      PointerState.clearKeyPressed();
      PointerState.clearKeyHold();
   }

   public final void paint(Graphics g) {
      try {
         PointerState.paintBackground(g);
         ClipPainter.paintFrame(Layout.popupX, Layout.popupY, Layout.popupWidth, Layout.popupHeight, g);
         int rowGap = 40;
         if(PointerState.screenWidth == 128) {
            rowGap = 20;
         }

         // The three frame indexes depend on the current choice; a column of 4 or more would
         // overrun optionIds.
         int optionId = optionIds[selectedRow][selectedColumn];
         int leftId = leftIds[selectedRow];
         int rightId = rightIds[selectedRow];
         ResourceFrame optionFrame = Layout.charFrames[optionId];
         ResourceFrame leftFrame = Layout.charFrames[leftId];
         ResourceFrame rightFrame = Layout.charFrames[rightId];
         int centerX = PointerState.screenWidth / 2;
         int baseY = Layout.popupY + 50;
         // Each part uses Constants.charPartInfo[0][k], which holds a part index and x and y
         // offsets. It is drawn at centerX plus the x offset plus the part's dx, and at baseY
         // minus the y offset plus its dy. k is 0 for the option, 1 for the left frame and 2 for
         // the right frame.
         SpriteDrawer.draw(g, optionFrame.parts[Constants.charPartInfo[0][0][0]].imageId, centerX + Constants.charPartInfo[0][0][1] + optionFrame.parts[Constants.charPartInfo[0][0][0]].dx, baseY - Constants.charPartInfo[0][0][2] + optionFrame.parts[Constants.charPartInfo[0][0][0]].dy, 0, 0);
         SpriteDrawer.draw(g, leftFrame.parts[Constants.charPartInfo[0][1][0]].imageId, centerX + Constants.charPartInfo[0][1][1] + leftFrame.parts[Constants.charPartInfo[0][1][0]].dx, baseY - Constants.charPartInfo[0][1][2] + leftFrame.parts[Constants.charPartInfo[0][1][0]].dy, 0, 0);
         SpriteDrawer.draw(g, rightFrame.parts[Constants.charPartInfo[0][2][0]].imageId, centerX + Constants.charPartInfo[0][2][1] + rightFrame.parts[Constants.charPartInfo[0][2][0]].dx, baseY - Constants.charPartInfo[0][2][2] + rightFrame.parts[Constants.charPartInfo[0][2][0]].dy, 0, 0);
         // Keyboard devices get sprite 989 on both sides of the focused row, shifted one pixel on
         // ticks 4 to 6 of every 7 to animate. Rows after the first are drawn 5 pixels higher.
         if(!PointerState.isTouch) {
            for(int i = 0; i < GameData.createCharRows.length; ++i) {
               if(focusIndex == i) {
                  int offsetY = i > 0?-5:0;
                  SpriteDrawer.draw(g, 989, Layout.popupX + 10 + (PointerState.gameTick % 7 > 3?1:0), Layout.popupY + 76 + i * rowGap + offsetY, 2, Palette.centerAnchor);
                  SpriteDrawer.draw(g, 989, Layout.popupX + Layout.popupWidth - 15 - (PointerState.gameTick % 7 > 3?1:0), Layout.popupY + 76 + i * rowGap + offsetY, 0, Palette.centerAnchor);
               }
            }
         }

         if(PointerState.isTouch) {
            // Captions are refreshed every frame, so the buttons always show the current choice.
            this.classButton.text = GameData.genderNames[selectedRow];
            this.classButton.paint(g);
            this.subClassButton.text = GameData.hairNames[selectedRow][selectedColumn];
            this.subClassButton.paint(g);
         } else {
            // Without touch, each choice is drawn as an input box that is filled with the focus
            // colour while its row has focus, with the chosen names written one and two row gaps
            // below.
            ClipPainter.paintInputBox(this.classButton.posX, this.classButton.posY, this.classButton.width, this.classButton.height, g);
            if(focusIndex == 1) {
               g.setColor(ClipPainter.focusColor);
               g.fillRect(this.classButton.posX, this.classButton.posY, this.classButton.width, this.classButton.height);
               ClipPainter.paintInputBox(this.classButton.posX, this.classButton.posY, this.classButton.width, this.classButton.height, g);
            }

            ClipPainter.paintInputBox(this.subClassButton.posX, this.subClassButton.posY, this.subClassButton.width, this.subClassButton.height, g);
            if(focusIndex == 2) {
               g.setColor(ClipPainter.focusColor);
               g.fillRect(this.subClassButton.posX, this.subClassButton.posY, this.subClassButton.width, this.subClassButton.height);
               ClipPainter.paintInputBox(this.subClassButton.posX, this.subClassButton.posY, this.subClassButton.width, this.subClassButton.height, g);
            }

            FontRenderer.labelFont.drawString(g, GameData.genderNames[selectedRow], Layout.popupX + 85, Layout.popupY + 66 + rowGap, 2);
            FontRenderer.labelFont.drawString(g, GameData.hairNames[selectedRow][selectedColumn], Layout.popupX + 85, Layout.popupY + 66 + (rowGap << 1), 2);
         }

         // The name panel is repositioned every frame, which also picks up the narrowed width on
         // small screens.
         characterPanel.x = Layout.popupX + Layout.popupWidth / 2 - characterPanel.width / 2;
         characterPanel.y = Layout.popupY + 62;
         characterPanel.hint = GameData.charNameLabel;
         characterPanel.paint(g);
         super.paint(g);
         g.setColor(0);
      } catch (Exception e) {
         System.out.println("CreateCharScr.paint(): 0");
         e.printStackTrace();
      }

   }

   public final void perform(int command, Object data) {
      switch(command) {
      case 8000:
         // Sends the typed name, the gender row and the option id taken from optionIds.
         CharacterManager.getInstance().createCharacter(characterPanel.getText(), selectedRow, optionIds[selectedRow][selectedColumn]);
         break;
      case 8001:
         // Back returns to whichever screen LoginManager says the player came from.
         if(LoginManager.getInstance().fromServerScreen) {
            PointerState.serverScreen.switchToMe();
         } else {
            LoginManager.getInstance().switchToMe();
         }
         break;
      case 8002:
         // Setting focusedButton to the same value as focusIndex makes the test below pass, so
         // each tap moves focus to row 1 and steps the gender back one place with wrap.
         this.focusedButton = 1;
         focusIndex = 1;
         if(this.focusedButton == focusIndex && --selectedRow < 0) {
            selectedRow = GameData.genderNames.length - 1;
         }
         break;
      case 8003:
         this.focusedButton = 2;
         focusIndex = 2;
         // Each tap moves focus to row 2 and steps the column forward, wrapping to 0; the case
         // then falls into the empty default.
         if(this.focusedButton == focusIndex && ++selectedColumn > GameData.hairNames[0].length - 1) {
            selectedColumn = 0;
         }
      default:
      }
   }

   public static void resetState() {
      // After this, cinitclone or initTables must run again before painting, because paint indexes
      // optionIds.
      instance = null;
      characterPanel = null;
      selectedRow = 0;
      selectedColumn = 0;
      focusIndex = 0;
      optionIds = (int[][])((int[][])null);
      leftIds = null;
      rightIds = null;
   }

   public static void cinitclone() {
      Bootstrap.load(19);
      initTables();
   }

   public static void clears() {
      instance = null;
      characterPanel = null;
      selectedRow = 0;
      selectedColumn = 0;
      focusIndex = 0;
      optionIds = null;
      leftIds = null;
      rightIds = null;
   }
}
