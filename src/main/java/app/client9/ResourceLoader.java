package app.client9;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images by id. The game's art is not part of this client, so each id gets a blank
 * placeholder image of the part size.
 */
public final class ResourceLoader {
    private static Hashtable images = new Hashtable();

    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            // 16 by 16 whatever the id. The first request creates the image, and later ones reuse
            // it.
            image = Image.createImage(16, 16);
            images.put(key, image);
        }
        return image;
    }

    public static void releaseAll() {
        // Later requests create new blank images.
        images.clear();
    }

    public static void clearCache() {
        // Only asks for a garbage collection; the cache is kept.
        System.gc();
    }
}
