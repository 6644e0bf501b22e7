package app.client9;

/**
 * A sprite frame: the images it is drawn from.
 */
public final class ResourceFrame {
    /**
     * The array is held, not copied, so changing it changes the frame.
     */
    public FramePart[] parts;

    public ResourceFrame(FramePart[] parts) {
        this.parts = parts;
    }
}
