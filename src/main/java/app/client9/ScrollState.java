/*
 * Result of one ScrollController.update: chosen cell, selection flag, drag flag.
 */
package app.client9;

public final class ScrollState {
    public boolean isDragging;
    public int targetIndex = -1;
    public boolean snapped = false;

    public ScrollState() {
    }
}
