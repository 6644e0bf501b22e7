/*
 * Scrolls a list or grid of equal-sized cells along one axis, driven by pointer input. configure
 * sets the viewport, cell size and scroll limits. Each frame, update reads the pointer state in
 * MainDisplay to drag, detect a tap or long press on a cell, or start a fling. animate then
 * applies the fling and eases the shown offset toward the target. clipToView and clipAt prepare a
 * GraphicsContext with a clip and the negated current offset, and update clears
 * MainDisplay.pointerReleased once it has handled a release.
 */
package app.game4;

public final class ScrollController
{
    /**
     * The offset the view eases toward; update, animate and centerOn keep it within 0..maxX or
     * 0..maxY.
     */
    private int targetX;
    private int targetY;
    /**
     * The offset actually drawn. While dragging it can pass the limits, and animate pulls it back
     * toward the target.
     */
    public int  curX;
    public int  curY;
    
	/**
	 * Each frame this is set to four times the gap, in sixteenths of a pixel, and added to fracX
	 * or fracY; the low four bits keep the remainder.
	 */
	private int velocityX;
	private int velocityY;
	private int fracX;
	private int fracY;
	
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	
	/**
	 * Content length minus viewport length, never below 0.
	 */
	private int maxX;
	private int maxY;
	
	public static ScrollController instance;

	/**
	 * Frames counted while the pointer is held; more than 5 with the pointer still at its press
	 * position selects a cell.
	 */
	private int idleFrames;
	/**
	 * Pointer coordinate at the press. It is set to -1000 once a selection fires, so the
	 * long-press and tap checks stop matching.
	 */
	private int lastPos;
	/**
	 * The last three pointer samples, newest first, used for per-frame drag deltas and fling
	 * speed.
	 */
	private int history[] = new int[3];
	
	private boolean dragging;
	/**
	 * True when the press landed during a fling; such a press only stops the fling and selects
	 * nothing.
	 */
	private boolean wasMoving;
	
	/**
	 * Fling speed in pixels per frame, times 100.
	 */
	private int momentum;
	private int focusIndex;
	public int cellSize;
	/**
	 * Above 1, vertical mode picks the cell as row * columns + col.
	 */
	private int columns;
    private boolean vertical = true;

    static
    {
        Static.regClass(57);
        cinitclone();
    }



	/**
	 * Leaves viewX, viewY, cellSize, momentum and drag state unchanged; the limits stay 0 until
	 * configure runs again.
	 */
	public final void reset()
	{
		curX = curY      = targetX   = targetY = 0;
		fracX = fracY    = velocityX = velocityY = 0;
		viewWidth = viewHeight = maxX = maxY = 0;
	}


	/**
	 * The clip is one pixel shorter than the view. The translation is moved by the negation of its
	 * current offsets and then by minus the current scroll offset.
	 */
	public final void clipToView(GraphicsContext g)
	{
		g.setClip(viewX, viewY, viewWidth, viewHeight - 1);
		g.translate((-g.getTranslateX()), (-g.getTranslateY()));
		g.translate((-curX), (-curY));
	}


	public final void clipAt(GraphicsContext g, int clipX, int clipY, int clipW, int clipH)
	{
		g.setClip(clipX, clipY, clipW, clipH - 1);
		g.translate((-g.getTranslateX()), (-g.getTranslateY()));
		g.translate((-curX), (-curY));
	}


	// Handles pointer dragging, taps and flings; returns the tapped item index and drag state
	public final ScrollResult update()
	{
        final int x = viewX;
        final int y = viewY;
        final int w = viewWidth;
        final int h = viewHeight;
		if(vertical)
        {
            if(MainDisplay.pointerDown)
            {
                // A press starts a drag only inside the viewport. Filling history with the press
                // position makes the first delta 0.
                if(!dragging && MainDisplay.isPointerIn(x, y, w, h))
                {
                    for(int i = 0; i < history.length; ++i)
                        history[i] = MainDisplay.pointerY;

                    lastPos = MainDisplay.pointerY;
                    dragging = true;
                    focusIndex = -1;
                    wasMoving = momentum != 0;
                    momentum = 0;
                } else
                if(dragging)
                {
                    idleFrames++;
                    // Long press. For example, with targetY 100, pointer 150, viewY 50 and
                    // cellSize 40, the cell is (100 + 100) / 40 = 5.
                    if(idleFrames > 5 && lastPos == MainDisplay.pointerY && !wasMoving)
                    {
                        lastPos = -1000;
                        if(columns > 1)
                        {
                            int row = (targetY + MainDisplay.pointerY - y) / cellSize;
                            int col = (targetX + MainDisplay.pointerX - x) / cellSize;
                            focusIndex = row * columns + col;
                        } else
                        {
                            focusIndex = (targetY + MainDisplay.pointerY - y) / cellSize;
                        }
                    }
                    // Movement since the last frame; any movement cancels a pending selection.
                    int boz = MainDisplay.pointerY - history[0];
                    if(boz != 0 && focusIndex != -1)
                        focusIndex = -1;
                    for(int i = history.length - 1; i > 0; i--)
                        history[i] = history[i - 1];

                    history[0] = MainDisplay.pointerY;
                    // The target is clamped, but the current offset follows the finger past the
                    // limits at half speed; e.g. a 10-pixel move beyond the top shifts curY by 5.
                    targetY -= boz;
                    if(targetY < 0)
                        targetY = 0;
                    if(targetY > maxY)
                        targetY = maxY;
                    if(curY < 0 || curY > maxY)
                        boz /= 2;
                    curY -= boz;
                }
            }
            boolean neww_focus_index = false;
            if(MainDisplay.pointerReleased && dragging)
            {
                int amt = MainDisplay.pointerY - history[0];
                MainDisplay.pointerReleased = false;
                // Tap: under 20 pixels both over the last frame and from the press. Setting
                // targetY = curY stops the easing at the current spot.
                if(MathUtil.abs(amt) < 20 && MathUtil.abs(MainDisplay.pointerY - lastPos) < 20 && !wasMoving)
                {
                    momentum = 0;
                    targetY = curY;
                    lastPos = -1000;
                    if(columns > 1)
                    {
                        int row = (targetY + MainDisplay.pointerY - y) / cellSize;
                        int col = (targetX + MainDisplay.pointerX - x) / cellSize;
                        focusIndex = row * columns + col;
                    } else
                    {
                        focusIndex = (targetY + MainDisplay.pointerY - y) / cellSize;
                    }
                    idleFrames = 0;
                    neww_focus_index = true;
                } else
                if(focusIndex != -1 && idleFrames > 5)
                {
                    // A long press chosen during the drag is reported when the pointer is
                    // released.
                    idleFrames = 0;
                    neww_focus_index = true;
                } else
                if(focusIndex == -1 && !wasMoving)
                {
                    // Released past a limit: the target snaps back to that limit instead of
                    // flinging.
                    if(curY < 0)
                        targetY = 0;
                    else
                    if(curY > maxY)
                        targetY = maxY;
                    else
                    {
                        // Adds up the last three deltas, which is the move over three frames.
                        // Anything within ±10 gives no fling, and larger values are capped at ±10;
                        // e.g. -30 yields momentum 1000, which scrolls forward 10 pixels per
                        // frame.
                        int momentum = MainDisplay.pointerY - history[0] + (history[0] - history[1]) + (history[1] - history[2]);
                        if(momentum > 10)
                            momentum = 10;
                        else
                        if(momentum < -10)
                            momentum = -10;
                        else
                            momentum = 0;
                        this.momentum = -momentum * 100;
                    }
                }
                dragging = false;
                idleFrames = 0;
                MainDisplay.pointerReleased = false;
            }
            // A new result is made on each call; changed is true only in the frame a selection is
            // reported.
            ScrollResult scrollreturn = new ScrollResult();
            {
                scrollreturn.index = focusIndex;
                scrollreturn.changed = neww_focus_index;
                scrollreturn.dragging = dragging;
            }
            return scrollreturn;
        }   
        else
        {
            // Horizontal mode mirrors the vertical one on X, and picks cells by X alone, without
            // using columns.
            if(MainDisplay.pointerDown)
            {
                if(!dragging && MainDisplay.isPointerIn(x, y, w, h))
                {
                    for(int i = 0; i < history.length; ++i)
                        history[i] = MainDisplay.pointerX;

                    lastPos = MainDisplay.pointerX;
                    dragging = true;
                    focusIndex = -1;
                    wasMoving = momentum != 0;
                    momentum = 0;
                } else
                if(dragging)
                {
                    idleFrames++;
                    if(idleFrames > 5 && lastPos == MainDisplay.pointerX && !wasMoving)
                    {
                        lastPos = -1000;
                        focusIndex = (targetX + MainDisplay.pointerX - x) / cellSize;
                    }
                    int boz = MainDisplay.pointerX - history[0];
                    if(boz != 0 && focusIndex != -1)
                        focusIndex = -1;
                    for(int i = history.length - 1; i > 0; i--)
                        history[i] = history[i - 1];

                    history[0] = MainDisplay.pointerX;
                    targetX -= boz;
                    if(targetX < 0)
                        targetX = 0;
                    if(targetX > maxX)
                        targetX = maxX;
                    if(curX < 0 || curX > maxX)
                        boz /= 2;
                    curX -= boz;
                }
            }
            boolean neww_focus_index = false;
            if(MainDisplay.pointerReleased && dragging)
            {
                int amt = MainDisplay.pointerX - history[0];
                MainDisplay.pointerReleased = false;
                if(MathUtil.abs(amt) < 20 && MathUtil.abs(MainDisplay.pointerX - lastPos) < 20 && !wasMoving)
                {
                    momentum = 0;
                    targetX = curX;
                    lastPos = -1000;
                    focusIndex = (targetX + MainDisplay.pointerX - x) / cellSize;
                    idleFrames = 0;
                    neww_focus_index = true;
                } else
                if(focusIndex != -1 && idleFrames > 5)
                {
                    idleFrames = 0;
                    neww_focus_index = true;
                } else
                if(focusIndex == -1 && !wasMoving)
                {
                    if(curX < 0)
                        targetX = 0;
                    else
                    if(curX > maxX)
                        targetX = maxX;
                    else
                    {
                        int momentum = MainDisplay.pointerX - history[0] + (history[0] - history[1]) + (history[1] - history[2]);
                        if(momentum > 10)
                            momentum = 10;
                        else
                        if(momentum < -10)
                            momentum = -10;
                        else
                            momentum = 0;
                        this.momentum = -momentum * 100;
                    }
                }
                dragging = false;
                idleFrames = 0;
                MainDisplay.pointerReleased = false;
            }
            ScrollResult scrollreturn = new ScrollResult();
            {
                scrollreturn.index = focusIndex;
                scrollreturn.changed = neww_focus_index;
                scrollreturn.dragging = dragging;
            }
            return scrollreturn;
        }
    }
	


	public final void animate()
	{
		// Moves the target by momentum / 100. If it hits a limit, it is clamped and the current
		// offset eases there; otherwise the current offset jumps along with it.
		if (momentum != 0 && !dragging)
		{
			if (vertical)
			{
				targetY += momentum / 100;

				if (targetY < 0)
				{
					targetY = 0;
				}
				else if (targetY > maxY)
				{
					targetY = maxY;
				}
				else
				{
					curY = targetY;
				}
			}
			else
			{
				targetX += momentum / 100;

				if (targetX < 0)
				{
					targetX = 0;
				}
				else if (targetX > maxX)
				{
					targetX = maxX;
				}
				else
				{
					curX = targetX;
				}
			}

			
			// Loses a tenth per frame (1000, 900, 810, ...) and drops to 0 once it is under 100 in
			// size.
			momentum = momentum * 9 / 10;

			if ((momentum < 100) && (momentum > -100))
			{
				momentum = 0;
			}
		}

		// Ease the current position towards the target in 1/16 fixed-point steps
		if ((curX != targetX) && !dragging)
		{
			// Each frame closes a quarter of the gap; e.g. a 40-pixel gap gives 160 sixteenths, so
			// cur moves 10. Leftover sixteenths stay in frac, so a 1-pixel gap closes after four
			// frames.
			velocityX = (targetX - curX) << 2;
			fracX     += velocityX;
			curX      += (fracX >> 4);
			fracX     &= 0xf;
		}

		if ((curY != targetY) && !dragging)
		{
			velocityY = (targetY - curY) << 2;
			fracY     += velocityY;
			curY      += (fracY >> 4);
			fracY     &= 0xf;
		}
	}


	/**
	 * Must run before update. Only the chosen axis's limit is recomputed; e.g. 10 items of 40 in a
	 * 200-pixel view give maxY 200. The current and target offsets are not changed.
	 */
	public final void configure(int totalItems, int itemSize, int x, int y, int w, int h, boolean vertical, int cols)
	{
		viewX    = x;
		viewY    = y;
		cellSize = itemSize;
		viewWidth   = w;
		viewHeight  = h;
		this.vertical = vertical;
		columns  = cols;

		if (vertical)
		{
			maxY = (totalItems * itemSize) - h;
		}
		else
		{
			maxX = (totalItems * itemSize) - w;
		}

		if (maxY < 0)
		{
			maxY = 0;
		}

		if (maxX < 0)
		{
			maxX = 0;
		}
	}


	/**
	 * The argument is used as a pixel offset. The target is set so a cell starting there sits in
	 * the middle of the viewport, then clamped; e.g. 400 in a 200-pixel view with 40-pixel cells
	 * gives 320.
	 */
	public final void centerOn(int selectedIndex)
	{
		if (vertical)
		{
			targetY = selectedIndex - ((viewHeight - cellSize) / 2);

			if (targetY < 0)
			{
				targetY = 0;
			}

			if (targetY > maxY)
			{
				targetY = maxY;
			}
		}
		else
		{
			targetX = selectedIndex - ((viewWidth - cellSize) / 2);

			if (targetX < 0)
			{
				targetX = 0;
			}

			if (targetX > maxX)
			{
				targetX = maxX;
			}
		}
	}


   

    /**
     * Drops the shared instance reference; clears does the same.
     */
    public static void releaseInstance()
    {
        instance = null;
        return;
    }

    
    public static void prepareStatics()
    {

    }

    public static void cinitclone()
    {
        ModuleRegistry.register(59);
        prepareStatics();
    }
    
    public static void clears()
    {
        instance  = null;
        
       
    }
}
