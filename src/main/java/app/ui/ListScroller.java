/*
 * Turns pointer input into scrolling for a list or grid along one axis, chosen by configure. Each
 * frame, onFrame reads the shared Display pointer state. It drags the drawn offset with the
 * finger, turns taps and long presses into item selections, and on release sets a clamped target
 * or a fling velocity. step then runs the fling and eases the drawn offset toward the target.
 * Drawing code calls applyClip or applyClipAt to clip to the view and shift by that offset.
 * itemSize must be set by configure before any item can be selected, because the index maths
 * divides by it.
 */
package app.ui;

// =============================================================================
// ListScroller - Scrollable list manager with touch inertia & physics
// =============================================================================
public final class ListScroller {
    /**
     * Target scroll position per axis; step eases offsetX and offsetY toward it.
     */
    private int scrollX, scrollY;
    /**
     * Drawn scroll position. It moves directly with the finger while dragging and may pass the
     * bounds; otherwise it is eased toward scrollX and scrollY.
     */
    public int offsetX, offsetY;
    /**
     * Per-step easing amount, four times the remaining distance, in sixteenths of a pixel.
     */
    private int velocityX, velocityY;
    /**
     * Leftover sixteenths of a pixel (0 to 15) carried between easing steps.
     */
    private int fracX, fracY;
    public int itemSize;
    private int columns;
    /**
     * Largest scroll value per axis: content length minus view length, floored at zero by
     * configure.
     */
    private int maxX, maxY;
    public int viewX, viewY, viewW, viewH;
    private boolean dragging;
    /**
     * True when the press interrupted a running fling; such a gesture never selects an item or
     * starts a new fling.
     */
    private boolean flinging;
    /**
     * Fling speed in hundredths of a pixel per step; a positive value increases the scroll
     * position.
     */
    private int flingVelocity;
    /**
     * Index of the selected item, or -1 when nothing is selected.
     */
    private int snapIndex;
    /**
     * Pointer coordinate at the press. It is set to -1000 once a selection has used it, so the
     * long-press test cannot fire again and the release tap test fails.
     */
    private int lastTouch;
    /**
     * Last three pointer coordinates along the scroll axis, with index 0 the newest.
     */
    private int[] touchHistory = new int[3];
    private boolean vertical = true;
    /**
     * Counts frames held since the press, moving or not; cleared at release.
     */
    private int idleTicks;
    public static ListScroller instance;

    public ListScroller() {
    }

    /**
     * Leaves the view origin, itemSize, axis, columns and gesture state as they were.
     */
    public final void reset() {
        scrollX = scrollY = 0;
        offsetX = offsetY = 0;
        velocityX = velocityY = 0;
        fracX = fracY = 0;
        maxX = maxY = 0;
        viewW = viewH = 0;
    }

    /**
     * The clip is one pixel short in height. Any existing translation is cleared, then drawing is
     * shifted by minus the drawn offset so items can be drawn at content coordinates.
     */
    public final void applyClipAt(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-offsetX, -offsetY);
    }

    public final void applyClip(Graphics g) {
        g.setClip(viewX, viewY, viewW, viewH - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-offsetX, -offsetY);
    }

    /**
     * Call once per frame; the vertical and horizontal branches mirror each other, using pointerY
     * or pointerX. targetIndex keeps the last selection until the next press or movement, so
     * snapped marks the frame in which a selection completes.
     */
    public final ScrollResult onFrame() {
        ScrollResult result;
        
        if (vertical) {
            ListScroller scroller = this;
            int vx = viewX, vy = viewY, vw = viewW, vh = viewH;
            
            if (Display.pointerDown) {
                // A new press inside the view fills the history with the current coordinate, so
                // the first delta is zero.
                if (!scroller.dragging && Display.isPointerInside(vx, vy, vw, vh)) {
                    int i = 0;
                    while (i < scroller.touchHistory.length) {
                        scroller.touchHistory[i] = Display.pointerY;
                        i++;
                    }
                    scroller.lastTouch = Display.pointerY;
                    scroller.dragging = true;
                    scroller.snapIndex = -1;
                    // A press during a fling stops it and marks the gesture as an interrupt.
                    scroller.flinging = scroller.flingVelocity != 0;
                    scroller.flingVelocity = 0;
                } else if (scroller.dragging) {
                    scroller.idleTicks++;
                    // Long press: after more than 5 held frames with the pointer at the press
                    // coordinate, the item under the pointer is selected.
                    if (scroller.idleTicks > 5 && scroller.lastTouch == Display.pointerY && !scroller.flinging) {
                        scroller.lastTouch = -1000;
                        if (scroller.columns > 1) {
                            // Index comes from the drawn offset. Example: offsetY 100, pointerY
                            // 250, viewY 50, itemSize 60 gives row (100+200)/60 = 5; with 3
                            // columns and pointerX - viewX = 130, col 2 gives index 17.
                            int row = (scroller.offsetY + Display.pointerY - vy) / scroller.itemSize;
                            int col = (scroller.scrollX + Display.pointerX - vx) / scroller.itemSize;
                            scroller.snapIndex = row * scroller.columns + col;
                        } else {
                            scroller.snapIndex = (scroller.offsetY + Display.pointerY - vy) / scroller.itemSize;
                        }
                    }
                    // Movement since the last frame; any movement drops a pending selection.
                    int deltaY = Display.pointerY - scroller.touchHistory[0];
                    if (deltaY != 0 && scroller.snapIndex != -1) {
                        scroller.snapIndex = -1;
                    }
                    int j = scroller.touchHistory.length - 1;
                    while (j > 0) {
                        scroller.touchHistory[j] = scroller.touchHistory[j - 1];
                        j--;
                    }
                    scroller.touchHistory[0] = Display.pointerY;
                    // The target follows the finger but stays within 0..maxY.
                    scroller.scrollY -= deltaY;
                    if (scroller.scrollY < 0) {
                        scroller.scrollY = 0;
                    }
                    if (scroller.scrollY > scroller.maxY) {
                        scroller.scrollY = scroller.maxY;
                    }
                    // Rubber band: once the drawn offset is past an edge it moves at half speed,
                    // so a delta of 9 becomes 4 and -9 becomes -4.
                    if (scroller.offsetY < 0 || scroller.offsetY > scroller.maxY) {
                        deltaY = deltaY / 2;
                    }
                    scroller.offsetY -= deltaY;
                }
            }
            
            boolean snapped = false;
            if (Display.pointerReleased && scroller.dragging) {
                int deltaY = Display.pointerY - scroller.touchHistory[0];
                // The release is consumed so it is handled only once.
                Display.pointerReleased = false;
                // A release within 20 pixels of both the last frame and the press point counts as
                // a tap; the target is set to the drawn position, kept within the scroll range, so
                // an in-range view does not move.
                if (MathUtil.abs(deltaY) < 20 && MathUtil.abs(Display.pointerY - scroller.lastTouch) < 20 && !scroller.flinging) {
                    scroller.flingVelocity = 0;
                    scroller.scrollY = scroller.offsetY;
                    if (scroller.scrollY < 0) scroller.scrollY = 0;
                    if (scroller.scrollY > scroller.maxY) scroller.scrollY = scroller.maxY;
                    scroller.lastTouch = -1000;
                    if (scroller.columns > 1) {
                        // Unlike the long press, the tap index uses the clamped target rather than
                        // the drawn offset.
                        int row = (scroller.scrollY + Display.pointerY - vy) / scroller.itemSize;
                        int col = (scroller.scrollX + Display.pointerX - vx) / scroller.itemSize;
                        scroller.snapIndex = row * scroller.columns + col;
                    } else {
                        scroller.snapIndex = (scroller.scrollY + Display.pointerY - vy) / scroller.itemSize;
                    }
                    scroller.idleTicks = 0;
                    snapped = true;
                } else if (scroller.snapIndex != -1 && scroller.idleTicks > 5) {
                    scroller.idleTicks = 0;
                    snapped = true;
                } else if (scroller.snapIndex == -1 && !scroller.flinging) {
                    // Overscrolled: the target is set to the nearest edge, and step eases the view
                    // back.
                    if (scroller.offsetY < 0) {
                        scroller.scrollY = 0;
                    } else if (scroller.offsetY > scroller.maxY) {
                        scroller.scrollY = scroller.maxY;
                    } else {
                        // The sum telescopes to pointerY - touchHistory[2]. Example: history {300,
                        // 310, 322} and pointerY 290 give -32, clamped to -10, so flingVelocity
                        // becomes 1000.
                        int velocity = Display.pointerY - scroller.touchHistory[0] + 
                            (scroller.touchHistory[0] - scroller.touchHistory[1]) + 
                            (scroller.touchHistory[1] - scroller.touchHistory[2]);
                        // only a release faster than the threshold starts a fling
                        if (velocity > 10) velocity = 10;
                        else if (velocity < -10) velocity = -10;
                        else velocity = 0;
                        scroller.flingVelocity = -velocity * 100;
                    }
                }
                scroller.dragging = false;
                scroller.idleTicks = 0;
                Display.pointerReleased = false;
            }
            
            // A new object each frame, so callers may keep it.
            result = new ScrollResult();
            result.targetIndex = scroller.snapIndex;
            result.snapped = snapped;
            result.dragging = scroller.dragging;
        } else {
            ListScroller scroller = this;
            int vx = viewX, vy = viewY, vw = viewW, vh = viewH;
            
            if (Display.pointerDown) {
                if (!scroller.dragging && Display.isPointerInside(vx, vy, vw, vh)) {
                    int i = 0;
                    while (i < scroller.touchHistory.length) {
                        scroller.touchHistory[i] = Display.pointerX;
                        i++;
                    }
                    scroller.lastTouch = Display.pointerX;
                    scroller.dragging = true;
                    scroller.snapIndex = -1;
                    scroller.flinging = scroller.flingVelocity != 0;
                    scroller.flingVelocity = 0;
                } else if (scroller.dragging) {
                    scroller.idleTicks++;
                    if (scroller.idleTicks > 5 && scroller.lastTouch == Display.pointerX && !scroller.flinging) {
                        scroller.lastTouch = -1000;
                        scroller.snapIndex = (scroller.scrollX + Display.pointerX - vx) / scroller.itemSize;
                    }
                    int deltaX = Display.pointerX - scroller.touchHistory[0];
                    if (deltaX != 0 && scroller.snapIndex != -1) {
                        scroller.snapIndex = -1;
                    }
                    int j = scroller.touchHistory.length - 1;
                    while (j > 0) {
                        scroller.touchHistory[j] = scroller.touchHistory[j - 1];
                        j--;
                    }
                    scroller.touchHistory[0] = Display.pointerX;
                    scroller.scrollX -= deltaX;
                    if (scroller.scrollX < 0) {
                        scroller.scrollX = 0;
                    }
                    if (scroller.scrollX > scroller.maxX) {
                        scroller.scrollX = scroller.maxX;
                    }
                    if (scroller.offsetX < 0 || scroller.offsetX > scroller.maxX) {
                        deltaX = deltaX / 2;
                    }
                    scroller.offsetX -= deltaX;
                }
            }
            
            boolean snapped = false;
            if (Display.pointerReleased && scroller.dragging) {
                int deltaX = Display.pointerX - scroller.touchHistory[0];
                Display.pointerReleased = false;
                if (MathUtil.abs(deltaX) < 20 && MathUtil.abs(Display.pointerX - scroller.lastTouch) < 20 && !scroller.flinging) {
                    scroller.flingVelocity = 0;
                    scroller.scrollX = scroller.offsetX;
                    scroller.lastTouch = -1000;
                    scroller.snapIndex = (scroller.scrollX + Display.pointerX - vx) / scroller.itemSize;
                    scroller.idleTicks = 0;
                    snapped = true;
                } else if (scroller.snapIndex != -1 && scroller.idleTicks > 5) {
                    scroller.idleTicks = 0;
                    snapped = true;
                } else if (scroller.snapIndex == -1 && !scroller.flinging) {
                    if (scroller.offsetX < 0) {
                        scroller.scrollX = 0;
                    } else if (scroller.offsetX > scroller.maxX) {
                        scroller.scrollX = scroller.maxX;
                    } else {
                        int velocity = Display.pointerX - scroller.touchHistory[0] + 
                            (scroller.touchHistory[0] - scroller.touchHistory[1]) + 
                            (scroller.touchHistory[1] - scroller.touchHistory[2]);
                        // only a release faster than the threshold starts a fling
                        if (velocity > 10) velocity = 10;
                        else if (velocity < -10) velocity = -10;
                        else velocity = 0;
                        scroller.flingVelocity = -velocity * 100;
                    }
                }
                scroller.dragging = false;
                scroller.idleTicks = 0;
                Display.pointerReleased = false;
            }
            
            result = new ScrollResult();
            result.targetIndex = scroller.snapIndex;
            result.snapped = snapped;
            result.dragging = scroller.dragging;
        }
        
        return result;
    }

    /**
     * Both parts are skipped while dragging, so a held finger freezes fling and easing.
     */
    public final void step() {
        if (flingVelocity != 0 && !dragging) {
            if (vertical) {
                // Example: flingVelocity 1000 moves the target by 10 pixels this step.
                scrollY += flingVelocity / 100;
                if (scrollY < 0) {
                    scrollY = 0;
                } else if (scrollY > maxY) {
                    scrollY = maxY;
                } else {
                    // Within range the drawn offset tracks the fling directly. At an edge only the
                    // target is clamped, and the offset eases there below.
                    offsetY = scrollY;
                }
            } else {
                scrollX += flingVelocity / 100;
                if (scrollX < 0) {
                    scrollX = 0;
                } else if (scrollX > maxX) {
                    scrollX = maxX;
                } else {
                    offsetX = scrollX;
                }
            }
            // Decays by a tenth each step, for example 1000, 900, 810, 729, and stops once under
            // 100, when it would move less than a pixel.
            flingVelocity = flingVelocity * 9 / 10;
            if (flingVelocity < 100 && flingVelocity > -100) {
                flingVelocity = 0;
            }
        }
        if (offsetX != scrollX && !dragging) {
            // Moves about a quarter of the remaining gap per step. Example: target 100, offset 0
            // gives 400 sixteenths, so the offset advances by 25; next step 75 * 4 = 300 gives 18
            // with 12 carried.
            velocityX = (scrollX - offsetX) << 2;
            fracX += velocityX;
            offsetX += fracX >> 4;
            // The arithmetic shift floors negative sums, and the mask keeps 0..15, so easing also
            // converges downward.
            fracX &= 0xF;
        }
        if (offsetY != scrollY && !dragging) {
            velocityY = (scrollY - offsetY) << 2;
            fracY += velocityY;
            offsetY += fracY >> 4;
            fracY &= 0xF;
        }
    }

    /**
     * Sets geometry and recomputes the limit only for the chosen axis; current scroll and drawn
     * positions are not touched.
     */
    public final void configure(int itemCount, int itemSize, int x, int y, int w, int h, boolean vertical, int columns) {
        viewX = x;
        viewY = y;
        this.itemSize = itemSize;
        viewW = w;
        viewH = h;
        this.vertical = vertical;
        this.columns = columns;
        if (vertical) {
            // Rows are rounded up. Example: 10 items, 3 columns, itemSize 60, h 200 gives 4 rows,
            // so 240 - 200 = 40.
            maxY = (columns > 1 ? (itemCount + columns - 1) / columns : itemCount) * itemSize - h;
        } else {
            maxX = itemCount * itemSize - w;
        }
        if (maxY < 0) maxY = 0;
        if (maxX < 0) maxX = 0;
    }

    /**
     * Changes only the target, so step animates the move. Example: viewH 300, itemSize 60, pos 600
     * gives 600 - 120 = 480, then clamped to maxY.
     */
    public final void centerOn(int pos) {
        if (vertical) {
            scrollY = pos - (viewH - itemSize) / 2;
            if (scrollY < 0) scrollY = 0;
            if (scrollY > maxY) scrollY = maxY;
        } else {
            scrollX = pos - (viewW - itemSize) / 2;
            if (scrollX < 0) scrollX = 0;
            if (scrollX > maxX) scrollX = maxX;
        }
    }

    public static void initStatics() {}

    public static void releaseInstance() {
        instance = null;
    }
    
    static {
        // Registers the class and runs cinitclone when the class is first loaded.
        Static.regClass(57);
        cinitclone();
    }
    public static void cinitclone() {
        Bootstrap.init(59);
        initStatics();
    }
    public static void clears() { instance = null; }
}
