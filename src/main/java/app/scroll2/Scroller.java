/*
 * Turns pointer drags inside a rectangular area into scrolling of a list or grid of equal-sized
 * tiles, with tap and hold selection, flinging, and an eased view. Each axis has a target offset
 * (scrollMain for y, scrollAlt for x) kept within 0..max, and a drawn offset (viewY, viewX) that
 * may overshoot while dragging. When horizontal is true the code tracks pointerY and moves along
 * y; otherwise it tracks pointerX and moves along x. configure must set the area and a nonzero
 * tileSize first. Then, each frame, update reads PointerState and returns a ScrollResult, animate
 * moves the view, and transform applies the offset before content is drawn.
 */
package app.scroll2;

public final class Scroller {
    /**
     * Target x offset, kept within 0..maxScrollAlt; animate eases viewX towards it.
     */
    private int scrollAlt;
    /**
     * Target y offset, kept within 0..maxScrollMain; animate eases viewY towards it.
     */
    private int scrollMain;
    /**
     * Drawn offsets; during a drag they follow the pointer directly and may leave the 0..max
     * range.
     */
    public int viewX;
    public int viewY;
    /**
     * Scratch values for the easing step in animate; nothing reads them between calls.
     */
    private int forceX;
    private int forceY;
    /**
     * Hold only the low 4 bits left from the last easing step, a sub-pixel remainder carried into
     * the next call.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Screen rectangle that accepts touches and that transform clips to.
     */
    public int areaX;
    public int areaY;
    public int areaW;
    public int areaH;
    /**
     * Content length minus visible length, never below 0.
     */
    private int maxScrollAlt;
    private int maxScrollMain;
    /**
     * Shared slot; clearInstance and clears both reset it to null.
     */
    public static Scroller instance;
    /**
     * Counts update calls during the current drag; more than 5 with the pointer still at its start
     * triggers a hold selection.
     */
    private int holdTicks;
    /**
     * Pointer position along the scroll axis when the drag began, or -1000 after a selection so
     * the same drag cannot select twice.
     */
    private int lastTouch;
    /**
     * Pointer positions along the scroll axis from the last three update calls, newest at index 0.
     */
    private int[] touchHistory = new int[3];
    private boolean dragging;
    /**
     * True when the drag began while a fling was moving; such a touch only stops the fling and
     * never selects.
     */
    private boolean wasFlung;
    /**
     * Fling speed in hundredths of a pixel per animate call, 0 when still.
     */
    private int flingVelocity;
    /**
     * Index of the selected tile, or -1 for none.
     */
    private int snapIndex;
    public int tileSize;
    /**
     * Tiles per row; above 1, selection on the y axis uses grid indexing.
     */
    private int columns;
    private boolean horizontal = true;

    static {
        Static.regClass(57);
        cinitclone();
    }

    /**
     * Zeros the offsets, limits and area size, but leaves the area position, tileSize, columns,
     * and drag and fling state as they are.
     */
    public final void reset() {
        this.scrollAlt = 0;
        this.scrollMain = 0;
        this.viewX = 0;
        this.viewY = 0;
        this.forceX = 0;
        this.forceY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.maxScrollAlt = 0;
        this.maxScrollMain = 0;
        this.areaW = 0;
        this.areaH = 0;
    }

    /**
     * Clips to the given rectangle minus its last pixel row and sets the translation to minus the
     * view offset, so content drawn afterwards at content coordinates appears scrolled.
     */
    public final void transformRect(GraphicsContext graphics, int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height - 1);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(-this.viewX, -this.viewY);
    }

    /**
     * Same as transformRect, using the configured area.
     */
    public final void transform(GraphicsContext graphics) {
        graphics.setClip(this.areaX, this.areaY, this.areaW, this.areaH - 1);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(-this.viewX, -this.viewY);
    }

    /**
     * Call once per frame. It starts a drag on a touch inside the area and follows movement. On
     * release it picks one of four outcomes: a tap selection, a completed hold selection, a
     * spring-back, or a fling.
     */
    public final ScrollResult update() {
        boolean snapped = false;
        int flingStep = 0;
        int left;
        int top;
        if (this.horizontal) {
            left = this.areaX;
            top = this.areaY;
            int width = this.areaW;
            int height = this.areaH;
            if (PointerState.active) {
                int delta;

                if (!this.dragging) {
                    // Seeding all three history slots with the start point makes the first delta
                    // and any fling estimate 0 until the pointer moves.
                    if (PointerState.isInside(left, top, width, height)) {
                        for (int n = 0; n < this.touchHistory.length; n++)
                            this.touchHistory[n] = PointerState.pointerY;
                        this.lastTouch = PointerState.pointerY;
                        this.dragging = true;
                        this.snapIndex = -1;
                        this.wasFlung = (this.flingVelocity != 0);
                        this.flingVelocity = 0;
                    }
                } else {
                    this.holdTicks += 1;

                    // Pointer held still: select the item under it
                    if ((this.holdTicks > 5) && (this.lastTouch == PointerState.pointerY) && (!this.wasFlung)) {
                        this.lastTouch = -1000;
                        // Grid index is row times columns plus column. With tileSize 40, columns
                        // 3, scrollMain 100, scrollAlt 0, and the pointer 30 px below top and 85
                        // px right of left: row 130 / 40 = 3 and column 85 / 40 = 2 give 11.
                        if ((this.columns > 1))
                            this.snapIndex = ((this.scrollMain + PointerState.pointerY - top) / this.tileSize * this.columns + (this.scrollAlt + PointerState.pointerX - left) / this.tileSize);
                        else
                            this.snapIndex = ((this.scrollMain + PointerState.pointerY - top) / this.tileSize);
                    }

                    // Movement since the previous call; any movement cancels a pending selection.
                    if (((delta = PointerState.pointerY - this.touchHistory[0]) != 0) && (this.snapIndex != -1))
                        this.snapIndex = -1;

                    for (int n = this.touchHistory.length - 1; n > 0; n--)
                        this.touchHistory[n] = this.touchHistory[(n - 1)];

                    this.touchHistory[0] = PointerState.pointerY;
                    // Moving the pointer down lowers the offset, so content follows the finger.
                    this.scrollMain -= delta;

                    if (this.scrollMain < 0) this.scrollMain = 0;

                    if (this.scrollMain > this.maxScrollMain) this.scrollMain = this.maxScrollMain;

                    // Resist dragging past the edges
                    if ((this.viewY < 0) || (this.viewY > this.maxScrollMain)) {
                        delta /= 2;
                    }
                    // Unlike scrollMain, viewY is not clamped, so overshoot shows until release.
                    // While the view is already outside the range, each move counts half with
                    // integer division, so a 3 px move shifts it by 1.
                    this.viewY -= delta;
                }
            }

            // Clearing released here means only one update call handles each release.
            if (PointerState.released && this.dragging) {
                int delta = PointerState.pointerY - this.touchHistory[0];
                PointerState.released = false;
                // A short, still touch counts as a tap on an item
                if (MathUtil.abs(delta) < 20 && MathUtil.abs(PointerState.pointerY - this.lastTouch) < 20 && !this.wasFlung) {
                    // A tap needs under 20 px in the last step and under 20 px from the start
                    // point. After a hold selection lastTouch is -1000, so non-negative
                    // coordinates fail this test and the next branch reports the held selection.
                    this.flingVelocity = 0;
                    // Settles the target on the current view clamped into range, so an
                    // overscrolled tap springs back; the tapped tile is computed from that clamped
                    // offset.
                    this.scrollMain = this.viewY;
                    if (this.scrollMain < 0) this.scrollMain = 0;
                    if (this.scrollMain > this.maxScrollMain) this.scrollMain = this.maxScrollMain;
                    this.lastTouch = -1000;
                    if (this.columns > 1) {
                        this.snapIndex = ((this.scrollMain + PointerState.pointerY - top) / this.tileSize * this.columns + (this.scrollAlt + PointerState.pointerX - left) / this.tileSize);
                    } else {
                        this.snapIndex = (this.scrollMain + PointerState.pointerY - top) / this.tileSize;
                    }
                    snapped = true;
                    this.holdTicks = 0;
                } else if (this.snapIndex != -1 && this.holdTicks > 5) {
                    this.holdTicks = 0;
                    snapped = true;
                } else if (this.snapIndex == -1 && !this.wasFlung) {
                    // With no selection, an overscrolled view springs back by moving the target to
                    // the nearest edge, and animate then eases the view there.
                    if (this.viewY < 0) {
                        this.scrollMain = 0;
                    } else if (this.viewY > this.maxScrollMain) {
                        this.scrollMain = this.maxScrollMain;
                    } else {
                        // Fling in the direction of the last few moves
                        delta = PointerState.pointerY - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2]);
                        // The sum telescopes to pointerY minus touchHistory[2], the move over the
                        // last three calls. Only more than 10 px starts a fling, always at ±1000
                        // (10 px per animate call) against the movement. Example: a 15 px upward
                        // move gives delta -15, step -10 and velocity 1000, so the offset rises.
                        flingStep = delta > 10 ? 10 : delta < -10 ? -10 : 0;
                        this.flingVelocity = -flingStep * 100;
                    }
                }
                this.dragging = false;
                this.holdTicks = 0;
                PointerState.released = false;
            }
            ScrollResult result;
            (result = new ScrollResult()).targetIndex = this.snapIndex;
            result.snapped = snapped;
            result.dragging = this.dragging;
            return result;
        }
        // Same flow as the y branch, but using pointerX, scrollAlt, viewX and maxScrollAlt;
        // selection indexes a single row of tiles and ignores columns.
        left = this.areaX;
        top = this.areaY;
        int width = this.areaW;
        int height = this.areaH;
        if (PointerState.active) {
            int delta;

            if (!this.dragging) {
                if (PointerState.isInside(left, top, width, height)) {
                    for (int n = 0; n < this.touchHistory.length; n++)
                        this.touchHistory[n] = PointerState.pointerX;
                    this.lastTouch = PointerState.pointerX;
                    this.dragging = true;
                    this.snapIndex = -1;
                    this.wasFlung = (this.flingVelocity != 0);
                    this.flingVelocity = 0;
                }
            } else {
                this.holdTicks += 1;

                // Pointer held still: select the item under it
                if ((this.holdTicks > 5) && (this.lastTouch == PointerState.pointerX) && (!this.wasFlung)) {
                    this.lastTouch = -1000;
                    // Example: scrollAlt 50, pointer 70 px right of left, tileSize 40 gives (50 +
                    // 70) / 40 = 3.
                    this.snapIndex = ((this.scrollAlt + PointerState.pointerX - left) / this.tileSize);
                }

                if (((delta = PointerState.pointerX - this.touchHistory[0]) != 0) && (this.snapIndex != -1))
                    this.snapIndex = -1;

                for (int n = this.touchHistory.length - 1; n > 0; n--)
                    this.touchHistory[n] = this.touchHistory[(n - 1)];

                this.touchHistory[0] = PointerState.pointerX;
                this.scrollAlt -= delta;

                if (this.scrollAlt < 0) this.scrollAlt = 0;

                if (this.scrollAlt > this.maxScrollAlt) this.scrollAlt = this.maxScrollAlt;

                // Resist dragging past the edges
                if ((this.viewX < 0) || (this.viewX > this.maxScrollAlt)) {
                    delta /= 2;
                }
                this.viewX -= delta;
            }
        }

        if (PointerState.released && this.dragging) {
            int delta = PointerState.pointerX - this.touchHistory[0];
            PointerState.released = false;
            // A short, still touch counts as a tap on an item
            if (MathUtil.abs(delta) < 20 && MathUtil.abs(PointerState.pointerX - this.lastTouch) < 20 && !this.wasFlung) {
                this.flingVelocity = 0;
                this.scrollAlt = this.viewX;
                if (this.scrollAlt < 0) this.scrollAlt = 0;
                if (this.scrollAlt > this.maxScrollAlt) this.scrollAlt = this.maxScrollAlt;
                this.lastTouch = -1000;
                this.snapIndex = (this.scrollAlt + PointerState.pointerX - left) / this.tileSize;
                snapped = true;
                this.holdTicks = 0;
            } else if (this.snapIndex != -1 && this.holdTicks > 5) {
                this.holdTicks = 0;
                snapped = true;
            } else if (this.snapIndex == -1 && !this.wasFlung) {
                if (this.viewX < 0) {
                    this.scrollAlt = 0;
                } else if (this.viewX > this.maxScrollAlt) {
                    this.scrollAlt = this.maxScrollAlt;
                } else {
                    // Fling in the direction of the last few moves
                    delta = PointerState.pointerX - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2]);
                    // Same telescoped three-call move and ±1000 fling as on the y axis.
                    flingStep = delta > 10 ? 10 : delta < -10 ? -10 : 0;
                    this.flingVelocity = -flingStep * 100;
                }
            }
            this.dragging = false;
            this.holdTicks = 0;
            PointerState.released = false;
        }
        ScrollResult result;
        (result = new ScrollResult()).targetIndex = this.snapIndex;
        result.snapped = snapped;
        result.dragging = this.dragging;
        return result;
    }

    /**
     * Call once per frame after update. A fling moves the target by flingVelocity / 100 and then
     * decays the speed to nine tenths (1000, 900, 810, 729, ...) until it drops under 100 and
     * stops.
     */
    public final void animate() {
        if (this.flingVelocity != 0 && !this.dragging) {
            if (this.horizontal) {
                this.scrollMain += this.flingVelocity / 100;
                // At an edge the target is clamped and the view is left to ease there; inside the
                // range the view jumps with the target, so a fling does not lag.
                if (this.scrollMain < 0) {
                    this.scrollMain = 0;
                } else if (this.scrollMain > this.maxScrollMain) {
                    this.scrollMain = this.maxScrollMain;
                } else {
                    this.viewY = this.scrollMain;
                }
            } else {
                this.scrollAlt += this.flingVelocity / 100;
                if (this.scrollAlt < 0) {
                    this.scrollAlt = 0;
                } else if (this.scrollAlt > this.maxScrollAlt) {
                    this.scrollAlt = this.maxScrollAlt;
                } else {
                    this.viewX = this.scrollAlt;
                }
            }
            this.flingVelocity = this.flingVelocity * 9 / 10;
            if ((this.flingVelocity < 100) && (this.flingVelocity > -100)) {
                this.flingVelocity = 0;
            }
        }
        // Ease the view towards the scroll target in 1/16 steps
        if ((this.viewX != this.scrollAlt) && !this.dragging) {
            // Adds four times the gap, moves by velocity >> 4 and keeps the low 4 bits, so each
            // call closes about a quarter of the gap. Example: a 40 px gap moves 10, then the
            // remaining 30 px moves 7 with 8 carried.
            this.forceX = (this.scrollAlt - this.viewX << 2);
            this.velocityX += this.forceX;
            this.viewX += this.velocityX >> 4;
            this.velocityX &= 0xF;
        }
        if ((this.viewY != this.scrollMain) && !this.dragging) {
            this.forceY = (this.scrollMain - this.viewY << 2);
            this.velocityY += this.forceY;
            this.viewY += this.velocityY >> 4;
            this.velocityY &= 0xF;
        }
    }

    /**
     * Sets the area, tile size, axis and columns, and derives the scroll limit for the chosen axis
     * only; the other axis keeps its previous limit. Example: 10 items of 40 px in a 300 px tall
     * area give maxScrollMain 100, and fewer items clamp it to 0. tileSize must be nonzero, since
     * selection in update divides by it.
     */
    public final void configure(int itemCount, int tileSize, int x, int y, int width, int height, boolean horizontal, int columns) {
        this.areaX = x;
        this.areaY = y;
        this.tileSize = tileSize;
        this.areaW = width;
        this.areaH = height;
        this.horizontal = horizontal;
        this.columns = columns;
        if (horizontal)
            this.maxScrollMain = (itemCount * tileSize - height);
        else {
            this.maxScrollAlt = (itemCount * tileSize - width);
        }
        if (this.maxScrollMain < 0) {
            this.maxScrollMain = 0;
        }
        if (this.maxScrollAlt < 0)
            this.maxScrollAlt = 0;
    }

    /**
     * position is the content offset of a tile's start, and the target centers that tile in the
     * area. Example: area 300, tile 40, position 200 gives 200 - 130 = 70. Only the target
     * changes, and animate eases the view there.
     */
    public final void centerOn(int position) {
        if (this.horizontal) {
            this.scrollMain = (position - (this.areaH - this.tileSize) / 2);
            if (this.scrollMain < 0) {
                this.scrollMain = 0;
            }
            if (this.scrollMain > this.maxScrollMain) this.scrollMain = this.maxScrollMain;
        } else {
            this.scrollAlt = (position - (this.areaW - this.tileSize) / 2);
            if (this.scrollAlt < 0) {
                this.scrollAlt = 0;
            }
            if (this.scrollAlt > this.maxScrollAlt) this.scrollAlt = this.maxScrollAlt;
        }
    }

    public static void release()
    {
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Runs from the static initializer: calls Bootstrap.init, then release.
     */
    public static void cinitclone() {
        Bootstrap.init(59);
        release();
    }

    public static void clears() {
        instance = null;
    }
}
