/*
 * One-axis drag scrolling for a list or grid region, driven once per frame. update reads
 * MainScreen pointer state to drag, detect a tap or long press on a cell, or start a fling, and
 * returns a ScrollResult. applyPhysics then decays the fling and eases the drawn offset toward the
 * target; render clips and translates a DrawSurface by that drawn offset. Two offsets are kept:
 * the raw offset is the clamped target, while the smooth offset is what is drawn and may overshoot
 * during a drag before springing back. configure must set a nonzero cellSize before update divides
 * by it.
 */
package app.client4;

public final class ScrollController {
   /**
    * Target scroll position, always kept within 0..maxOffset.
    */
   private int rawOffsetX;
   private int rawOffsetY;
   /**
    * Drawn scroll position; it may leave 0..maxOffset while dragging and eases back to the raw
    * offset.
    */
   public int smoothOffsetX;
   public int smoothOffsetY;
   private int forceX;
   private int forceY;
   /**
    * Spring accumulator in 1/16-pixel units; only a remainder of 0..15 carries between frames.
    */
   private int velocityX;
   private int velocityY;
   /**
    * Top-left corner of the view area, used both for hit testing and as the origin for cell
    * indices.
    */
   public int touchX;
   public int touchY;
   public int viewWidth;
   public int viewHeight;
   private int maxOffsetX;
   private int maxOffsetY;
   public static ScrollController instance;
   private int holdFrames;
   /**
    * Pointer coordinate at press; it is set to -1000 once a tap or long press has fired, so
    * neither check fires again.
    */
   private int lastSample;
   /**
    * The last three pointer samples on the active axis, with index 0 newest.
    */
   private int[] positionHistory = new int[3];
   private boolean dragging;
   /**
    * True when the current touch began during a fling, so that touch only stops the fling and
    * never counts as a tap or long press.
    */
   private boolean wasFlicking;
   /**
    * Hundredths of a pixel per frame; 1000 moves 10 pixels.
    */
   private int flingVelocity;
   /**
    * Cell under a tap or long press, or -1 for none; it persists across frames until a new press
    * or pointer movement clears it.
    */
   private int snapIndex;
   public int cellSize;
   private int columns;
   private boolean vertical = true;

   static {
      Static.regClass(57);
      cinitclone();
   }

   /**
    * Zeroes offsets, spring state, bounds and view size, but leaves drag, fling, snap, origin and
    * cellSize state as they were.
    */
   public final void reset() {
      this.rawOffsetX = 0;
      this.rawOffsetY = 0;
      this.smoothOffsetX = 0;
      this.smoothOffsetY = 0;
      this.forceX = 0;
      this.forceY = 0;
      this.velocityX = 0;
      this.velocityY = 0;
      this.maxOffsetX = 0;
      this.maxOffsetY = 0;
      this.viewWidth = 0;
      this.viewHeight = 0;
   }

   public final void render(DrawSurface surface, int x, int y, int width, int height) {
      // Clips one pixel short of the height, then replaces any existing translation so that
      // content coordinate c draws at c minus the smooth offset.
      surface.setClip(x, y, width, height - 1);
      surface.translate(-surface.getTranslateX(), -surface.getTranslateY());
      surface.translate(-this.smoothOffsetX, -this.smoothOffsetY);
   }

   public final void render(DrawSurface surface) {
      surface.setClip(this.touchX, this.touchY, this.viewWidth, this.viewHeight - 1);
      surface.translate(-surface.getTranslateX(), -surface.getTranslateY());
      surface.translate(-this.smoothOffsetX, -this.smoothOffsetY);
   }

   public final ScrollResult update() {
      boolean snapped = false;
      if (this.vertical) {
         int x = this.touchX;
         int y = this.touchY;
         int width = this.viewWidth;
         int height = this.viewHeight;
         if (MainScreen.pointerHeld) {
            // A press counts only if it starts inside the view; the history is filled with the
            // press point so the first delta is zero.
            if (!this.dragging && MainScreen.isPointerIn(x, y, width, height)) {
               for (int i = 0; i < this.positionHistory.length; i++) {
                  this.positionHistory[i] = MainScreen.pointerY;
               }

               this.lastSample = MainScreen.pointerY;
               this.dragging = true;
               this.snapIndex = -1;
               this.wasFlicking = this.flingVelocity != 0;
               this.flingVelocity = 0;
            } else if (this.dragging) {
               this.holdFrames++;
               // Long press: held more than 5 frames at exactly the press coordinate. The index
               // comes from the content coordinate, so raw 100, pointer 150, origin 50 and cell 40
               // give (100+150-50)/40 = 5; with 3 columns and column 2 the index is 5*3+2 = 17.
               if (this.holdFrames > 5 && this.lastSample == MainScreen.pointerY && !this.wasFlicking) {
                  this.lastSample = -1000;
                  if (this.columns > 1) {
                     int row = (this.rawOffsetY + MainScreen.pointerY - y) / this.cellSize;
                     int column = (this.rawOffsetX + MainScreen.pointerX - x) / this.cellSize;
                     this.snapIndex = row * this.columns + column;
                  } else {
                     this.snapIndex = (this.rawOffsetY + MainScreen.pointerY - y) / this.cellSize;
                  }
               }

               int delta;
               // Delta is measured against the previous frame's sample, and any movement cancels a
               // pending long-press target.
               if ((delta = MainScreen.pointerY - this.positionHistory[0]) != 0 && this.snapIndex != -1) {
                  this.snapIndex = -1;
               }

               for (int i = this.positionHistory.length - 1; i > 0; i--) {
                  this.positionHistory[i] = this.positionHistory[i - 1];
               }

               this.positionHistory[0] = MainScreen.pointerY;
               this.rawOffsetY -= delta;
               if (this.rawOffsetY < 0) {
                  this.rawOffsetY = 0;
               }

               // The raw offset is clamped, but the smooth offset below is not, so a drag can
               // overshoot the edges visibly.
               if (this.rawOffsetY > this.maxOffsetY) {
                  this.rawOffsetY = this.maxOffsetY;
               }

               // Dragging past the edges moves at half speed
               if (this.smoothOffsetY < 0 || this.smoothOffsetY > this.maxOffsetY) {
                  delta /= 2;
               }

               this.smoothOffsetY -= delta;
            }
         }

         // Release consumes the pointerReleased flag so other readers don't see it again.
         if (MainScreen.pointerReleased && this.dragging) {
            int delta = MainScreen.pointerY - this.positionHistory[0];
            MainScreen.pointerReleased = false;
            // A tap means less than 20 pixels of movement both in the last frame and since the
            // press. It freezes the content where it is drawn and reports the cell under the
            // release point.
            if (MathUtil.abs(delta) < 20 && MathUtil.abs(MainScreen.pointerY - this.lastSample) < 20 && !this.wasFlicking) {
               this.flingVelocity = 0;
               this.rawOffsetY = this.smoothOffsetY;
               this.lastSample = -1000;
               if (this.columns > 1) {
                  int row = (this.rawOffsetY + MainScreen.pointerY - y) / this.cellSize;
                  int column = (this.rawOffsetX + MainScreen.pointerX - x) / this.cellSize;
                  this.snapIndex = row * this.columns + column;
               } else {
                  this.snapIndex = (this.rawOffsetY + MainScreen.pointerY - y) / this.cellSize;
               }

               this.holdFrames = 0;
               snapped = true;
            } else if (this.snapIndex == -1 || this.holdFrames <= 5) {
               if (this.snapIndex == -1 && !this.wasFlicking) {
                  if (this.smoothOffsetY < 0) {
                     this.rawOffsetY = 0;
                  } else if (this.smoothOffsetY > this.maxOffsetY) {
                     this.rawOffsetY = this.maxOffsetY;
                  } else {
                     int movement;
                     int step;
                     // The three differences add up to the pointer's travel over the last three
                     // frames; more than 10 pixels either way gives a fixed fling of 1000 against
                     // the finger. For example, moving up from 300 to 270 sets flingVelocity to
                     // +1000.
                     if ((movement = MainScreen.pointerY - this.positionHistory[0] + (this.positionHistory[0] - this.positionHistory[1]) + (this.positionHistory[1] - this.positionHistory[2])) > 10) {
                        step = 10;
                     } else if (movement < -10) {
                        step = -10;
                     } else {
                        step = 0;
                     }

                     this.flingVelocity = -step * 100;
                  }
               }
            } else {
               this.holdFrames = 0;
               snapped = true;
            }

            this.dragging = false;
            this.holdFrames = 0;
            MainScreen.pointerReleased = false;
         }
      } else {
         int x = this.touchX;
         int y = this.touchY;
         int width = this.viewWidth;
         int height = this.viewHeight;
         if (MainScreen.pointerHeld) {
            if (!this.dragging && MainScreen.isPointerIn(x, y, width, height)) {
               for (int i = 0; i < this.positionHistory.length; i++) {
                  this.positionHistory[i] = MainScreen.pointerX;
               }

               this.lastSample = MainScreen.pointerX;
               this.dragging = true;
               this.snapIndex = -1;
               this.wasFlicking = this.flingVelocity != 0;
               this.flingVelocity = 0;
            } else if (this.dragging) {
               this.holdFrames++;
               if (this.holdFrames > 5 && this.lastSample == MainScreen.pointerX && !this.wasFlicking) {
                  this.lastSample = -1000;
                  this.snapIndex = (this.rawOffsetX + MainScreen.pointerX - x) / this.cellSize;
               }

               int delta;
               if ((delta = MainScreen.pointerX - this.positionHistory[0]) != 0 && this.snapIndex != -1) {
                  this.snapIndex = -1;
               }

               for (int i = this.positionHistory.length - 1; i > 0; i--) {
                  this.positionHistory[i] = this.positionHistory[i - 1];
               }

               this.positionHistory[0] = MainScreen.pointerX;
               this.rawOffsetX -= delta;
               if (this.rawOffsetX < 0) {
                  this.rawOffsetX = 0;
               }

               if (this.rawOffsetX > this.maxOffsetX) {
                  this.rawOffsetX = this.maxOffsetX;
               }

               // Dragging past the edges moves at half speed
               if (this.smoothOffsetX < 0 || this.smoothOffsetX > this.maxOffsetX) {
                  delta /= 2;
               }

               this.smoothOffsetX -= delta;
            }
         }

         if (MainScreen.pointerReleased && this.dragging) {
            int delta = MainScreen.pointerX - this.positionHistory[0];
            MainScreen.pointerReleased = false;
            if (MathUtil.abs(delta) < 20 && MathUtil.abs(MainScreen.pointerX - this.lastSample) < 20 && !this.wasFlicking) {
               this.flingVelocity = 0;
               this.rawOffsetX = this.smoothOffsetX;
               this.lastSample = -1000;
               this.snapIndex = (this.rawOffsetX + MainScreen.pointerX - x) / this.cellSize;
               this.holdFrames = 0;
               snapped = true;
            } else if (this.snapIndex == -1 || this.holdFrames <= 5) {
               if (this.snapIndex == -1 && !this.wasFlicking) {
                  if (this.smoothOffsetX < 0) {
                     this.rawOffsetX = 0;
                  } else if (this.smoothOffsetX > this.maxOffsetX) {
                     this.rawOffsetX = this.maxOffsetX;
                  } else {
                     int movement;
                     int step;
                     if ((movement = MainScreen.pointerX - this.positionHistory[0] + (this.positionHistory[0] - this.positionHistory[1]) + (this.positionHistory[1] - this.positionHistory[2])) > 10) {
                        step = 10;
                     } else if (movement < -10) {
                        step = -10;
                     } else {
                        step = 0;
                     }

                     this.flingVelocity = -step * 100;
                  }
               }
            } else {
               this.holdFrames = 0;
               snapped = true;
            }

            this.dragging = false;
            this.holdFrames = 0;
            MainScreen.pointerReleased = false;
         }
      }

      ScrollResult result;
      (result = new ScrollResult()).snapTarget = this.snapIndex;
      result.snapped = snapped;
      result.isDragging = this.dragging;
      return result;
   }

   /**
    * Call once per frame after update: a fling moves the raw offset, then both axes ease the
    * smooth offset toward it.
    */
   public final void applyPhysics() {
      if (this.flingVelocity != 0 && !this.dragging) {
         if (this.vertical) {
            // While the fling stays in range, the smooth offset follows it directly; at an edge
            // only the raw offset is clamped, and the spring below closes the gap.
            this.rawOffsetY += this.flingVelocity / 100;
            if (this.rawOffsetY < 0) {
               this.rawOffsetY = 0;
            } else if (this.rawOffsetY > this.maxOffsetY) {
               this.rawOffsetY = this.maxOffsetY;
            } else {
               this.smoothOffsetY = this.rawOffsetY;
            }
         } else {
            this.rawOffsetX += this.flingVelocity / 100;
            if (this.rawOffsetX < 0) {
               this.rawOffsetX = 0;
            } else if (this.rawOffsetX > this.maxOffsetX) {
               this.rawOffsetX = this.maxOffsetX;
            } else {
               this.smoothOffsetX = this.rawOffsetX;
            }
         }

         // Decays by a tenth each frame (1000, 900, 810, ...) and stops once below 100, about one
         // pixel per frame.
         this.flingVelocity = this.flingVelocity * 9 / 10;
         if (this.flingVelocity < 100 && this.flingVelocity > -100) {
            this.flingVelocity = 0;
         }
      }

      // Ease the visible offset toward the target, keeping the fractional remainder in 1/16 units
      if (this.smoothOffsetX != this.rawOffsetX && !this.dragging) {
         // Four times the gap is added in 1/16 units, so about a quarter of the gap is covered per
         // frame. A gap of 10 gives 40, moves 2 pixels and keeps 8; a gap of -10 gives -40, and
         // the arithmetic shift moves -3 while the mask keeps 8.
         this.forceX = this.rawOffsetX - this.smoothOffsetX << 2;
         this.velocityX += this.forceX;
         this.smoothOffsetX += this.velocityX >> 4;
         this.velocityX &= 15;
      }

      if (this.smoothOffsetY != this.rawOffsetY && !this.dragging) {
         this.forceY = this.rawOffsetY - this.smoothOffsetY << 2;
         this.velocityY += this.forceY;
         this.smoothOffsetY += this.velocityY >> 4;
         this.velocityY &= 15;
      }
   }

   /**
    * The maximum offset is content length minus view length, so 20 items of 40 pixels in a
    * 300-pixel view give 500. Only the active axis is recomputed, and both are floored at 0 for
    * content shorter than the view.
    */
   public final void configure(int itemCount, int cellSize, int x, int y, int width, int height, boolean vertical, int columns) {
      this.touchX = x;
      this.touchY = y;
      this.cellSize = cellSize;
      this.viewWidth = width;
      this.viewHeight = height;
      this.vertical = vertical;
      this.columns = columns;
      if (vertical) {
         this.maxOffsetY = itemCount * cellSize - height;
      } else {
         this.maxOffsetX = itemCount * cellSize - width;
      }

      if (this.maxOffsetY < 0) {
         this.maxOffsetY = 0;
      }

      if (this.maxOffsetX < 0) {
         this.maxOffsetX = 0;
      }

   }

   /**
    * Centres the cell starting at position: 400 in a 300-pixel view with 40-pixel cells gives 400
    * - 130 = 270, clamped. Only the target moves, and applyPhysics eases the drawn offset there.
    */
   public final void scrollTo(int position) {
      if (this.vertical) {
         this.rawOffsetY = position - (this.viewHeight - this.cellSize) / 2;
         if (this.rawOffsetY < 0) {
            this.rawOffsetY = 0;
         }

         if (this.rawOffsetY > this.maxOffsetY) {
            this.rawOffsetY = this.maxOffsetY;
         }
      } else {
         this.rawOffsetX = position - (this.viewWidth - this.cellSize) / 2;
         if (this.rawOffsetX < 0) {
            this.rawOffsetX = 0;
         }

         if (this.rawOffsetX > this.maxOffsetX) {
            this.rawOffsetX = this.maxOffsetX;
         }
      }

   }

   public static void initState() {
   }

   public static void releaseInstance() {
      instance = null;
   }

   public static void cinitclone() {
      InitTrace.record(59);
      initState();
   }

   public static void clears() {
      instance = null;
   }
}
