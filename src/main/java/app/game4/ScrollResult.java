/*
 * Result of one update: selected index, new-selection flag, drag state.
 */
package app.game4;

public final class ScrollResult
{
	public int     index      = -1;
	public boolean changed  =  false;
	public boolean dragging;

	public ScrollResult()
	{
	}
}
