/*
 * Outcome of one ScrollController.update call; targetIndex -1 means no selection.
 */
package app.client5;

public final class ScrollResult {

    public int targetIndex = -1;
    public boolean changed = false;
    public boolean dragging;
}
