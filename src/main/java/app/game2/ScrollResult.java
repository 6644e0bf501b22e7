/*
 * Outcome of one ScrollController.update call; snapIndex -1 means no item.
 */
package app.game2;

public final class ScrollResult {
    public int snapIndex;
    public boolean snapped;
    public boolean dragging;

    public ScrollResult() {
        this.snapIndex = -1;
        this.snapped = false;
    }
}
