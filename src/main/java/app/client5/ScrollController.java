/*
 * Turns pointer drags over a rectangular region into scrolling of a list or grid of equal-sized
 * items, with tap and hold-to-select, fling and eased motion. Each axis keeps a target offset
 * (scrollPos vertically, altScrollPos horizontally) and a displayed offset (viewY, viewX). update
 * reads the shared pointer state in MainScreen, moves both offsets while dragging and reports
 * selection in a new ScrollResult; step carries the fling and eases the view toward the target.
 * configure must run first to set the region, a nonzero itemSize and the limits. Then update and
 * step run each frame, and applyClip prepares the graphics before content is drawn at scroll
 * coordinates.
 */
package app.client5;

public final class ScrollController {

    /**
     * Horizontal target offset, clamped to 0..maxScrollX wherever it changes.
     */
    private int altScrollPos;
    /**
     * Vertical target offset, clamped to 0..maxScrollY wherever it changes.
     */
    private int scrollPos;
    /**
     * Offsets that drawing is translated by; while dragging they can run past the limits, and step
     * springs them back.
     */
    public int viewX;
    public int viewY;
    /**
     * Spring scratch values: the force is four times the gap, and the velocity keeps only a 1/16
     * remainder between steps.
     */
    private int springForceX;
    private int springForceY;
    private int velocityX;
    private int velocityY;

    public int regionX;
    public int regionY;
    public int regionW;
    public int regionH;

    private int maxScrollX;
    private int maxScrollY;

    public static ScrollController instance;

    /**
     * Counts frames while the pointer stays down; more than 5 frames without movement selects by
     * holding.
     */
    private int idleFrames;
    /**
     * Pointer coordinate at press time; -1000 marks that this press already produced a selection.
     */
    private int lastPointerPos;
    /**
     * The last three pointer samples, newest first, used for per-frame movement and fling speed.
     */
    private int[] pointerHistory = new int[3];

    private boolean dragging;
    /**
     * Set when a press lands during a fling; that press only stops the fling and cannot select.
     */
    private boolean wasFlinging;
    /**
     * Target change per step in hundredths of a pixel.
     */
    private int flingVelocity;

    /**
     * Selected item, or -1. It stays set after release until the next press, so later results
     * repeat it with changed false.
     */
    private int targetIndex;
    public int itemSize;
    private int columns;

    private boolean vertical = true;

    static {
        Static.regClass(57);
        cinitclone();
    }

    /**
     * Leaves the region origin, itemSize, columns, axis and the drag, fling and selection state as
     * they were.
     */
    public final void reset() {
        altScrollPos = 0;
        scrollPos = 0;
        viewX = 0;
        viewY = 0;
        springForceY = 0;
        springForceX = 0;
        velocityY = 0;
        velocityX = 0;
        maxScrollY = 0;
        maxScrollX = 0;
        regionW = 0;
        regionH = 0;
    }

    /**
     * Clips one pixel short of h, then replaces any translation with -viewX, -viewY so content
     * drawn at scroll coordinates shows its visible part.
     */
    public final void applyClipRect(GameGraphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-viewX, -viewY);
    }

    public final void applyClip(GameGraphics g) {
        g.setClip(regionX, regionY, regionW, regionH - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-viewX, -viewY);
    }

    public final ScrollResult update() {
        boolean changed = false;

        if (vertical) {
            int rx = regionX;
            int ry = regionY;
            int rw = regionW;
            int rh = regionH;

            if (MainScreen.pointerPressed) {
                // A drag starts only if the press lands inside the region. Filling the history
                // with the press position makes the first deltas zero.
                if (!dragging && MainScreen.isPointerIn(rx, ry, rw, rh)) {
                    for (int i = 0; i < pointerHistory.length; i++) {
                        pointerHistory[i] = MainScreen.pointerY;
                    }
                    lastPointerPos = MainScreen.pointerY;
                    dragging = true;
                    targetIndex = -1;
                    wasFlinging = flingVelocity != 0;
                    flingVelocity = 0;
                } else if (dragging) {
                    idleFrames++;
                    // Holding still long enough selects the item under the pointer
                    if (idleFrames > 5 && lastPointerPos == MainScreen.pointerY && !wasFlinging) {
                        // Fires once per press; the distance from -1000 then fails the tap test on
                        // release.
                        lastPointerPos = -1000;
                        if (columns > 1) {
                            // Converts the pointer to content coordinates: with scrollPos 40,
                            // pointerY 130, regionY 100 and itemSize 30 the row is 2; with 3
                            // columns, altScrollPos 0, pointerX 75 and regionX 10 the column is 2,
                            // giving index 8.
                            int row = (scrollPos + MainScreen.pointerY - ry) / itemSize;
                            int col = (altScrollPos + MainScreen.pointerX - rx) / itemSize;
                            targetIndex = row * columns + col;
                        } else {
                            targetIndex = (scrollPos + MainScreen.pointerY - ry) / itemSize;
                        }
                    }
                    // Movement since the previous frame, taken before the history shifts; any
                    // movement cancels a hold selection.
                    int delta = MainScreen.pointerY - pointerHistory[0];
                    if (delta != 0 && targetIndex != -1) {
                        targetIndex = -1;
                    }
                    for (int i = pointerHistory.length - 1; i > 0; i--) {
                        pointerHistory[i] = pointerHistory[i - 1];
                    }
                    pointerHistory[0] = MainScreen.pointerY;
                    // The target follows the finger and is clamped, while the view follows
                    // unclamped.
                    scrollPos -= delta;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }
                    if (scrollPos > maxScrollY) {
                        scrollPos = maxScrollY;
                    }
                    // Outside the limits the view moves at half speed, which resists overscroll.
                    if (viewY < 0 || viewY > maxScrollY) {
                        delta = delta / 2;
                    }
                    viewY -= delta;
                }
            }

            if (MainScreen.pointerReleased && dragging) {
                // A tap needs under 20 pixels both in the final frame and since the press;
                // anything larger is a drag.
                int delta = MainScreen.pointerY - pointerHistory[0];
                // Consumes the shared release flag; it is cleared again after the branches below.
                MainScreen.pointerReleased = false;
                if (MathUtil.abs(delta) < 20 && MathUtil.abs(MainScreen.pointerY - lastPointerPos) < 20 && !wasFlinging) {
                    flingVelocity = 0;
                    // On a tap the target snaps to the current view, so nothing moves, and the
                    // item under the pointer is selected.
                    scrollPos = viewY;
                    lastPointerPos = -1000;
                    if (columns > 1) {
                        int row = (scrollPos + MainScreen.pointerY - ry) / itemSize;
                        int col = (altScrollPos + MainScreen.pointerX - rx) / itemSize;
                        targetIndex = row * columns + col;
                    } else {
                        targetIndex = (scrollPos + MainScreen.pointerY - ry) / itemSize;
                    }
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }
                    if (scrollPos > maxScrollY) {
                        scrollPos = maxScrollY;
                    }
                    idleFrames = 0;
                    changed = true;
                } else if (targetIndex != -1 && idleFrames > 5) {
                    idleFrames = 0;
                    changed = true;
                } else if (targetIndex == -1 && !wasFlinging) {
                    // An overscrolled view gets a target at the nearest limit, and step springs it
                    // back.
                    if (viewY < 0) {
                        scrollPos = 0;
                    } else if (viewY > maxScrollY) {
                        scrollPos = maxScrollY;
                    } else {
                        // The sum telescopes to pointerY - pointerHistory[2]. Past 10 pixels
                        // either way it starts a fixed fling of 1000 with sign opposite to the
                        // finger: a finger moving down by 8, 6 and 5 gives range 19 and
                        // flingVelocity -1000.
                        int range = MainScreen.pointerY - pointerHistory[0] + (pointerHistory[0] - pointerHistory[1]) + (pointerHistory[1] - pointerHistory[2]);
                        int velocity;
                        if (range > 10) {
                            velocity = 10;
                        } else if (range < -10) {
                            velocity = -10;
                        } else {
                            velocity = 0;
                        }
                        flingVelocity = -velocity * 100;
                    }
                }
                dragging = false;
                idleFrames = 0;
                MainScreen.pointerReleased = false;
            }
        } else {
            // Mirrors the vertical path on the X axis with altScrollPos, viewX and maxScrollX, and
            // selects by column only.
            int rx = regionX;
            int ry = regionY;
            int rw = regionW;
            int rh = regionH;

            if (MainScreen.pointerPressed) {
                if (!dragging && MainScreen.isPointerIn(rx, ry, rw, rh)) {
                    for (int i = 0; i < pointerHistory.length; i++) {
                        pointerHistory[i] = MainScreen.pointerX;
                    }
                    lastPointerPos = MainScreen.pointerX;
                    dragging = true;
                    targetIndex = -1;
                    wasFlinging = flingVelocity != 0;
                    flingVelocity = 0;
                } else if (dragging) {
                    idleFrames++;
                    if (idleFrames > 5 && lastPointerPos == MainScreen.pointerX && !wasFlinging) {
                        lastPointerPos = -1000;
                        targetIndex = (altScrollPos + MainScreen.pointerX - rx) / itemSize;
                    }
                    int delta = MainScreen.pointerX - pointerHistory[0];
                    if (delta != 0 && targetIndex != -1) {
                        targetIndex = -1;
                    }
                    for (int i = pointerHistory.length - 1; i > 0; i--) {
                        pointerHistory[i] = pointerHistory[i - 1];
                    }
                    pointerHistory[0] = MainScreen.pointerX;
                    altScrollPos -= delta;
                    if (altScrollPos < 0) {
                        altScrollPos = 0;
                    }
                    if (altScrollPos > maxScrollX) {
                        altScrollPos = maxScrollX;
                    }
                    if (viewX < 0 || viewX > maxScrollX) {
                        delta = delta / 2;
                    }
                    viewX -= delta;
                }
            }

            if (MainScreen.pointerReleased && dragging) {
                int delta = MainScreen.pointerX - pointerHistory[0];
                MainScreen.pointerReleased = false;
                if (MathUtil.abs(delta) < 20 && MathUtil.abs(MainScreen.pointerX - lastPointerPos) < 20 && !wasFlinging) {
                    flingVelocity = 0;
                    altScrollPos = viewX;
                    lastPointerPos = -1000;
                    targetIndex = (altScrollPos + MainScreen.pointerX - rx) / itemSize;
                    if (altScrollPos < 0) {
                        altScrollPos = 0;
                    }
                    if (altScrollPos > maxScrollX) {
                        altScrollPos = maxScrollX;
                    }
                    idleFrames = 0;
                    changed = true;
                } else if (targetIndex != -1 && idleFrames > 5) {
                    idleFrames = 0;
                    changed = true;
                } else if (targetIndex == -1 && !wasFlinging) {
                    if (viewX < 0) {
                        altScrollPos = 0;
                    } else if (viewX > maxScrollX) {
                        altScrollPos = maxScrollX;
                    } else {
                        int range = MainScreen.pointerX - pointerHistory[0] + (pointerHistory[0] - pointerHistory[1]) + (pointerHistory[1] - pointerHistory[2]);
                        int velocity;
                        if (range > 10) {
                            velocity = 10;
                        } else if (range < -10) {
                            velocity = -10;
                        } else {
                            velocity = 0;
                        }
                        flingVelocity = -velocity * 100;
                    }
                }
                dragging = false;
                idleFrames = 0;
                MainScreen.pointerReleased = false;
            }
        }

        ScrollResult result = new ScrollResult();
        result.targetIndex = targetIndex;
        result.changed = changed;
        result.dragging = dragging;
        return result;
    }

    /**
     * Has no effect while dragging.
     */
    public final void step() {
        // Each step moves the target by flingVelocity / 100 and removes a tenth of the speed. A
        // fling of -1000 moves 10, 9, 8, ... pixels and stops after 22 steps, 81 pixels in all.
        if (flingVelocity != 0 && !dragging) {
            if (vertical) {
                scrollPos += flingVelocity / 100;
                // At a limit the target is clamped and the spring moves the view; inside the
                // limits the view jumps straight to the target.
                if (scrollPos < 0) {
                    scrollPos = 0;
                } else if (scrollPos > maxScrollY) {
                    scrollPos = maxScrollY;
                } else {
                    viewY = scrollPos;
                }
            } else {
                altScrollPos += flingVelocity / 100;
                if (altScrollPos < 0) {
                    altScrollPos = 0;
                } else if (altScrollPos > maxScrollX) {
                    altScrollPos = maxScrollX;
                } else {
                    viewX = altScrollPos;
                }
            }
            flingVelocity = flingVelocity * 9 / 10;
            // Speeds under one pixel per step end the fling.
            if (flingVelocity < 100 && flingVelocity > -100) {
                flingVelocity = 0;
            }
        }

        // Ease the view toward the scroll target in 1/16 fixed-point steps
        if (viewX != altScrollPos && !dragging) {
            // Shift binds looser than minus, so this is four times the gap. The view then moves
            // velocity / 16, about a quarter of the gap, and & 0xf carries a 0..15 remainder. A
            // gap of 100 moves 25 with no carry; the next gap of 75 moves 18 and carries 12.
            springForceX = altScrollPos - viewX << 2;
            velocityX += springForceX;
            viewX += velocityX >> 4;
            velocityX &= 0xf;
        }
        if (viewY != scrollPos && !dragging) {
            springForceY = scrollPos - viewY << 2;
            velocityY += springForceY;
            viewY += velocityY >> 4;
            velocityY &= 0xf;
        }
    }

    /**
     * Derives the limit for the chosen axis as content length minus visible length, floored at 0:
     * 10 items of 30 pixels in a region 200 high give maxScrollY 100. The other axis keeps its
     * previous limit. itemSize must be nonzero because update divides by it.
     */
    public final void configure(int itemCount, int itemSize, int regionX, int regionY, int regionW, int regionH,
            boolean vertical, int columns) {
        this.regionX = regionX;
        this.regionY = regionY;
        this.itemSize = itemSize;
        this.regionW = regionW;
        this.regionH = regionH;
        this.vertical = vertical;
        this.columns = columns;

        if (vertical) {
            maxScrollY = itemCount * itemSize - regionH;
        } else {
            maxScrollX = itemCount * itemSize - regionW;
        }

        if (maxScrollY < 0) {
            maxScrollY = 0;
        }
        if (maxScrollX < 0) {
            maxScrollX = 0;
        }
    }

    /**
     * Treats index as a pixel offset and sets only the target, so an item of itemSize there sits
     * mid-region: 300 with regionH 200 and itemSize 30 gives 215 before clamping. step then eases
     * the view to it.
     */
    public final void centerOn(int index) {
        if (vertical) {
            scrollPos = index - (regionH - itemSize) / 2;
            if (scrollPos < 0) {
                scrollPos = 0;
            }
            if (scrollPos > maxScrollY) {
                scrollPos = maxScrollY;
                return;
            }
        } else {
            altScrollPos = index - (regionW - itemSize) / 2;
            if (altScrollPos < 0) {
                altScrollPos = 0;
            }
            if (altScrollPos > maxScrollX) {
                altScrollPos = maxScrollX;
            }
        }
    }

    public static void clearStatics() {
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Runs from the static initializer when the class loads.
     */
    public static void cinitclone() {
        ClassTracker.mark(59);
        clearStatics();
    }

    public static void clears() {
        instance = null;
    }
}
