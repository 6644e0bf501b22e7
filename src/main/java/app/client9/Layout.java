package app.client9;

import javax.microedition.lcdui.Image;

/**
 * Popup geometry, sprite frames and button images, and the handler of commands that have
 * no listener of their own.
 */
public final class Layout {
    private static Layout instance;

    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int scrollX;

    /**
     * One frame for each id from 0 to 28; frames[i] draws image i.
     */
    public static ResourceFrame[] frames = new ResourceFrame[29];
    /**
     * Left blank: a new mutable image starts white.
     */
    public static Image buttonImage = Image.createImage(BaseScreen.buttonWidth, BaseScreen.buttonHeight);
    public static Image buttonFocusImage = Image.createImage(BaseScreen.buttonWidth, BaseScreen.buttonHeight);

    static {
        // One part a frame, drawn from the image of the frame's own id
        for (int i = 0; i < frames.length; i++)
            frames[i] = new ResourceFrame(new FramePart[] {new FramePart(i, 0, 0)});
        // The focus image is grey, so it differs from the plain white buttonImage.
        javax.microedition.lcdui.Graphics g = buttonFocusImage.getGraphics();
        g.setColor(0xc0c0c0);
        g.fillRect(0, 0, BaseScreen.buttonWidth, BaseScreen.buttonHeight);
    }

    public static Layout getInstance() {
        if (instance == null)
            instance = new Layout();
        return instance;
    }

    public static void setPopupSize(int width, int height) {
        popupWidth = width;
        popupHeight = height;
    }

    // A command without a listener acts on the screen it is shown on
    public void handleAction(int id, Object data) {
        // A screen that is not an ActionListener drops the command.
        if (GameCanvas.currentScreen instanceof ActionListener)
            ((ActionListener) GameCanvas.currentScreen).perform(id, data);
    }
}
