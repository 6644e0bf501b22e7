package app.client;

/**
 * Result of ScrollPhysics.update() — contains current snap position and state.
 */
public final class ScrollUpdate {
    public boolean isDragging;
    public int snapIndex = -1;
    public boolean snapped = false;

    public ScrollUpdate() {
        // Defaults: snapIndex=-1, snapped=false
    }
}
