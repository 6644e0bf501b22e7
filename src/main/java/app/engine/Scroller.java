package app.engine;

/**
 * Touch-drag scroller with momentum, item picking and clipping.
 * Supports both horizontal and vertical scroll directions.
 */
public final class Scroller {

    private int secondaryTarget;
    private int primaryTarget;
    public int secondaryPos;
    public int primaryPos;
    private int secondaryAccel;
    private int primaryAccel;
    private int secondaryVelocity;
    private int primaryVelocity;
    /** Maximum vertical scroll offset. */
    private int primaryMax;

    /** Scroll clip rectangle. */
    public int viewX, viewY, viewWidth, viewHeight;

    /** Size of a single scrollable item in pixels. */
    public int itemSize;

    /** Index of the item picked by the touch. -1 if none. */
    private int touchFocusedItem;

    /** True while the user is actively dragging. */
    private boolean isTouching;

    /** Finger position along the scroll axis at touch-down; -1000 once an item was picked. */
    private int lastSnapY;

    /** True if momentum was already active on touch-down. */
    private boolean flinging;

    /** Current momentum velocity. */
    private int flingVelocity;

    /** Frames the current drag has lasted. */
    private int idleFrames;

    /** Finger position history along the scroll axis for velocity estimation. */
    private int[] touchHistory = new int[3];

    /** Maximum horizontal scroll offset. */
    private int secondaryMax;

    /** Items per row when scrolling vertically; above 1 the items form a grid. */
    private int columns;

    /** True to scroll vertically, false to scroll horizontally. */
    private boolean vertical = true;

    public static Scroller instance;

    static {
        Static.regClass(57);
        cinitclone();
    }

    public static void resetStatics() {
    }

    public static void releaseStatics() {
        instance = null;
    }

    // -----------------------------------------------------------------------
    // Initialization & configuration
    // -----------------------------------------------------------------------

    public static void cinitclone() {
        Bootstrap.init(59);
        resetStatics();
    }

    public static void clears() {
        instance = null;
    }

    public final void reset() {
        secondaryPos = secondaryTarget = 0;
        primaryPos = primaryTarget = 0;
        secondaryAccel = primaryAccel = 0;
        secondaryVelocity = primaryVelocity = 0;
        primaryMax = secondaryMax = 0;
        viewHeight = viewWidth = 0;
    }

    /** Clip to the given rectangle and translate by the scroll position. */
    public final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // The height is cut by one pixel, so the bottom row of the clip area is not drawn.
        g.setClip(x, y, w, h - 1);
        // Drawing at content coordinates then appears shifted by the scroll offsets.
        g.translate(-secondaryPos, -primaryPos);
    }

    /** Apply clipping rect to the current view area. */
    public final void clipToView(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(viewX, viewY, viewWidth, viewHeight - 1);
        g.translate(-secondaryPos, -primaryPos);
    }

    // -----------------------------------------------------------------------
    // Scroll update
    // -----------------------------------------------------------------------

    /**
     * Call once per frame before rendering the scrolled content.
     * Handles touch drag, throwing and tap detection.
     */
    public final ScrollResult updateScroll() {
        if (vertical) {
            if (GameCanvas.pointerDown) {
                // A drag starts only from a press inside the view; presses outside are ignored
                // until release.
                if (!isTouching && GameCanvas.isPointerInRect(viewX, viewY, viewWidth, viewHeight)) {
                    // Begin drag
                    for (int i = 0; i < touchHistory.length; i++) {
                        touchHistory[i] = GameCanvas.pointerY;
                    }
                    // The touch-down position is kept to tell a tap from a drag, and to pick an
                    // item after a hold.
                    lastSnapY = GameCanvas.pointerY;
                    isTouching = true;
                    touchFocusedItem = -1;
                    // A touch that stops a running fling is remembered, so the same touch never
                    // counts as a tap or pick.
                    flinging = flingVelocity != 0;
                    flingVelocity = 0;
                } else if (isTouching) {
                    // Continue drag
                    idleFrames++;

                    // After a pause, pick the item under the finger
                    if (idleFrames > 5 && lastSnapY == GameCanvas.pointerY && !flinging) {
                        lastSnapY = -1000;
                        if (columns > 1) {
                            // Grid index: scroll offset plus finger position, in item units,
                            // row-major with columns items per row.
                            int row = (primaryTarget + GameCanvas.pointerY - viewY) / itemSize;
                            int column = (secondaryTarget + GameCanvas.pointerX - viewX) / itemSize;
                            touchFocusedItem = row * columns + column;
                        } else {
                            touchFocusedItem = (primaryTarget + GameCanvas.pointerY - viewY) / itemSize;
                        }
                    }

                    int fingerSpeed = GameCanvas.pointerY - touchHistory[0];
                    // Any movement cancels a pick.
                    if (fingerSpeed != 0 && touchFocusedItem != -1) {
                        touchFocusedItem = -1;
                    }

                    // Shift history
                    for (int i = touchHistory.length - 1; i > 0; i--) {
                        touchHistory[i] = touchHistory[i - 1];
                    }
                    touchHistory[0] = GameCanvas.pointerY;

                    // The target is clamped to the range while the position is not, so the content
                    // can be pulled past an edge and stepMomentum eases it back.
                    primaryTarget -= fingerSpeed;

                    // Clamp target
                    if (primaryTarget < 0) {
                        primaryTarget = 0;
                    }
                    if (primaryTarget > primaryMax) {
                        primaryTarget = primaryMax;
                    }

                    // Dampen offset when out of bounds
                    if (primaryPos < 0 || primaryPos > primaryMax) {
                        // Past an edge the content moves half as far as the finger, for
                        // rubber-band resistance.
                        fingerSpeed /= 2;
                    }

                    primaryPos -= fingerSpeed;
                }
            }

            // Handle release — tap, picked item or throw
            boolean snapped = false;
            if (GameCanvas.pointerReleased && isTouching) {
                int delta = GameCanvas.pointerY - touchHistory[0];
                // The release is consumed here so no other handler sees it; it is cleared again at
                // the end.
                GameCanvas.pointerReleased = false;

                // Under 20 px from both the last frame and touch-down, and not stopping a fling,
                // counts as a tap.
                if (MathUtil.abs(delta) < 20
                        && MathUtil.abs(GameCanvas.pointerY - lastSnapY) < 20
                        && !flinging) {
                    // Treat as tap — pick the touched item
                    flingVelocity = 0;
                    // Freezes the scroll where it is so the picked index matches what is on
                    // screen.
                    primaryTarget = primaryPos;
                    lastSnapY = -1000;
                    if (columns > 1) {
                        int row = (primaryTarget + GameCanvas.pointerY - viewY) / itemSize;
                        int column = (secondaryTarget + GameCanvas.pointerX - viewX) / itemSize;
                        touchFocusedItem = row * columns + column;
                    } else {
                        touchFocusedItem = (primaryTarget + GameCanvas.pointerY - viewY) / itemSize;
                    }
                    idleFrames = 0;
                    snapped = true;
                } else if (touchFocusedItem != -1 && idleFrames > 5) {
                    // Item already picked during the drag
                    idleFrames = 0;
                    snapped = true;
                } else if (touchFocusedItem == -1 && !flinging) {
                    // Compute throw velocity from finger movement history
                    if (primaryPos < 0) {
                        primaryTarget = 0;
                    } else if (primaryPos > primaryMax) {
                        primaryTarget = primaryMax;
                    } else {
                        int throwSpeed = 0;
                        // Movement over the last three frames; only a total past 10 px gives a
                        // fling, always at the same speed, 1000 in hundredths.
                        throwSpeed += GameCanvas.pointerY - touchHistory[0];
                        throwSpeed += touchHistory[0] - touchHistory[1];
                        throwSpeed += touchHistory[1] - touchHistory[2];

                        // Only a fast throw counts, at a fixed speed
                        if (throwSpeed > 10) {
                            throwSpeed = 10;
                        } else if (throwSpeed < -10) {
                            throwSpeed = -10;
                        } else {
                            throwSpeed = 0;
                        }
                        // Velocity in hundredths of a pixel per frame; the minus sign scrolls
                        // opposite to the finger.
                        flingVelocity = -throwSpeed * 100;
                    }
                }

                isTouching = false;
                idleFrames = 0;
                GameCanvas.pointerReleased = false;
            }

            ScrollResult result = new ScrollResult();
            result.targetIndex = touchFocusedItem;
            result.snapped = snapped;
            result.dragging = isTouching;
            return result;
        }

        // Horizontal mode: the same steps as above on the x axis. lastSnapY holds an x coordinate
        // here.
        if (GameCanvas.pointerDown) {
            if (!isTouching && GameCanvas.isPointerInRect(viewX, viewY, viewWidth, viewHeight)) {
                // Begin drag
                for (int i = 0; i < touchHistory.length; i++) {
                    touchHistory[i] = GameCanvas.pointerX;
                }
                lastSnapY = GameCanvas.pointerX;
                isTouching = true;
                touchFocusedItem = -1;
                flinging = flingVelocity != 0;
                flingVelocity = 0;
            } else if (isTouching) {
                // Continue drag
                idleFrames++;

                // After a pause, pick the item under the finger
                if (idleFrames > 5 && lastSnapY == GameCanvas.pointerX && !flinging) {
                    lastSnapY = -1000;
                    // Horizontal mode ignores columns and picks from x alone.
                    touchFocusedItem = (secondaryTarget + GameCanvas.pointerX - viewX) / itemSize;
                }

                int fingerSpeed = GameCanvas.pointerX - touchHistory[0];
                if (fingerSpeed != 0 && touchFocusedItem != -1) {
                    touchFocusedItem = -1;
                }

                // Shift history
                for (int i = touchHistory.length - 1; i > 0; i--) {
                    touchHistory[i] = touchHistory[i - 1];
                }
                touchHistory[0] = GameCanvas.pointerX;

                secondaryTarget -= fingerSpeed;

                // Clamp target
                if (secondaryTarget < 0) {
                    secondaryTarget = 0;
                }
                if (secondaryTarget > secondaryMax) {
                    secondaryTarget = secondaryMax;
                }

                // Dampen offset when out of bounds
                if (secondaryPos < 0 || secondaryPos > secondaryMax) {
                    fingerSpeed /= 2;
                }

                secondaryPos -= fingerSpeed;
            }
        }

        // Handle release — tap, picked item or throw
        boolean snapped = false;
        if (GameCanvas.pointerReleased && isTouching) {
            int delta = GameCanvas.pointerX - touchHistory[0];
            GameCanvas.pointerReleased = false;

            if (MathUtil.abs(delta) < 20
                    && MathUtil.abs(GameCanvas.pointerX - lastSnapY) < 20
                    && !flinging) {
                // Treat as tap — pick the touched item
                flingVelocity = 0;
                // Freezes the scroll where it is so the picked index matches what is on screen.
                secondaryTarget = secondaryPos;
                lastSnapY = -1000;
                touchFocusedItem = (secondaryTarget + GameCanvas.pointerX - viewX) / itemSize;
                idleFrames = 0;
                snapped = true;
            } else if (touchFocusedItem != -1 && idleFrames > 5) {
                idleFrames = 0;
                snapped = true;
            } else if (touchFocusedItem == -1 && !flinging) {
                if (secondaryPos < 0) {
                    secondaryTarget = 0;
                } else if (secondaryPos > secondaryMax) {
                    secondaryTarget = secondaryMax;
                } else {
                    // Throw from the last three frames of movement, clamped the same way as the
                    // vertical case.
                    int throwSpeed = 0;
                    throwSpeed += GameCanvas.pointerX - touchHistory[0];
                    throwSpeed += touchHistory[0] - touchHistory[1];
                    throwSpeed += touchHistory[1] - touchHistory[2];

                    if (throwSpeed > 10) {
                        throwSpeed = 10;
                    } else if (throwSpeed < -10) {
                        throwSpeed = -10;
                    } else {
                        throwSpeed = 0;
                    }
                    flingVelocity = -throwSpeed * 100;
                }
            }

            isTouching = false;
            idleFrames = 0;
            GameCanvas.pointerReleased = false;
        }

        ScrollResult result = new ScrollResult();
        result.targetIndex = touchFocusedItem;
        result.snapped = snapped;
        result.dragging = isTouching;
        return result;
    }

    // -----------------------------------------------------------------------
    // Momentum & deceleration
    // -----------------------------------------------------------------------

    /** Step momentum physics and interpolate towards target position. */
    public final void stepMomentum() {
        // Apply fling momentum
        if (flingVelocity != 0 && !isTouching) {
            if (vertical) {
                // flingVelocity is in hundredths, so 1000 moves the target 10 px per frame.
                primaryTarget += flingVelocity / 100;

                if (primaryTarget < 0) {
                    primaryTarget = 0;
                } else if (primaryTarget > primaryMax) {
                    primaryTarget = primaryMax;
                } else {
                    // Inside the range the position follows the target directly; at an edge only
                    // the target stops and easing takes over.
                    primaryPos = primaryTarget;
                }
            } else {
                secondaryTarget += flingVelocity / 100;

                if (secondaryTarget < 0) {
                    secondaryTarget = 0;
                } else if (secondaryTarget > secondaryMax) {
                    secondaryTarget = secondaryMax;
                } else {
                    secondaryPos = secondaryTarget;
                }
            }

            // Decay fling velocity
            flingVelocity = flingVelocity * 9 / 10;
            if (flingVelocity < 100 && flingVelocity > -100) {
                flingVelocity = 0;
            }
        }
        // Ease towards the target, keeping the fractional remainder
        if (secondaryPos != secondaryTarget && !isTouching) {
            // Eases with 4 fractional bits: the position moves a quarter of the distance per
            // frame, and the low 4 bits keep the fraction for the next frame.
            secondaryAccel = secondaryTarget - secondaryPos << 2;
            secondaryVelocity += secondaryAccel;
            secondaryPos += secondaryVelocity >> 4;
            secondaryVelocity &= 0xf;
        }


        if (primaryPos != primaryTarget && !isTouching) {
            primaryAccel = primaryTarget - primaryPos << 2;
            primaryVelocity += primaryAccel;
            primaryPos += primaryVelocity >> 4;
            primaryVelocity &= 0xf;
        }

    }

    // -----------------------------------------------------------------------
    // Layout configuration
    // -----------------------------------------------------------------------

    /**
     * Configure scrolling layout.
     * @param itemCount Number of scrollable items.
     */
    public final void configure(int itemCount, int itemSize, int viewX, int viewY,
                                 int viewWidth, int viewHeight, boolean vertical, int columns) {
        this.viewX = viewX;
        this.viewY = viewY;
        this.itemSize = itemSize;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.vertical = vertical;
        this.columns = columns;

        if (vertical) {
            // Only the axis being scrolled gets a new maximum; the other keeps its old value, and
            // both are clamped to at least 0.
            int rows = columns > 1 ? (itemCount + columns - 1) / columns : itemCount;
            primaryMax = rows * itemSize - viewHeight;
        } else {
            secondaryMax = itemCount * itemSize - viewWidth;
        }

        if (primaryMax < 0) primaryMax = 0;
        if (secondaryMax < 0) secondaryMax = 0;
    }

    /**
     * Set the scroll target so that an item starting at the given offset is centered.
     * @param index Offset of the item in pixels.
     */
    public final void centerOn(int index) {
        if (vertical) {
            // index is a pixel offset, not an item number; the target is clamped to the scroll
            // range, so items at the ends cannot be centred.
            primaryTarget = index - (viewHeight - itemSize) / 2;
            if (primaryTarget < 0) primaryTarget = 0;
            if (primaryTarget > primaryMax) primaryTarget = primaryMax;
        } else {
            secondaryTarget = index - (viewWidth - itemSize) / 2;
            if (secondaryTarget < 0) secondaryTarget = 0;
            if (secondaryTarget > secondaryMax) secondaryTarget = secondaryMax;
        }
    }
}
