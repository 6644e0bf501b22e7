/*
 * Per-frame scroll outcome: picked item or -1, selection confirmed, drag active.
 */
package app;

public final class ScrollResult {
    public int selectedIndex = -1;
    public boolean snapped = false;
    public boolean dragging;
}
