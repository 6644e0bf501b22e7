/*
 * Turns pointer drags inside a view rectangle into scrolling along one axis, with item selection
 * by tap or long press and a decaying fling. Each frame, update reads the shared PointerState,
 * moves the clamped target scrollX/scrollY and the displayed offsetX/offsetY while dragging, and
 * consumes the release flag; stepPhysics then advances any fling and eases the displayed offset
 * toward the target. configure must run first, because update divides by itemSize and clamps to
 * the limits it sets.
 */
package app;

public final class ScrollState {
    /**
     * Displayed position; may pass 0 or the limit while dragging, then eases back.
     */
    public int offsetX;
    public int offsetY;
    private int scrollX;
    private int scrollY;
    private int forceX;
    private int forceY;
    /**
     * Easing accumulators with 4 fractional bits; only the remainder below 16 carries into the
     * next frame.
     */
    private int velocityX;
    private int velocityY;
    private int maxOffsetX;
    private int maxOffsetY;
    public int left;
    public int top;
    public int width;
    public int height;
    public static ScrollState instance;
    /**
     * Frames in the current drag; more than 5 with the pointer still exactly at the press point
     * selects an item.
     */
    private int idleFrames;
    /**
     * Fling speed in hundredths of a pixel per frame; zero when no fling runs.
     */
    private int flingVelocity;
    /**
     * Axis coordinate of the press; set to -1000 once a selection is taken, so a second long press
     * cannot fire in the same drag and the tap test fails for on-screen positions.
     */
    private int pressPos;
    /**
     * Last three pointer positions on the scroll axis, newest first.
     */
    private int[] pointerHistory = new int[3];
    private boolean dragging;
    /**
     * True when the press stopped a running fling; such a drag neither selects nor starts a new
     * fling.
     */
    private boolean wasFlinging;
    private int selectedIndex;
    public int itemSize;
    /**
     * Items per row; used only in vertical mode, where values above 1 add the column to the index.
     */
    private int columns;
    private boolean vertical = true;

    static {
        Static.regClass(57);
        cinitclone();
    }

    /**
     * Zeroes positions, limits, easing state and view size; fling, drag and selection fields keep
     * their values.
     */
    public final void reset() {
        this.scrollX = 0;
        this.scrollY = 0;
        this.offsetX = this.scrollX;
        this.offsetY = this.scrollY;
        this.forceX = 0;
        this.forceY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.maxOffsetX = 0;
        this.maxOffsetY = 0;
        this.width = 0;
        this.height = 0;
    }

    /**
     * Clips to the given rectangle minus its bottom row and shifts drawing by the offset; unlike
     * clipToView, the clip is set before the translation is cleared.
     */
    public final void applyClip(Graphics graphics, int i, int i2, int i3, int i4) {
        graphics.setClip(i, i2, i3, i4 - 1);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(-this.offsetX, -this.offsetY);
    }

    /**
     * Clears the translation first, then clips to the view minus its bottom row, so content drawn
     * at (x, y) appears at (x - offsetX, y - offsetY).
     */
    public final void clipToView(Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(this.left, this.top, this.width, this.height - 1);
        graphics.translate(-this.offsetX, -this.offsetY);
    }

    /**
     * Runs once per frame; the vertical and horizontal branches mirror each other on pointerY and
     * pointerX. A press inside the view starts a drag, movement scrolls and cancels any selection,
     * and the release ends the drag as a tap selection, a confirmed long press, an edge snap or a
     * fling.
     */
    public final ScrollResult update() {
        if (this.vertical) {
            ScrollState scrollState = this;
            int i = this.left;
            int i2 = this.top;
            int i3 = this.width;
            int i4 = this.height;
            if (PointerState.pointerDown) {
                if (this.dragging || !PointerState.isPointerInRect(i, i2, i3, i4)) {
                    if (scrollState.dragging) {
                        scrollState.idleFrames++;
                        // Long press. With itemSize 40, top 100, scrollY 80 and pointerY 150 the
                        // row is (80 + 150 - 100) / 40 = 3; with 4 columns, left 0, scrollX 0 and
                        // pointerX 90 the index is 3 * 4 + 2 = 14.
                        if (scrollState.idleFrames > 5 && scrollState.pressPos == PointerState.pointerY && !scrollState.wasFlinging) {
                            scrollState.pressPos = -1000;
                            if (scrollState.columns > 1) {
                                scrollState.selectedIndex = ((scrollState.scrollY + PointerState.pointerY) - i2) / scrollState.itemSize;
                                scrollState.selectedIndex = (scrollState.selectedIndex * scrollState.columns) + (((scrollState.scrollX + PointerState.pointerX) - i) / scrollState.itemSize);
                            } else {
                                scrollState.selectedIndex = ((scrollState.scrollY + PointerState.pointerY) - i2) / scrollState.itemSize;
                            }
                        }
                        // Movement since the last frame; any movement cancels a pending selection.
                        int i5 = PointerState.pointerY - scrollState.pointerHistory[0];
                        if (i5 != 0 && scrollState.selectedIndex != -1) {
                            scrollState.selectedIndex = -1;
                        }
                        for (int i6 = scrollState.pointerHistory.length - 1; i6 > 0; i6--) {
                            scrollState.pointerHistory[i6] = scrollState.pointerHistory[i6 - 1];
                        }
                        scrollState.pointerHistory[0] = PointerState.pointerY;
                        // The target follows the finger clamped, while the displayed offset
                        // follows unclamped but at half speed once already past either end, giving
                        // the overscroll stretch.
                        scrollState.scrollY -= i5;
                        if (scrollState.scrollY < 0) {
                            scrollState.scrollY = 0;
                        }
                        if (scrollState.scrollY > scrollState.maxOffsetY) {
                            scrollState.scrollY = scrollState.maxOffsetY;
                        }
                        if (scrollState.offsetY < 0 || scrollState.offsetY > scrollState.maxOffsetY) {
                            i5 /= 2;
                        }
                        scrollState.offsetY -= i5;
                    }
                } else {
                    // New drag: the history is filled with the press point so the first delta is
                    // movement since the press, and pressing stops any fling.
                    for (int i7 = 0; i7 < scrollState.pointerHistory.length; i7++) {
                        scrollState.pointerHistory[i7] = PointerState.pointerY;
                    }
                    scrollState.pressPos = PointerState.pointerY;
                    scrollState.dragging = true;
                    scrollState.selectedIndex = -1;
                    scrollState.wasFlinging = scrollState.flingVelocity != 0;
                    scrollState.flingVelocity = 0;
                }
            }
            boolean z = false;
            // Only a drag this view started handles the release; the shared flag is cleared so the
            // release is acted on once.
            if (PointerState.pointerReleased && scrollState.dragging) {
                int i8 = PointerState.pointerY - scrollState.pointerHistory[0];
                PointerState.pointerReleased = false;
                // Tap: under 20 pixels both in the last frame and since the press. The target
                // takes the clamped displayed offset so the view stops where it is, and the item
                // under the release point is selected.
                if (MathUtil.abs(i8) < 20 && MathUtil.abs(PointerState.pointerY - scrollState.pressPos) < 20 && !scrollState.wasFlinging) {
                    scrollState.flingVelocity = 0;
                    scrollState.scrollY = scrollState.offsetY < 0 ? 0 : scrollState.offsetY > scrollState.maxOffsetY ? scrollState.maxOffsetY : scrollState.offsetY;
                    scrollState.pressPos = -1000;
                    if (scrollState.columns <= 1) {
                        scrollState.selectedIndex = ((scrollState.scrollY + PointerState.pointerY) - i2) / scrollState.itemSize;
                    } else {
                        scrollState.selectedIndex = ((scrollState.scrollY + PointerState.pointerY) - i2) / scrollState.itemSize;
                        scrollState.selectedIndex = (scrollState.selectedIndex * scrollState.columns) + (((scrollState.scrollX + PointerState.pointerX) - i) / scrollState.itemSize);
                    }
                    scrollState.idleFrames = 0;
                    z = true;
                } else if (scrollState.selectedIndex != -1 && scrollState.idleFrames > 5) {
                    scrollState.idleFrames = 0;
                    z = true;
                } else if (scrollState.selectedIndex == -1 && !scrollState.wasFlinging) {
                    // Released past an end: the target goes to that end and stepPhysics eases the
                    // offset back.
                    if (scrollState.offsetY < 0) {
                        scrollState.scrollY = 0;
                    } else if (scrollState.offsetY > scrollState.maxOffsetY) {
                        scrollState.scrollY = scrollState.maxOffsetY;
                    } else {
                        // Sum of the last three frame deltas, equal to pointerY -
                        // pointerHistory[2]. Only a move beyond 10 pixels flings, always at 10
                        // pixels per frame in the drag's scroll direction: moving up 15 gives
                        // -(-10) * 100 = 1000.
                        int i9 = ((PointerState.pointerY - scrollState.pointerHistory[0]) + (scrollState.pointerHistory[0] - scrollState.pointerHistory[1])) + (scrollState.pointerHistory[1] - scrollState.pointerHistory[2]);
                        scrollState.flingVelocity = -(i9 > 10 ? 10 : i9 < -10 ? -10 : 0);
                        scrollState.flingVelocity *= 100;
                    }
                }
                scrollState.dragging = false;
                scrollState.idleFrames = 0;
                PointerState.pointerReleased = false;
            }
            ScrollResult scrollResult = new ScrollResult();
            scrollResult.selectedIndex = scrollState.selectedIndex;
            scrollResult.snapped = z;
            scrollResult.dragging = scrollState.dragging;
            return scrollResult;
        }
        // Horizontal mode: same steps on pointerX, with the index counted along one row only.
        ScrollState scrollState2 = this;
        int i10 = this.left;
        int i11 = this.top;
        int i12 = this.width;
        int i13 = this.height;
        if (PointerState.pointerDown) {
            if (scrollState2.dragging || !PointerState.isPointerInRect(i10, i11, i12, i13)) {
                if (scrollState2.dragging) {
                    scrollState2.idleFrames++;
                    if (scrollState2.idleFrames > 5 && scrollState2.pressPos == PointerState.pointerX && !scrollState2.wasFlinging) {
                        scrollState2.pressPos = -1000;
                        scrollState2.selectedIndex = ((scrollState2.scrollX + PointerState.pointerX) - i10) / scrollState2.itemSize;
                    }
                    int i14 = PointerState.pointerX - scrollState2.pointerHistory[0];
                    if (i14 != 0 && scrollState2.selectedIndex != -1) {
                        scrollState2.selectedIndex = -1;
                    }
                    for (int i15 = scrollState2.pointerHistory.length - 1; i15 > 0; i15--) {
                        scrollState2.pointerHistory[i15] = scrollState2.pointerHistory[i15 - 1];
                    }
                    scrollState2.pointerHistory[0] = PointerState.pointerX;
                    scrollState2.scrollX -= i14;
                    if (scrollState2.scrollX < 0) {
                        scrollState2.scrollX = 0;
                    }
                    if (scrollState2.scrollX > scrollState2.maxOffsetX) {
                        scrollState2.scrollX = scrollState2.maxOffsetX;
                    }
                    if (scrollState2.offsetX < 0 || scrollState2.offsetX > scrollState2.maxOffsetX) {
                        i14 /= 2;
                    }
                    scrollState2.offsetX -= i14;
                }
            } else {
                for (int i16 = 0; i16 < scrollState2.pointerHistory.length; i16++) {
                    scrollState2.pointerHistory[i16] = PointerState.pointerX;
                }
                scrollState2.pressPos = PointerState.pointerX;
                scrollState2.dragging = true;
                scrollState2.selectedIndex = -1;
                scrollState2.wasFlinging = scrollState2.flingVelocity != 0;
                scrollState2.flingVelocity = 0;
            }
        }
        boolean z2 = false;
        if (PointerState.pointerReleased && scrollState2.dragging) {
            int i17 = PointerState.pointerX - scrollState2.pointerHistory[0];
            PointerState.pointerReleased = false;
            if (MathUtil.abs(i17) < 20 && MathUtil.abs(PointerState.pointerX - scrollState2.pressPos) < 20 && !scrollState2.wasFlinging) {
                scrollState2.flingVelocity = 0;
                scrollState2.scrollX = scrollState2.offsetX;
                scrollState2.pressPos = -1000;
                scrollState2.selectedIndex = ((scrollState2.scrollX + PointerState.pointerX) - i10) / scrollState2.itemSize;
                scrollState2.idleFrames = 0;
                z2 = true;
            } else if (scrollState2.selectedIndex != -1 && scrollState2.idleFrames > 5) {
                scrollState2.idleFrames = 0;
                z2 = true;
            } else if (scrollState2.selectedIndex == -1 && !scrollState2.wasFlinging) {
                if (scrollState2.offsetX < 0) {
                    scrollState2.scrollX = 0;
                } else if (scrollState2.offsetX > scrollState2.maxOffsetX) {
                    scrollState2.scrollX = scrollState2.maxOffsetX;
                } else {
                    int i18 = ((PointerState.pointerX - scrollState2.pointerHistory[0]) + (scrollState2.pointerHistory[0] - scrollState2.pointerHistory[1])) + (scrollState2.pointerHistory[1] - scrollState2.pointerHistory[2]);
                    scrollState2.flingVelocity = -(i18 > 10 ? 10 : i18 < -10 ? -10 : 0);
                    scrollState2.flingVelocity *= 100;
                }
            }
            scrollState2.dragging = false;
            scrollState2.idleFrames = 0;
            PointerState.pointerReleased = false;
        }
        ScrollResult scrollResult2 = new ScrollResult();
        scrollResult2.selectedIndex = scrollState2.selectedIndex;
        scrollResult2.snapped = z2;
        scrollResult2.dragging = scrollState2.dragging;
        return scrollResult2;
    }

    /**
     * Runs once per frame after update. A fling moves the target by flingVelocity / 100 and, while
     * inside the limits, carries the displayed offset with it; at an end the target is clamped and
     * the offset eases instead. Speed loses a tenth per frame and stops below one pixel per frame:
     * 1000 moves 10, then 900 moves 9, 810 moves 8.
     */
    public final void stepPhysics() {
        if (this.flingVelocity != 0 && !this.dragging) {
            if (this.vertical) {
                this.scrollY += this.flingVelocity / 100;
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                } else if (this.scrollY > this.maxOffsetY) {
                    this.scrollY = this.maxOffsetY;
                } else {
                    this.offsetY = this.scrollY;
                }
            } else {
                this.scrollX += this.flingVelocity / 100;
                if (this.scrollX < 0) {
                    this.scrollX = 0;
                } else if (this.scrollX > this.maxOffsetX) {
                    this.scrollX = this.maxOffsetX;
                } else {
                    this.offsetX = this.scrollX;
                }
            }
            this.flingVelocity = (this.flingVelocity * 9) / 10;
            if (this.flingVelocity < 100 && this.flingVelocity > -100) {
                this.flingVelocity = 0;
            }
        }
        // ease the displayed offset towards the target scroll position (4-bit fixed point)
        if (this.offsetX != this.scrollX && !this.dragging) {
            // Moves about a quarter of the remaining distance per frame, since (d << 2) >> 4 is d
            // / 4. The shift floors and & 15 keeps the non-negative remainder, so leftovers carry
            // exactly even for negative values: from 0 toward 100 the offset reaches 25, then 43,
            // as 300 >> 4 = 18 with remainder 12.
            this.forceX = (this.scrollX - this.offsetX) << 2;
            this.velocityX += this.forceX;
            this.offsetX += this.velocityX >> 4;
            this.velocityX &= 15;
        }
        if (this.offsetY != this.scrollY && !this.dragging) {
            this.forceY = (this.scrollY - this.offsetY) << 2;
            this.velocityY += this.forceY;
            this.offsetY += this.velocityY >> 4;
            this.velocityY &= 15;
        }
    }

    /**
     * Parameters are item count along the axis, itemSize, left, top, width, height, vertical and
     * columns. Only the scrolled axis limit is recomputed, as count * itemSize minus the view
     * extent floored at 0: 20 items of 40 in a 300 high view give 500.
     */
    public final void configure(int i, int i2, int i3, int i4, int i5, int i6, boolean z, int i7) {
        this.left = i3;
        this.top = i4;
        this.itemSize = i2;
        this.width = i5;
        this.height = i6;
        this.vertical = z;
        this.columns = i7;
        if (z) {
            this.maxOffsetY = (i * i2) - i6;
        } else {
            this.maxOffsetX = (i * i2) - i5;
        }
        if (this.maxOffsetY < 0) {
            this.maxOffsetY = 0;
        }
        if (this.maxOffsetX < 0) {
            this.maxOffsetX = 0;
        }
    }

    /**
     * Sets only the target, so content position i lands (height - itemSize) / 2 into the view,
     * clamped: height 300, itemSize 40 and i = 400 give 270. The offset then eases there in
     * stepPhysics.
     */
    public final void centerOn(int i) {
        if (this.vertical) {
            this.scrollY = i - ((this.height - this.itemSize) / 2);
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
            if (this.scrollY > this.maxOffsetY) {
                this.scrollY = this.maxOffsetY;
                return;
            }
            return;
        }
        this.scrollX = i - ((this.width - this.itemSize) / 2);
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        if (this.scrollX > this.maxOffsetX) {
            this.scrollX = this.maxOffsetX;
        }
    }

    public static void resetStatics() {
    }

    public static void releaseInstance() {
        instance = null;
    }

    public static void cinitclone() {
        Bootstrap.init(59);
        resetStatics();
    }

    /**
     * Like releaseInstance, only drops the shared instance.
     */
    public static void clears() {
        instance = null;
    }
}
