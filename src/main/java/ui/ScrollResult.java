/*
 * Per-frame outcome of ScrollController.update: picked index or −1, selection flag, drag state.
 */
package ui;

public final class ScrollResult {
	public boolean dragging;
	public int targetIndex = -1;
	public boolean changed = false;
}
