/*
 * Per-frame drag, fling and tap handling for a scrollable list or grid, driven by the pointer
 * fields in GameCanvas. configure sets the region, cell size, axis and scroll limit. Each frame,
 * update reads the pointer: while the pointer is held it moves the drawn offset with the finger,
 * and on release it either selects a cell (by a tap or a long press) or starts a fling. animate
 * then slows the fling and eases the drawn offset toward the target position. clipToRegion
 * prepares the Graphics so content can be drawn at its own coordinates.
 */
package app.client9;

/**
 * Drag-and-fling scroller over a list of cells of size cellSize. When vertical is true it
 * scrolls on the Y axis, else on X. offsetX/Y is the drawn scroll position, targetX/Y the
 * position it eases toward.
 */
public final class ScrollController {
    /**
     * Target positions are kept within 0..max on each axis; the drawn offset can pass those limits
     * while dragging and eases back afterwards.
     */
    private int targetX;
    private int targetY;
    public int offsetX;
    public int offsetY;
    private int velocityX;
    private int velocityY;
    /**
     * Remainder of the easing step in sixteenths of a pixel, carried from frame to frame so slow
     * motion still arrives.
     */
    private int accumX;
    private int accumY;
    public int regionX;
    public int regionY;
    public int regionWidth;
    public int regionHeight;
    /**
     * Largest allowed target scroll, never below 0 after configure.
     */
    private int maxX;
    private int maxY;
    /**
     * Shared holder; nothing here sets it, and clearInstance and clears set it to null.
     */
    public static ScrollController instance;
    /**
     * Frames the pointer has been held during the current drag, used to detect a long press.
     */
    private int idleFrames;
    /**
     * Pointer coordinate where the press began; -1000 marks a long press or tap already handled,
     * so a later comparison with the pointer fails.
     */
    private int pressAnchor;
    /**
     * Pointer coordinate on the scroll axis for the last three frames, newest first; used for the
     * per-frame delta and the fling speed.
     */
    private int[] pointerHistory = new int[3];
    private boolean dragging;
    /**
     * True when a fling was running at press time, so that press only stops the fling and selects
     * nothing.
     */
    private boolean wasMoving;
    /**
     * Fling speed in hundredths of a pixel per frame; its sign is opposite to the finger movement.
     */
    private int flingVelocity;
    /**
     * Chosen cell index, or -1 for none; it is returned as ScrollState.targetIndex.
     */
    private int snapIndex;
    public int cellSize;
    /**
     * A value above 1 lays cells out as a grid of this many columns; the vertical axis then
     * scrolls by rows.
     */
    private int columns;
    private boolean vertical = true;

    static {
        Static.regClass(57);
        cinitclone();
    }

    /**
     * Leaves the drag, fling and selection state as they are.
     */
    public final void reset() {
        this.targetX = 0;
        this.targetY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.accumX = 0;
        this.accumY = 0;
        this.maxX = 0;
        this.maxY = 0;
        this.regionWidth = 0;
        this.regionHeight = 0;
    }

    public final void clipTo(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight) {
        // Clip height is reduced by 1, presumably to keep the bottom border unpainted; translation
        // is reset to absolute first, so the clip sits in screen coordinates, then shifted by the
        // scroll offset.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(clipX, clipY, clipWidth, clipHeight - 1);
        g.translate(-this.offsetX, -this.offsetY);
    }

    /**
     * Same as clipTo, using the region given to configure.
     */
    public final void clipToRegion(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(this.regionX, this.regionY, this.regionWidth, this.regionHeight - 1);
        g.translate(-this.offsetX, -this.offsetY);
    }

    /**
     * Call once per frame before animate. Consumes GameCanvas.pointerReleased. The returned
     * targetIndex is -1 unless a cell was chosen by a tap or a long press, computed in content
     * coordinates by adding the drawn scroll, kept within its range on a tap, to the pointer
     * position.
     */
    public final ScrollState update() {
        if (vertical) {
            int rx = this.regionX;
            int ry = this.regionY;
            int rw = this.regionWidth;
            int rh = this.regionHeight;

            if (GameCanvas.pointerDown) {
                // A press that begins outside the region is ignored for the whole gesture, because
                // only a press that starts inside sets dragging.
                if (this.dragging || !GameCanvas.isPointerIn(rx, ry, rw, rh)) {
                    if (this.dragging) {
                        this.idleFrames++;
                        // Long press: held for more than 5 frames, the pointer is exactly back at
                        // the anchor Y, and no fling was running. Setting the anchor to -1000
                        // makes it fire once per press.
                        if (this.idleFrames > 5 && this.pressAnchor == GameCanvas.pointerY && !this.wasMoving) {
                            this.pressAnchor = -1000;
                            if (this.columns > 1) {
                                // Grid cell in content coordinates. With offsetY 100, pointer 30
                                // below regionY, cellSize 40 and 4 columns, row = 130 / 40 = 3; a
                                // pointer 50 right of regionX with targetX 0 gives col 1, so the
                                // index is 13.
                                int row = (this.offsetY + GameCanvas.pointerY - ry) / this.cellSize;
                                int col = (this.targetX + GameCanvas.pointerX - rx) / this.cellSize;
                                this.snapIndex = row * this.columns + col;
                            } else {
                                this.snapIndex = (this.offsetY + GameCanvas.pointerY - ry) / this.cellSize;
                            }
                        }

                        // Any movement since the last frame cancels a pending selection.
                        int deltaY = GameCanvas.pointerY - this.pointerHistory[0];
                        if (deltaY != 0 && this.snapIndex != -1) {
                            this.snapIndex = -1;
                        }

                        for (int i = this.pointerHistory.length - 1; i > 0; i--) {
                            this.pointerHistory[i] = this.pointerHistory[i - 1];
                        }
                        this.pointerHistory[0] = GameCanvas.pointerY;

                        // The target follows the finger but stays within 0..maxY.
                        this.targetY -= deltaY;
                        if (this.targetY < 0) {
                            this.targetY = 0;
                        }
                        if (this.targetY > this.maxY) {
                            this.targetY = this.maxY;
                        }

                        // Past either limit the drawn offset moves at half the finger speed, which
                        // gives a rubber-band feel. For example, a 10 px drag beyond maxY moves it
                        // 5 px.
                        if (this.offsetY < 0 || this.offsetY > this.maxY) {
                            deltaY /= 2;
                        }
                        this.offsetY -= deltaY;
                    }
                } else {
                    // Press just started inside the region: filling the history with the current
                    // position makes the first frame's delta 0.
                    for (int i = 0; i < this.pointerHistory.length; i++) {
                        this.pointerHistory[i] = GameCanvas.pointerY;
                    }

                    this.pressAnchor = GameCanvas.pointerY;
                    this.dragging = true;
                    this.snapIndex = -1;
                    // Any press stops a running fling at once.
                    this.wasMoving = this.flingVelocity != 0;
                    this.flingVelocity = 0;
                }
            }

            boolean snapped = false;
            if (GameCanvas.pointerReleased && this.dragging) {
                int deltaY = GameCanvas.pointerY - this.pointerHistory[0];
                GameCanvas.pointerReleased = false;

                // Tap: the last move and the total travel from the anchor are both under 20 px,
                // and no fling was running. The target settles on the current offset, clamped, and
                // the cell under the pointer becomes the selection.
                if (GameUtil.abs(deltaY) < 20 && GameUtil.abs(GameCanvas.pointerY - this.pressAnchor) < 20 && !this.wasMoving) {
                    this.flingVelocity = 0;
                    this.targetY = this.offsetY;
                    if (this.targetY < 0) {
                        this.targetY = 0;
                    }
                    if (this.targetY > this.maxY) {
                        this.targetY = this.maxY;
                    }
                    this.pressAnchor = -1000;
                    if (this.columns > 1) {
                        int row = (this.targetY + GameCanvas.pointerY - ry) / this.cellSize;
                        int col = (this.targetX + GameCanvas.pointerX - rx) / this.cellSize;
                        this.snapIndex = row * this.columns + col;
                    } else {
                        this.snapIndex = (this.targetY + GameCanvas.pointerY - ry) / this.cellSize;
                    }
                    this.idleFrames = 0;
                    snapped = true;
                } else if (this.snapIndex != -1 && this.idleFrames > 5) {
                    this.idleFrames = 0;
                    snapped = true;
                } else if (this.snapIndex == -1 && !this.wasMoving) {
                    // Released while overscrolled: the target snaps to the nearer limit, and
                    // animate eases the offset back.
                    if (this.offsetY < 0) {
                        this.targetY = 0;
                    } else if (this.offsetY > this.maxY) {
                        this.targetY = this.maxY;
                    } else {
                        // Sum of the last three frame deltas, kept within ±10 and then times -100.
                        // For example, moves of -4, -5 and -6 sum to -15, clamp to -10, and give a
                        // fling of 1000, which is 10 px per frame.
                        int avgDelta = (GameCanvas.pointerY - this.pointerHistory[0])
                                + (this.pointerHistory[0] - this.pointerHistory[1])
                                + (this.pointerHistory[1] - this.pointerHistory[2]);
                        int velocity;
                        if (avgDelta > 10) {
                            velocity = 10;
                        } else if (avgDelta < -10) {
                            velocity = -10;
                        } else {
                            velocity = avgDelta;
                        }
                        this.flingVelocity = -velocity * 100;
                    }
                }

                this.dragging = false;
                this.idleFrames = 0;
                GameCanvas.pointerReleased = false;
            }

            // A new state object is made on each call, so callers can keep it.
            ScrollState result = new ScrollState();
            result.targetIndex = this.snapIndex;
            result.snapped = snapped;
            result.isDragging = this.dragging;
            return result;
        } else {
            // Horizontal mode mirrors the vertical logic on X; selection there has no grid, since
            // the column count is not used.
            int rx = this.regionX;
            int ry = this.regionY;
            int rw = this.regionWidth;
            int rh = this.regionHeight;

            if (GameCanvas.pointerDown) {
                if (this.dragging || !GameCanvas.isPointerIn(rx, ry, rw, rh)) {
                    if (this.dragging) {
                        this.idleFrames++;
                        if (this.idleFrames > 5 && this.pressAnchor == GameCanvas.pointerX && !this.wasMoving) {
                            this.pressAnchor = -1000;
                            this.snapIndex = (this.offsetX + GameCanvas.pointerX - rx) / this.cellSize;
                        }

                        int deltaX = GameCanvas.pointerX - this.pointerHistory[0];
                        if (deltaX != 0 && this.snapIndex != -1) {
                            this.snapIndex = -1;
                        }

                        for (int i = this.pointerHistory.length - 1; i > 0; i--) {
                            this.pointerHistory[i] = this.pointerHistory[i - 1];
                        }
                        this.pointerHistory[0] = GameCanvas.pointerX;

                        this.targetX -= deltaX;
                        if (this.targetX < 0) {
                            this.targetX = 0;
                        }
                        if (this.targetX > this.maxX) {
                            this.targetX = this.maxX;
                        }

                        if (this.offsetX < 0 || this.offsetX > this.maxX) {
                            deltaX /= 2;
                        }
                        this.offsetX -= deltaX;
                    }
                } else {
                    for (int i = 0; i < this.pointerHistory.length; i++) {
                        this.pointerHistory[i] = GameCanvas.pointerX;
                    }

                    this.pressAnchor = GameCanvas.pointerX;
                    this.dragging = true;
                    this.snapIndex = -1;
                    this.wasMoving = this.flingVelocity != 0;
                    this.flingVelocity = 0;
                }
            }

            boolean snapped = false;
            if (GameCanvas.pointerReleased && this.dragging) {
                int deltaX = GameCanvas.pointerX - this.pointerHistory[0];
                GameCanvas.pointerReleased = false;

                if (GameUtil.abs(deltaX) < 20 && GameUtil.abs(GameCanvas.pointerX - this.pressAnchor) < 20 && !this.wasMoving) {
                    this.flingVelocity = 0;
                    this.targetX = this.offsetX;
                    if (this.targetX < 0) {
                        this.targetX = 0;
                    }
                    if (this.targetX > this.maxX) {
                        this.targetX = this.maxX;
                    }
                    this.pressAnchor = -1000;
                    this.snapIndex = (this.targetX + GameCanvas.pointerX - rx) / this.cellSize;
                    this.idleFrames = 0;
                    snapped = true;
                } else if (this.snapIndex != -1 && this.idleFrames > 5) {
                    this.idleFrames = 0;
                    snapped = true;
                } else if (this.snapIndex == -1 && !this.wasMoving) {
                    if (this.offsetX < 0) {
                        this.targetX = 0;
                    } else if (this.offsetX > this.maxX) {
                        this.targetX = this.maxX;
                    } else {
                        int avgDelta = (GameCanvas.pointerX - this.pointerHistory[0])
                                + (this.pointerHistory[0] - this.pointerHistory[1])
                                + (this.pointerHistory[1] - this.pointerHistory[2]);
                        int velocity;
                        if (avgDelta > 10) {
                            velocity = 10;
                        } else if (avgDelta < -10) {
                            velocity = -10;
                        } else {
                            velocity = avgDelta;
                        }
                        this.flingVelocity = -velocity * 100;
                    }
                }

                this.dragging = false;
                this.idleFrames = 0;
                GameCanvas.pointerReleased = false;
            }

            ScrollState result = new ScrollState();
            result.targetIndex = this.snapIndex;
            result.snapped = snapped;
            result.isDragging = this.dragging;
            return result;
        }
    }

    /**
     * Call once per frame after update; it has no effect while dragging.
     */
    public final void animate() {
        if (this.flingVelocity != 0 && !this.dragging) {
            if (this.vertical) {
                // While the fling keeps the target inside the limits, the offset jumps with it. At
                // a limit the target is clamped and the easing below carries the offset there.
                this.targetY += this.flingVelocity / 100;
                if (this.targetY < 0) {
                    this.targetY = 0;
                } else if (this.targetY > this.maxY) {
                    this.targetY = this.maxY;
                } else {
                    this.offsetY = this.targetY;
                }
            } else {
                this.targetX += this.flingVelocity / 100;
                if (this.targetX < 0) {
                    this.targetX = 0;
                } else if (this.targetX > this.maxX) {
                    this.targetX = this.maxX;
                } else {
                    this.offsetX = this.targetX;
                }
            }
            // Slows the fling by a tenth each frame and stops it below 1 px per frame. For
            // example, 1000 becomes 900, then 810, then 729, and so on.
            this.flingVelocity = (this.flingVelocity * 9) / 10;
            if (this.flingVelocity < 100 && this.flingVelocity > -100) {
                this.flingVelocity = 0;
            }
        }

        if (this.offsetX != this.targetX && !this.dragging) {
            // Moves a quarter of the gap per frame, in sixteenths of a pixel: a gap of 100 adds
            // 400, and 400 >> 4 moves 25 px. A gap of 1 builds up over four frames before it moves
            // 1 px.
            this.velocityX = (this.targetX - this.offsetX) << 2;
            this.accumX += this.velocityX;
            this.offsetX += this.accumX >> 4;
            // Keeps only the sub-pixel remainder for the next frame.
            this.accumX &= 0xf;
        }
        if (this.offsetY != this.targetY && !this.dragging) {
            this.velocityY = (this.targetY - this.offsetY) << 2;
            this.accumY += this.velocityY;
            this.offsetY += this.accumY >> 4;
            this.accumY &= 0xf;
        }
    }

    /**
     * Max scroll is content length (in rows for a grid) minus the visible span, clamped at 0 so
     * short lists do not scroll. Only one axis is recomputed; the other keeps its old value unless
     * reset ran first.
     */
    public final void configure(int itemCount, int cellSize, int regionX, int regionY, int regionWidth, int regionHeight, boolean vertical, int columns) {
        this.regionX = regionX;
        this.regionY = regionY;
        this.cellSize = cellSize;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
        this.vertical = vertical;
        this.columns = columns;

        if (vertical) {
            // Example: 10 items in 3 columns is (10 + 2) / 3 = 4 rows; with a cell size of 40 and
            // a region height of 100, maxY = 160 - 100 = 60.
            this.maxY = (columns > 1 ? (itemCount + columns - 1) / columns : itemCount) * cellSize - regionHeight;
        } else {
            this.maxX = itemCount * cellSize - regionWidth;
        }

        if (this.maxY < 0) {
            this.maxY = 0;
        }
        if (this.maxX < 0) {
            this.maxX = 0;
        }
    }

    public final void centerOn(int index) {
        if (vertical) {
            // Subtracts the argument as a content pixel position, minus half the space left around
            // one cell. For example, 200 with a height of 100 and a cell size of 40 gives 170,
            // clamped to 0..maxY; only the target changes, and animate eases there.
            this.targetY = index - (this.regionHeight - this.cellSize) / 2;
            if (this.targetY < 0) {
                this.targetY = 0;
            }
            if (this.targetY > this.maxY) {
                this.targetY = this.maxY;
            }
        } else {
            this.targetX = index - (this.regionWidth - this.cellSize) / 2;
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

    public static void clearInstance() {
        // Same effect as clears.
        instance = null;
    }

    public static void cinitclone() {
        ClassInit.init(59);
        initStatics();
    }

    public static void clears() {
        instance = null;
    }

    public ScrollController() {
    }
}
