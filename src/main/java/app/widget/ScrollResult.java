/*
 * Outcome of one ScrollPhysics.update: selected index or -1, selection flag, drag state.
 */
package app.widget;

public final class ScrollResult {
	public int snapIndex;
	public boolean changed;
	public boolean dragging;

	public ScrollResult() {
		this.snapIndex = -1;
		this.changed = false;
	}
}
