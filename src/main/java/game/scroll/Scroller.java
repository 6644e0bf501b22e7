/*
 * Drag, fling and tap handling for one region of equal-sized items scrolling along a single axis.
 * Each frame step reads the shared pointer state in PointerState and moves the target and drawn
 * offsets while dragging. On release it either reports a tapped or held slot or starts a fling,
 * and animate then carries the fling and eases the view toward the target. scrollX/scrollY is the
 * target, kept in [0, max]; viewX/viewY is what paint draws, which can overshoot and springs back.
 * Slot lookup divides by itemSize, so configure must run before a tap or hold resolves.
 */
package game.scroll;

public final class Scroller {
    
    /**
     * Screen rectangle that accepts touches and that paint clips to; its x and y also anchor slot
     * lookup.
     */
    public int regionX;
    public int regionY;
    public int regionW;
    public int regionH;
    
    /**
     * Length of one item along the scroll axis, also the column width in grid mode, and the
     * divisor for slot lookup.
     */
    public int itemSize;
    
    /**
     * Furthest target offset: item count times itemSize minus the visible length, never below 0.
     */
    private int maxScrollX;
    private int maxScrollY;
    
    /**
     * Static slot, only cleared here.
     */
    public static Scroller instance;
    
    /**
     * Offset the content is drawn at; it follows the finger while dragging, can pass the bounds,
     * and otherwise eases toward scrollX/scrollY.
     */
    public int viewX;
    public int viewY;
    
    /**
     * Target offset, clamped to 0 through the max by dragging, flinging and centerOn.
     */
    private int scrollX;
    private int scrollY;
    
    /**
     * Spring accumulators in sixteenths of a pixel; only the leftover fraction survives each
     * frame.
     */
    private int velocityX;
    private int velocityY;
    
    /**
     * Last spring force, four times the remaining gap.
     */
    private int forceX;
    private int forceY;
    
    /**
     * Pointer coordinate on the active axis when the drag began (Y in vertical mode); set to -1000
     * once a hold or tap resolves, which stops further hold detection and fails the tap distance
     * test.
     */
    private int anchorX;
    /**
     * Fling speed in hundredths of a pixel per frame; a finger moving down or right yields a
     * negative value.
     */
    private int flingVelocity;
    
    /**
     * Last three pointer positions on the scroll axis, newest first, used for the frame delta and
     * the release flick.
     */
    private int[] pointerHistory = new int[3];
    
    private boolean dragging;
    /**
     * True when a fling was still running as the touch began; that touch then only stops the fling
     * and never selects a slot.
     */
    private boolean wasFlinging;
    
    /**
     * Slot picked by tap or hold, -1 for none; it persists across frames until a new drag starts
     * or the finger moves.
     */
    private int targetSlot;
    /**
     * Frames the pointer has stayed down in this drag, moving or not; more than 5 allows a hold.
     */
    private int idleFrames;
    
    private boolean vertical;
    /**
     * Items per row; above 1, vertical slot lookup adds a column index.
     */
    private int columns;
    
    static {
        // Registers the class on load, then runs cinitclone.
        Static.regClass(57);
        cinitclone();
    }
    
    public Scroller() {
        // Vertical until configure sets otherwise.
        vertical = true;
    }
    
    /**
     * Zeroes offsets, spring state, bounds and region size; fling speed, drag state, item size and
     * columns are left as they are.
     */
    public final void reset() {
        scrollX = 0;
        scrollY = 0;
        
        viewX = 0;
        viewY = 0;
        
        velocityX = 0;
        velocityY = 0;
        
        forceX = 0;
        forceY = 0;
        
        maxScrollX = 0;
        maxScrollY = 0;
        
        regionW = 0;
        regionH = 0;
    }
    
    public final void paintAt(Graphics g, int x, int y, int w, int h) {
        // Clips to the given box minus its bottom row, then clears the translation and shifts by
        // the negative view so items drawn at content coordinates appear scrolled.
        g.setClip(x, y, w, h - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-viewX, -viewY);
    }
    
    public final void paint(Graphics g) {
        // Same as paintAt, using the configured region.
        g.setClip(regionX, regionY, regionW, regionH - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-viewX, -viewY);
    }
    
    // Handle touch/drag input
    public final ScrollResult step() {
        // The two branches mirror each other; only the vertical one supports a multi-column grid.
        if (vertical) {
            // Vertical mode
            boolean isSnapped = false;
            int x = regionX;
            int y = regionY;
            int w = regionW;
            int h = regionH;
            
            // Check if touch started in region
            if (PointerState.pointerDown && !dragging && 
                PointerState.isPointerIn(x, y, w, h)) {
                
                // Start drag
                for (int i = 0; i < pointerHistory.length; i++) {
                    // Seeding all history with the current position makes the first frame delta
                    // and the flick sum start at zero.
                    pointerHistory[i] = PointerState.pointerY;
                }
                
                anchorX = PointerState.pointerY;
                dragging = true;
                targetSlot = -1;
                // Touching during a fling stops it at once and marks this touch so it cannot
                // select.
                wasFlinging = flingVelocity != 0;
                flingVelocity = 0;
                
            } else if (PointerState.pointerDown && dragging) {
                // Continue drag
                idleFrames++;
                
                // Detect hold (long press)
                if (idleFrames > 5 && anchorX == PointerState.pointerY && !wasFlinging) {
                    // A hold needs more than 5 frames down with the pointer exactly at its start;
                    // the -1000 anchor keeps it from firing again.
                    anchorX = -1000;
                    
                    // Calculate target slot
                    if (columns > 1) {
                        // Grid layout
                        int row = (scrollY + PointerState.pointerY - y) / itemSize;
                        int col = (scrollX + PointerState.pointerX - x) / itemSize;
                        // Slot from content position: with itemSize 40, regionY 100, scrollY 80
                        // and pointerY 150 the row is (80 + 50) / 40 = 3; with 4 columns and a
                        // pointer 90 px right of regionX at scrollX 0 the column is 2, giving slot
                        // 14.
                        targetSlot = row * columns + col;
                    } else {
                        // Single column
                        targetSlot = (scrollY + PointerState.pointerY - y) / itemSize;
                    }
                }
                
                // Motion since last frame, read before the history shifts; any motion drops a slot
                // picked by a hold.
                int deltaY = PointerState.pointerY - pointerHistory[0];
                
                if (deltaY != 0 && targetSlot != -1) {
                    targetSlot = -1;
                }
                
                // Update history
                for (int i = pointerHistory.length - 1; i > 0; i--) {
                    pointerHistory[i] = pointerHistory[i - 1];
                }
                pointerHistory[0] = PointerState.pointerY;
                
                // Scroll
                this.scrollY -= deltaY;
                
                // Clamp to bounds
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                }
                // The target stays within bounds even while the view is pulled past them.
                if (this.scrollY > maxScrollY) {
                    this.scrollY = maxScrollY;
                }
                
                // Dampen if over-scrolled
                if (viewY < 0 || viewY > maxScrollY) {
                    // Rubber band: once the view is past either end it moves at half the finger
                    // speed, and after release the clamped target pulls it back.
                    deltaY /= 2;
                }
                
                // Apply
                viewY -= deltaY;
            }
            
            // Handle release
            if (PointerState.pointerReleased && dragging) {
                // Last-frame motion at release; the release flag is consumed here so it is handled
                // once.
                int deltaY = PointerState.pointerY - pointerHistory[0];
                PointerState.pointerReleased = false;
            
                // Detect tap (small movement)
            if (MathUtil.abs(deltaY) < 20 && 
                MathUtil.abs(PointerState.pointerY - anchorX) < 20 && 
                !wasFlinging) {
                
                // A tap moves under 20 px in the last frame and from the anchor, outside a fling;
                // the target jumps to the view so the slot matches what is shown, and snapped is
                // reported.
                flingVelocity = 0;
                scrollY = viewY;
                anchorX = -1000;
                
                if (columns > 1) {
                    int row = (scrollY + PointerState.pointerY - y) / itemSize;
                    int col = (scrollX + PointerState.pointerX - x) / itemSize;
                    targetSlot = row * columns + col;
                } else {
                    targetSlot = (scrollY + PointerState.pointerY - y) / itemSize;
                }
                
                idleFrames = 0;
                isSnapped = true;
            } else if (targetSlot != -1 && idleFrames > 5) {
                idleFrames = 0;
                isSnapped = true;
            } else if (targetSlot == -1 && !wasFlinging) {
                // Calculate fling velocity
                if (viewY < 0) {
                    // Released past an end: the target goes to that edge and animate springs the
                    // view back.
                    scrollY = 0;
                } else if (viewY > maxScrollY) {
                    scrollY = maxScrollY;
                } else {
                    // Momentum scrolling
                    deltaY = PointerState.pointerY - pointerHistory[0] + 
                            (pointerHistory[0] - pointerHistory[1]) + 
                            (pointerHistory[1] - pointerHistory[2]);
                    
                    // The three deltas sum to pointer minus the oldest history entry; beyond 10 px
                    // it caps at ±10, and any smaller flick gives no fling.
                    if (deltaY > 10) {
                        deltaY = 10;
                    } else if (deltaY < -10) {
                        deltaY = -10;
                    } else {
                        deltaY = 0;
                    }
                    
                    // Negated so the content keeps the finger's direction: a 25 px downward flick
                    // gives -1000, moving 10 px per frame toward the start.
                    flingVelocity = -deltaY * 100;
                }
            }
            
            // Ends the drag on every release whichever branch ran, so the next press starts a new
            // drag.
            dragging = false;
            idleFrames = 0;
            PointerState.pointerReleased = false;
            }
            
            // Return result
            ScrollResult result = new ScrollResult();
            // A fresh result each call; snapped is true only on the release frame that picked a
            // slot, while targetSlot persists.
            result.targetSlot = targetSlot;
            result.snapped = isSnapped;
            result.dragging = dragging;
            return result;
            
        } else {
            // Horizontal mode
            boolean isSnapped = false;
            // Horizontal mode follows pointerX and counts slots along one row, ignoring columns.
            int x = regionX;
            int y = regionY;
            int w = regionW;
            int h = regionH;
            
            // Check if touch started in region
            if (PointerState.pointerDown && !dragging && 
                PointerState.isPointerIn(x, y, w, h)) {
                
                // Start drag
                for (int i = 0; i < pointerHistory.length; i++) {
                    pointerHistory[i] = PointerState.pointerX;
                }
                
                anchorX = PointerState.pointerX;
                dragging = true;
                targetSlot = -1;
                wasFlinging = flingVelocity != 0;
                flingVelocity = 0;
                
            } else if (PointerState.pointerDown && dragging) {
                // Continue drag
                idleFrames++;
                
                // Detect hold (long press)
                if (idleFrames > 5 && anchorX == PointerState.pointerX && !wasFlinging) {
                    anchorX = -1000;
                    
                    // Calculate target slot (horizontal)
                    targetSlot = (scrollX + PointerState.pointerX - x) / itemSize;
                }
                
                int deltaX = PointerState.pointerX - pointerHistory[0];
                
                if (deltaX != 0 && targetSlot != -1) {
                    targetSlot = -1;
                }
                
                // Update history
                for (int i = pointerHistory.length - 1; i > 0; i--) {
                    pointerHistory[i] = pointerHistory[i - 1];
                }
                pointerHistory[0] = PointerState.pointerX;
                
                // Scroll
                this.scrollX -= deltaX;
                
                // Clamp to bounds
                if (this.scrollX < 0) {
                    this.scrollX = 0;
                }
                if (this.scrollX > maxScrollX) {
                    this.scrollX = maxScrollX;
                }
                
                // Dampen if over-scrolled
                if (viewX < 0 || viewX > maxScrollX) {
                    deltaX /= 2;
                }
                
                // Apply
                viewX -= deltaX;
            }
            
            // Handle release
            if (PointerState.pointerReleased && dragging) {
                int deltaX = PointerState.pointerX - pointerHistory[0];
                PointerState.pointerReleased = false;
                
                // Detect tap
            if (MathUtil.abs(deltaX) < 20 && 
                MathUtil.abs(PointerState.pointerX - anchorX) < 20 && 
                !wasFlinging) {
                
                flingVelocity = 0;
                scrollX = viewX;
                anchorX = -1000;
                
                // Calculate target slot (horizontal)
                targetSlot = (scrollX + PointerState.pointerX - x) / itemSize;
                
                idleFrames = 0;
                isSnapped = true;
            } else if (targetSlot != -1 && idleFrames > 5) {
                idleFrames = 0;
                isSnapped = true;
                } else if (targetSlot == -1 && !wasFlinging) {
                    // Calculate fling velocity
                    if (viewX < 0) {
                        scrollX = 0;
                    } else if (viewX > maxScrollX) {
                        scrollX = maxScrollX;
                    } else {
                        // Momentum scrolling
                        deltaX = PointerState.pointerX - pointerHistory[0] + 
                                (pointerHistory[0] - pointerHistory[1]) + 
                                (pointerHistory[1] - pointerHistory[2]);
                    
                    if (deltaX > 10) {
                        deltaX = 10;
                    } else if (deltaX < -10) {
                        deltaX = -10;
                    } else {
                        deltaX = 0;
                    }
                    
                    // Same capped flick as vertical mode, along X.
                    flingVelocity = -deltaX * 100;
                }
            }
            
            dragging = false;
            idleFrames = 0;
            PointerState.pointerReleased = false;
        }
        
        // Return result
        ScrollResult result = new ScrollResult();
        result.targetSlot = targetSlot;
        result.snapped = isSnapped;
        result.dragging = dragging;
        return result;
    }
    }
    
    // Animate scroll
    public final void animate() {
        // Apply fling velocity
        if (flingVelocity != 0 && !dragging) {
            // The fling moves the target by whole pixels per frame; the view follows directly only
            // inside the bounds, and at an edge the target stays clamped while the spring settles
            // the view.
            if (vertical) {
                scrollY += (flingVelocity / 100);
                
                if (scrollY < 0) {
                    scrollY = 0;
                } else if (scrollY > maxScrollY) {
                    scrollY = maxScrollY;
                } else {
                    viewY = scrollY;
                }
            } else {
            scrollX += (flingVelocity / 100);
            
            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX > maxScrollX) {
                scrollX = maxScrollX;
            } else {
                viewX = scrollX;
            }
            }
            
            // Decay velocity
            flingVelocity = flingVelocity * 9 / 10;
            
            // Stop at threshold
            if (flingVelocity < 100 && flingVelocity > -100) {
                // Decays by a tenth each frame and stops under 100: a 1000 fling lasts 22 frames
                // and moves 81 px if not clamped.
                flingVelocity = 0;
            }
        }
        
        // Spring physics
        if (viewX != scrollX && !dragging) {
            // Each frame moves the view by about a quarter of the gap: 40 px away gives force 160
            // and a 10 px step.
            forceX = (scrollX - viewX) << 2;
            velocityX += forceX;
            viewX += velocityX >> 4;
            // Masking keeps only the leftover sixteenths, so no momentum builds while small gaps
            // still close as fractions accumulate.
            velocityX &= 0xF;
        }
        
        if (viewY != scrollY && !dragging) {
            forceY = (scrollY - viewY) << 2;
            velocityY += forceY;
            viewY += velocityY >> 4;
            velocityY &= 0xF;
        }
    }
    
    // Configure scroller
    public final void configure(int itemCount, int itemWidth, int startX, int startY, 
                            int areaW, int areaH, boolean isVertical, int cols) {
        // Only the active axis's max is recomputed and the other keeps its previous value; 10
        // items of 40 px in a 150 px tall region give maxScrollY 250, and fewer items than fit
        // give 0.
        regionX = startX;
        regionY = startY;
        itemSize = itemWidth;
        regionW = areaW;
        regionH = areaH;
        vertical = isVertical;
        columns = cols;
        
        if (isVertical) {
            maxScrollY = itemCount * itemWidth - areaH;
        } else {
            maxScrollX = itemCount * itemWidth - areaW;
        }
        
        if (maxScrollY < 0) {
            maxScrollY = 0;
        }
        if (maxScrollX < 0) {
            maxScrollX = 0;
        }
        }
    
    // Jump to position
    public final void centerOn(int position) {
        // Sets the target so the item at pixel offset position sits mid-region: regionH 150,
        // itemSize 40, position 200 gives 200 - 55 = 145; only the target moves, and animate eases
        // the view there.
        if (vertical) {
            scrollY = position - (regionH - itemSize) / 2;
            
            if (scrollY < 0) {
                scrollY = 0;
            }
            if (scrollY > maxScrollY) {
                scrollY = maxScrollY;
            }
        } else {
            scrollX = position - (regionW - itemSize) / 2;
            
            if (scrollX < 0) {
                scrollX = 0;
            }
            if (scrollX > maxScrollX) {
                scrollX = maxScrollX;
            }
        }
    }
    
    public static void initStatics() {
    }
    
    public static void releaseStatics() {
        // Drops the shared instance; clears does the same.
        instance = null;
    }
    
    public static void cinitclone() {
        // Runs from the static initializer: reports entry to ClassInit, then runs initStatics.
        ClassInit.enter(59);
        initStatics();
    }
    
    public static void clears() {
        instance = null;
    }
}
