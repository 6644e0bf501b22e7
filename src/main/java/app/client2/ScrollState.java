/*
 * Drives a scrolling list or grid one frame at a time from the pointer state that MainCanvas
 * exposes in static fields. configure sets the view rectangle, cell size, axis and scroll bounds;
 * each frame processInput tracks presses, drags, taps and flings and reports them in a new
 * ScrollResult, and step runs any fling and eases the drawn offset toward the target position.
 * hPos and vPos hold the clamped target position, while offsetX and offsetY are the drawn offset,
 * which may overshoot during a drag. paint then clips and shifts the graphics so content drawn at
 * scroll coordinates appears scrolled.
 */
package app.client2;

public final class ScrollState {

    /**
     * Easing accumulators: the delta fields hold four times the remaining gap, and the velocity
     * fields carry leftover sixteenths between frames.
     */
    private int deltaX;
    private int deltaY;
    private int velocityX;
    private int velocityY;
    /**
     * Target scroll position, kept within 0..maxH and 0..maxV.
     */
    private int hPos;
    private int vPos;
    /**
     * Offset actually drawn; step moves it toward hPos and vPos, and a drag can push it past the
     * bounds.
     */
    public int offsetX;
    public int offsetY;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int cellSize;
    private int maxH;
    private int maxV;
    /**
     * Last three pointer coordinates on the scroll axis, newest at index 0.
     */
    private int[] history;
    /**
     * Pointer coordinate at the press; -1000 once a selection has been made, so later frames no
     * longer match it.
     */
    private int lastPos;
    /**
     * Fling speed in hundredths of a pixel per frame.
     */
    private int flingVelocity;
    private int targetIndex;
    private int columns;
    /**
     * True when a press lands while a fling is running; such a touch only stops the fling and
     * cannot select.
     */
    private boolean wasFlinging;
    private boolean dragging;
    private boolean vertical;
    private int holdFrames;
    public static ScrollState instance;

    static {
        Static.regClass(57);
        cinitclone();
    }

    public ScrollState() {
        this.history = new int[3];
        this.vertical = true;
    }

    public final void reset() {
        this.hPos = 0;
        this.vPos = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.deltaX = 0;
        this.deltaY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.maxH = 0;
        this.maxV = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
    }

    /**
     * Clips to the given rectangle minus its last row, resets the translation to the origin, then
     * shifts by the scroll offset so content drawn at y appears at y - offsetY.
     */
    public final void paintRegion(final GameGraphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height - 1);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(-this.offsetX, -this.offsetY);
    }

    public final void paint(final GameGraphics graphics) {
        graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight - 1);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(-this.offsetX, -this.offsetY);
    }

    /**
     * Must be called once per frame before step so history and holdFrames advance per frame.
     */
    public final ScrollResult processInput() {
        if (this.vertical) {
            return this.processVerticalInput(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        }
        return this.processHorizontalInput(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    }

    private ScrollResult processVerticalInput(int x, final int y, final int width, final int height) {
        if (MainCanvas.pointerHeld) {
            // Seeding every history slot with the press position makes the first drag delta zero,
            // and any running fling is stopped.
            if (!this.dragging && MainCanvas.isPointerInRect(x, y, width, height)) {
                for (int i = 0; i < this.history.length; ++i) {
                    this.history[i] = MainCanvas.pointerY;
                }
                this.lastPos = MainCanvas.pointerY;
                this.dragging = true;
                this.targetIndex = -1;
                this.wasFlinging = (this.flingVelocity != 0);
                this.flingVelocity = 0;
            } else if (this.dragging) {
                ++this.holdFrames;
                // Holding still selects the item under the pointer.
                if (this.holdFrames > 5 && this.lastPos == MainCanvas.pointerY && !this.wasFlinging) {
                    // lastPos is set to -1000 so this selection fires once per press. Example:
                    // cellSize 40, vPos 100 and pointer 30 below y gives row 3; with 4 columns,
                    // hPos 0 and pointer 90 right of x, column 2, index 14.
                    this.lastPos = -1000;
                    if (this.columns > 1) {
                        final int row = (this.vPos + MainCanvas.pointerY - y) / this.cellSize;
                        final int column = (this.hPos + MainCanvas.pointerX - x) / this.cellSize;
                        this.targetIndex = row * this.columns + column;
                    } else {
                        this.targetIndex = (this.vPos + MainCanvas.pointerY - y) / this.cellSize;
                    }
                }
                final int pointerY = MainCanvas.pointerY;
                final int delta = pointerY - this.history[0];
                // Any movement cancels a selection made by holding.
                if (delta != 0 && this.targetIndex != -1) {
                    this.targetIndex = -1;
                }
                for (int j = this.history.length - 1; j > 0; --j) {
                    this.history[j] = this.history[j - 1];
                }
                this.history[0] = pointerY;
                // The target is clamped, but the drawn offset below is not, which lets the list
                // stretch past its ends until step eases it back.
                this.vPos -= delta;
                int offsetY;
                if (this.vPos < 0) {
                    this.vPos = 0;
                } else if (this.vPos > this.maxV) {
                    this.vPos = this.maxV;
                }
                // Dragging past either end moves at half speed.
                if (this.offsetY < 0 || this.offsetY > this.maxV) {
                    offsetY = delta / 2;
                } else {
                    offsetY = delta;
                }
                this.offsetY -= offsetY;
            }
        }
        boolean snapped = false;
        if (MainCanvas.pointerReleased && this.dragging) {
            final int releaseDelta = MainCanvas.pointerY - this.history[0];
            MainCanvas.pointerReleased = false;
            // A tap is under 20 pixels of movement both since the last frame and since the press;
            // the target jumps to the current offset and the index is taken under the pointer.
            // After a hold selection lastPos is -1000, so the next branch handles that release
            // instead.
            if (MathUtils.abs(releaseDelta) < 20 && MathUtils.abs(MainCanvas.pointerY - this.lastPos) < 20 && !this.wasFlinging) {
                this.flingVelocity = 0;
                this.vPos = this.offsetY;
                this.lastPos = -1000;
                if (this.columns > 1) {
                    final int row = (this.vPos + MainCanvas.pointerY - y) / this.cellSize;
                    final int column = (this.hPos + MainCanvas.pointerX - x) / this.cellSize;
                    this.targetIndex = row * this.columns + column;
                } else {
                    this.targetIndex = (this.vPos + MainCanvas.pointerY - y) / this.cellSize;
                }
                this.holdFrames = 0;
                snapped = true;
            } else if (this.targetIndex != -1 && this.holdFrames > 5) {
                this.holdFrames = 0;
                snapped = true;
            } else if (this.targetIndex == -1 && !this.wasFlinging) {
                // Released while overshooting: the target goes to the nearest bound and step eases
                // the offset there.
                if (this.offsetY < 0) {
                    this.vPos = 0;
                } else if (this.offsetY > this.maxV) {
                    this.vPos = this.maxV;
                } else {
                    // The terms telescope to pointerY - history[2]; only the direction counts, so
                    // any motion beyond 10 pixels gives a fling of 1000, which is 10 pixels per
                    // frame against the finger.
                    final int recentMotion = MainCanvas.pointerY - this.history[0] + (this.history[0] - this.history[1]) + (this.history[1] - this.history[2]);
                    final int flingStep = (recentMotion > 10) ? 10 : ((recentMotion < -10) ? -10 : 0);
                    this.flingVelocity = -flingStep * 100;
                }
            }
            this.dragging = false;
            this.holdFrames = 0;
            // Clearing the shared flag means other readers of MainCanvas.pointerReleased see no
            // release this frame.
            MainCanvas.pointerReleased = false;
        }
        // targetIndex stays set on later frames until the next press or movement, while snapped is
        // true only on the frame of release.
        final ScrollResult scrollResult = new ScrollResult();
        scrollResult.targetIndex = this.targetIndex;
        scrollResult.snapped = snapped;
        scrollResult.dragging = this.dragging;
        return scrollResult;
    }

    /**
     * Mirrors the vertical handler on the x axis; the index ignores columns and counts cells from
     * x.
     */
    private ScrollResult processHorizontalInput(int x, final int y, final int width, final int height) {
        if (MainCanvas.pointerHeld) {
            if (!this.dragging && MainCanvas.isPointerInRect(x, y, width, height)) {
                for (int i = 0; i < this.history.length; ++i) {
                    this.history[i] = MainCanvas.pointerX;
                }
                this.lastPos = MainCanvas.pointerX;
                this.dragging = true;
                this.targetIndex = -1;
                this.wasFlinging = (this.flingVelocity != 0);
                this.flingVelocity = 0;
            } else if (this.dragging) {
                ++this.holdFrames;
                if (this.holdFrames > 5 && this.lastPos == MainCanvas.pointerX && !this.wasFlinging) {
                    this.lastPos = -1000;
                    this.targetIndex = (this.hPos + MainCanvas.pointerX - x) / this.cellSize;
                }
                final int pointerX = MainCanvas.pointerX;
                final int delta = pointerX - this.history[0];
                if (delta != 0 && this.targetIndex != -1) {
                    this.targetIndex = -1;
                }
                for (int j = this.history.length - 1; j > 0; --j) {
                    this.history[j] = this.history[j - 1];
                }
                this.history[0] = pointerX;
                this.hPos -= delta;
                if (this.hPos < 0) {
                    this.hPos = 0;
                } else if (this.hPos > this.maxH) {
                    this.hPos = this.maxH;
                }
                int offsetX;
                if (this.offsetX < 0 || this.offsetX > this.maxH) {
                    offsetX = delta / 2;
                } else {
                    offsetX = delta;
                }
                this.offsetX -= offsetX;
            }
        }
        boolean snapped = false;
        if (MainCanvas.pointerReleased && this.dragging) {
            final int releaseDelta = MainCanvas.pointerX - this.history[0];
            MainCanvas.pointerReleased = false;
            if (MathUtils.abs(releaseDelta) < 20 && MathUtils.abs(MainCanvas.pointerX - this.lastPos) < 20 && !this.wasFlinging) {
                this.flingVelocity = 0;
                this.hPos = this.offsetX;
                this.lastPos = -1000;
                this.targetIndex = (this.hPos + MainCanvas.pointerX - x) / this.cellSize;
                this.holdFrames = 0;
                snapped = true;
            } else if (this.targetIndex != -1 && this.holdFrames > 5) {
                this.holdFrames = 0;
                snapped = true;
            } else if (this.targetIndex == -1 && !this.wasFlinging) {
                if (this.offsetX < 0) {
                    this.hPos = 0;
                } else if (this.offsetX > this.maxH) {
                    this.hPos = this.maxH;
                } else {
                    final int recentMotion = MainCanvas.pointerX - this.history[0] + (this.history[0] - this.history[1]) + (this.history[1] - this.history[2]);
                    final int flingStep = (recentMotion > 10) ? 10 : ((recentMotion < -10) ? -10 : 0);
                    this.flingVelocity = -flingStep * 100;
                }
            }
            this.dragging = false;
            this.holdFrames = 0;
            MainCanvas.pointerReleased = false;
        }
        final ScrollResult scrollResult = new ScrollResult();
        scrollResult.targetIndex = this.targetIndex;
        scrollResult.snapped = snapped;
        scrollResult.dragging = this.dragging;
        return scrollResult;
    }

    public final void step() {
        // The position moves by velocity/100 per frame and the velocity decays by a tenth, 1000
        // becoming 900, 810, 729 and so on, until it drops below 100 and is zeroed. At a bound
        // only the target is clamped; the easing below brings the offset there.
        if (this.flingVelocity != 0 && !this.dragging) {
            if (this.vertical) {
                this.vPos += this.flingVelocity / 100;
                if (this.vPos < 0) {
                    this.vPos = 0;
                } else if (this.vPos > this.maxV) {
                    this.vPos = this.maxV;
                } else {
                    this.offsetY = this.vPos;
                }
            } else {
                this.hPos += this.flingVelocity / 100;
                if (this.hPos < 0) {
                    this.hPos = 0;
                } else if (this.hPos > this.maxH) {
                    this.hPos = this.maxH;
                } else {
                    this.offsetX = this.hPos;
                }
            }
            this.flingVelocity = this.flingVelocity * 9 / 10;
            if (this.flingVelocity < 100 && this.flingVelocity > -100) {
                this.flingVelocity = 0;
            }
        }
        // Eases the visible offset toward the target position in 1/16 steps.
        if (this.offsetX != this.hPos && !this.dragging) {
            // Shift binds looser than minus, so this is four times the gap; adding it to the carry
            // and shifting right by 4 closes about a quarter of the gap. A gap of 100 moves 25
            // with carry 0; the next gap of 75 moves 18 and carries 12.
            this.deltaX = this.hPos - this.offsetX << 2;
            this.velocityX += this.deltaX;
            this.offsetX += this.velocityX >> 4;
            this.velocityX &= 0xF;
        }
        if (this.offsetY != this.vPos && !this.dragging) {
            this.deltaY = this.vPos - this.offsetY << 2;
            this.velocityY += this.deltaY;
            this.offsetY += this.velocityY >> 4;
            this.velocityY &= 0xF;
        }
    }

    /**
     * itemCount is multiplied straight by cellSize, so the extent assumes one cell per item along
     * the axis: 20 items of 40 in a 300-high view give maxV 500. Only the chosen axis's bound is
     * recomputed, and positions are left unchanged.
     */
    public final void configure(final int itemCount, final int cellSize, final int viewX, final int viewY, final int viewWidth, final int viewHeight, final boolean vertical, final int columns) {
        this.viewX = viewX;
        this.viewY = viewY;
        this.cellSize = cellSize;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.vertical = vertical;
        this.columns = columns;
        if (vertical) {
            this.maxV = itemCount * cellSize - viewHeight;
        } else {
            this.maxH = itemCount * cellSize - viewWidth;
        }
        if (this.maxV < 0) {
            this.maxV = 0;
        }
        if (this.maxH < 0) {
            this.maxH = 0;
        }
    }

    /**
     * position is a cell's pixel offset; the target is set so that cell sits centred, then
     * clamped. With viewHeight 300 and cellSize 40, position 400 gives vPos 270; step eases the
     * offset there.
     */
    public final void scrollToCenter(final int position) {
        if (this.vertical) {
            this.vPos = position - (this.viewHeight - this.cellSize) / 2;
            if (this.vPos < 0) {
                this.vPos = 0;
            }
            if (this.vPos > this.maxV) {
                this.vPos = this.maxV;
            }
        } else {
            this.hPos = position - (this.viewWidth - this.cellSize) / 2;
            if (this.hPos < 0) {
                this.hPos = 0;
            }
            if (this.hPos > this.maxH) {
                this.hPos = this.maxH;
            }
        }
    }

    public static void initStatic() {

    }

    public static void clearInstance() {
        ScrollState.instance = null;
    }

    /**
     * Runs from the static initializer after the class registers itself; initStatic currently does
     * nothing.
     */
    public static void cinitclone() {
        Bootstrap.ensureLoaded(59);
        initStatic();
    }

    /**
     * Same effect as clearInstance: drops the shared instance.
     */
    public static void clears() {
        ScrollState.instance = null;
    }
}
