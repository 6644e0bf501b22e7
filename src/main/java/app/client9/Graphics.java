package app.client9;

import javax.microedition.lcdui.Image;

/**
 * The game's drawing surface: wraps the lcdui Graphics that the canvas paints with.
 */
public final class Graphics {
    // Address of the config service that answers "ip:port" of the activation service
    public static String configUrl = "http://127.0.0.1:8080/config";

    /**
     * The wrapper methods pass straight through; code that needs more calls target directly.
     */
    public final javax.microedition.lcdui.Graphics target;

    public Graphics(javax.microedition.lcdui.Graphics target) {
        this.target = target;
    }

    public static int getImageWidth(Image image) {
        return image.getWidth();
    }

    public static int getImageHeight(Image image) {
        return image.getHeight();
    }

    /**
     * anchor takes lcdui Graphics anchor constants, such as HCENTER | VCENTER.
     */
    public void drawImage(Image image, int x, int y, int anchor) {
        target.drawImage(image, x, y, anchor);
    }

    public void fillRect(int x, int y, int width, int height) {
        target.fillRect(x, y, width, height);
    }

    /**
     * rgb is 0xRRGGBB; lcdui ignores any top byte.
     */
    public void setColor(int rgb) {
        target.setColor(rgb);
    }

    public void setClip(int x, int y, int width, int height) {
        target.setClip(x, y, width, height);
    }

    public void translate(int x, int y) {
        target.translate(x, y);
    }

    /**
     * Translation is cumulative, so these read the total offset that has to be undone.
     */
    public int getTranslateX() {
        return target.getTranslateX();
    }

    public int getTranslateY() {
        return target.getTranslateY();
    }
}
