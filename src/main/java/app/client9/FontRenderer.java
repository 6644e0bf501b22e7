/*
 * Draws text in one small system font and a fixed colour, mapping an align code to an lcdui
 * anchor.
 */
package app.client9;

import javax.microedition.lcdui.Font;

/**
 * A font and its colour; align is 0 left, 1 right, 2 centre of x.
 */
public final class FontRenderer {
    public static FontRenderer labelFont = new FontRenderer(0xffffff);
    public static FontRenderer buttonFont = new FontRenderer(0x000000);

    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int color;

    public FontRenderer(int color) {
        this.color = color;
    }

    /**
     * y is always the top of the text, since TOP is added to every anchor. With align 2 the text's
     * centre falls on x, and with align 1 its right edge does.
     */
    public void drawString(Graphics g, String text, int x, int y, int align) {
        int anchor = align == 2 ? javax.microedition.lcdui.Graphics.HCENTER
                : align == 1 ? javax.microedition.lcdui.Graphics.RIGHT : javax.microedition.lcdui.Graphics.LEFT;
        g.target.setFont(font);
        g.setColor(color);
        g.target.drawString(text, x, y, anchor | javax.microedition.lcdui.Graphics.TOP);
    }
}
