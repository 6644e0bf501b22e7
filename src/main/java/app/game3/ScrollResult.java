package app.game3;

/**
 * Per-frame outcome of ScrollController.updateScroll.
 */
public final class ScrollResult {
    /**
     * True while the press that began in the region is held.
     */
    public boolean dragging;
    /**
     * The index of the chosen item (grid cell, row or column), or -1 if none.
     */
    public int selectedIndex = -1;
    /**
     * True if an item was chosen when the pointer was released.
     */
    public boolean selected = false;
}
