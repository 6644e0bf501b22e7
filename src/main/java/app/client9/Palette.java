package app.client9;

/**
 * Values the screens pass to the sprite drawer. highlight reaches drawSprite as its anchor, so it
 * is a valid anchor: the arrow is centred on its point.
 */
public final class Palette {
    /**
     * Centred both ways, a valid anchor for drawRegion.
     */
    public static final int highlight = javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER;
}
