/*
 * Carries one Scroller.update outcome: the selected tile index (-1 for none), whether a selection
 * completed, and the drag state.
 */
package app.scroll2;

public final class ScrollResult
{
	public int targetIndex = -1;
	public boolean snapped = false;
	public boolean dragging;
}
