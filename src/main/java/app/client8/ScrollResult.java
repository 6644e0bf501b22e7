package app.client8;

/**
 * Result of a scroll update operation
 */
public final class ScrollResult {
    public int snapIndex;
    public boolean snapped;
    public boolean touching;
    
    public ScrollResult() {
        snapIndex = -1;
        snapped = false;
    }
}
