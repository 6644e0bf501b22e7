package app.client9;

/**
 * One image of a sprite frame and its offset from the frame's point.
 */
public final class FramePart {
    public int imageId;
    public int dx;
    public int dy;

    /**
     * dx and dy move the image from the frame's point; the frames built in Layout use 0, 0.
     */
    public FramePart(int imageId, int dx, int dy) {
        this.imageId = imageId;
        this.dx = dx;
        this.dy = dy;
    }
}
