/*
 * Per-frame outcome of Scroller.step: picked item index, release-selection flag and drag state.
 */
package app.scroll;

// Value object returned by Scroller.step().
public final class ScrollResult
{
    public int index;
    public boolean snapRequested;
    public boolean dragging;
    
    public ScrollResult() {
        this.index = -1;
        this.snapRequested = false;
    }
}
