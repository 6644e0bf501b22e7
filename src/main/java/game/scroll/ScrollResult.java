package game.scroll;

// Result of scroll step
public final class ScrollResult {
    /**
     * -1 means no slot. The index can exceed the item count when tapping past the last item.
     */
    public int targetSlot = -1;     // Tapped slot (-1 if none)
    public boolean snapped = false; // Did user tap to select?
    public boolean dragging;        // Still dragging?
}
