/*
 * Per-frame result of ScrollController.update: chosen cell, selection flag, drag state.
 */
package app.client4;

public final class ScrollResult {
   public boolean isDragging;
   public int snapTarget = -1;
   public boolean snapped = false;
}
