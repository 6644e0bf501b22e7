/*
 * Runs the character-creation popup: a name entry box plus two option rows that cycle classIndex
 * over genderNames and subIndex over hairNames, with a preview figure drawn from three parts
 * looked up in static tables. Keys go through updateKeys, where focusIndex picks the row and side
 * keys cycle the value; taps go through the two MenuItem buttons polled in update, which call back
 * into perform. perform sends the name, classIndex and the chosen part id to GameService, or goes
 * back. The tables are static, filled by initTables from the static initializer and nulled by
 * resetState or clears, so paint and perform need initTables to have run since the last reset.
 */
package app.client5;

public final class CreateCharScreen extends BaseScreen implements ActionListener
{
  private static CreateCharScreen instance = null;
  private static ChoiceBox panel = null;
  private static int classIndex = 0;
  private static int subIndex = 0;
  private static int focusIndex = 0;
  /**
   * Indexed [classIndex][subIndex]; 2 rows of 4 ids, so both indices must stay in those ranges
   * when painting or creating.
   */
  private static int[][] partIds = null;
  /**
   * The side part ids for each classIndex, drawn next to the main part in the preview.
   */
  private static int[] leftIds = null;
  private static int[] rightIds = null;
  private MenuItem classButton;
  private MenuItem subButton;
  
  /**
   * Only written by perform, just before it is compared with focusIndex.
   */
  private int lastFocus = 0;

  static {
    Static.regClass(23);
    cinitclone();
  }
  
  /**
   * Must run before the first paint or create, and again after resetState or clears, which null
   * these arrays.
   */
  public static void initTables() {
    partIds = new int[][] { {11, 26, 27, 28}, {2, 23, 24, 25} };
    leftIds = new int[]{9, 0};
    rightIds = new int[]{10, 1};
  }
  
  public static CreateCharScreen getInstance() {
    if (instance == null)
      instance = new CreateCharScreen(); 
    return instance;
  }
  
  public CreateCharScreen() {
    // 128-pixel-wide screens get a smaller popup at the top; others get 170x190 centered, e.g.
    // width 240 gives popupX (240-170)/2 = 35.
    if (MainCanvas.screenWidth == 128) {
      MainScreen.setPopupSize(128, 120);
      MainScreen.popupX = (MainCanvas.screenWidth - 128) / 2;
      MainScreen.popupY = 0;
    } else {
      MainScreen.setPopupSize(170, 190);
      MainScreen.popupX = (MainCanvas.screenWidth - 170) / 2;
      MainScreen.popupY = (MainCanvas.screenHeight - 220) / 2;
    } 
    classIndex = 1;
    panel = new ChoiceBox();
    panel.title = GameData.textCharName;
    panel.width = 100;
    panel.x = MainScreen.popupX + 45;
    // Overrides the line above: centers the 100-wide box, e.g. popupX 35 gives 35 + 85 - 50 = 70;
    // paint recenters it each frame with the final width.
    panel.x = MainScreen.popupX + MainScreen.popupWidth / 2 - panel.width / 2;
    panel.y = MainScreen.popupY + 62;
    if (MainCanvas.screenWidth == 128)
      panel.width = 60;
    panel.height = 26;
    panel.focused = true;
    panel.setMode(0);
    
    classIndex = 1;
    subIndex = 0;
    
    this.leftCommand = new MenuItem(GameData.textCreate, this, 8000, null);
    this.rightCommand = new MenuItem(GameData.textBack, this, 8001, null);
    classButton = new MenuItem("", this, 8002, null, MainScreen.popupX + MainScreen.popupWidth / 2 - BaseScreen.buttonWidth / 2, MainScreen.popupY + 70 + 30);
    subButton = new MenuItem("", this, 8003, null, MainScreen.popupX + MainScreen.popupWidth / 2 - BaseScreen.buttonWidth / 2, MainScreen.popupY + 70 + 70);
    // The center softkey starts as the name box's own command, matching focusIndex 0.
    this.centerCommand = panel.command;
  }
  
  @Override
  public final void show() {
    // Starts with a pseudo-random pick: tick 7 gives classIndex 1 and subIndex 3, i.e. part 25
    // from partIds[1][3].
    classIndex = MainCanvas.tick % 2;
    subIndex = MainCanvas.tick % 4;
    super.show();
  }
  
  @Override
  public final void keyPressed(int key) {
    panel.keyPressed(key);
  }
  
  @Override
  public final void update() {
    MainScreen.frameCounter++;
    // Wraps the shared counter back to 100 after it passes screenWidth*3+100, e.g. 820 on a
    // 240-wide screen.
    if (MainScreen.frameCounter > MainCanvas.screenWidth * 3 + 100)
      MainScreen.frameCounter = 100; 
    // On wide touch screens the three softkeys are laid out in a row 26 pixels above the bottom
    // edge.
    if (MainCanvas.touchMode && MainCanvas.screenWidth >= 320) {
      if (this.rightCommand != null) {
        this.rightCommand.x = MainCanvas.screenWidth / 2 - 160;
        this.rightCommand.y = MainCanvas.screenHeight - 26;
      } 
      if (this.leftCommand != null) {
        this.leftCommand.x = MainCanvas.screenWidth / 2 - 35;
        this.leftCommand.y = MainCanvas.screenHeight - 26;
      } 
      if (this.centerCommand != null) {
        this.centerCommand.x = MainCanvas.screenWidth / 2 + 88;
        this.centerCommand.y = MainCanvas.screenHeight - 26;
      } 
    } 
    // Polls both buttons each frame; a tap reaches perform with 8003 or 8002.
    if (subButton != null)
        subButton.handleClick();
    if (classButton != null)
        classButton.handleClick();
  }
  
  @Override
  public final void updateKeys() {
    // Key slots 2 and 8 move focus between rows, wrapping at both ends of createCharRows.
    if (MainCanvas.keyPressed[2]) {
      focusIndex--;
      if (focusIndex < 0) {
        focusIndex = GameData.createCharRows.length - 1;
      } 
    } 
    
    if (MainCanvas.keyPressed[8]) {
      focusIndex++;
      if (focusIndex >= GameData.createCharRows.length) {
        focusIndex = 0;
      } 
    } 
    
    // Only the name row owns the center command and gets panel input.
    if (focusIndex == 0) {
      this.centerCommand = panel.command;
      panel.update();
    } 
    if (focusIndex == 1) {
      if (MainCanvas.keyPressed[4]) {
        classIndex--;
        if (classIndex < 0) {
          classIndex = GameData.genderNames.length - 1;
        }
      } 
      if (MainCanvas.keyPressed[6]) {
        classIndex++;
        if (classIndex > GameData.genderNames.length - 1) {
          classIndex = 0;
        }
      } 
      // The class row drops the center command; the third row leaves it as it was.
      this.centerCommand = null;
    } 
    if (focusIndex == 2) {
      if (MainCanvas.keyPressed[4]) {
        subIndex--;
        if (subIndex < 0) {
          subIndex = GameData.hairNames[0].length - 1;
        }
      } 
      if (MainCanvas.keyPressed[6]) {
        subIndex++;
        if (subIndex > GameData.hairNames[0].length - 1)
          subIndex = 0; 
      } 
    } 
    // Tapping the name row's strip returns focus to it.
    if (MainCanvas.pointerClicked && MainCanvas.isPointerIn(MainScreen.popupX + 5, MainScreen.popupY + 65, MainScreen.popupWidth - 5, BaseScreen.lineHeight)) {
      focusIndex = 0;
    }
    super.updateKeys();
    // Clearing pressed and held keys after handling makes each press act once.
    MainCanvas.clearKeyPressed();
    MainCanvas.clearKeyHold();
  }
  
  @Override
  public final void paint(GameGraphics g) {
    try {
      MainCanvas.paintBackground(g);
      UiPainter.paintFrame(MainScreen.popupX, MainScreen.popupY, MainScreen.popupWidth, MainScreen.popupHeight, g);
      int yspac = 40;
      // Row spacing halves on 128-pixel screens.
      if (MainCanvas.screenWidth == 128)
        yspac = 20; 
      // frameOffsets[0][k] holds a frame index, an x offset and a y offset that is subtracted from
      // py, for part k of the preview.
      int pid = partIds[classIndex][subIndex];
      int pidLeft = leftIds[classIndex];
      int pidRight = rightIds[classIndex];
      Part frame1 = MainScreen.parts[pid];
      Part frame2 = MainScreen.parts[pidLeft];
      Part frame3 = MainScreen.parts[pidRight];
      
      int px = MainCanvas.screenWidth / 2;
      int py = MainScreen.popupY + 50;
      
      SmallImage.draw(g, frame1.frames[CharData.frameOffsets[0][0][0]].imageId, px + CharData.frameOffsets[0][0][1] + frame1.frames[CharData.frameOffsets[0][0][0]].dx, py - CharData.frameOffsets[0][0][2] + frame1.frames[CharData.frameOffsets[0][0][0]].dy, 0, 0);
      SmallImage.draw(g, frame2.frames[CharData.frameOffsets[0][1][0]].imageId, px + CharData.frameOffsets[0][1][1] + frame2.frames[CharData.frameOffsets[0][1][0]].dx, py - CharData.frameOffsets[0][1][2] + frame2.frames[CharData.frameOffsets[0][1][0]].dy, 0, 0);
      SmallImage.draw(g, frame3.frames[CharData.frameOffsets[0][2][0]].imageId, px + CharData.frameOffsets[0][2][1] + frame3.frames[CharData.frameOffsets[0][2][0]].dx, py - CharData.frameOffsets[0][2][2] + frame3.frames[CharData.frameOffsets[0][2][0]].dy, 0, 0);
      
      if (!MainCanvas.touchMode) {
	      for (int i = 0; i < GameData.createCharRows.length; i++) {
	        if (focusIndex == i) {
	          int sy = (i > 0) ? -5 : 0;
	          // Markers flank the focused row and shift 1 pixel on ticks 4 to 6 of every 7; rows
	          // after the first sit 5 pixels higher.
	          SmallImage.draw(g, 989, MainScreen.popupX + 10 + ((MainCanvas.tick % 7 > 3) ? 1 : 0), MainScreen.popupY + 76 + i * yspac + sy, 2, Anchors.center);
	          SmallImage.draw(g, 989, MainScreen.popupX + MainScreen.popupWidth - 15 - ((MainCanvas.tick % 7 > 3) ? 1 : 0), MainScreen.popupY + 76 + i * yspac + sy, 0, Anchors.center);
	        } 
	      } 
      }
      
      if (MainCanvas.touchMode) {
    	  classButton.label = GameData.genderNames[classIndex];
    	  classButton.paint(g);
    	  
    	  subButton.label = GameData.hairNames[classIndex][subIndex];
    	  subButton.paint(g);
	  } else {
		  // Without touch the rows are boxes, filled with the focus color when selected, with the
		  // value text drawn over them.
		  UiPainter.paintBox(classButton.x, classButton.y, classButton.width, classButton.height, g);
		  if (focusIndex == 1) {
			  g.setColor(UiPainter.focusColor);
			  g.fillRect(classButton.x, classButton.y, classButton.width, classButton.height);
			  UiPainter.paintBox(classButton.x, classButton.y, classButton.width, classButton.height, g);
			}
		  UiPainter.paintBox(subButton.x, subButton.y, subButton.width, subButton.height, g);
		  if (focusIndex == 2) {
			  g.setColor(UiPainter.focusColor);
			  g.fillRect(subButton.x, subButton.y, subButton.width, subButton.height);
			  UiPainter.paintBox(subButton.x, subButton.y, subButton.width, subButton.height, g);
			}

	      GameFont.normalFont.drawString(g, GameData.genderNames[classIndex], MainScreen.popupX + 85, MainScreen.popupY + 66 + yspac, 2);
	      GameFont.normalFont.drawString(g, GameData.hairNames[classIndex][subIndex], MainScreen.popupX + 85, MainScreen.popupY + 66 + (yspac << 1), 2);
      }
      // Re-placed every frame so the box follows the popup's current position and width.
      panel.x = MainScreen.popupX + MainScreen.popupWidth / 2 - panel.width / 2;
      panel.y = MainScreen.popupY + 62;
      panel.hint = GameData.textCharName;
      panel.paint(g);
      super.paint(g);
      g.setColor(0);
    } catch (Exception e) {
      System.out.println("CreateCharScr.paint(): 0");
      e.printStackTrace();
    } 
  }
  
  @Override
  public final void perform(int cmdId, Object p) {
    switch (cmdId) {
      case 8000:
        // The third argument is the part id from partIds, not subIndex itself.
        GameService.getInstance().createCharacter(panel.getText(), classIndex, partIds[classIndex][subIndex]);
        break;
      case 8001:
        // Back goes to the server screen when the player has no character yet, else to character
        // selection.
        if (CharSelectScreen.getInstance().noCharacter) {
          MainCanvas.serverScreen.show();
        } else {
          CharSelectScreen.getInstance().show();
        } 
        break;
        
      
      case 8002:
    	// Both values are set to the same number, so the branch always runs: each tap steps
    	// classIndex down one, wrapping to the last entry.
    	lastFocus = 1;
    	focusIndex = 1;
        if(lastFocus == focusIndex)
        {
        	classIndex--;
            if (classIndex < 0) {
              classIndex = GameData.genderNames.length - 1;
            }
        } 
        break;
      case 8003:
    	// Each tap moves subIndex forward one, wrapping to 0 past the end of hairNames[0].
    	lastFocus = 2;
    	focusIndex = 2;
        if(lastFocus == focusIndex)
        {
        	subIndex++;
        	if (subIndex > GameData.hairNames[0].length - 1) {
        		subIndex = 0;
            }
        } 
        break;
    } 
  }
  
	/**
	 * Returns all static state to its start; initTables must run again before this screen paints.
	 */
	public static void resetState() {
		

		instance = null ;
		panel = null ;
		classIndex = 0 ;
		subIndex = 0 ;
		focusIndex = 0 ;
		partIds = null ;
		leftIds = null ;
		rightIds = null ;
	} 
	/**
	 * Invoked from the static initializer after the class registers itself, so tables exist on
	 * first use.
	 */
	public static void cinitclone() {
			

		Preloader.load(19);
		initTables();
	} 
	/**
	 * Does the same as resetState.
	 */
	public static void clears() {
			

		instance = null ;
		panel = null ;
		classIndex = 0 ;
		subIndex = 0 ;
		focusIndex = 0 ;
		partIds = null ;
		leftIds = null ;
		rightIds = null ;
	} 
}
