/*
 * One update's outcome: picked index or -1, the release-pick flag, and the drag state.
 */
package app.game6;

public final class ScrollResult {
   public boolean dragging;
   public int target = -1;
   public boolean changed = false;
}
