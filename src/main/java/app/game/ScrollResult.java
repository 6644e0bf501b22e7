/*
 * Carries one update() call's outcome: picked index, release pick flag and drag state.
 */
package app.game;

public final class ScrollResult {
    public int snapIndex = -1;
    public boolean snapped = false;
    public boolean dragging;
}
