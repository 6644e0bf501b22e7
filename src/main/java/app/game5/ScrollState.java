/*
 * Touch scrolling for a list or grid inside a view rectangle, along one axis chosen by setup. Each
 * frame, update reads the shared GameCanvas pointer state to drag, pick an item by tap or hold, or
 * start a fling. animate then moves the target offset (pos) by the fling and eases the drawn
 * offset (display) toward it. paint or paintAt shift the Graphics by display. setup must precede
 * update, because item indexes divide by itemSize.
 */
package app.game5;

public final class ScrollState
{
  private int posX;
  private int posY;
  /**
   * Spring state for easing display toward pos; velocity is kept in sixteenths of a pixel.
   */
  private int forceX;
  private int forceY;
  private int velX;
  private int velY;
  
  static
  {
    Static.regClass(57);
    cinitclone();
  }
  
  /**
   * Zeroes offsets, motion, bounds and view size, so setup must run again before scrolling.
   */
  public final void reset()
  {
    posY = (posX = 0);
    displayX = (displayY = 0);
    velY = (velX = 0);
    forceY = (forceX = 0);
    maxY = (maxX = 0);
    viewH = (viewW = 0);
  }
  
  /**
   * Clips to the rectangle with one row trimmed, then translates so content drawn at content
   * coordinates shows shifted by display. Unlike paint, it clips before resetting the translation.
   */
  public final void paintAt(Graphics g, int curX, int curY, int w, int h)
  {
    g.setClip(curX, curY, w, h - 1);
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.translate(-displayX, -displayY);
  }
  
  public final void paint(Graphics g)
  {
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(viewX, viewY, viewW, viewH - 1);
    g.translate(-displayX, -displayY);
  }
  
  private int maxX = 0;
  private int maxY = 0;
  
  public int displayX = 0;
  public int displayY = 0;
  /**
   * Frames of the current drag. More than 5 with the pointer still at the press point counts as a
   * hold.
   */
  private int idleFrames = 0;
  /**
   * Pointer coordinate at the press; -1000 marks that a pick was made.
   */
  private int lastPos = 0;
  /**
   * Pointer coordinate over the last three frames, newest first.
   */
  private int[] history = new int[3];
  private boolean dragging = false;
  /**
   * True when this press stopped a running fling; such a press neither picks nor flings.
   */
  private boolean wasMoving = false;
  /**
   * Fling speed in hundredths of a pixel per frame.
   */
  private int flingVelocity = 0;
  private int snapIndex = 0;
  
  public int viewX = 0;
  public int viewY = 0;
  public int viewW = 0;
  public int viewH = 0;
  
  public int itemSize = 0;
  private int columns = 0;
  private boolean vertical = true;
  public static ScrollState instance;
  
  /**
   * Call once per frame. The released flag is consumed only while dragging, so other handlers see
   * it otherwise.
   */
  public final ScrollResult update()
  {
    int velocity = 0;
    boolean snapped = false;
    
    int curX = viewX;int curY = viewY;int w = viewW;int h = viewH;
    if (vertical)
    {
      if (GameCanvas.pointerDown) {
        if ((!dragging) && (GameCanvas.isPointerIn(curX, curY, w, h)))
        {
          // Seeding history with the press point makes the first frame's velocity 0.
          for (int i = 0; i < history.length; i++) {
            history[i] = GameCanvas.pointerY;
          }
          lastPos = GameCanvas.pointerY;
          dragging = true;
          snapIndex = (-1);
          wasMoving = (flingVelocity != 0);
          flingVelocity = 0;
        }
        else if (dragging)
        {
          idleFrames += 1;
          // Holding still on an item selects it
          if ((idleFrames > 5) && (lastPos == GameCanvas.pointerY) && (!wasMoving))
          {
            lastPos = -1000;
            if (columns > 1) {
              // posY + pointerY - viewY is the content y under the pointer. For example, 100 + 150
              // - 50 = 200 with itemSize 40 is row 5, and with 3 columns and x 90 the index is 5 *
              // 3 + 2 = 17.
              snapIndex = ((posY + GameCanvas.pointerY - curY) / itemSize * columns + (posX + GameCanvas.pointerX - curX) / itemSize);
            } else {
              snapIndex = ((posY + GameCanvas.pointerY - curY) / itemSize);
            }
          }
          velocity = GameCanvas.pointerY - history[0];
          if ((velocity != 0) && (snapIndex != -1)) {
            snapIndex = (-1);
          }
          for (int i = history.length - 1; i > 0; i--) {
            history[i] = history[(i - 1)];
          }
          history[0] = GameCanvas.pointerY;
          // pos moves against the finger and is clamped. display follows unclamped, at half speed
          // past either end, so the list overscrolls and springs back after release.
          posY -= velocity;
          if (posY < 0) {
            posY = 0;
          }
          if (posY > maxY) {
            posY = maxY;
          }
          if ((displayY < 0) || (displayY > maxY)) {
            velocity /= 2;
          }
          displayY -= velocity;
        }
      }
      if ((GameCanvas.pointerReleased) && (dragging))
      {
        velocity = GameCanvas.pointerY - history[0];
        GameCanvas.pointerReleased = false;
        // A tap means under 20 pixels moved both since the press and in the last frame. The list
        // stops where shown and the item under the pointer is picked.
        if ((MathUtil.abs(velocity) < 20) && (MathUtil.abs(GameCanvas.pointerY - lastPos) < 20) && (!wasMoving))
        {
          flingVelocity = 0;
          posY = displayY;
          if (posY < 0) {
            posY = 0;
          }
          if (posY > maxY) {
            posY = maxY;
          }
          lastPos = -1000;
          if (columns > 1) {
            snapIndex = ((posY + GameCanvas.pointerY - curY) / itemSize * columns + (posX + GameCanvas.pointerX - curX) / itemSize);
          } else {
            snapIndex = ((posY + GameCanvas.pointerY - curY) / itemSize);
          }
          idleFrames = 0;
          snapped = true;
        }
        else if ((snapIndex != -1) && (idleFrames > 5))
        {
          // A hold pick made during the drag completes here.
          idleFrames = 0;
          snapped = true;
        }
        else if ((snapIndex == -1) && (!wasMoving))
        {
          // When released while overscrolled, the target is set to the nearest end for animate to
          // ease toward.
          if (displayY < 0)
          {
            posY = 0;
          }
          else if (displayY > maxY)
          {
            posY = maxY;
          }
          else
          {
            // The terms sum to the pointer's travel over three frames. Beyond ±10 it flings at the
            // full ±1000, and smaller travel does not fling. A 25-pixel upward swipe gives
            // flingVelocity 1000.
            velocity = GameCanvas.pointerY - history[0] + (history[0] - history[1]) + (history[1] - history[2]);
            if (velocity > 10) {
              velocity = 10;
            } else if (velocity < -10) {
              velocity = -10;
            } else {
              velocity = 0;
            }
            flingVelocity = (-velocity * 100);
          }
        }
        dragging = false;
        idleFrames = 0;
        GameCanvas.pointerReleased = (false);
      }
    }
    else
    {
      // Mirrors the vertical branch on x; the index ignores columns.
      if (GameCanvas.pointerDown) {
        if ((!dragging) && (GameCanvas.isPointerIn(curX, curY, w, h)))
        {
          for (int i = 0; i < history.length; i++) {
            history[i] = GameCanvas.pointerX;
          }
          lastPos = GameCanvas.pointerX;
          dragging = true;
          snapIndex = (-1);
          wasMoving = (flingVelocity != 0);
          flingVelocity = 0;
        }
        else if (dragging)
        {
          idleFrames += 1;
          // Holding still on an item selects it
          if ((idleFrames > 5) && (lastPos == GameCanvas.pointerX) && (!wasMoving))
          {
            lastPos = -1000;
            snapIndex = ((posX + GameCanvas.pointerX - curX) / itemSize);
          }
          velocity = GameCanvas.pointerX - history[0];
          if ((velocity != 0) && (snapIndex != -1)) {
            snapIndex = (-1);
          }
          for (int i = history.length - 1; i > 0; i--) {
            history[i] = history[(i - 1)];
          }
          history[0] = GameCanvas.pointerX;
          posX -= velocity;
          if (posX < 0) {
            posX = 0;
          }
          if (posX > maxX) {
            posX = maxX;
          }
          if ((displayX < 0) || (displayX > maxX)) {
            velocity /= 2;
          }
          displayX -= velocity;
        }
      }
      if ((GameCanvas.pointerReleased) && (dragging))
      {
        velocity = GameCanvas.pointerX - history[0];
        GameCanvas.pointerReleased = false;
        if ((MathUtil.abs(velocity) < 20) && (MathUtil.abs(GameCanvas.pointerX - lastPos) < 20) && (!wasMoving))
        {
          flingVelocity = 0;
          posX = displayX;
          lastPos = -1000;
          snapIndex = ((posX + GameCanvas.pointerX - curX) / itemSize);
          idleFrames = 0;
          snapped = true;
        }
        else if ((snapIndex != -1) && (idleFrames > 5))
        {
          idleFrames = 0;
          snapped = true;
        }
        else if ((snapIndex == -1) && (!wasMoving))
        {
          if (displayX < 0)
          {
            posX = 0;
          }
          else if (displayX > maxX)
          {
            posX = maxX;
          }
          else
          {
            velocity = GameCanvas.pointerX - history[0] + (history[0] - history[1]) + (history[1] - history[2]);
            if (velocity > 10) {
              velocity = 10;
            } else if (velocity < -10) {
              velocity = -10;
            } else {
              velocity = 0;
            }
            flingVelocity = (-velocity * 100);
          }
        }
        dragging = false;
        idleFrames = 0;
        GameCanvas.pointerReleased = (false);
      }
    }
    ScrollResult result = new ScrollResult();
    result.targetIndex = snapIndex;
    result.snapped = snapped;
    result.dragging = dragging;
    return result;
  }
  
  // Applies the fling and eases the displayed offset toward the target position
  public final void animate()
  {
    // Moves pos by a hundredth of flingVelocity and decays it by a tenth each frame until it drops
    // below 100: 10, 9, 8, 7, 6 pixels. At an end, pos is clamped and the spring moves display.
    if ((flingVelocity != 0) && (!dragging))
    {
      if (vertical)
      {
        posY += flingVelocity / 100;
        if (posY < 0) {
          posY = 0;
        } else if (posY > maxY) {
          posY = maxY;
        } else {
          displayY = posY;
        }
      }
      else
      {
        posX += flingVelocity / 100;
        if (posX < 0) {
          posX = 0;
        } else if (posX > maxX) {
          posX = maxX;
        } else {
          displayX = posX;
        }
      }
      flingVelocity = flingVelocity * 9 / 10;
      if ((flingVelocity < 100) && (flingVelocity > -100)) {
        flingVelocity = 0;
      }
    }
    if ((displayX != posX) && (!dragging))
    {
      // Shift binds looser than minus, so force is four gaps. display takes the whole part of velX
      // and the low four bits carry over: a gap of 20 gives 80, a step of 5 and remainder 0.
      forceX = (posX - displayX << 2);
      velX += forceX;
      displayX += velX >> 4;velX &= 0xF;
    }
    if ((displayY != posY) && (!dragging))
    {
      forceY = (posY - displayY << 2);
      velY += forceY;
      displayY += velY >> 4;velY &= 0xF;
    }
  }
  
  /**
   * Recomputes only the scrolling axis's maximum as items * size minus the view length, floored at
   * 0. For example, 10 items of 40 in a 150-high view give 250. Offsets are kept.
   */
  public final void setup(int items, int size, int x, int y, int w, int h, boolean vertical, int columns)
  {
    viewX = x;
    viewY = y;
    itemSize = size;
    viewW = w;
    viewH = h;
    this.vertical = vertical;
    this.columns = columns;
    if (vertical) {
      maxY = (items * size - h);
    } else {
      maxX = (items * size - w);
    }
    if (maxY < 0) {
      maxY = 0;
    }
    if (maxX < 0) {
      maxX = 0;
    }
  }
  
  public final void centerOn(int offset)
  {
    if (vertical)
    {
      // offset is the item's leading edge. Subtracting half the spare view centers it, e.g. 200 -
      // (150 - 40) / 2 = 145, before clamping. animate then eases display there.
      posY = (offset - (viewH - itemSize) / 2);
      if (posY < 0) {
        posY = 0;
      }
      if (posY > maxY) {
        posY = maxY;
      }
    }
    else
    {
      posX = (offset - (viewW - itemSize) / 2);
      if (posX < 0) {
        posX = 0;
      }
      if (posX > maxX) {
        posX = maxX;
      }
    }
  }
  
  public static void initStatics() {}
  
  public static void clearInstance() {
    instance = null;
  }
  
  public static void cinitclone() { Bootstrap.onClassInit(59);initStatics(); }
  
  public static void clears() {
    instance = null;
  }
}
