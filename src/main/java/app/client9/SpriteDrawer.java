package app.client9;

import javax.microedition.lcdui.Image;

public final class SpriteDrawer {

    // transform is a lcdui Sprite transform (0 none, 2 mirrored)
    public static void drawSprite(Graphics g, int imageId, int x, int y, int transform, int anchor) {
        Image image = ResourceLoader.getImage(imageId);
        // The whole image is drawn; transform is applied before the image is anchored at x, y.
        g.target.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
