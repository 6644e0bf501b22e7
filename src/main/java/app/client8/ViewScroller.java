/*
 * Turns pointer drags into scrolling of a tiled view along one axis, which is vertical unless
 * configure says otherwise. Each update call reads the shared GameScreen pointer state. While the
 * pointer is held, the painted offset follows the finger and a clamped target moves with it. On
 * release, update picks a tile by tap or long press, starts a fling, or sends the target back to
 * the nearest edge. step decays any fling and eases the offset toward the target, and paint
 * applies the offset to the Graphics. configure must run before update or centerOn, because it
 * sets tileSize and the scroll limits.
 */
package app.client8;

public final class ViewScroller
{
    /**
     * Resting offset that step eases posX and posY toward; drags, flings and centerOn clamp it to
     * 0..maxX or 0..maxY.
     */
    private int targetX;
    private int targetY;
    /**
     * Offset actually painted; during a drag it can pass the limits, and step brings it back once
     * the touch ends.
     */
    public int posX;
    public int posY;
    private int deltaX;
    private int deltaY;
    /**
     * Carries leftover sixteenths of a pixel, 0..15, from one easing step to the next.
     */
    private int velocityX;
    private int velocityY;
    public int anchorX;
    public int anchorY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Content length minus view length, floored at 0 by configure.
     */
    private int maxX;
    private int maxY;
    public static ViewScroller instance;
    /**
     * Frames the pointer has been held; more than 5 at the press point counts as a long press.
     */
    private int idleTicks;
    /**
     * Pointer coordinate on the scrolling axis at press; set to -1000 once a long press or tap has
     * chosen a tile, so the choice does not repeat.
     */
    private int lastTouch;
    /**
     * Last pointer coordinates on the scrolling axis, newest first; the fling test reads all three
     * entries.
     */
    private int[] touchHistory;
    private boolean touching;
    /**
     * True when this touch began during a fling; such a touch only stops the fling and never
     * selects a tile.
     */
    private boolean wasFlinging;
    /**
     * Fling speed in hundredths of a pixel per frame, added to the target by step.
     */
    private int flingVelocity;
    /**
     * Tile index chosen by a tap or long press, or -1 when none is chosen.
     */
    private int snapIndex;
    public int tileSize;
    private int columns;
    private boolean vertical;
    
    
    /**
     * Zeroes positions, motion and limits but keeps orientation, tile size, touch and fling state;
     * configure must run again to restore maxX and maxY.
     */
    public void reset() {
        this.targetX = 0;
        this.targetY = 0;
        this.posX = 0;
        this.posY = 0;
        this.deltaX = 0;
        this.deltaY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.maxX = 0;
        this.maxY = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
    }
    
    /**
     * Clips to the rectangle minus its last row, clears the existing translation and translates by
     * minus the scroll offset.
     */
    public void paintAt(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height - 1);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(-this.posX, -this.posY);
    }
    
    public void paint(final Graphics graphics) {
        graphics.setClip(this.anchorX, this.anchorY, this.viewWidth, this.viewHeight - 1);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(-this.posX, -this.posY);
    }
    
    /**
     * Handles one frame of pointer input and returns a fresh ScrollResult. The result holds the
     * current snapIndex, whether this frame's release reported it, and whether a touch is still
     * active. This vertical branch uses pointerY and targetY; the branch below mirrors it with
     * pointerX and targetX.
     */
    public ScrollResult update() {
        if (this.vertical) {
            final ViewScroller scroller = this;
            int anchorX = scroller.anchorX;
            int anchorY = scroller.anchorY;
            int viewWidth = scroller.viewWidth;
            int viewHeight = scroller.viewHeight;
            if (GameScreen.pointerDown) {
                // A touch starts only inside the view. The history is filled with the press point,
                // so the first movement and the fling sum both start from zero.
                if (!this.touching && GameScreen.isPointerIn(anchorX, anchorY, viewWidth, viewHeight)) {
                    for (int i = 0; i < scroller.touchHistory.length; ++i) {
                        scroller.touchHistory[i] = GameScreen.pointerY;
                    }
                    scroller.lastTouch = GameScreen.pointerY;
                    scroller.touching = true;
                    scroller.snapIndex = -1;
                    scroller.wasFlinging = (scroller.flingVelocity != 0);
                    scroller.flingVelocity = 0;
                }
                else if (this.touching) {
                    ++this.idleTicks;
                    // Long press: held more than 5 frames with the pointer still at its press
                    // point. The index is the content row, (targetY + pointerY - anchorY) /
                    // tileSize, times columns, plus the column from x. With tileSize 40, targetY
                    // 100, targetX 0 and the pointer 30 below and 90 right of the anchor in 4
                    // columns, this gives 3 * 4 + 2 = 14.
                    if (this.idleTicks > 5 && this.lastTouch == GameScreen.pointerY && !this.wasFlinging) {
                        this.lastTouch = -1000;
                        if (this.columns > 1) {
                            this.snapIndex = (this.targetY + GameScreen.pointerY - anchorY) / this.tileSize * this.columns + (this.targetX + GameScreen.pointerX - anchorX) / this.tileSize;
                        }
                        else {
                            this.snapIndex = (this.targetY + GameScreen.pointerY - anchorY) / this.tileSize;
                        }
                    }
                    final int moved;
                    // moved is the change since the previous frame; any movement cancels a pending
                    // long-press index.
                    if ((moved = GameScreen.pointerY - this.touchHistory[0]) != 0 && this.snapIndex != -1) {
                        this.snapIndex = -1;
                    }
                    for (int j = this.touchHistory.length - 1; j > 0; --j) {
                        scroller.touchHistory[j] = scroller.touchHistory[j - 1];
                    }
                    scroller.touchHistory[0] = GameScreen.pointerY;
                    // Only the target is clamped here, so the painted offset can overshoot the
                    // limits.
                    this.targetY -= moved;
                    if (this.targetY < 0) {
                        this.targetY = 0;
                    }
                    if (this.targetY > this.maxY) {
                        this.targetY = this.maxY;
                    }
                    // drag moves at half speed past the edges
                    int applied;
                    if (this.posY >= 0 && this.posY <= this.maxY) {
                        applied = moved;
                    }
                    else {
                        applied = moved / 2;
                    }
                    this.posY -= applied;
                }
            }
            boolean snapped = false;
            // The shared pointerReleased flag is cleared so this release is handled only once.
            if (GameScreen.pointerReleased && this.touching) {
                final int lastMove = GameScreen.pointerY - this.touchHistory[0];
                GameScreen.pointerReleased = false;
                // A tap moved under 20 pixels in the last frame and ends within 20 of where it
                // went down. After a long press, lastTouch is -1000, so this test fails and the
                // next branch reports the long-press index instead.
                if (MathUtil.absValue(lastMove) < 20 && MathUtil.absValue(GameScreen.pointerY - this.lastTouch) < 20 && !this.wasFlinging) {
                    this.flingVelocity = 0;
                    // The tap index is measured against the current offset, clamped into range.
                    this.targetY = Math.max(0, Math.min(this.posY, this.maxY));
                    this.lastTouch = -1000;
                    if (this.columns > 1) {
                        this.snapIndex = (this.targetY + GameScreen.pointerY - anchorY) / this.tileSize * this.columns + (this.targetX + GameScreen.pointerX - anchorX) / this.tileSize;
                    }
                    else {
                        this.snapIndex = (this.targetY + GameScreen.pointerY - anchorY) / this.tileSize;
                    }
                    this.idleTicks = 0;
                    snapped = true;
                }
                else if (this.snapIndex != -1 && this.idleTicks > 5) {
                    this.idleTicks = 0;
                    snapped = true;
                }
                else if (this.snapIndex == -1 && !this.wasFlinging) {
                    // With no tile chosen: past an edge, the target returns to that edge;
                    // otherwise the recent movement decides whether to fling.
                    if (this.posY < 0) {
                        this.targetY = 0;
                    }
                    else if (this.posY > this.maxY) {
                        this.targetY = this.maxY;
                    }
                    else {
                        // The three deltas add up to pointerY - touchHistory[2]. Beyond 10 pixels
                        // either way, this becomes a fixed fling of 1000 against the finger's
                        // direction; a downward swipe gives -1000, which moves the target up 10
                        // pixels on the next step.
                        final int momentum = lastMove + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2]);
                        int direction = 0;
                        if (momentum > 10) {
                            direction = 10;
                        }
                        else if (momentum < -10) {
                            direction = -10;
                        }
                        this.flingVelocity = -direction * 100;
                    }
                }
                this.touching = false;
                this.idleTicks = 0;
                GameScreen.pointerReleased = false;
            }
            final ScrollResult scrollResult;
            (scrollResult = new ScrollResult()).snapIndex = this.snapIndex;
            scrollResult.snapped = snapped;
            scrollResult.touching = this.touching;
            return scrollResult;
        }
        final ViewScroller scroller = this;
        int anchorX = scroller.anchorX;
        int anchorY = scroller.anchorY;
        int viewWidth = scroller.viewWidth;
        int viewHeight = scroller.viewHeight;
        if (GameScreen.pointerDown) {
            if (!this.touching && GameScreen.isPointerIn(anchorX, anchorY, viewWidth, viewHeight)) {
                for (int k = 0; k < scroller.touchHistory.length; ++k) {
                    scroller.touchHistory[k] = GameScreen.pointerX;
                }
                scroller.lastTouch = GameScreen.pointerX;
                scroller.touching = true;
                scroller.snapIndex = -1;
                scroller.wasFlinging = (scroller.flingVelocity != 0);
                scroller.flingVelocity = 0;
            }
            else if (this.touching) {
                ++this.idleTicks;
                if (this.idleTicks > 5 && this.lastTouch == GameScreen.pointerX && !this.wasFlinging) {
                    this.lastTouch = -1000;
                    this.snapIndex = (this.targetX + GameScreen.pointerX - anchorX) / this.tileSize;
                }
                final int moved;
                if ((moved = GameScreen.pointerX - this.touchHistory[0]) != 0 && this.snapIndex != -1) {
                    this.snapIndex = -1;
                }
                for (int l = this.touchHistory.length - 1; l > 0; --l) {
                    scroller.touchHistory[l] = scroller.touchHistory[l - 1];
                }
                scroller.touchHistory[0] = GameScreen.pointerX;
                this.targetX -= moved;
                if (this.targetX < 0) {
                    this.targetX = 0;
                }
                if (this.targetX > this.maxX) {
                    this.targetX = this.maxX;
                }
                // drag moves at half speed past the edges
                int applied;
                if (this.posX >= 0 && this.posX <= this.maxX) {
                    applied = moved;
                }
                else {
                    applied = moved / 2;
                }
                this.posX -= applied;
            }
        }
        boolean snapped2 = false;
        if (GameScreen.pointerReleased && this.touching) {
            final int lastMove = GameScreen.pointerX - this.touchHistory[0];
            GameScreen.pointerReleased = false;
            // Horizontal tap, as in the vertical branch but with targetX taken directly from posX.
            if (MathUtil.absValue(lastMove) < 20 && MathUtil.absValue(GameScreen.pointerX - this.lastTouch) < 20 && !this.wasFlinging) {
                this.flingVelocity = 0;
                this.targetX = this.posX;
                this.lastTouch = -1000;
                this.snapIndex = (this.targetX + GameScreen.pointerX - anchorX) / this.tileSize;
                this.idleTicks = 0;
                snapped2 = true;
            }
            else if (this.snapIndex != -1 && this.idleTicks > 5) {
                this.idleTicks = 0;
                snapped2 = true;
            }
            else if (this.snapIndex == -1 && !this.wasFlinging) {
                if (this.posX < 0) {
                    this.targetX = 0;
                }
                else if (this.posX > this.maxX) {
                    this.targetX = this.maxX;
                }
                else {
                    final int momentum = lastMove + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2]);
                    int direction = 0;
                    if (momentum > 10) {
                        direction = 10;
                    }
                    else if (momentum < -10) {
                        direction = -10;
                    }
                    this.flingVelocity = -direction * 100;
                }
            }
            this.touching = false;
            this.idleTicks = 0;
            GameScreen.pointerReleased = false;
        }
        final ScrollResult scrollResult;
        (scrollResult = new ScrollResult()).snapIndex = this.snapIndex;
        scrollResult.snapped = snapped2;
        scrollResult.touching = this.touching;
        return scrollResult;
    }
    
    public void step() {
        // A fling moves the target by flingVelocity / 100 and keeps the offset on it until an edge
        // stops it. The fling then loses a tenth per call and stops below 100, so 1000 gives moves
        // of 10, 9, 8, 7, 6, 5, 5, 4 pixels.
        if (this.flingVelocity != 0 && !this.touching) {
            if (this.vertical) {
                this.targetY += this.flingVelocity / 100;
                if (this.targetY < 0) {
                    this.targetY = 0;
                }
                else if (this.targetY > this.maxY) {
                    this.targetY = this.maxY;
                }
                else {
                    this.posY = this.targetY;
                }
            }
            else {
                this.targetX += this.flingVelocity / 100;
                if (this.targetX < 0) {
                    this.targetX = 0;
                }
                else if (this.targetX > this.maxX) {
                    this.targetX = this.maxX;
                }
                else {
                    this.posX = this.targetX;
                }
            }
            this.flingVelocity = this.flingVelocity * 9 / 10;
            if (this.flingVelocity < 100 && this.flingVelocity > -100) {
                this.flingVelocity = 0;
            }
        }
        // Easing is skipped while touching. Each call moves the offset a quarter of the remaining
        // gap, and the velocity keeps the leftover sixteenths: from 0 toward 100, the offset goes
        // to 25, then to 43.
        if (this.posX != this.targetX && !this.touching) {
            this.deltaX = this.targetX - this.posX << 2;
            this.velocityX += this.deltaX;
            this.posX += this.velocityX >> 4;
            this.velocityX &= 0xF;
        }
        if (this.posY != this.targetY && !this.touching) {
            this.deltaY = this.targetY - this.posY << 2;
            this.velocityY += this.deltaY;
            this.posY += this.velocityY >> 4;
            this.velocityY &= 0xF;
        }
    }
    
    /**
     * Only the limit of the chosen axis is recomputed, as itemCount * tileSize minus the view
     * length, floored at 0; 10 tiles of 40 in a 150-pixel view give maxY 250. tileSize must be
     * nonzero, because update divides by it, and columns is read only in vertical mode.
     */
    public void configure(final int itemCount, final int tileSize, final int anchorX, final int anchorY, final int viewWidth, final int viewHeight, final boolean vertical, final int columns) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.tileSize = tileSize;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.vertical = vertical;
        this.columns = columns;
        if (vertical) {
            this.maxY = itemCount * tileSize - viewHeight;
        }
        else {
            this.maxX = itemCount * tileSize - viewWidth;
        }
        if (this.maxY < 0) {
            this.maxY = 0;
        }
        if (this.maxX < 0) {
            this.maxX = 0;
        }
    }
    
    /**
     * Moves only the target, so step animates the scroll. The target places the tile at this
     * content offset in the middle of the view, clamped to the limits; position 200 with
     * viewHeight 150 and tileSize 40 gives 145.
     */
    public void centerOn(final int position) {
        if (this.vertical) {
            this.targetY = position - (this.viewHeight - this.tileSize) / 2;
            if (this.targetY < 0) {
                this.targetY = 0;
            }
            if (this.targetY > this.maxY) {
                this.targetY = this.maxY;
            }
        }
        else {
            this.targetX = position - (this.viewWidth - this.tileSize) / 2;
            if (this.targetX < 0) {
                this.targetX = 0;
            }
            if (this.targetX > this.maxX) {
                this.targetX = this.maxX;
            }
        }
    }
    
    
    static {
        Static.regClass(57);
        initClass();
    }
    
    public static void initStatics() {
    }//end method
    
    
    public static void clearInstance() {
        ViewScroller.instance = null;
    }//end method
    
    
    public static void initClass() {
        Init.load(59);
        initStatics();
    }//end method
    
    
    public static void clear()
    {
        ViewScroller.instance = null;
    }//end method
    
    
    /**
     * Starts vertical with three history slots; configure must still supply tileSize and the
     * limits.
     */
    public ViewScroller()
    {
        touchHistory = new int[3];
        vertical = true;
    }

}
