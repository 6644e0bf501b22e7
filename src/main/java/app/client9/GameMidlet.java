package app.client9;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the canvas current, runs the frame loop, then loads the server list and
 * starts the activation client off the UI thread.
 */
public final class GameMidlet extends MIDlet implements Runnable {

    protected void startApp() {
        // startApp runs again after a pause; the canvas and threads are made only once.
        if (GameCanvas.instance != null)
            return;
        ServerList.midlet = this;
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
        // Network work runs on its own thread, so startApp returns and the canvas keeps painting.
        new Thread(this).start();
    }

    public void run() {
        // The server list is loaded before the activation client starts.
        ServerClient.loadServerList();
        ServerClient.instance.startClient();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.cleanup();
    }
}
