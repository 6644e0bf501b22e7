/*
 * Turns pointer input into kinetic scrolling over a row or column of fixed-size items, or a grid
 * when vertical with several columns. configure sets the screen area, item size and axis and
 * derives the largest scroll offset. Each frame, step reads the shared PointerState to track a
 * drag, detect a tap or long press, or start a fling, and animate moves the target by the fling
 * velocity and eases the drawn offset toward it. applyOffset and clipToRect translate the graphics
 * by offsetX/offsetY, which may run past the ends during a drag. step sets
 * PointerState.pointerReleased to false when it ends a drag, so later readers in that frame miss
 * the release.
 */
package app.scroll;

public final class Scroller
{
    /**
     * Scroll position the view settles on; drags, flings and centerOn clamp it to 0..max.
     */
    private int targetX;
    private int targetY;
    /**
     * Drawn scroll position; it trails the target through easing in animate and can pass the ends
     * while dragging.
     */
    public int offsetX;
    public int offsetY;
    private int deltaX;
    private int deltaY;
    /**
     * Carries the low four bits lost by the >> 4 in animate, so small steps still add up.
     */
    private int accumX;
    private int accumY;
    /**
     * Screen rectangle that receives presses and is clipped for drawing.
     */
    public int areaX;
    public int areaY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Largest scroll offset, content length minus view size, never below 0.
     */
    private int maxX;
    private int maxY;
    public static Scroller instance;
    /**
     * step calls since the press while dragging; more than 5 turns a still press into a long
     * press.
     */
    private int holdTicks;
    /**
     * Axis coordinate at the press; set to -1000 once a selection is made so the long-press test
     * cannot match again.
     */
    private int pressPosition;
    // Last pointer positions along the scroll axis, newest first.
    private int[] history;
    private boolean dragging;
    /**
     * The press stopped a running fling, so this gesture neither selects an item nor starts a new
     * fling.
     */
    private boolean pressedWhileFlinging;
    // Fling speed, scaled by 100.
    private int velocity;
    /**
     * Item chosen by a tap or long press, -1 when none; movement during the drag clears it.
     */
    private int selectedIndex;
    public int itemSize;
    /**
     * Items per row; above 1, vertical selection maps to row * columns + column.
     */
    private int columns;
    private boolean vertical;
    
    static {
        Static.regClass(57);
        cinitclone();
    }
    
    /**
     * history is three deep for the fling estimate; vertical is the default axis.
     */
    public Scroller() {
        this.history = new int[3];
        this.vertical = true;
    }
    
    /**
     * Leaves velocity, drag state, selection, area origin, item size and columns as they were;
     * maxX and maxY stay 0 until configure runs again.
     */
    public final void reset() {
        this.targetX = 0;
        this.targetY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.deltaX = 0;
        this.deltaY = 0;
        this.accumX = 0;
        this.accumY = 0;
        this.maxX = 0;
        this.maxY = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
    }
    
    /**
     * The clip is set before the translation is cleared, so it uses whatever translation the
     * graphics has on entry, and it is one pixel shorter than n4. The final translate makes
     * content coordinates draw at their scrolled place.
     */
    public final void clipToRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setClip(n, n2, n3, n4 - 1);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(-this.offsetX, -this.offsetY);
    }
    
    /**
     * Same as clipToRect with the configured area; call it before drawing the scrolled content.
     */
    public final void applyOffset(final Graphics graphics) {
        graphics.setClip(this.areaX, this.areaY, this.viewWidth, this.viewHeight - 1);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(-this.offsetX, -this.offsetY);
    }
    
    /**
     * Runs once per frame on the active axis. A press inside the area starts a drag, and each
     * later frame with the pointer down moves target and offset by the pointer's movement. A
     * release ends in a tap selection, a long-press selection, a snap back from overscroll or a
     * fling. After a long press the index is set while still dragging; snapRequested is true only
     * on the release that confirms a selection.
     */
    public final ScrollResult step() {
        final ScrollResult scrollResult = new ScrollResult();
        if (this.vertical) {
            final Scroller self = this;
            final int areaX = this.areaX;
            final int areaY = this.areaY;
            final int viewWidth = this.viewWidth;
            final int viewHeight = this.viewHeight;
            if (PointerState.pointerDown) {
                // Filling history with the press coordinate makes the first movement and the fling
                // sum start at 0; a press on a moving list records pressedWhileFlinging and stops
                // the fling.
                if (!this.dragging && PointerState.isPointerIn(areaX, areaY, viewWidth, viewHeight)) {
                    for (int i = 0; i < self.history.length; ++i) {
                        self.history[i] = PointerState.pointerY;
                    }
                    self.pressPosition = PointerState.pointerY;
                    self.dragging = true;
                    self.selectedIndex = -1;
                    self.pressedWhileFlinging = self.velocity != 0;
                    self.velocity = 0;
                }
                else if (this.dragging) {
                    ++self.holdTicks;
                    // Holding still on an item selects it.
                    if (self.holdTicks > 5 && self.pressPosition == PointerState.pointerY && !self.pressedWhileFlinging) {
                        self.pressPosition = -1000;
                        if (self.columns > 1) {
                            // Index in content coordinates through targetY. Example: itemSize 40,
                            // targetY 100 and the pointer 30 below areaY give row (100 + 30) / 40
                            // = 3; with 4 columns and a horizontal sum of 90 that becomes 3 * 4 +
                            // 2 = 14.
                            self.selectedIndex = (self.targetY + PointerState.pointerY - areaY) / self.itemSize * self.columns + (self.targetX + PointerState.pointerX - areaX) / self.itemSize;
                        }
                        else {
                            self.selectedIndex = (self.targetY + PointerState.pointerY - areaY) / self.itemSize;
                        }
                    }
                    // Movement since the previous frame; any movement drops a selection made by
                    // the long press.
                    final int n = PointerState.pointerY - self.history[0];
                    if (n != 0 && self.selectedIndex != -1) {
                        self.selectedIndex = -1;
                    }
                    for (int j = self.history.length - 1; j > 0; --j) {
                        self.history[j] = self.history[j - 1];
                    }
                    self.history[0] = PointerState.pointerY;
                    // The target follows the finger but stays clamped, while the offset below is
                    // not clamped, so it can overscroll and animate eases it back later.
                    self.targetY -= n;
                    if (self.targetY < 0) {
                        self.targetY = 0;
                    }
                    if (self.targetY > self.maxY) {
                        self.targetY = self.maxY;
                    }
                    int n2 = n;
                    // Dragging past either end moves at half speed.
                    if (self.offsetY < 0 || self.offsetY > self.maxY) {
                        // Java division truncates toward zero, so a move of -7 becomes -3 here.
                        n2 = n / 2;
                    }
                    self.offsetY -= n2;
                }
            }
            boolean selected = false;
            if (PointerState.pointerReleased && self.dragging) {
                final int n3 = PointerState.pointerY - self.history[0];
                PointerState.pointerReleased = false;
                // A tap moved under 20 pixels both in the last frame and since the press. Setting
                // the target to the current offset leaves easing nothing to do, and the item under
                // the pointer is reported with snapRequested.
                if (MathUtil.abs(n3) < 20 && MathUtil.abs(PointerState.pointerY - self.pressPosition) < 20 && !self.pressedWhileFlinging) {
                    self.velocity = 0;
                    self.targetY = self.offsetY;
                    self.pressPosition = -1000;
                    if (self.columns > 1) {
                        self.selectedIndex = (self.targetY + PointerState.pointerY - areaY) / self.itemSize * self.columns + (self.targetX + PointerState.pointerX - areaX) / self.itemSize;
                    }
                    else {
                        self.selectedIndex = (self.targetY + PointerState.pointerY - areaY) / self.itemSize;
                    }
                    self.holdTicks = 0;
                    selected = true;
                }
                else if (self.selectedIndex != -1 && self.holdTicks > 5) {
                    self.holdTicks = 0;
                    selected = true;
                }
                else if (self.selectedIndex == -1 && !self.pressedWhileFlinging) {
                    // Released past an end: the target goes to the nearer edge and animate eases
                    // the offset back.
                    if (self.offsetY < 0) {
                        self.targetY = 0;
                    }
                    else if (self.offsetY > self.maxY) {
                        self.targetY = self.maxY;
                    }
                    else {
                        // Sum of the last three frame moves, equal to pointerY - history[2],
                        // clamped to ±10. Example: moves of -4, -5 and -6 sum to -15, which clamps
                        // to -10 and gives velocity 1000, so targetY grows by 10 on the first
                        // animate.
                        final int n4 = PointerState.pointerY - self.history[0] + (self.history[0] - self.history[1]) + (self.history[1] - self.history[2]);
                        int n5 = n4;
                        if (n4 > 10) {
                            n5 = 10;
                        }
                        else if (n4 < -10) {
                            n5 = -10;
                        }
                        self.velocity = -n5 * 100;
                    }
                }
                self.dragging = false;
                self.holdTicks = 0;
                PointerState.pointerReleased = false;
            }
            // The index lives in the field, so a selection is reported again on later frames until
            // a new press or movement clears it.
            scrollResult.index = self.selectedIndex;
            scrollResult.snapRequested = selected;
            scrollResult.dragging = self.dragging;
        }
        else {
            // Horizontal mirror of the branch above on the x axis; columns are not used and the
            // index is (targetX + pointerX - areaX) / itemSize.
            final Scroller self = this;
            final int areaX2 = this.areaX;
            final int areaY2 = this.areaY;
            final int viewWidth2 = this.viewWidth;
            final int viewHeight2 = this.viewHeight;
            if (PointerState.pointerDown) {
                if (!this.dragging && PointerState.isPointerIn(areaX2, areaY2, viewWidth2, viewHeight2)) {
                    for (int k = 0; k < self.history.length; ++k) {
                        self.history[k] = PointerState.pointerX;
                    }
                    self.pressPosition = PointerState.pointerX;
                    self.dragging = true;
                    self.selectedIndex = -1;
                    self.pressedWhileFlinging = self.velocity != 0;
                    self.velocity = 0;
                }
                else if (this.dragging) {
                    ++self.holdTicks;
                    if (self.holdTicks > 5 && self.pressPosition == PointerState.pointerX && !self.pressedWhileFlinging) {
                        self.pressPosition = -1000;
                        self.selectedIndex = (self.targetX + PointerState.pointerX - areaX2) / self.itemSize;
                    }
                    final int n6 = PointerState.pointerX - self.history[0];
                    if (n6 != 0 && self.selectedIndex != -1) {
                        self.selectedIndex = -1;
                    }
                    for (int l = self.history.length - 1; l > 0; --l) {
                        self.history[l] = self.history[l - 1];
                    }
                    self.history[0] = PointerState.pointerX;
                    self.targetX -= n6;
                    if (self.targetX < 0) {
                        self.targetX = 0;
                    }
                    if (self.targetX > self.maxX) {
                        self.targetX = self.maxX;
                    }
                    int n7 = n6;
                    if (self.offsetX < 0 || self.offsetX > self.maxX) {
                        n7 = n6 / 2;
                    }
                    self.offsetX -= n7;
                }
            }
            boolean selected2 = false;
            if (PointerState.pointerReleased && self.dragging) {
                final int n8 = PointerState.pointerX - self.history[0];
                PointerState.pointerReleased = false;
                if (MathUtil.abs(n8) < 20 && MathUtil.abs(PointerState.pointerX - self.pressPosition) < 20 && !self.pressedWhileFlinging) {
                    self.velocity = 0;
                    self.targetX = self.offsetX;
                    self.pressPosition = -1000;
                    self.selectedIndex = (self.targetX + PointerState.pointerX - areaX2) / self.itemSize;
                    self.holdTicks = 0;
                    selected2 = true;
                }
                else if (self.selectedIndex != -1 && self.holdTicks > 5) {
                    self.holdTicks = 0;
                    selected2 = true;
                }
                else if (self.selectedIndex == -1 && !self.pressedWhileFlinging) {
                    if (self.offsetX < 0) {
                        self.targetX = 0;
                    }
                    else if (self.offsetX > self.maxX) {
                        self.targetX = self.maxX;
                    }
                    else {
                        // Same three-frame fling estimate as the vertical case, clamped to ±10 and
                        // scaled by 100.
                        final int n9 = PointerState.pointerX - self.history[0] + (self.history[0] - self.history[1]) + (self.history[1] - self.history[2]);
                        int n10 = n9;
                        if (n9 > 10) {
                            n10 = 10;
                        }
                        else if (n9 < -10) {
                            n10 = -10;
                        }
                        self.velocity = -n10 * 100;
                    }
                }
                self.dragging = false;
                self.holdTicks = 0;
                PointerState.pointerReleased = false;
            }
            scrollResult.index = self.selectedIndex;
            scrollResult.snapRequested = selected2;
            scrollResult.dragging = self.dragging;
        }
        return scrollResult;
    }
    
    /**
     * Call once per frame after step. A fling moves the target by velocity / 100 and decays it by
     * 9/10, stopping below 100; from 1000 the target moves 10, 9, 8, 7 pixels and so on. While the
     * target is inside the range the offset jumps with it; once it is clamped, only easing moves
     * the offset.
     */
    public final void animate() {
        if (this.velocity != 0 && !this.dragging) {
            if (this.vertical) {
                this.targetY += this.velocity / 100;
                if (this.targetY < 0) {
                    this.targetY = 0;
                }
                else if (this.targetY > this.maxY) {
                    this.targetY = this.maxY;
                }
                else {
                    this.offsetY = this.targetY;
                }
            }
            else {
                this.targetX += this.velocity / 100;
                if (this.targetX < 0) {
                    this.targetX = 0;
                }
                else if (this.targetX > this.maxX) {
                    this.targetX = this.maxX;
                }
                else {
                    this.offsetX = this.targetX;
                }
            }
            this.velocity = this.velocity * 9 / 10;
            if (this.velocity < 100 && this.velocity > -100) {
                this.velocity = 0;
            }
        }
        // Ease the offset toward the target in 1/16 steps, keeping the remainder.
        if (this.offsetX != this.targetX && !this.dragging) {
            // Moves a quarter of the remaining distance per frame and carries the part below 1/16
            // in accumX. Example: 100 to go gives delta 400 and a step of 25; -3 to go from an
            // empty accumulator gives delta -12, an arithmetic shift of -1, and leaves 4 in
            // accumX.
            this.deltaX = this.targetX - this.offsetX << 2;
            this.accumX += this.deltaX;
            this.offsetX += this.accumX >> 4;
            this.accumX &= 0xF;
        }
        if (this.offsetY != this.targetY && !this.dragging) {
            this.deltaY = this.targetY - this.offsetY << 2;
            this.accumY += this.deltaY;
            this.offsetY += this.accumY >> 4;
            this.accumY &= 0xF;
        }
    }
    
    /**
     * Only the active axis's extent is recomputed; the other keeps its previous value, both are
     * floored at 0, and positions are left alone. Example: 20 items of 40 pixels in a
     * 300-pixel-high view give maxY = 800 - 300 = 500.
     */
    public final void configure(final int itemCount, final int itemSize, final int areaX, final int areaY, final int viewWidth, final int viewHeight, final boolean vertical, final int columns) {
        this.areaX = areaX;
        this.areaY = areaY;
        this.itemSize = itemSize;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.vertical = vertical;
        this.columns = columns;
        if (vertical) {
            this.maxY = itemCount * itemSize - viewHeight;
        }
        else {
            this.maxX = itemCount * itemSize - viewWidth;
        }
        if (this.maxY < 0) {
            this.maxY = 0;
        }
        if (this.maxX < 0) {
            this.maxX = 0;
        }
    }
    
    /**
     * n is the content coordinate of an item's leading edge. The target moves so the item sits
     * mid-view, clamped to the range, and animate then eases there. Example: viewHeight 300,
     * itemSize 40 and n 400 give 400 - 130 = 270.
     */
    public final void centerOn(final int n) {
        if (this.vertical) {
            this.targetY = n - (this.viewHeight - this.itemSize) / 2;
            if (this.targetY < 0) {
                this.targetY = 0;
            }
            if (this.targetY > this.maxY) {
                this.targetY = this.maxY;
                return;
            }
        }
        else {
            this.targetX = n - (this.viewWidth - this.itemSize) / 2;
            if (this.targetX < 0) {
                this.targetX = 0;
            }
            if (this.targetX > this.maxX) {
                this.targetX = this.maxX;
            }
        }
    }
    
    public static void initStatics() {
    }
    
    /**
     * Drops the shared instance; clears does the same.
     */
    public static void releaseInstance() {
        Scroller.instance = null;
    }
    
    /**
     * Runs from the static initializer after Bootstrap.load(59); initStatics sets nothing.
     */
    public static void cinitclone() {
        Bootstrap.load(59);
        initStatics();
    }
    
    public static void clears() {
        Scroller.instance = null;
    }
}
