/*
 * Turns pointer drags inside a view rectangle into scrolling along one axis, with long-press and
 * tap picking of fixed-size items, fling and spring-back. configure sets the view, item size and
 * bound. Each frame, update reads pointer state from Game and returns a ScrollResult, step
 * advances the fling and eases the shown offsets, and draw or drawAt sets the clip and shifts the
 * origin by those offsets. Each axis has a target clamped to 0..its max and a displayed offset
 * that may overshoot while dragging. When vertical is set, the primary pair follows Game.pointerX;
 * otherwise the alt pair follows Game.pointerY.
 */
package app.game2;

public final class ScrollController {
    public static ScrollController instance;
    private int altPosition;
    /**
     * Target scroll offset used in vertical mode; displayOffset eases toward it in step.
     */
    private int position;
    /**
     * These are the offsets applied when drawing; they can run outside 0..max during a drag and
     * spring back afterward.
     */
    public int displayAltOffset;
    public int displayOffset;
    /**
     * Spring force and 1/16 fixed-point velocity for easing; only the low four bits of velocity
     * carry between frames.
     */
    private int altSpring;
    private int spring;
    private int altVelocity;
    private int velocity;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    private int maxAltPosition;
    private int maxPosition;
    /**
     * Counts every held frame since the press, moving or not; more than 5 with the pointer still
     * at the anchor counts as a long press.
     */
    private int idleFrames;
    /**
     * Pointer coordinate at the press; once an item is picked it is parked at -1000, so the
     * release distance test passes and the pick is reported.
     */
    private int anchorPoint;
    /**
     * Last three pointer samples on the tracked axis, newest at index 0.
     */
    private int[] pointHistory = new int[3];
    private boolean dragging;
    /**
     * A press that interrupts a fling only stops it: it cannot pick an item, and its release
     * starts no new fling.
     */
    private boolean wasFlinging;
    /**
     * Per-frame target change times 100; step applies a hundredth of it each frame.
     */
    private int flingVelocity;
    /**
     * Item index picked by long press or tap, or -1 while none is picked.
     */
    private int snapIndex;
    public int itemSize;
    private int columns;
    private boolean vertical = true;

    static {Static.regClass(57);ScrollController.cinitclone();}

    /**
     * Zeros offsets, motion and bounds, but leaves drag state, fling velocity, snapIndex, view
     * origin, itemSize, columns and orientation as they were; configure is needed again to restore
     * the bounds and view size.
     */
    public final void reset() {
        this.position = 0;
        this.altPosition = 0;
        this.displayOffset = 0;
        this.displayAltOffset = 0;
        this.spring = 0;
        this.altSpring = 0;
        this.velocity = 0;
        this.altVelocity = 0;
        this.viewHeight = 0;
        this.viewWidth = 0;
        this.maxPosition = 0;
        this.maxAltPosition = 0;
    }

    /**
     * Sets a clip of height h - 1, then clears the current translation and shifts the origin by
     * the negated displayed offsets, so content placed at scroll coordinates appears scrolled. The
     * clip is set before the translation is cleared.
     */
    public final void drawAt(Painter g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-this.displayAltOffset, -this.displayOffset);
    }

    /**
     * Same steps as drawAt, using the view rectangle given to configure.
     */
    public final void draw(Painter g) {
        g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-this.displayAltOffset, -this.displayOffset);
    }

    /**
     * Call once per frame; it clears Game.pointerReleased when it handles a release, so later code
     * in the same frame does not see it. A drag starts only when the press begins inside the view.
     */
    public final ScrollResult update() {
        if (this.vertical) {
            ScrollController s = this;
            int ax = this.viewX;
            int ay = this.viewY;
            int aw = this.viewWidth;
            int ah = this.viewHeight;
            boolean snapped = false;
            if (Game.pointerHeld) {
                // At press start, every history slot is seeded with the press point, so the first
                // delta and fling sum start from zero; any pick and running fling are cancelled.
                if (!s.dragging && Game.isPointerInRect(ax, ay, aw, ah)) {
                    for (int i = 0; i < s.pointHistory.length; i++) {
                        s.pointHistory[i] = Game.pointerX;
                    }
                    s.anchorPoint = Game.pointerX;
                    s.dragging = true;
                    s.snapIndex = -1;
                    s.wasFlinging = s.flingVelocity != 0;
                    s.flingVelocity = 0;
                } else if (s.dragging) {
                    s.idleFrames++;
                    // A long press picks the item under the pointer, and parking anchorPoint at
                    // -1000 keeps it from being picked again during this press.
                    if (s.idleFrames > 5 && s.anchorPoint == Game.pointerX && !s.wasFlinging) {
                        s.anchorPoint = -1000;
                        if (s.columns > 1) {
                            // A grid pick takes col from the primary axis and row from the alt
                            // axis, giving col * columns + row. With position 0, pointerX - viewY
                            // of 100 and itemSize 40, col is 2; with 3 columns the index is 6 plus
                            // row. itemSize must be nonzero here.
                            int col = (s.position + Game.pointerX - ay) / s.itemSize;
                            int row = (s.altPosition + Game.pointerY - ax) / s.itemSize;
                            s.snapIndex = (col * s.columns) + row;
                        } else {
                            s.snapIndex = (s.position + Game.pointerX - ay) / s.itemSize;
                        }
                    }
                    // Any movement drops a pending pick, so a long press followed by motion
                    // selects nothing.
                    int dx = Game.pointerX - s.pointHistory[0];
                    if (dx != 0 && s.snapIndex != -1) {
                        s.snapIndex = -1;
                    }
                    for (int j = s.pointHistory.length - 1; j > 0; j--) {
                        s.pointHistory[j] = s.pointHistory[j - 1];
                    }
                    s.pointHistory[0] = Game.pointerX;
                    // The target moves against the pointer and stays within 0..maxPosition;
                    // displayOffset is not clamped, which lets it overshoot.
                    s.position -= dx;
                    if (s.position < 0) {
                        s.position = 0;
                    }
                    if (s.position > s.maxPosition) {
                        s.position = s.maxPosition;
                    }
                    // Drag at half speed past the ends.
                    if (s.displayOffset < 0 || s.displayOffset > s.maxPosition) {
                        dx /= 2;
                    }
                    s.displayOffset -= dx;
                }
            }
            if (Game.pointerReleased && s.dragging) {
                int releaseDx = Game.pointerX - s.pointHistory[0];
                Game.pointerReleased = false;
                // A release counts as a drag when the last frame moved at least 20, the whole
                // press moved at least 20 from the anchor, or a fling was interrupted; any other
                // release is a tap.
                if (MathUtil.abs(releaseDx) >= 20 || MathUtil.abs(Game.pointerX - s.anchorPoint) >= 20 || s.wasFlinging) {
                    if (s.snapIndex == -1 || s.idleFrames <= 5) {
                        if (s.snapIndex == -1 && !s.wasFlinging) {
                            // With nothing picked, an overshoot sets the target to the nearest end
                            // so that step springs the display back.
                            if (s.displayOffset < 0) {
                                s.position = 0;
                            } else if (s.displayOffset > s.maxPosition) {
                                s.position = s.maxPosition;
                            } else {
                                // The three terms sum to pointerX - pointHistory[2]. Only sums
                                // beyond 10 either way start a fling, and always at full strength:
                                // 25 becomes 10, giving flingVelocity -1000, while 8 gives no
                                // fling.
                                int vel = (Game.pointerX - s.pointHistory[0]) + (s.pointHistory[0] - s.pointHistory[1]) + (s.pointHistory[1] - s.pointHistory[2]);
                                if (vel > 10) {
                                    vel = 10;
                                } else if (vel < -10) {
                                    vel = -10;
                                } else {
                                    vel = 0;
                                }
                                s.flingVelocity = (-vel) * 100;
                            }
                        }
                    } else {
                        // A pick that survived until release is reported as snapped.
                        s.idleFrames = 0;
                        snapped = true;
                    }
                } else {
                    s.flingVelocity = 0;
                    // A tap makes the displayed offset, kept within 0..maxPosition, the new target.
                    s.position = Math.max(0, Math.min(s.displayOffset, s.maxPosition));
                    // Like the long-press path, a tap parks the anchor and picks the item under
                    // the pointer, which is reported as snapped.
                    s.anchorPoint = -1000;
                    if (s.columns > 1) {
                        int col = (s.position + Game.pointerX - ay) / s.itemSize;
                        int row = (s.altPosition + Game.pointerY - ax) / s.itemSize;
                        s.snapIndex = (col * s.columns) + row;
                    } else {
                        s.snapIndex = (s.position + Game.pointerX - ay) / s.itemSize;
                    }
                    s.idleFrames = 0;
                    snapped = true;
                }
                // Every release ends the drag and restarts idleFrames for the next press.
                s.dragging = false;
                s.idleFrames = 0;
                Game.pointerReleased = false;
            }
            // A new result is built on each call.
            ScrollResult r = new ScrollResult();
            r.snapIndex = s.snapIndex;
            r.snapped = snapped;
            r.dragging = s.dragging;
            return r;
        }
        // Horizontal mode mirrors the branch above using Game.pointerY and the alt fields, and
        // picks by altPosition alone, with no grid index.
        ScrollController s = this;
        int ax = this.viewX;
        int ay = this.viewY;
        int aw = this.viewWidth;
        int ah = this.viewHeight;
        boolean snapped = false;
        if (Game.pointerHeld) {
            if (!s.dragging && Game.isPointerInRect(ax, ay, aw, ah)) {
                for (int i = 0; i < s.pointHistory.length; i++) {
                    s.pointHistory[i] = Game.pointerY;
                }
                s.anchorPoint = Game.pointerY;
                s.dragging = true;
                s.snapIndex = -1;
                s.wasFlinging = s.flingVelocity != 0;
                s.flingVelocity = 0;
            } else if (s.dragging) {
                s.idleFrames++;
                if (s.idleFrames > 5 && s.anchorPoint == Game.pointerY && !s.wasFlinging) {
                    s.anchorPoint = -1000;
                    s.snapIndex = (s.altPosition + Game.pointerY - ax) / s.itemSize;
                }
                int dx = Game.pointerY - s.pointHistory[0];
                if (dx != 0 && s.snapIndex != -1) {
                    s.snapIndex = -1;
                }
                for (int j = s.pointHistory.length - 1; j > 0; j--) {
                    s.pointHistory[j] = s.pointHistory[j - 1];
                }
                s.pointHistory[0] = Game.pointerY;
                s.altPosition -= dx;
                if (s.altPosition < 0) {
                    s.altPosition = 0;
                }
                if (s.altPosition > s.maxAltPosition) {
                    s.altPosition = s.maxAltPosition;
                }
                if (s.displayAltOffset < 0 || s.displayAltOffset > s.maxAltPosition) {
                    dx /= 2;
                }
                s.displayAltOffset -= dx;
            }
        }
        if (Game.pointerReleased && s.dragging) {
            int releaseDx = Game.pointerY - s.pointHistory[0];
            Game.pointerReleased = false;
            if (MathUtil.abs(releaseDx) >= 20 || MathUtil.abs(Game.pointerY - s.anchorPoint) >= 20 || s.wasFlinging) {
                if (s.snapIndex == -1 || s.idleFrames <= 5) {
                    if (s.snapIndex == -1 && !s.wasFlinging) {
                        if (s.displayAltOffset < 0) {
                            s.altPosition = 0;
                        } else if (s.displayAltOffset > s.maxAltPosition) {
                            s.altPosition = s.maxAltPosition;
                        } else {
                            int vel = (Game.pointerY - s.pointHistory[0]) + (s.pointHistory[0] - s.pointHistory[1]) + (s.pointHistory[1] - s.pointHistory[2]);
                            if (vel > 10) {
                                vel = 10;
                            } else if (vel < -10) {
                                vel = -10;
                            } else {
                                vel = 0;
                            }
                            s.flingVelocity = (-vel) * 100;
                        }
                    }
                } else {
                    s.idleFrames = 0;
                    snapped = true;
                }
            } else {
                s.flingVelocity = 0;
                s.altPosition = Math.max(0, Math.min(s.displayAltOffset, s.maxAltPosition));
                s.anchorPoint = -1000;
                s.snapIndex = (s.altPosition + Game.pointerY - ax) / s.itemSize;
                s.idleFrames = 0;
                snapped = true;
            }
            s.dragging = false;
            s.idleFrames = 0;
            Game.pointerReleased = false;
        }
        ScrollResult r = new ScrollResult();
        r.snapIndex = s.snapIndex;
        r.snapped = snapped;
        r.dragging = s.dragging;
        return r;
    }

    /**
     * Call once per frame after update. A fling moves the target by flingVelocity / 100 and then
     * keeps nine tenths of the velocity, dropping to zero once it is under 100: 1000 gives moves
     * of 10, 9, 8, 7 and so on. Inside the bounds the display jumps with the target; at a bound
     * the target is clamped and the spring brings the display there.
     */
    public final void step() {
        if (this.flingVelocity != 0 && !this.dragging) {
            if (this.vertical) {
                this.position += this.flingVelocity / 100;
                if (this.position < 0) {
                    this.position = 0;
                } else if (this.position > this.maxPosition) {
                    this.position = this.maxPosition;
                } else {
                    this.displayOffset = this.position;
                }
            } else {
                this.altPosition += this.flingVelocity / 100;
                if (this.altPosition < 0) {
                    this.altPosition = 0;
                } else if (this.altPosition > this.maxAltPosition) {
                    this.altPosition = this.maxAltPosition;
                } else {
                    this.displayAltOffset = this.altPosition;
                }
            }
            this.flingVelocity = (this.flingVelocity * 9) / 10;
            if (this.flingVelocity < 100 && this.flingVelocity > -100) {
                this.flingVelocity = 0;
            }
        }
        // Ease the displayed offsets toward the target positions in 1/16 fixed point.
        if (this.displayAltOffset != this.altPosition && !this.dragging) {
            // Adds four times the remaining gap to the 1/16 velocity and moves by its whole part,
            // about a quarter of the gap: from 0 toward a target of 100 it moves 25, then 18 with
            // 12/16 carried. Masking with 15 keeps the 0..15 fraction, which stays correct for
            // negative sums because >> rounds down.
            this.altSpring = (this.altPosition - this.displayAltOffset) << 2;
            this.altVelocity += this.altSpring;
            this.displayAltOffset += this.altVelocity >> 4;
            this.altVelocity &= 15;
        }
        if (this.displayOffset != this.position && !this.dragging) {
            this.spring = (this.position - this.displayOffset) << 2;
            this.velocity += this.spring;
            this.displayOffset += this.velocity >> 4;
            this.velocity &= 15;
        }
    }

    /**
     * The bound for the chosen axis is content length minus view size, floored at 0: 10 items of
     * 40 in a 300-high view give maxPosition 100. The other axis keeps its previous bound, and the
     * targets are not touched.
     */
    public final void configure(int itemCount, int itemSize, int viewX, int viewY, int viewWidth, int viewHeight, boolean vertical, int columns) {
        this.viewX = viewX;
        this.viewY = viewY;
        this.itemSize = itemSize;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.vertical = vertical;
        this.columns = columns;
        if (vertical) {
            this.maxPosition = (itemCount * itemSize) - viewHeight;
        } else {
            this.maxAltPosition = (itemCount * itemSize) - viewWidth;
        }
        if (this.maxPosition < 0) {
            this.maxPosition = 0;
        }
        if (this.maxAltPosition < 0) {
            this.maxAltPosition = 0;
        }
    }

    /**
     * The argument is used as a pixel offset, not multiplied by itemSize: with viewHeight 300,
     * itemSize 40 and an argument of 200, the target is 70 before clamping. Only the target
     * changes; step eases the display toward it.
     */
    public final void centerOn(int itemIndex) {
        if (this.vertical) {
            this.position = itemIndex - ((this.viewHeight - this.itemSize) / 2);
            if (this.position < 0) {
                this.position = 0;
            }
            if (this.position > this.maxPosition) {
                this.position = this.maxPosition;
                return;
            }
            return;
        }
        this.altPosition = itemIndex - ((this.viewWidth - this.itemSize) / 2);
        if (this.altPosition < 0) {
            this.altPosition = 0;
        }
        if (this.altPosition > this.maxAltPosition) {
            this.altPosition = this.maxAltPosition;
        }
    }

    public static void prepareStatics() {}

    public static void releaseInstance() {
        instance = null;
    }

    /**
     * Called by the static initializer when the class loads.
     */
    public static void cinitclone() {Bootstrap.ensureLoaded(59);ScrollController.prepareStatics();}
    public static void clears() {releaseInstance();}
}
