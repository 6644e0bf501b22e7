/*
 * Turns pointer input from GameCanvas into one-axis scrolling of a clipped list or grid and
 * reports which cell was picked. configure sets the view rectangle, cell size, axis and scroll
 * limits. Each frame, update reads the shared GameCanvas pointer fields to drag, detect taps and
 * holds, and start flings, and returns a ScrollUpdate. applyFling then moves the fling forward and
 * eases the shown position. draw clips and translates the graphics by that shown position. Each
 * axis keeps two offsets: a target clamped to 0..max, and a shown position that may overshoot
 * while dragging and springs back afterwards.
 */
package app.client;

public final class ScrollPhysics {
    /**
     * Target scroll offset. update, applyFling and centerOn keep it inside 0..maxScrollX; posX
     * chases it.
     */
    private int scrollPosX;
    private int scrollPosY;
    /**
     * Shown scroll offset that draw translates by. While dragging it is not clamped, so it can
     * pass the limits and is eased back by applyFling.
     */
    public int posX;
    public int posY;
    private int springX;
    private int springY;
    /**
     * Holds only the leftover sixteenths of a pixel between easing steps, in the range 0..15 after
     * each step.
     */
    private int velocityX;
    private int velocityY;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    private int maxScrollX;
    private int maxScrollY;

    public static ScrollPhysics instance;

    /**
     * Frames the pointer has stayed down since the press began; update zeroes it on release.
     */
    private int idleFrames;
    /**
     * Pointer coordinate on the active axis at press time. -1000 marks that this press already
     * made a selection, so the hold test cannot fire again and the tap test on release fails.
     */
    private int lastTouch;
    /**
     * Pointer coordinate on the active axis for the last three frames, newest at index 0.
     */
    private int[] touchHistory = new int[3];
    private boolean dragging;
    /**
     * True when the current press stopped a running fling; such a press never selects a cell or
     * starts a new fling.
     */
    private boolean wasFlinging;
    /**
     * Fling speed in hundredths of a pixel per frame; applyFling adds a hundredth of it to the
     * target each frame.
     */
    private int flingVelocity;
    /**
     * Selected cell index, or -1 when nothing is selected.
     */
    private int snapIndex;
    public int cellSize;
    private int columns;
    /**
     * Chooses the Y axis, with optional grid columns, when true; otherwise the X axis as a single
     * row.
     */
    private boolean verticalMode = true;

    public static void init() {
    }

    /**
     * Zeroes offsets, easing, limits and view size. View origin, cell size, axis, columns, touch
     * state and flingVelocity keep their values.
     */
    public final void reset() {
        this.scrollPosX = 0;
        this.scrollPosY = 0;
        this.posX = 0;
        this.posY = 0;
        this.springX = 0;
        this.springY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.maxScrollX = 0;
        this.maxScrollY = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
    }

    /**
     * Moves the origin back to the screen corner, then clips to the given rectangle minus its
     * bottom pixel, then shifts by the shown offset. Content drawn afterwards at its unscrolled
     * screen position appears scrolled. TrigMath.resetClip undoes both changes.
     */
    public final void draw(GameGraphics g, int x, int y, int width, int height) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(x, y, width, height - 1);
        g.translate(-this.posX, -this.posY);
    }

    /**
     * Same as the other draw, using the rectangle stored by configure.
     */
    public final void draw(GameGraphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight - 1);
        g.translate(-this.posX, -this.posY);
    }

    /**
     * Call once per frame while GameCanvas pointer fields reflect that frame. snapped is true only
     * on the frame a release confirms a selection.
     */
    public final ScrollUpdate update() {
        boolean snapped = false;
        ScrollUpdate result;

        if (this.verticalMode) {
            int x = this.viewX;
            int y = this.viewY;
            int width = this.viewWidth;
            int height = this.viewHeight;
            int delta;

            if (GameCanvas.pointerDown) {
                // A drag only starts inside the view. Filling the history with the current
                // coordinate makes the first frame's movement zero.
                if (!this.dragging && GameCanvas.isPointerIn(x, y, width, height)) {
                    for (int i = 0; i < this.touchHistory.length; i++) {
                        this.touchHistory[i] = GameCanvas.pointerY;
                    }
                    this.lastTouch = GameCanvas.pointerY;
                    this.dragging = true;
                    this.snapIndex = -1;
                    this.wasFlinging = this.flingVelocity != 0;
                    this.flingVelocity = 0;
                } else if (this.dragging) {
                    this.idleFrames++;
                    // Holding still selects the cell under the pointer
                    if (this.idleFrames > 5 && this.lastTouch == GameCanvas.pointerY && !this.wasFlinging) {
                        // Example: three columns, cellSize 40, y 100, scrollPosY 80, pointerY 150,
                        // pointerX − x 90. That gives row (80+50)/40 = 3 and col 90/40 = 2, so idx
                        // = 3*3+2 = 11.
                        this.lastTouch = -1000;
                        int idx;

                        if (this.columns > 1) {
                            int row = (this.scrollPosY + GameCanvas.pointerY - y) / this.cellSize;
                            int col = (this.scrollPosX + GameCanvas.pointerX - x) / this.cellSize;
                            idx = row * this.columns + col;
                        } else {
                            idx = (this.scrollPosY + GameCanvas.pointerY - y) / this.cellSize;
                        }

                        this.snapIndex = idx;
                    }

                    // Movement since the previous frame; any movement cancels a pending selection.
                    delta = GameCanvas.pointerY - this.touchHistory[0];
                    if (delta != 0 && this.snapIndex != -1) {
                        this.snapIndex = -1;
                    }

                    for (int i = this.touchHistory.length - 1; i > 0; i--) {
                        this.touchHistory[i] = this.touchHistory[i - 1];
                    }

                    this.touchHistory[0] = GameCanvas.pointerY;
                    // Dragging the finger down lowers the offset, moving the content down with the
                    // finger; the target is clamped right after.
                    this.scrollPosY -= delta;

                    if (this.scrollPosY < 0) {
                        this.scrollPosY = 0;
                    }

                    if (this.scrollPosY > this.maxScrollY) {
                        this.scrollPosY = this.maxScrollY;
                    }

                    // Half-speed drag past the edges
                    if (this.posY < 0 || this.posY > this.maxScrollY) {
                        delta /= 2;
                    }

                    // The shown position is left unclamped, so it trails the finger past an edge
                    // at half speed.
                    this.posY -= delta;
                }
            }

            // The release flag is consumed here, so other readers of GameCanvas.pointerReleased in
            // the same frame see false.
            if (GameCanvas.pointerReleased && this.dragging) {
                delta = GameCanvas.pointerY - this.touchHistory[0];
                GameCanvas.pointerReleased = false;

                int tapDelta = GameCanvas.pointerY - this.lastTouch;
                // Tap: under 20 pixels of movement both in the last frame and since the press, and
                // the press did not stop a fling. The target jumps to the shown position and the
                // cell under the pointer is selected.
                if (TrigMath.abs(delta) < 20 && TrigMath.abs(tapDelta) < 20 && !this.wasFlinging) {
                    this.flingVelocity = 0;
                    this.scrollPosY = this.posY;
                    this.lastTouch = -1000;

                    if (this.columns > 1) {
                        int row = (this.scrollPosY + GameCanvas.pointerY - y) / this.cellSize;
                        int col = (this.scrollPosX + GameCanvas.pointerX - x) / this.cellSize;
                        this.snapIndex = row * this.columns + col;
                    } else {
                        this.snapIndex = (this.scrollPosY + GameCanvas.pointerY - y) / this.cellSize;
                    }

                    this.idleFrames = 0;
                    snapped = true;
                } else if (this.snapIndex != -1 && this.idleFrames > 5) {
                    this.idleFrames = 0;
                    snapped = true;
                } else if (this.snapIndex == -1 && !this.wasFlinging) {
                    if (this.posY < 0) {
                        this.scrollPosY = 0;
                    } else if (this.posY > this.maxScrollY) {
                        this.scrollPosY = this.maxScrollY;
                    } else {
                        // The sum telescopes to pointerY − touchHistory[2], the movement over
                        // about the last three frames. Over 10 pixels up gives velocity −10 and
                        // flingVelocity 1000, moving the target toward larger offsets. Movement of
                        // 10 pixels or less gives no fling.
                        delta = GameCanvas.pointerY - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2]);
                        int velocity;
                        if (delta > 10) {
                            velocity = 10;
                        } else if (delta < -10) {
                            velocity = -10;
                        } else {
                            velocity = 0;
                        }
                        this.flingVelocity = -velocity * 100;
                    }
                }

                this.dragging = false;
                this.idleFrames = 0;
                GameCanvas.pointerReleased = false;
            }

            result = new ScrollUpdate();
            result.snapIndex = this.snapIndex;
            result.snapped = snapped;
            result.isDragging = this.dragging;
            return result;
        }

        // Horizontal mode repeats the vertical logic on X coordinates.
        int x = this.viewX;
        int y = this.viewY;
        int width = this.viewWidth;
        int height = this.viewHeight;
        int delta;

        if (GameCanvas.pointerDown) {
            if (!this.dragging && GameCanvas.isPointerIn(x, y, width, height)) {
                for (int i = 0; i < this.touchHistory.length; i++) {
                    this.touchHistory[i] = GameCanvas.pointerX;
                }
                this.lastTouch = GameCanvas.pointerX;
                this.dragging = true;
                this.snapIndex = -1;
                this.wasFlinging = this.flingVelocity != 0;
                this.flingVelocity = 0;
            } else if (this.dragging) {
                this.idleFrames++;
                if (this.idleFrames > 5 && this.lastTouch == GameCanvas.pointerX && !this.wasFlinging) {
                    this.lastTouch = -1000;
                    // The horizontal index ignores columns and treats the content as a single row
                    // of cells.
                    this.snapIndex = (this.scrollPosX + GameCanvas.pointerX - x) / this.cellSize;
                }

                delta = GameCanvas.pointerX - this.touchHistory[0];
                if (delta != 0 && this.snapIndex != -1) {
                    this.snapIndex = -1;
                }

                for (int i = this.touchHistory.length - 1; i > 0; i--) {
                    this.touchHistory[i] = this.touchHistory[i - 1];
                }

                this.touchHistory[0] = GameCanvas.pointerX;
                this.scrollPosX -= delta;

                if (this.scrollPosX < 0) {
                    this.scrollPosX = 0;
                }

                if (this.scrollPosX > this.maxScrollX) {
                    this.scrollPosX = this.maxScrollX;
                }

                if (this.posX < 0 || this.posX > this.maxScrollX) {
                    delta /= 2;
                }

                this.posX -= delta;
            }
        }

        if (GameCanvas.pointerReleased && this.dragging) {
            delta = GameCanvas.pointerX - this.touchHistory[0];
            GameCanvas.pointerReleased = false;

            int tapDelta = GameCanvas.pointerX - this.lastTouch;
            if (TrigMath.abs(delta) < 20 && TrigMath.abs(tapDelta) < 20 && !this.wasFlinging) {
                this.flingVelocity = 0;
                this.scrollPosX = this.posX;
                this.lastTouch = -1000;
                this.snapIndex = (this.scrollPosX + GameCanvas.pointerX - x) / this.cellSize;
                this.idleFrames = 0;
                snapped = true;
            } else if (this.snapIndex != -1 && this.idleFrames > 5) {
                this.idleFrames = 0;
                snapped = true;
            } else if (this.snapIndex == -1 && !this.wasFlinging) {
                if (this.posX < 0) {
                    this.scrollPosX = 0;
                } else if (this.posX > this.maxScrollX) {
                    this.scrollPosX = this.maxScrollX;
                } else {
                    delta = GameCanvas.pointerX - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2]);
                    int velocity;
                    if (delta > 10) {
                        velocity = 10;
                    } else if (delta < -10) {
                        velocity = -10;
                    } else {
                        velocity = 0;
                    }
                    this.flingVelocity = -velocity * 100;
                }
            }

            this.dragging = false;
            this.idleFrames = 0;
            GameCanvas.pointerReleased = false;
        }

        result = new ScrollUpdate();
        result.snapIndex = this.snapIndex;
        result.snapped = snapped;
        result.isDragging = this.dragging;
        return result;
    }

    /**
     * Call once per frame after update. It advances a fling, then eases the shown position toward
     * the target unless a drag is in progress.
     */
    public final void applyFling() {
        if (this.flingVelocity != 0 && !this.dragging) {
            if (this.verticalMode) {
                this.scrollPosY += this.flingVelocity / 100;
                if (this.scrollPosY < 0) {
                    this.scrollPosY = 0;
                } else if (this.scrollPosY > this.maxScrollY) {
                    this.scrollPosY = this.maxScrollY;
                } else {
                    // Inside the limits the shown position follows the fling directly. At an edge
                    // only the target is clamped and the easing below closes the gap.
                    this.posY = this.scrollPosY;
                }
            } else {
                this.scrollPosX += this.flingVelocity / 100;
                if (this.scrollPosX < 0) {
                    this.scrollPosX = 0;
                } else if (this.scrollPosX > this.maxScrollX) {
                    this.scrollPosX = this.maxScrollX;
                } else {
                    this.posX = this.scrollPosX;
                }
            }

            // Decay from 1000 goes 900, 810, 729 … 105, 94, then zero once below 100. Per-frame
            // steps of 10, 9, 8 … 1 add up to 81 pixels for a full unclamped fling.
            this.flingVelocity = this.flingVelocity * 9 / 10;
            if (this.flingVelocity < 100 && this.flingVelocity > -100) {
                this.flingVelocity = 0;
            }
        }

        // Ease the shown position toward the target in 1/16 fixed-point steps
        if (this.posX != this.scrollPosX && !this.dragging) {
            // The shift binds after the subtraction, so the spring is four times the gap. Adding
            // velocity>>4 moves about a quarter of the gap. Example with no leftover: a gap of 100
            // gives 400, pos moves 25 and 0 is kept. Then a gap of 75 gives 300, pos moves 18 and
            // 12 is kept.
            this.springX = this.scrollPosX - this.posX << 2;
            this.velocityX += this.springX;
            this.posX += this.velocityX >> 4;
            // Masking keeps the low four bits. With the arithmetic shift above, this carries the
            // exact remainder for negative gaps too.
            this.velocityX &= 15;
        }

        if (this.posY != this.scrollPosY && !this.dragging) {
            this.springY = this.scrollPosY - this.posY << 2;
            this.velocityY += this.springY;
            this.posY += this.velocityY >> 4;
            this.velocityY &= 15;
        }
    }

    /**
     * Sets the geometry and limits without touching the current offsets. Example, vertical: 10
     * items, 3 columns, cellSize 40, height 100 gives 4 rows and maxScrollY 160 − 100 = 60.
     */
    public final void configure(int itemCount, int cellSize, int x, int y, int width, int height, boolean verticalMode, int columns) {
        this.viewX = x;
        this.viewY = y;
        this.cellSize = cellSize;
        this.viewWidth = width;
        this.viewHeight = height;
        this.verticalMode = verticalMode;
        this.columns = columns;

        if (verticalMode) {
            // Rounds up, so a partly filled last row still counts.
            int rows = columns > 1 ? (itemCount + columns - 1) / columns : itemCount;
            this.maxScrollY = rows * cellSize - height;
        } else {
            this.maxScrollX = itemCount * cellSize - width;
        }

        // Content smaller than the view gives a negative limit, clamped to zero. In each mode only
        // one limit is recomputed; the other keeps its earlier value.
        if (this.maxScrollY < 0) {
            this.maxScrollY = 0;
        }

        if (this.maxScrollX < 0) {
            this.maxScrollX = 0;
        }
    }

    /**
     * The argument is used as a pixel offset in content space, not multiplied by cellSize.
     * Example: 200 with viewHeight 100 and cellSize 40 gives target 200 − 30 = 170, then clamped.
     * Only the target moves; applyFling eases the view there.
     */
    public final void centerOn(int index) {
        if (this.verticalMode) {
            this.scrollPosY = index - (this.viewHeight - this.cellSize) / 2;
            if (this.scrollPosY < 0) {
                this.scrollPosY = 0;
            }
            if (this.scrollPosY > this.maxScrollY) {
                this.scrollPosY = this.maxScrollY;
            }
        } else {
            this.scrollPosX = index - (this.viewWidth - this.cellSize) / 2;
            if (this.scrollPosX < 0) {
                this.scrollPosX = 0;
            }
            if (this.scrollPosX > this.maxScrollX) {
                this.scrollPosX = this.maxScrollX;
            }
        }
    }

    /**
     * Drops the shared instance reference; clears does the same.
     */
    public static void releaseInstance() {
        instance = null;
    }

    static {
        // Runs once when the class loads; init has an empty body, so no instance is made here.
        Static.regClass(57);
        cinitclone();
    }

    public static void cinitclone() {
        InitTrace.mark(59);
        init();
    }

    public static void clears() {
        instance = null;
    }
}
