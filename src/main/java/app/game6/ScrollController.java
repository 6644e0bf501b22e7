/*
 * Drives a scrollable list or grid from GameCanvas pointer state. setup fixes the box, item size,
 * orientation and scroll limits. update is called each frame: it drags the view, detects a tap or
 * long press to pick an item index, or starts a fling on release, and reports this in a
 * ScrollResult. tick then applies the fling and eases scrollX/scrollY toward the target positions,
 * and applyClip prepares graphics for drawing at the current offset. update consumes
 * GameCanvas.pointerReleased, so the release is not seen again by later readers.
 */
package app.game6;

public final class ScrollController {
   /**
    * Position the view eases toward. Drags, taps, flings and scrollTo set it, and tick moves
    * scrollX/scrollY after it.
    */
   private int targetScrollX;
   private int targetScrollY;
   /**
    * Drawing offset. During a drag it may leave 0..max, which produces the overscroll.
    */
   public int scrollX;
   public int scrollY;
   /**
    * Per-tick step in sixteenths of a pixel, equal to a quarter of the remaining distance.
    */
   private int stepX;
   private int stepY;
   /**
    * Sixteenths carried between ticks, kept in 0..15.
    */
   private int remainderX;
   private int remainderY;
   public int left;
   public int top;
   public int width;
   public int height;
   /**
    * Largest target allowed: content length minus viewport, never below 0.
    */
   private int maxScrollX;
   private int maxScrollY;
   public static ScrollController instance;
   /**
    * Frames held during the current drag. More than 5 at the press point counts as a long press.
    */
   private int holdFrames;
   /**
    * Where the press began. -1000 marks the press as already used for a selection.
    */
   private int pressPosition;
   // Last pointer positions along the scroll axis, newest first
   private int[] history = new int[3];
   private boolean dragging;
   /**
    * True when a press caught a running fling. That press then only stops the fling and never
    * selects.
    */
   private boolean stoppedFling;
   /**
    * Hundredths of a pixel per tick, added to the target by tick.
    */
   private int flingVelocity;
   /**
    * Index picked by tap or long press, or -1 for none.
    */
   private int selectedIndex;
   public int itemSize;
   /**
    * When above 1, vertical selection maps the pointer to a grid cell.
    */
   private int columns;
   private boolean vertical = true;

   static {
      Static.regClass(57);
      cinitclone();
   }

   /**
    * Leaves position, orientation, item size, and drag and fling state as they were. setup must
    * run again to restore the size and limits.
    */
   public final void reset() {
      this.targetScrollX = 0;
      this.targetScrollY = 0;
      this.scrollX = 0;
      this.scrollY = 0;
      this.stepX = 0;
      this.stepY = 0;
      this.remainderX = 0;
      this.remainderY = 0;
      this.maxScrollX = 0;
      this.maxScrollY = 0;
      this.width = 0;
      this.height = 0;
   }

   /**
    * The clip is one pixel shorter than asked. Translation is zeroed and then shifted by the
    * scroll offset, so content is drawn in content coordinates.
    */
   public final void applyClip(GameGraphics graphics, int x, int y, int clipWidth, int clipHeight) {
      graphics.setClip(x, y, clipWidth, clipHeight - 1);
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.translate(-this.scrollX, -this.scrollY);
   }

   public final void applyClip(GameGraphics graphics) {
      graphics.setClip(this.left, this.top, this.width, this.height - 1);
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.translate(-this.scrollX, -this.scrollY);
   }

   public final ScrollResult update() {
      if (this.vertical) {
         if (GameCanvas.pointerDown) {
            // A drag starts only inside the box. History is filled with the press point, so the
            // first delta is 0.
            if (!this.dragging && GameCanvas.isPointerIn(this.left, this.top, this.width, this.height)) {
               for (int index = 0; index < this.history.length; index++) {
                  this.history[index] = GameCanvas.pointerY;
               }

               this.pressPosition = GameCanvas.pointerY;
               this.dragging = true;
               this.selectedIndex = -1;
               this.stoppedFling = this.flingVelocity != 0;
               this.flingVelocity = 0;
            } else if (this.dragging) {
               this.holdFrames++;
               // Example: with target 100, the pointer 30 below top and itemSize 40, row is 3.
               // With 4 columns and the pointer 50 right of left, column is 1, so the index is 13.
               // Setting pressPosition to -1000 makes this fire once per press.
               if (this.holdFrames > 5 && this.pressPosition == GameCanvas.pointerY && !this.stoppedFling) {
                  this.pressPosition = -1000;
                  if (this.columns > 1) {
                     int row = (this.targetScrollY + GameCanvas.pointerY - this.top) / this.itemSize;
                     int column = (this.targetScrollX + GameCanvas.pointerX - this.left) / this.itemSize;
                     this.selectedIndex = row * this.columns + column;
                  } else {
                     this.selectedIndex = (this.targetScrollY + GameCanvas.pointerY - this.top) / this.itemSize;
                  }
               }

               int delta;
               // Any movement cancels a pending long-press pick.
               if ((delta = GameCanvas.pointerY - this.history[0]) != 0 && this.selectedIndex != -1) {
                  this.selectedIndex = -1;
               }

               for (int index = this.history.length - 1; index > 0; index--) {
                  this.history[index] = this.history[index - 1];
               }

               this.history[0] = GameCanvas.pointerY;
               // The target is clamped to 0..max, but scrollY follows the raw drag, so content can
               // be pulled past an end.
               this.targetScrollY -= delta;
               if (this.targetScrollY < 0) {
                  this.targetScrollY = 0;
               }

               if (this.targetScrollY > this.maxScrollY) {
                  this.targetScrollY = this.maxScrollY;
               }

               // Dragging past the ends moves at half speed
               if (this.scrollY < 0 || this.scrollY > this.maxScrollY) {
                  delta /= 2;
               }

               this.scrollY -= delta;
            }
         }

         boolean selected = false;
         if (GameCanvas.pointerReleased && this.dragging) {
            int delta = GameCanvas.pointerY - this.history[0];
            GameCanvas.pointerReleased = false;
            // Tap: the last move and the total move from the press are both under 20 pixels. The
            // target is pinned to scrollY so easing does not shift the list under the tap.
            if (MathUtil.abs(delta) < 20 && MathUtil.abs(GameCanvas.pointerY - this.pressPosition) < 20 && !this.stoppedFling) {
               this.flingVelocity = 0;
               this.targetScrollY = this.scrollY;
               this.pressPosition = -1000;
               if (this.columns > 1) {
                  int row = (this.targetScrollY + GameCanvas.pointerY - this.top) / this.itemSize;
                  int column = (this.targetScrollX + GameCanvas.pointerX - this.left) / this.itemSize;
                  this.selectedIndex = row * this.columns + column;
               } else {
                  this.selectedIndex = (this.targetScrollY + GameCanvas.pointerY - this.top) / this.itemSize;
               }

               this.holdFrames = 0;
               selected = true;
            } else if (this.selectedIndex != -1 && this.holdFrames > 5) {
               this.holdFrames = 0;
               selected = true;
            } else if (this.selectedIndex == -1 && !this.stoppedFling) {
               // An overscrolled release aims the target at the nearest end, and tick eases back
               // there.
               if (this.scrollY < 0) {
                  this.targetScrollY = 0;
               } else if (this.scrollY > this.maxScrollY) {
                  this.targetScrollY = this.maxScrollY;
               } else {
                  int movement;
                  int direction;
                  // The sum telescopes to pointerY - history[2], the movement over the last three
                  // samples. A move of 30 pixels down gives direction 10 and flingVelocity -1000,
                  // so tick first lowers the target by 10.
                  if ((movement = GameCanvas.pointerY - this.history[0] + (this.history[0] - this.history[1]) + (this.history[1] - this.history[2])) > 10) {
                     direction = 10;
                  } else if (movement < -10) {
                     direction = -10;
                  } else {
                     direction = 0;
                  }

                  this.flingVelocity = -direction * 100;
               }
            }

            this.dragging = false;
            this.holdFrames = 0;
            GameCanvas.pointerReleased = false;
         }

         // changed is true only on the release frame that picks. target keeps the picked index
         // until the next press resets it to -1.
         ScrollResult result = new ScrollResult();
         result.target = this.selectedIndex;
         result.changed = selected;
         result.dragging = this.dragging;
         return result;
      } else {
         // Mirrors the vertical path on pointerX. Here selection ignores columns.
         if (GameCanvas.pointerDown) {
            if (!this.dragging && GameCanvas.isPointerIn(this.left, this.top, this.width, this.height)) {
               for (int index = 0; index < this.history.length; index++) {
                  this.history[index] = GameCanvas.pointerX;
               }

               this.pressPosition = GameCanvas.pointerX;
               this.dragging = true;
               this.selectedIndex = -1;
               this.stoppedFling = this.flingVelocity != 0;
               this.flingVelocity = 0;
            } else if (this.dragging) {
               this.holdFrames++;
               if (this.holdFrames > 5 && this.pressPosition == GameCanvas.pointerX && !this.stoppedFling) {
                  this.pressPosition = -1000;
                  this.selectedIndex = (this.targetScrollX + GameCanvas.pointerX - this.left) / this.itemSize;
               }

               int delta;
               if ((delta = GameCanvas.pointerX - this.history[0]) != 0 && this.selectedIndex != -1) {
                  this.selectedIndex = -1;
               }

               for (int index = this.history.length - 1; index > 0; index--) {
                  this.history[index] = this.history[index - 1];
               }

               this.history[0] = GameCanvas.pointerX;
               this.targetScrollX -= delta;
               if (this.targetScrollX < 0) {
                  this.targetScrollX = 0;
               }

               if (this.targetScrollX > this.maxScrollX) {
                  this.targetScrollX = this.maxScrollX;
               }

               // Dragging past the ends moves at half speed
               if (this.scrollX < 0 || this.scrollX > this.maxScrollX) {
                  delta /= 2;
               }

               this.scrollX -= delta;
            }
         }

         boolean selected = false;
         if (GameCanvas.pointerReleased && this.dragging) {
            int delta = GameCanvas.pointerX - this.history[0];
            GameCanvas.pointerReleased = false;
            if (MathUtil.abs(delta) < 20 && MathUtil.abs(GameCanvas.pointerX - this.pressPosition) < 20 && !this.stoppedFling) {
               this.flingVelocity = 0;
               this.targetScrollX = this.scrollX;
               this.pressPosition = -1000;
               this.selectedIndex = (this.targetScrollX + GameCanvas.pointerX - this.left) / this.itemSize;
               this.holdFrames = 0;
               selected = true;
            } else if (this.selectedIndex != -1 && this.holdFrames > 5) {
               this.holdFrames = 0;
               selected = true;
            } else if (this.selectedIndex == -1 && !this.stoppedFling) {
               if (this.scrollX < 0) {
                  this.targetScrollX = 0;
               } else if (this.scrollX > this.maxScrollX) {
                  this.targetScrollX = this.maxScrollX;
               } else {
                  int movement;
                  int direction;
                  if ((movement = GameCanvas.pointerX - this.history[0] + (this.history[0] - this.history[1]) + (this.history[1] - this.history[2])) > 10) {
                     direction = 10;
                  } else if (movement < -10) {
                     direction = -10;
                  } else {
                     direction = 0;
                  }

                  this.flingVelocity = -direction * 100;
               }
            }

            this.dragging = false;
            this.holdFrames = 0;
            GameCanvas.pointerReleased = false;
         }

         ScrollResult result = new ScrollResult();
         result.target = this.selectedIndex;
         result.changed = selected;
         result.dragging = this.dragging;
         return result;
      }
   }

   /**
    * Call once per frame after update. Fling and easing both pause while dragging.
    */
   public final void tick() {
      if (this.flingVelocity != 0 && !this.dragging) {
         if (this.vertical) {
            // At an end only the target is clamped and scroll eases there. Inside the range scroll
            // jumps along with the target.
            this.targetScrollY = this.targetScrollY + this.flingVelocity / 100;
            if (this.targetScrollY < 0) {
               this.targetScrollY = 0;
            } else if (this.targetScrollY > this.maxScrollY) {
               this.targetScrollY = this.maxScrollY;
            } else {
               this.scrollY = this.targetScrollY;
            }
         } else {
            this.targetScrollX = this.targetScrollX + this.flingVelocity / 100;
            if (this.targetScrollX < 0) {
               this.targetScrollX = 0;
            } else if (this.targetScrollX > this.maxScrollX) {
               this.targetScrollX = this.maxScrollX;
            } else {
               this.scrollX = this.targetScrollX;
            }
         }

         // Decays by a tenth per tick: from 1000 it goes 900, 810, 729 and so on, and is zeroed on
         // the 22nd tick at 94.
         this.flingVelocity = this.flingVelocity * 9 / 10;
         if (this.flingVelocity < 100 && this.flingVelocity > -100) {
            this.flingVelocity = 0;
         }
      }

      // Ease towards the target in 1/16 fixed-point steps
      if (this.scrollX != this.targetScrollX && !this.dragging) {
         // Trace: target 100 from scroll 0 gives step 400 and moves 25 with remainder 0. The next
         // diff of 75 gives 300, moves 18 and leaves 12. The arithmetic shift and &15 keep
         // negatives consistent: diff -1 moves -1 and leaves 12.
         this.stepX = this.targetScrollX - this.scrollX << 2;
         this.remainderX = this.remainderX + this.stepX;
         this.scrollX = this.scrollX + (this.remainderX >> 4);
         this.remainderX &= 15;
      }

      if (this.scrollY != this.targetScrollY && !this.dragging) {
         this.stepY = this.targetScrollY - this.scrollY << 2;
         this.remainderY = this.remainderY + this.stepY;
         this.scrollY = this.scrollY + (this.remainderY >> 4);
         this.remainderY &= 15;
      }
   }

   /**
    * Limit is itemCount*itemSize minus the viewport: 10 items of 40 in height 200 gives 200. Only
    * the active axis limit is recomputed, and current positions are not clamped again.
    */
   public final void setup(
      int itemCount, int itemSize, int left, int top, int width, int height, boolean vertical, int columns
   ) {
      this.left = left;
      this.top = top;
      this.itemSize = itemSize;
      this.width = width;
      this.height = height;
      this.vertical = vertical;
      this.columns = columns;
      if (vertical) {
         this.maxScrollY = itemCount * itemSize - height;
      } else {
         this.maxScrollX = itemCount * itemSize - width;
      }

      if (this.maxScrollY < 0) {
         this.maxScrollY = 0;
      }

      if (this.maxScrollX < 0) {
         this.maxScrollX = 0;
      }
   }

   /**
    * position is a pixel offset along the axis, and the target centres an item starting there.
    * Height 200, itemSize 40 and position 400 give 320, which is then clamped to the limit.
    */
   public final void scrollTo(int position) {
      if (this.vertical) {
         this.targetScrollY = position - (this.height - this.itemSize) / 2;
         if (this.targetScrollY < 0) {
            this.targetScrollY = 0;
         }

         if (this.targetScrollY > this.maxScrollY) {
            this.targetScrollY = this.maxScrollY;
         }
      } else {
         this.targetScrollX = position - (this.width - this.itemSize) / 2;
         if (this.targetScrollX < 0) {
            this.targetScrollX = 0;
         }

         if (this.targetScrollX > this.maxScrollX) {
            this.targetScrollX = this.maxScrollX;
         }
      }
   }

   public static void initStatics() {
   }

   /**
    * Drops the shared instance. clears does the same.
    */
   public static void clear() {
      instance = null;
   }

   /**
    * Runs at class load from the static initializer. initStatics does nothing.
    */
   public static void cinitclone() {
      Bootstrap.init(59);
      initStatics();
   }

   public static void clears() {
      instance = null;
   }
}
