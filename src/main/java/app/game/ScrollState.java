/*
 * Drives a one-axis scrolling list or grid from the pointer state in GameCanvas statics. Each
 * frame, update() turns press, drag and release into target offsets, a picked item index and a
 * fling velocity. animate() then applies the fling and eases scrollX and scrollY toward the
 * targets, and draw or drawAt clips the graphics context and shifts it by the current offset.
 * setup supplies the view rectangle, item size and limits that these methods read. With horizontal
 * true, pointerX moves the Y offset; otherwise pointerY moves the X offset.
 */
package app.game;

public final class ScrollState {

    /**
     * Destination offsets, kept within 0 and the matching maxScroll value.
     */
    private int targetX;
    private int targetY;
    /**
     * Offset applied when drawing. During a drag it can pass the limits, and animate pulls it back
     * once the drag ends.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Easing state: force is four times the remaining gap, and velocity is a fixed-point
     * accumulator whose low 4 bits carry the fraction between frames.
     */
    private int forceX;
    private int forceY;
    private int velocityX;
    private int velocityY;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    private int maxScrollX;
    private int maxScrollY;
    /**
     * This class only ever sets this field to null, in releaseInstance and clears.
     */
    public static ScrollState instance;
    /**
     * Counts frames spent dragging since the press; a count above 5 allows a hold pick and
     * reporting it on release.
     */
    private int idleFrames;
    /**
     * Pointer coordinate at the press; it is set to -1000 after a pick so the hold pick fires once
     * per press.
     */
    private int lastPos;
    /**
     * Last three pointer samples along the drag axis, newest at index 0; their differences give
     * the per-frame delta and the fling speed.
     */
    private int[] touchHistory = new int[3];
    private boolean dragging;
    /**
     * Set when a press lands on a running fling; for that gesture it blocks the hold pick, the tap
     * pick and a new fling.
     */
    private boolean flinging;
    /**
     * Fling speed in hundredths of a pixel per frame; update sets it to -1000, 0 or 1000, and
     * animate decays it.
     */
    private int flingVelocity;
    /**
     * Picked item index, or -1; any drag motion clears it.
     */
    private int snapIndex;
    public int itemSize;
    private int columns;
    private boolean horizontal = true;

    static {
        Static.regClass(57);
        cinitclone();
    }

    /**
     * Clears offsets, easing, limits and view size. It keeps viewX, viewY, itemSize, columns,
     * horizontal and the drag, fling and pick state.
     */
    public final void reset() {
        this.targetX = 0;
        this.targetY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.forceX = 0;
        this.forceY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.maxScrollX = 0;
        this.maxScrollY = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
    }

    /**
     * Clips to the rectangle one row short of its height. It then replaces any translation with
     * -scrollX, -scrollY, so content drawn in content coordinates appears scrolled.
     */
    public final void drawAt(GraphicsContext g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-this.scrollX, -this.scrollY);
    }

    /**
     * Same as drawAt, using the rectangle stored by setup.
     */
    public final void draw(GraphicsContext g) {
        g.clipRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-this.scrollX, -this.scrollY);
    }

    /**
     * Handles one frame of pointer input and returns a new ScrollResult. snapped is true only on a
     * release frame that reports a pick. snapIndex persists across calls until motion or a new
     * press clears it.
     */
    public final ScrollResult update() {
        int vx;
        int vy;
        int vw;
        int vh;
        boolean snapped;
        if (this.horizontal) {
            vx = this.viewX;
            vy = this.viewY;
            vw = this.viewWidth;
            vh = this.viewHeight;
            snapped = false;
            if (GameCanvas.pointerDown) {
                // A press inside the view starts a drag. The history is seeded with the current
                // coordinate so the first delta is zero.
                if (!this.dragging && GameCanvas.isPointerInside(vx, vy, vw, vh)) {
                    for (int i = 0; i < this.touchHistory.length; ++i) {
                        this.touchHistory[i] = GameCanvas.pointerX;
                    }
                    this.lastPos = GameCanvas.pointerX;
                    this.dragging = true;
                    this.snapIndex = -1;
                    // Touching a running fling stops it and marks the gesture as a fling catch
                    // rather than a tap.
                    this.flinging = this.flingVelocity != 0;
                    this.flingVelocity = 0;
                } else if (this.dragging) {
                    ++this.idleFrames;
                    // Holding still at the press position through the sixth dragging frame picks
                    // the item under the pointer. Example: vy = 40, itemSize = 50, targetY = 100
                    // and pointerX = 95 give (100 + 95 - 40) / 50 = 3.
                    if (this.idleFrames > 5 && this.lastPos == GameCanvas.pointerX && !this.flinging) {
                        this.lastPos = -1000;
                        // With more than one column the index is row * columns + col, where row
                        // comes from pointerX and col from pointerY.
                        if (this.columns > 1) {
                            int row = (this.targetY + GameCanvas.pointerX - vy) / this.itemSize;
                            int col = (this.targetX + GameCanvas.pointerY - vx) / this.itemSize;
                            this.snapIndex = row * this.columns + col;
                        } else {
                            this.snapIndex = (this.targetY + GameCanvas.pointerX - vy) / this.itemSize;
                        }
                    }
                    int delta = GameCanvas.pointerX - this.touchHistory[0];
                    if (delta != 0 && this.snapIndex != -1) {
                        this.snapIndex = -1;
                    }
                    for (int j = this.touchHistory.length - 1; j > 0; --j) {
                        this.touchHistory[j] = this.touchHistory[j - 1];
                    }
                    this.touchHistory[0] = GameCanvas.pointerX;
                    // targetY is clamped but scrollY is not, which allows the overscroll that
                    // animate later undoes.
                    this.targetY -= delta;
                    if (this.targetY < 0) {
                        this.targetY = 0;
                    }
                    if (this.targetY > this.maxScrollY) {
                        this.targetY = this.maxScrollY;
                    }
                    // Past the edges the content follows the pointer at half speed
                    if (this.scrollY < 0 || this.scrollY > this.maxScrollY) {
                        delta /= 2;
                    }
                    this.scrollY -= delta;
                }
            }
            if (GameCanvas.pointerReleased && this.dragging) {
                // Holds only the last frame's motion; combined with the distance from lastPos, it
                // separates a tap from a drag.
                int totalDelta = GameCanvas.pointerX - this.touchHistory[0];
                GameCanvas.pointerReleased = false;
                // A tap is under 20 pixels of last-frame motion and under 20 pixels of travel from
                // the press. The target settles on the clamped current offset, and the item under
                // the pointer is picked.
                if (MathUtil.abs(totalDelta) < 20 && MathUtil.abs(GameCanvas.pointerX - this.lastPos) < 20 && !this.flinging) {
                    this.flingVelocity = 0;
                    this.targetY = this.scrollY < 0 ? 0 : (this.scrollY > this.maxScrollY ? this.maxScrollY : this.scrollY);
                    this.lastPos = -1000;
                    if (this.columns > 1) {
                        int row = (this.targetY + GameCanvas.pointerX - vy) / this.itemSize;
                        int col = (this.targetX + GameCanvas.pointerY - vx) / this.itemSize;
                        this.snapIndex = row * this.columns + col;
                    } else {
                        this.snapIndex = (this.targetY + GameCanvas.pointerX - vy) / this.itemSize;
                    }
                    this.idleFrames = 0;
                    snapped = true;
                } else if (this.snapIndex != -1 && this.idleFrames > 5) {
                    this.idleFrames = 0;
                    snapped = true;
                } else if (this.snapIndex == -1 && !this.flinging) {
                    // An overscrolled list returns to the nearest edge; otherwise a fling may
                    // start.
                    if (this.scrollY < 0) {
                        this.targetY = 0;
                    } else if (this.scrollY > this.maxScrollY) {
                        this.targetY = this.maxScrollY;
                    } else {
                        // The terms telescope to pointerX - touchHistory[2], the motion over the
                        // last few frames. Motion within 10 pixels gives no fling. A 15-pixel
                        // flick caps to 10 and gives -1000, continuing the way the drag moved
                        // targetY.
                        int speed = GameCanvas.pointerX - this.touchHistory[0]
                                + (this.touchHistory[0] - this.touchHistory[1])
                                + (this.touchHistory[1] - this.touchHistory[2]);
                        int capped;
                        if (speed > 10) {
                            capped = 10;
                        } else if (speed < -10) {
                            capped = -10;
                        } else {
                            capped = 0;
                        }
                        this.flingVelocity = -capped * 100;
                    }
                }
                // pointerReleased is cleared both before and after the branches, so this view
                // consumes the release.
                this.dragging = false;
                this.idleFrames = 0;
                GameCanvas.pointerReleased = false;
            }
        } else {
            // Mirrors the branch above, with pointerY driving targetX and scrollX; its pick has no
            // column handling.
            vx = this.viewX;
            vy = this.viewY;
            vw = this.viewWidth;
            vh = this.viewHeight;
            snapped = false;
            if (GameCanvas.pointerDown) {
                if (!this.dragging && GameCanvas.isPointerInside(vx, vy, vw, vh)) {
                    for (int i = 0; i < this.touchHistory.length; ++i) {
                        this.touchHistory[i] = GameCanvas.pointerY;
                    }
                    this.lastPos = GameCanvas.pointerY;
                    this.dragging = true;
                    this.snapIndex = -1;
                    this.flinging = this.flingVelocity != 0;
                    this.flingVelocity = 0;
                } else if (this.dragging) {
                    ++this.idleFrames;
                    if (this.idleFrames > 5 && this.lastPos == GameCanvas.pointerY && !this.flinging) {
                        this.lastPos = -1000;
                        this.snapIndex = (this.targetX + GameCanvas.pointerY - vx) / this.itemSize;
                    }
                    int delta = GameCanvas.pointerY - this.touchHistory[0];
                    if (delta != 0 && this.snapIndex != -1) {
                        this.snapIndex = -1;
                    }
                    for (int i = this.touchHistory.length - 1; i > 0; --i) {
                        this.touchHistory[i] = this.touchHistory[i - 1];
                    }
                    this.touchHistory[0] = GameCanvas.pointerY;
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
            if (GameCanvas.pointerReleased && this.dragging) {
                int totalDelta = GameCanvas.pointerY - this.touchHistory[0];
                GameCanvas.pointerReleased = false;
                if (MathUtil.abs(totalDelta) < 20 && MathUtil.abs(GameCanvas.pointerY - this.lastPos) < 20 && !this.flinging) {
                    this.flingVelocity = 0;
                    this.targetX = this.scrollX < 0 ? 0 : (this.scrollX > this.maxScrollX ? this.maxScrollX : this.scrollX);
                    this.lastPos = -1000;
                    this.snapIndex = (this.targetX + GameCanvas.pointerY - vx) / this.itemSize;
                    this.idleFrames = 0;
                    snapped = true;
                } else if (this.snapIndex != -1 && this.idleFrames > 5) {
                    this.idleFrames = 0;
                    snapped = true;
                } else if (this.snapIndex == -1 && !this.flinging) {
                    if (this.scrollX < 0) {
                        this.targetX = 0;
                    } else if (this.scrollX > this.maxScrollX) {
                        this.targetX = this.maxScrollX;
                    } else {
                        int speed = GameCanvas.pointerY - this.touchHistory[0]
                                + (this.touchHistory[0] - this.touchHistory[1])
                                + (this.touchHistory[1] - this.touchHistory[2]);
                        int capped;
                        if (speed > 10) {
                            capped = 10;
                        } else if (speed < -10) {
                            capped = -10;
                        } else {
                            capped = 0;
                        }
                        this.flingVelocity = -capped * 100;
                    }
                }
                this.dragging = false;
                this.idleFrames = 0;
                GameCanvas.pointerReleased = false;
            }
        }
        ScrollResult result = new ScrollResult();
        result.snapIndex = this.snapIndex;
        result.snapped = snapped;
        result.dragging = this.dragging;
        return result;
    }

    /**
     * Call once per frame after update. A fling moves the target by flingVelocity / 100 and keeps
     * nine tenths of its speed each frame, stopping below 100. From 1000 it moves 10, 9, 8 and
     * more pixels over 22 frames, about 81 pixels in total.
     */
    public final void animate() {
        if (this.flingVelocity != 0 && !this.dragging) {
            if (this.horizontal) {
                this.targetY += this.flingVelocity / 100;
                // At an edge the target is clamped and scroll is left to the easing below. Inside
                // the range, scroll jumps straight to the target.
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
            this.flingVelocity = this.flingVelocity * 9 / 10;
            if (this.flingVelocity < 100 && this.flingVelocity > -100) {
                this.flingVelocity = 0;
            }
        }
        // Ease toward the target; the fractional remainder stays in the low 4 bits
        if (this.scrollX != this.targetX && !this.dragging) {
            // Each frame covers about a quarter of the gap. From 0 toward 100: force 400, step 400
            // >> 4 = 25 and remainder 0; next the gap is 75, force 300, step 18 and remainder 12,
            // which carries over. For a negative velocity the shift floors and the mask still
            // leaves 0..15.
            this.forceX = this.targetX - this.scrollX << 2;
            this.velocityX += this.forceX;
            this.scrollX += this.velocityX >> 4;
            this.velocityX &= 15;
        }
        if (this.scrollY != this.targetY && !this.dragging) {
            this.forceY = this.targetY - this.scrollY << 2;
            this.velocityY += this.forceY;
            this.scrollY += this.velocityY >> 4;
            this.velocityY &= 15;
        }
    }

    /**
     * Recomputes only the scrolling axis's limit as itemCount * itemSize minus the view extent,
     * floored at 0; the other axis keeps its earlier limit. Example: 10 items of 50 in a 200-pixel
     * height, with horizontal true, give maxScrollY 300.
     */
    public final void setup(int itemCount, int itemSize, int x, int y, int width, int height, boolean horizontal, int columns) {
        this.viewX = x;
        this.viewY = y;
        this.itemSize = itemSize;
        this.viewWidth = width;
        this.viewHeight = height;
        this.horizontal = horizontal;
        this.columns = columns;
        if (horizontal) {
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
     * Moves only the target; animate eases the offset there. Example: viewHeight 200, itemSize 50
     * and index 300 give 300 - 75 = 225, which is then clamped to 0..maxScrollY.
     */
    public final void scrollToCenter(int index) {
        if (this.horizontal) {
            this.targetY = index - (this.viewHeight - this.itemSize) / 2;
            if (this.targetY < 0) {
                this.targetY = 0;
            }
            if (this.targetY > this.maxScrollY) {
                this.targetY = this.maxScrollY;
            }
        } else {
            this.targetX = index - (this.viewWidth - this.itemSize) / 2;
            if (this.targetX < 0) {
                this.targetX = 0;
            }
            if (this.targetX > this.maxScrollX) {
                this.targetX = this.maxScrollX;
            }
        }
    }

    public static void prepare() {
    }

    /**
     * Both this and clears just null the shared instance.
     */
    public static void releaseInstance() {
        instance = null;
    }

    public static void clears() {
        instance = null;
    }

    public static void cinitclone() {
        Registry.register(59);
        prepare();
    }
}
