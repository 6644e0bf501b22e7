/*
 * Holds one Scroller.update outcome: the picked cell (-1 if none), completion and drag flags.
 */
package app.client3;

public final class ScrollResult {
	public int snapIndex = -1;

	public boolean moved = false;

	public boolean dragging;
}
