/*
 * Carries one frame's onFrame outcome: selected index or -1, completion, drag state.
 */
package app.ui;

public final class ScrollResult {
    public boolean dragging;
    public int targetIndex = -1;
    public boolean snapped = false;

    public ScrollResult() {
    }
}
