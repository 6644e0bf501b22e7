package app.engine;

/**
 * Result from Scroller.updateScroll() containing touch event info.
 */
public final class ScrollResult {
    /**
     * Item index from the last pick; -1 if none.
     */
    public int targetIndex = -1;  // -1 if no item targeted
    /**
     * True only on the update that handled the pick.
     */
    public boolean snapped = false;  // True if the release picked an item
    public boolean dragging = false;  // True if still dragging
}
