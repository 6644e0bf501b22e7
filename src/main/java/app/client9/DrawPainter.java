/*
 * Draws a dark filled panel with a one-pixel gold border, or the border alone over what is already
 * drawn.
 */
package app.client9;

/**
 * Panels and boxes of the screens.
 */
public final class DrawPainter {
    public static int highlightColor = 0x2f6fb0;

    public static void paintFrame(int x, int y, int width, int height, Graphics g) {
        g.setColor(0x3a2a1a);
        g.fillRect(x, y, width, height);
        paintBox(x, y, width, height, g);
    }

    public static void paintBox(int x, int y, int width, int height, Graphics g) {
        g.setColor(0xd8b060);
        // Each size is less one because drawRect covers one pixel more than it.
        g.target.drawRect(x, y, width - 1, height - 1);
    }
}
