/*
 * Touch-driven scrolling for one list or grid viewport along a single axis, chosen by the vertical
 * flag. Each frame the caller runs update and then stepPhysics. update reads PointerState to track
 * drags, taps, holds and releases, and reports in an UpdateResult. stepPhysics advances any fling
 * and eases the drawn offset (posX/posY) toward the target offset (horizontalPos/verticalPos).
 * paint then clips and translates a Graphics by the drawn offset. configure must come before use,
 * since the cell index arithmetic divides by cellSize. The target is clamped to its bounds
 * wherever it changes, while the drawn offset may overshoot during a drag.
 */
package app.client7;

public final class ScrollPhysics
{
    /**
     * Top-left corner of the viewport on screen; pointer hits and cell indices are measured from
     * it.
     */
    public int originX;
    public int originY;
    /**
     * Drawn scroll offset used by paint. It trails the target offset and can go past the bounds
     * while dragging.
     */
    public int posX;
    public int posY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Pixel size of one cell along the scroll axis and, in grid mode, across it.
     */
    public int cellSize;
    /**
     * Per-step easing amount in 1/16 pixel units: four times the remaining distance.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Leftover 1/16 pixel fractions carried between easing steps, kept in 0..15.
     */
    private int fracX;
    private int fracY;
    /**
     * Target scroll offsets, clamped to 0..maxX and 0..maxY when changed.
     */
    private int horizontalPos;
    private int verticalPos;
    /**
     * Grid column count; above one, vertical taps select row*columns+col.
     */
    private int columns;
    /**
     * Largest offset per axis: content length minus viewport length, floored at 0.
     */
    private int maxX;
    private int maxY;
    /**
     * Cell chosen by a tap or hold, or -1 when none is chosen.
     */
    private int snapIndex;
    /**
     * Fling speed in 1/100 pixels per step.
     */
    private int flingVelocity;
    /**
     * True from a press inside the viewport until update handles the release.
     */
    private boolean touching;
    /**
     * Pointer coordinate at the press. It is set to -1000 once a hold or tap selects, which moves
     * it off the pointer so the hold test stops matching.
     */
    private int lastTouch;
    /**
     * Whether a fling was running when the touch began. Such a touch only stops the fling; it
     * neither selects nor starts a new fling.
     */
    private boolean wasMoving;
    /**
     * Counts update calls since the press or the last selection; more than five with an unmoved
     * pointer counts as a hold.
     */
    private int idleFrames;
    private boolean vertical;
    /**
     * Last three pointer positions on the scroll axis, newest first.
     */
    private int[] touchHistory;
    /**
     * Shared instance slot, nulled by releaseInstance and clears.
     */
    public static ScrollPhysics instance;
    
    /**
     * Defaults to vertical with a three-entry touch history; configure still has to be called.
     */
    public ScrollPhysics()
    {
        this.vertical = true;
        this.touchHistory = new int[3];
    }
    
    /**
     * Origin, cell size, orientation, column count and any touch or fling state keep their values.
     */
    public final void reset()
    {
        this.posX = (this.posY = (this.horizontalPos = (this.verticalPos = 0)));
        this.velocityX = (this.velocityY = (this.fracX = (this.fracY = 0)));
        this.maxX = (this.maxY = 0);
        this.viewWidth = (this.viewHeight = 0);
    }
    
    /**
     * The clip height is one pixel short of h. The two translate calls cancel the current
     * translation using its getters, then shift by the negative drawn offset, so content drawn in
     * content coordinates appears scrolled.
     */
    public final void paint(final Graphics g, final int x, final int y, final int w, final int h)
    {
        g.setClip(x, y, w, h - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-this.posX, -this.posY);
    }
    
    /**
     * Same as the other paint, using the configured viewport rectangle.
     */
    public final void paint(final Graphics g)
    {
        g.setClip(this.originX, this.originY, this.viewWidth, this.viewHeight - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-this.posX, -this.posY);
    }
    
    /**
     * Returns a new UpdateResult. Its moved flag is true only in the frame where a tap or hold
     * selection is released.
     */
    public final UpdateResult update()
    {
        final int x = this.originX;
        final int y = this.originY;
        final int w = this.viewWidth;
        final int h = this.viewHeight;
        boolean pagePending = false;
        if (this.vertical)
        {
            if (PointerState.pointerDown)
            {
                // Only a press that starts inside the viewport begins a touch. Filling the whole
                // history with the press position makes the first drag delta and the fling sum
                // start from it.
                if (!this.touching && PointerState.pointerInRect(x, y, w, h))
                {
                    for (int i = 0; i < this.touchHistory.length; ++i)
                    {
                        this.touchHistory[i] = PointerState.pointerY;
                    }
                    this.lastTouch = PointerState.pointerY;
                    this.touching = true;
                    this.snapIndex = -1;
                    // A press during a fling stops it and records that it did.
                    this.wasMoving = (this.flingVelocity != 0);
                    this.flingVelocity = 0;
                }
                else if (this.touching)
                {
                    ++this.idleFrames;
                    // A hold is more than five frames with the pointer exactly at its press
                    // position. For example, verticalPos 120, pointer 50 below originY and
                    // cellSize 40 give row 4; with 3 columns and the pointer 90 right of originX,
                    // col is 2 and the index is 14.
                    if (this.idleFrames > 5 && this.lastTouch == PointerState.pointerY && !this.wasMoving)
                    {
                        this.lastTouch = -1000;
                        if (this.columns > 1)
                        {
                            final int row = (this.verticalPos + PointerState.pointerY - y) / this.cellSize;
                            final int col = (this.horizontalPos + PointerState.pointerX - x) / this.cellSize;
                            this.snapIndex = row * this.columns + col;
                        }
                        else
                        {
                            this.snapIndex = (this.verticalPos + PointerState.pointerY - y) / this.cellSize;
                        }
                    }
                    int diff = PointerState.pointerY - this.touchHistory[0];
                    // Any movement cancels a pending hold selection.
                    if (diff != 0 && this.snapIndex != -1)
                    {
                        this.snapIndex = -1;
                    }
                    // Shifts the history before storing the new position, so entries 1 and 2 keep
                    // the previous two frames.
                    for (int i = this.touchHistory.length - 1; i > 0; --i)
                    {
                        this.touchHistory[i] = this.touchHistory[i - 1];
                    }
                    this.touchHistory[0] = PointerState.pointerY;
                    // The target follows the drag within its bounds. The drawn offset follows too,
                    // but moves only half as far once it is already beyond them, which gives
                    // resistance at the edges.
                    this.verticalPos -= diff;
                    if (this.verticalPos < 0)
                    {
                        this.verticalPos = 0;
                    }
                    if (this.verticalPos > this.maxY)
                    {
                        this.verticalPos = this.maxY;
                    }
                    if (this.posY < 0 || this.posY > this.maxY)
                    {
                        diff /= 2;
                    }
                    this.posY -= diff;
                }
            }
            // The release is consumed here by clearing pointerReleased.
            if (PointerState.pointerReleased && this.touching)
            {
                final int diff2 = PointerState.pointerY - this.touchHistory[0];
                PointerState.pointerReleased = false;
                // A tap is under 20 pixels from the last frame and from the press, with no fling
                // at the press. The cell comes from the drawn offset clamped into bounds, and that
                // clamped value also becomes the target.
                if (MathUtil.abs(diff2) < 20 && MathUtil.abs(PointerState.pointerY - this.lastTouch) < 20 && !this.wasMoving)
                {
                    this.flingVelocity = 0;
                    this.verticalPos = Math.max(0, Math.min(this.posY, this.maxY));
                    this.lastTouch = -1000;
                    if (this.columns > 1)
                    {
                        final int row2 = (this.verticalPos + PointerState.pointerY - y) / this.cellSize;
                        final int col2 = (this.horizontalPos + PointerState.pointerX - x) / this.cellSize;
                        this.snapIndex = row2 * this.columns + col2;
                    }
                    else
                    {
                        this.snapIndex = (this.verticalPos + PointerState.pointerY - y) / this.cellSize;
                    }
                    this.idleFrames = 0;
                    pagePending = true;
                }
                else if (this.snapIndex != -1 && this.idleFrames > 5)
                {
                    this.idleFrames = 0;
                    pagePending = true;
                }
                else if (this.snapIndex == -1 && !this.wasMoving)
                {
                    // A drag release: an overshoot snaps the target back to the nearest edge.
                    if (this.posY < 0)
                    {
                        this.verticalPos = 0;
                    }
                    else if (this.posY > this.maxY)
                    {
                        this.verticalPos = this.maxY;
                    }
                    else
                    {
                        // The sum of the last three deltas telescopes to the pointer minus
                        // touchHistory[2]. Above 10 pixels it picks a fixed fling of ±1000 that
                        // continues the drag's direction. For example, a sum of 30 gives -1000,
                        // moving the target 10, 9, 8 and so on pixels per step.
                        final int avg = PointerState.pointerY - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2]);
                        int flingDir = 0;
                        if (avg > 10)
                        {
                            flingDir = 10;
                        }
                        else if (avg < -10)
                        {
                            flingDir = -10;
                        }
                        this.flingVelocity = -flingDir * 100;
                    }
                }
                // Ends the touch. snapIndex keeps any selection, so later frames keep reporting it
                // until the next press.
                this.touching = false;
                this.idleFrames = 0;
                PointerState.pointerReleased = false;
            }
        }
        else
        {
            // Horizontal mode mirrors the vertical branch on pointerX and treats the content as
            // one row, so columns is not used.
            if (PointerState.pointerDown)
            {
                if (!this.touching && PointerState.pointerInRect(x, y, w, h))
                {
                    for (int i = 0; i < this.touchHistory.length; ++i)
                    {
                        this.touchHistory[i] = PointerState.pointerX;
                    }
                    this.lastTouch = PointerState.pointerX;
                    this.touching = true;
                    this.snapIndex = -1;
                    this.wasMoving = (this.flingVelocity != 0);
                    this.flingVelocity = 0;
                }
                else if (this.touching)
                {
                    ++this.idleFrames;
                    if (this.idleFrames > 5 && this.lastTouch == PointerState.pointerX && !this.wasMoving)
                    {
                        this.lastTouch = -1000;
                        // Horizontal cell index: the target offset plus the pointer's distance
                        // from originX, divided by the cell size.
                        this.snapIndex = (this.horizontalPos + PointerState.pointerX - x) / this.cellSize;
                    }
                    int diff = PointerState.pointerX - this.touchHistory[0];
                    if (diff != 0 && this.snapIndex != -1)
                    {
                        this.snapIndex = -1;
                    }
                    for (int i = this.touchHistory.length - 1; i > 0; --i)
                    {
                        this.touchHistory[i] = this.touchHistory[i - 1];
                    }
                    this.touchHistory[0] = PointerState.pointerX;
                    this.horizontalPos -= diff;
                    if (this.horizontalPos < 0)
                    {
                        this.horizontalPos = 0;
                    }
                    if (this.horizontalPos > this.maxX)
                    {
                        this.horizontalPos = this.maxX;
                    }
                    if (this.posX < 0 || this.posX > this.maxX)
                    {
                        diff /= 2;
                    }
                    this.posX -= diff;
                }
            }
            if (PointerState.pointerReleased && this.touching)
            {
                final int diff2 = PointerState.pointerX - this.touchHistory[0];
                PointerState.pointerReleased = false;
                if (MathUtil.abs(diff2) < 20 && MathUtil.abs(PointerState.pointerX - this.lastTouch) < 20 && !this.wasMoving)
                {
                    this.flingVelocity = 0;
                    this.horizontalPos = Math.max(0, Math.min(this.posX, this.maxX));
                    this.lastTouch = -1000;
                    this.snapIndex = (this.horizontalPos + PointerState.pointerX - x) / this.cellSize;
                    this.idleFrames = 0;
                    pagePending = true;
                }
                else if (this.snapIndex != -1 && this.idleFrames > 5)
                {
                    this.idleFrames = 0;
                    pagePending = true;
                }
                else if (this.snapIndex == -1 && !this.wasMoving)
                {
                    if (this.posX < 0)
                    {
                        this.horizontalPos = 0;
                    }
                    else if (this.posX > this.maxX)
                    {
                        this.horizontalPos = this.maxX;
                    }
                    else
                    {
                        final int avg = PointerState.pointerX - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2]);
                        int flingDir = 0;
                        if (avg > 10)
                        {
                            flingDir = 10;
                        }
                        else if (avg < -10)
                        {
                            flingDir = -10;
                        }
                        this.flingVelocity = -flingDir * 100;
                    }
                }
                this.touching = false;
                this.idleFrames = 0;
                PointerState.pointerReleased = false;
            }
        }
        // moved covers this frame only, while snapIndex persists across frames.
        final UpdateResult result = new UpdateResult();
        result.snapIndex = this.snapIndex;
        result.moved = pagePending;
        result.touching = this.touching;
        return result;
    }
    
    /**
     * Fling moves the target first. The easing then moves the drawn offset about a quarter of the
     * remaining distance per step, carrying leftover sixteenths. For example, from 0 toward 100,
     * 400 sixteenths move 25 pixels, then 300 move 18 and keep 12. Neither part runs while
     * touching.
     */
    public final void stepPhysics()
    {
        if (this.flingVelocity != 0 && !this.touching)
        {
            if (this.vertical)
            {
                // While the fling stays inside the bounds, the drawn offset jumps with the target.
                // At an edge the target is clamped, and the easing below brings the drawn offset
                // there.
                this.verticalPos += this.flingVelocity / 100;
                if (this.verticalPos < 0)
                {
                    this.verticalPos = 0;
                }
                else if (this.verticalPos > this.maxY)
                {
                    this.verticalPos = this.maxY;
                }
                else
                {
                    this.posY = this.verticalPos;
                }
            }
            else
            {
                this.horizontalPos += this.flingVelocity / 100;
                if (this.horizontalPos < 0)
                {
                    this.horizontalPos = 0;
                }
                else if (this.horizontalPos > this.maxX)
                {
                    this.horizontalPos = this.maxX;
                }
                else
                {
                    this.posX = this.horizontalPos;
                }
            }
            // Decays by a tenth each step and stops once it falls below one pixel per step.
            this.flingVelocity = this.flingVelocity * 9 / 10;
            if (this.flingVelocity < 100 && this.flingVelocity > -100)
            {
                this.flingVelocity = 0;
            }
        }
        // ease the drawn position toward the target in 1/16 fixed-point steps
        if (this.posX != this.horizontalPos && !this.touching)
        {
            // Shift binds looser than minus, so this is (target - drawn) * 4. The arithmetic >>
            // floors and & 0xF keeps the matching remainder, so negative distances work too: -40
            // moves by -3 and leaves a remainder of 8.
            this.velocityX = this.horizontalPos - this.posX << 2;
            this.fracX += this.velocityX;
            this.posX += this.fracX >> 4;
            this.fracX &= 0xF;
        }
        if (this.posY != this.verticalPos && !this.touching)
        {
            this.velocityY = this.verticalPos - this.posY << 2;
            this.fracY += this.velocityY;
            this.posY += this.fracY >> 4;
            this.fracY &= 0xF;
        }
    }
    
    /**
     * Sets the viewport and recomputes only the scroll axis's bound: item count times item size
     * minus the viewport length, floored at 0. For example, 10 items of 40 in a 150-high view give
     * maxY 250. The other axis keeps its old bound, and existing targets are not reclamped.
     */
    public final void configure(final int itemCount, final int itemSize, final int originX, final int originY, final int w, final int h, final boolean isVertical, final int colCount)
    {
        this.originX = originX;
        this.originY = originY;
        this.cellSize = itemSize;
        this.viewWidth = w;
        this.viewHeight = h;
        this.vertical = isVertical;
        this.columns = colCount;
        if (isVertical)
        {
            this.maxY = itemCount * itemSize - h;
        }
        else
        {
            this.maxX = itemCount * itemSize - w;
        }
        if (this.maxY < 0)
        {
            this.maxY = 0;
        }
        if (this.maxX < 0)
        {
            this.maxX = 0;
        }
    }
    
    /**
     * Sets only the target offset: the argument minus half of the viewport length beyond one cell,
     * then clamped. For example, viewHeight 200, cellSize 40 and 400 give 320. stepPhysics then
     * eases the drawn offset there.
     */
    public final void centerOn(final int targetCellIndex)
    {
        if (this.vertical)
        {
            this.verticalPos = targetCellIndex - (this.viewHeight - this.cellSize) / 2;
            if (this.verticalPos < 0)
            {
                this.verticalPos = 0;
            }
            if (this.verticalPos > this.maxY)
            {
                this.verticalPos = this.maxY;
            }
        }
        else
        {
            this.horizontalPos = targetCellIndex - (this.viewWidth - this.cellSize) / 2;
            if (this.horizontalPos < 0)
            {
                this.horizontalPos = 0;
            }
            if (this.horizontalPos > this.maxX)
            {
                this.horizontalPos = this.maxX;
            }
        }
    }

    /**
     * Empty; cinitclone calls it during class initialization.
     */
    public static void initStatics() {
    }

    public static void releaseInstance() {
        ScrollPhysics.instance = null;
    }

    public static void cinitclone() {
        Bootstrap.ensureLoaded(59);
        initStatics();
    }

    public static void clears() {
        ScrollPhysics.instance = null;
    }

    static {
        Static.regClass(57);
        cinitclone();
    }
}
