package app.client9;

/**
 * charPartOffsets[pose][part] = {part index in the frame, x offset, height above the feet}
 * for the head, body and legs of the character preview.
 */
public final class Constants {
    /**
     * Only one pose, so 0 is the only valid pose index.
     */
    public static final int[][][] charPartOffsets = {
        {{0, 0, 40}, {0, 0, 24}, {0, 0, 8}}
    };
}
