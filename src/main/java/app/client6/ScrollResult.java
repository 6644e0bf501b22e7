/*
 * Carries one Scroller.update outcome: selected index, selection flag, drag state.
 */
package app.client6;

public final class ScrollResult {
	public int targetIndex = -1;
	public boolean snapped = false;
	public boolean dragging;
}
