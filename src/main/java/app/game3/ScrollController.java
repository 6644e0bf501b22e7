/*
 * Turns pointer drags inside a rectangular region into scrolling of a list or grid along one axis,
 * with overscroll, fling and tap or long-press selection. Callers first call setup to fix the
 * region, item size and scroll limits. Then, each frame, updateScroll reads the shared
 * PointerState and moves the offsets, animate carries on any fling and eases the displayed offset
 * toward the target, and paint or paintBounds clips and translates the graphics so content is
 * drawn in scrolled coordinates. The target offset is kept within 0..max, while the displayed
 * offset may pass the ends during a drag and is pulled back by animate.
 */
package app.game3;

public final class ScrollController {
    /**
     * Where the view should settle, kept clamped to 0..maxScrollX or 0..maxScrollY.
     */
    private int targetX;
    private int targetY;
    /**
     * Offset actually drawn: dragging changes it directly, and otherwise animate moves it toward
     * the target.
     */
    public int scrollX;
    public int scrollY;
    private int stepX;
    private int stepY;
    /**
     * Fractional carry, in sixteenths of a pixel, left over from the last easing step.
     */
    private int remainderX;
    private int remainderY;
    public int regionX;
    public int regionY;
    public int regionWidth;
    public int regionHeight;
    /**
     * Largest target offset, the content length minus the visible length, never below 0.
     */
    private int maxScrollX;
    private int maxScrollY;
    public static ScrollController instance;
    private int holdFrames;
    /**
     * Pointer coordinate at the press. It is set to -1000 once an item has been chosen, so the
     * hold test cannot match again during the same press.
     */
    private int pressPointer;
    /**
     * Pointer coordinate on the last three frames, newest at index 0, used for per-frame movement
     * and for fling speed.
     */
    private int[] pointerHistory = new int[3];
    private boolean pressed;
    /**
     * True when the current press began while a fling was running; such a press only stops the
     * fling and chooses no item.
     */
    private boolean wasFlinging;
    /**
     * In hundredths of a pixel per frame; its sign gives the direction along the active axis.
     */
    private int flingVelocity;
    /**
     * Chosen item, or -1; any pointer movement while pressed clears it.
     */
    private int selectedIndex;
    public int itemSize;
    private int columnCount;
    private boolean vertical = true;

    static {
        Static.regClass(57);
        cinitclone();
    }

    /**
     * Clears offsets, limits and region size, but keeps regionX, regionY, itemSize, columnCount,
     * the axis and any press or fling in progress.
     */
    public final void reset() {
        this.targetX = 0;
        this.targetY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.remainderX = 0;
        this.remainderY = 0;
        this.maxScrollX = 0;
        this.maxScrollY = 0;
        this.regionWidth = 0;
        this.regionHeight = 0;
    }

    public final void paint(GameGraphics g, int clipX, int clipY, int clipW, int clipH) {
        // The clip height is one less than given. The translation is then reset and shifted by the
        // scroll offset so content can be drawn at its unscrolled coordinates.
        g.setClip(clipX, clipY, clipW, clipH - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-this.scrollX, -this.scrollY);
    }

    public final void paintBounds(GameGraphics g) {
        // Same as paint, but with the clip taken from the region set in setup.
        g.setClip(this.regionX, this.regionY, this.regionWidth, this.regionHeight - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-this.scrollX, -this.scrollY);
    }

    public final ScrollResult updateScroll() {
        // The vertical and horizontal branches mirror each other; the horizontal one ignores
        // columnCount and reads only pointerX.
        if (this.vertical) {
            if (PointerState.pointerDown) {
                // A new press counts only when it lands inside the region; filling the history
                // with the press point makes the first deltas zero.
                if (!this.pressed && PointerState.pointerInRect(this.regionX, this.regionY, this.regionWidth, this.regionHeight)) {
                    for (int i = 0; i < this.pointerHistory.length; ++i) {
                        this.pointerHistory[i] = PointerState.pointerY;
                    }
                    this.pressPointer = PointerState.pointerY;
                    this.pressed = true;
                    this.selectedIndex = -1;
                    this.wasFlinging = this.flingVelocity != 0;
                    this.flingVelocity = 0;
                } else if (this.pressed) {
                    ++this.holdFrames;
                    // held at the press position for more than five frames: select the item under the pointer
                    if (this.holdFrames > 5 && this.pressPointer == PointerState.pointerY && !this.wasFlinging) {
                        this.pressPointer = -1000;
                        if (this.columnCount > 1) {
                            // The pointer's content coordinate divided by itemSize gives the row,
                            // and a grid adds the column. Example: targetY 120, pointerY 150,
                            // regionY 30 and itemSize 40 give row 6; with 3 columns and column 2,
                            // the index is 20.
                            int row = (this.targetY + PointerState.pointerY - this.regionY) / this.itemSize;
                            int col = (this.targetX + PointerState.pointerX - this.regionX) / this.itemSize;
                            this.selectedIndex = row * this.columnCount + col;
                        } else {
                            this.selectedIndex = (this.targetY + PointerState.pointerY - this.regionY) / this.itemSize;
                        }
                    }
                    int delta;
                    // Movement since the previous frame; any nonzero move cancels a long-press
                    // choice.
                    if ((delta = PointerState.pointerY - this.pointerHistory[0]) != 0 && this.selectedIndex != -1) {
                        this.selectedIndex = -1;
                    }
                    for (int i = this.pointerHistory.length - 1; i > 0; --i) {
                        this.pointerHistory[i] = this.pointerHistory[i - 1];
                    }
                    this.pointerHistory[0] = PointerState.pointerY;
                    // The target is clamped but the displayed offset is not, so scrollY can run
                    // past either end while dragging.
                    this.targetY -= delta;
                    if (this.targetY < 0) {
                        this.targetY = 0;
                    }
                    if (this.targetY > this.maxScrollY) {
                        this.targetY = this.maxScrollY;
                    }
                    // dragging beyond the ends moves at half speed
                    if (this.scrollY < 0 || this.scrollY > this.maxScrollY) {
                        delta /= 2;
                    }
                    this.scrollY -= delta;
                }
            }
            boolean selected = false;
            // Release handling consumes pointerReleased so later handlers do not see the same
            // release.
            if (PointerState.pointerReleased && this.pressed) {
                int delta = PointerState.pointerY - this.pointerHistory[0];
                PointerState.pointerReleased = false;
                // A tap moves under 20 pixels both in the last frame and since the press, and
                // stops no fling. The view freezes at its current offset, clamped, and the item
                // under the pointer is chosen.
                if (MathUtil.abs(delta) < 20 && MathUtil.abs(PointerState.pointerY - this.pressPointer) < 20 && !this.wasFlinging) {
                    this.flingVelocity = 0;
                    this.targetY = this.scrollY;
                    if (this.targetY < 0) {
                        this.targetY = 0;
                    }
                    if (this.targetY > this.maxScrollY) {
                        this.targetY = this.maxScrollY;
                    }
                    this.pressPointer = -1000;
                    if (this.columnCount > 1) {
                        int row = (this.targetY + PointerState.pointerY - this.regionY) / this.itemSize;
                        int col = (this.targetX + PointerState.pointerX - this.regionX) / this.itemSize;
                        this.selectedIndex = row * this.columnCount + col;
                    } else {
                        this.selectedIndex = (this.targetY + PointerState.pointerY - this.regionY) / this.itemSize;
                    }
                    this.holdFrames = 0;
                    selected = true;
                } else if (this.selectedIndex != -1 && this.holdFrames > 5) {
                    this.holdFrames = 0;
                    selected = true;
                } else if (this.selectedIndex == -1 && !this.wasFlinging) {
                    if (this.scrollY < 0) {
                        this.targetY = 0;
                    } else if (this.scrollY > this.maxScrollY) {
                        this.targetY = this.maxScrollY;
                    } else {
                        // The three differences add up to pointerY minus pointerHistory[2], the
                        // move over roughly the last three frames. More than 10 pixels either way
                        // starts a fixed fling of 1000, or 10 pixels per frame, opposite to the
                        // finger. Example: a move of -15 gives velocity 1000, so targetY grows.
                        int totalDelta = PointerState.pointerY - this.pointerHistory[0] + (this.pointerHistory[0] - this.pointerHistory[1]) + (this.pointerHistory[1] - this.pointerHistory[2]);
                        int slope = totalDelta > 10 ? 10 : (totalDelta < -10 ? -10 : 0);
                        this.flingVelocity = -slope * 100;
                    }
                }
                this.pressed = false;
                this.holdFrames = 0;
                PointerState.pointerReleased = false;
            }
            // A fresh result is built each call; selected is true only on the release that chose
            // an item, and dragging shows whether the press continues.
            ScrollResult result = new ScrollResult();
            result.selectedIndex = this.selectedIndex;
            result.selected = selected;
            result.dragging = this.pressed;
            return result;
        }
        // Horizontal axis: the same steps as above using pointerX, targetX and maxScrollX.
        if (PointerState.pointerDown) {
            if (!this.pressed && PointerState.pointerInRect(this.regionX, this.regionY, this.regionWidth, this.regionHeight)) {
                for (int i = 0; i < this.pointerHistory.length; ++i) {
                    this.pointerHistory[i] = PointerState.pointerX;
                }
                this.pressPointer = PointerState.pointerX;
                this.pressed = true;
                this.selectedIndex = -1;
                this.wasFlinging = this.flingVelocity != 0;
                this.flingVelocity = 0;
            } else if (this.pressed) {
                ++this.holdFrames;
                if (this.holdFrames > 5 && this.pressPointer == PointerState.pointerX && !this.wasFlinging) {
                    this.pressPointer = -1000;
                    this.selectedIndex = (this.targetX + PointerState.pointerX - this.regionX) / this.itemSize;
                }
                int delta;
                if ((delta = PointerState.pointerX - this.pointerHistory[0]) != 0 && this.selectedIndex != -1) {
                    this.selectedIndex = -1;
                }
                for (int i = this.pointerHistory.length - 1; i > 0; --i) {
                    this.pointerHistory[i] = this.pointerHistory[i - 1];
                }
                this.pointerHistory[0] = PointerState.pointerX;
                this.targetX -= delta;
                if (this.targetX < 0) {
                    this.targetX = 0;
                }
                if (this.targetX > this.maxScrollX) {
                    this.targetX = this.maxScrollX;
                }
                if (this.scrollX < 0 || this.scrollX > this.maxScrollX) {
                    delta /= 2;
                }
                this.scrollX -= delta;
            }
        }
        boolean selected = false;
        if (PointerState.pointerReleased && this.pressed) {
            int delta = PointerState.pointerX - this.pointerHistory[0];
            PointerState.pointerReleased = false;
            if (MathUtil.abs(delta) < 20 && MathUtil.abs(PointerState.pointerX - this.pressPointer) < 20 && !this.wasFlinging) {
                this.flingVelocity = 0;
                this.targetX = this.scrollX;
                this.pressPointer = -1000;
                // Tap: the item index is the pointer's content x divided by itemSize, with no grid
                // columns.
                this.selectedIndex = (this.targetX + PointerState.pointerX - this.regionX) / this.itemSize;
                this.holdFrames = 0;
                selected = true;
            } else if (this.selectedIndex != -1 && this.holdFrames > 5) {
                this.holdFrames = 0;
                selected = true;
            } else if (this.selectedIndex == -1 && !this.wasFlinging) {
                if (this.scrollX < 0) {
                    this.targetX = 0;
                } else if (this.scrollX > this.maxScrollX) {
                    this.targetX = this.maxScrollX;
                } else {
                    // Same fling rule as on the vertical axis.
                    int totalDelta = PointerState.pointerX - this.pointerHistory[0] + (this.pointerHistory[0] - this.pointerHistory[1]) + (this.pointerHistory[1] - this.pointerHistory[2]);
                    int slope = totalDelta > 10 ? 10 : (totalDelta < -10 ? -10 : 0);
                    this.flingVelocity = -slope * 100;
                }
            }
            this.pressed = false;
            this.holdFrames = 0;
            PointerState.pointerReleased = false;
        }
        ScrollResult result = new ScrollResult();
        result.selectedIndex = this.selectedIndex;
        result.selected = selected;
        result.dragging = this.pressed;
        return result;
    }

    public final void animate() {
        // A fling moves the target by velocity/100 each frame. Inside the limits the displayed
        // offset jumps with it; at an end only the target is clamped, and easing takes over.
        if (this.flingVelocity != 0 && !this.pressed) {
            if (this.vertical) {
                this.targetY += this.flingVelocity / 100;
                if (this.targetY < 0) {
                    this.targetY = 0;
                } else if (this.targetY > this.maxScrollY) {
                    this.targetY = this.maxScrollY;
                } else {
                    this.scrollY = this.targetY;
                }
            } else {
                this.targetX += this.flingVelocity / 100;
                if (this.targetX < 0) {
                    this.targetX = 0;
                } else if (this.targetX > this.maxScrollX) {
                    this.targetX = this.maxScrollX;
                } else {
                    this.scrollX = this.targetX;
                }
            }
            // Velocity shrinks by a tenth per frame with integer division and stops once its size
            // is under 100. Example: 1000, 900, 810, 729 move 10, 9, 8 and 7 pixels.
            this.flingVelocity = this.flingVelocity * 9 / 10;
            if (this.flingVelocity < 100 && this.flingVelocity > -100) {
                this.flingVelocity = 0;
            }
        }
        // ease toward the target in sixteenths, carrying the remainder to the next frame
        if (this.scrollX != this.targetX && !this.pressed) {
            // Four times the gap is added to the carry, and the carry's whole sixteenths move the
            // offset, so each frame covers about a quarter of the gap. Example: a gap of 10 with
            // no carry adds 40, moves 2 and keeps 8. The arithmetic shift rounds down, so a gap of
            // -10 moves 3 with a carry of 8. Easing is skipped while pressed because dragging
            // moves the offset itself.
            this.stepX = this.targetX - this.scrollX << 2;
            this.remainderX += this.stepX;
            this.scrollX += this.remainderX >> 4;
            this.remainderX &= 0xF;
        }
        if (this.scrollY != this.targetY && !this.pressed) {
            this.stepY = this.targetY - this.scrollY << 2;
            this.remainderY += this.stepY;
            this.scrollY += this.remainderY >> 4;
            this.remainderY &= 0xF;
        }
    }

    public final void setup(int itemCount, int itemSize, int regionX, int regionY, int regionWidth, int regionHeight, boolean vertical, int columnCount) {
        this.regionX = regionX;
        this.regionY = regionY;
        // itemSize divides pointer positions in updateScroll, so it must not be 0.
        this.itemSize = itemSize;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
        this.vertical = vertical;
        this.columnCount = columnCount;
        if (vertical) {
            // The scroll range is itemCount times itemSize minus the visible length; e.g. 20 items
            // of 40 in a 300-pixel region give 500. Only the active axis's limit is recomputed,
            // and the other keeps its earlier value.
            this.maxScrollY = itemCount * itemSize - regionHeight;
        } else {
            this.maxScrollX = itemCount * itemSize - regionWidth;
        }
        // Content shorter than the region gets a limit of 0 and cannot scroll.
        if (this.maxScrollY < 0) {
            this.maxScrollY = 0;
        }
        if (this.maxScrollX < 0) {
            this.maxScrollX = 0;
        }
    }

    public final void centerOn(int targetPos) {
        if (this.vertical) {
            // Puts the item that starts at targetPos in the middle of the region, then clamps.
            // Only the target changes, and animate eases the view there. Example: targetPos 400,
            // height 300 and item 40 give 270.
            this.targetY = targetPos - (this.regionHeight - this.itemSize) / 2;
            if (this.targetY < 0) {
                this.targetY = 0;
            }
            if (this.targetY > this.maxScrollY) {
                this.targetY = this.maxScrollY;
                return;
            }
        } else {
            this.targetX = targetPos - (this.regionWidth - this.itemSize) / 2;
            if (this.targetX < 0) {
                this.targetX = 0;
            }
            if (this.targetX > this.maxScrollX) {
                this.targetX = this.maxScrollX;
            }
        }
    }

    public static void initStatics() {}

    public static void releaseInstance() {
        // Drops the shared instance; clears does the same.
        instance = null;
    }

    public static void cinitclone() {
        // Runs during class initialization; initStatics has no work to do.
        ClassInit.enter(59);
        initStatics();
    }

    public static void clears() {
        instance = null;
    }
}
