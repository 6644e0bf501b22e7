/*
 * Holds one frame's scroll outcome: selected index (-1 for none), tap flag, drag flag.
 */
package app.client2;

public final class ScrollResult {
    public int targetIndex;
    public boolean snapped;
    public boolean dragging;

    public ScrollResult() {
        this.targetIndex = -1;
        this.snapped = false;
    }
}
