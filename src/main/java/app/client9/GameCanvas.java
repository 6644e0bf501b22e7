/*
 * Runs the game's frame loop on its own thread, about every 50 ms. Input that the lcdui callbacks
 * queue under the class lock is moved into static state. Then the open dialog, or else the current
 * screen, gets its update and updateKey. Finally the one-frame flags are cleared and the canvas is
 * repainted. Dialogs wait behind one another and are drawn over whatever screen is current, while
 * screens read the shared key, pointer and scroller statics.
 */
package app.client9;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The game's only Canvas and the state around it. Canvas callbacks queue keys and pointer
 * events; the frame loop hands them to the current screen (or the dialog) once per frame,
 * runs its update and updateKey, then repaints.
 */
public final class GameCanvas extends Canvas implements Runnable, ActionListener {
    public static GameCanvas instance;
    /**
     * Listener of the alerts' OK button; the constructor sets it to this canvas.
     */
    public static ActionListener actionHandler;

    public static int screenWidth;
    public static int screenHeight;
    public static int gameTick;
    public static boolean isTouch;
    // 2 up, 4 left, 6 right, 8 down, 5 fire, 12 left soft key, 13 right soft key
    public static boolean[] keysPressed = new boolean[14];
    public static int pointerX;
    public static int pointerY;
    /**
     * pointerDown holds from a press until the end of the frame of its release. pointerReleased
     * and pointerClicked are true only in the frame in which a release was polled.
     */
    public static boolean pointerDown;
    public static boolean pointerReleased;
    public static boolean pointerClicked;

    public static BaseScreen currentScreen;
    public static BaseScreen mainScreen;
    public static ServerScreen serverScreen;
    // Scroller of the server list on mainScreen; null until the list is shown
    public static ScrollController serverMenu;

    /**
     * A dialog is open while dialogText is non-null. Screens then get no update, updateKey or
     * onKey.
     */
    public static String dialogText;
    public static MenuItem dialogCommand;

    /**
     * Cleared by cleanup; the loop ends after the frame it is running.
     */
    private static boolean running;
    /**
     * Filled by keyPressed and drained by pollInput, both under the class lock, so codes pass
     * intact from the event thread to the loop.
     */
    private static final Vector keyQueue = new Vector();
    /**
     * Dialogs waiting for the open one to close, kept as {text, command} pairs, oldest first.
     */
    private static final Vector pendingDialogs = new Vector();
    /**
     * Latest pointer position and the press and release seen since the last poll.
     */
    private static int lastX, lastY;
    private static boolean pressPending, releasePending;

    /**
     * The server list screen is built here but not shown. Until a screen is shown, paint draws the
     * wait text.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        isTouch = hasPointerEvents();
        instance = this;
        actionHandler = this;
        mainScreen = new ServerListScreen();
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            gameTick++;
            // Input is polled before the update so that this frame's keys and taps reach the
            // screen.
            boolean released = pollInput();
            try {
                // An open dialog takes the whole frame's input, and the screen below it is not
                // updated.
                if (dialogText != null)
                    updateDialog();
                else if (currentScreen != null) {
                    currentScreen.update();
                    currentScreen.updateKey();
                }
            } catch (Exception e) {
                // A failure in a screen is only printed, and the loop goes on with the next frame.
                e.printStackTrace();
            }
            // pointerDown is cleared only after the update, so in the frame of a release both
            // pointerDown and pointerReleased are true.
            if (released)
                pointerDown = false;
            // Key and click flags last one frame; whatever the screen did not consume is dropped
            // here.
            resetKeys();
            resetPointer();
            repaint();
            serviceRepaints();
            // Frame pacing: a frame that took 15 ms sleeps 35 ms, and one that took 45 ms still
            // sleeps 10.
            TimeUtil.sleep(Math.max(10, 50 - (System.currentTimeMillis() - start)));
        }
    }

    // Moves what the callbacks queued into the input state; true when the pointer was released
    private static synchronized boolean pollInput() {
        // Each queued code sets its keysPressed slot and is also passed raw to the screen's onKey,
        // so text fields get the typed characters.
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.elementAt(0)).intValue();
            keyQueue.removeElementAt(0);
            int index = -1;
            // -6 and -7 set the soft key slots, and other negative codes go through getGameAction.
            // Positive codes set no slot.
            if (key == -6)
                index = 12;
            else if (key == -7)
                index = 13;
            else if (key < 0 && instance != null) {
                int action = instance.getGameAction(key);
                index = action == UP ? 2 : action == DOWN ? 8 : action == LEFT ? 4 : action == RIGHT ? 6 : action == FIRE ? 5 : -1;
            }
            if (index >= 0)
                keysPressed[index] = true;
            // While a dialog is open, keys still set their slots for the dialog's button but do
            // not reach the screen.
            if (currentScreen != null && dialogText == null)
                currentScreen.onKey(key);
        }
        pointerX = lastX;
        pointerY = lastY;
        if (pressPending)
            pointerDown = true;
        // A release sets both one-frame flags. The pending flags are then cleared so that each
        // event counts in one frame only.
        boolean released = releasePending;
        if (released)
            pointerReleased = pointerClicked = true;
        pressPending = releasePending = false;
        return released;
    }

    /**
     * Fire or either soft key fires the dialog's command; otherwise handleClick gets the tap. A
     * notice without a command stays open until showMessage replaces it.
     */
    private static void updateDialog() {
        if (dialogCommand == null)
            return;
        if (keysPressed[5] || keysPressed[12] || keysPressed[13])
            dialogCommand.fire();
        else
            dialogCommand.handleClick();
    }

    /**
     * Runs on the event thread and only queues the code, so screens see keys inside the loop.
     */
    protected void keyPressed(int keyCode) {
        synchronized (GameCanvas.class) {
            keyQueue.addElement(new Integer(keyCode));
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerEvent(x, y, true, false);
    }

    protected void pointerDragged(int x, int y) {
        pointerEvent(x, y, false, false);
    }

    protected void pointerReleased(int x, int y) {
        pointerEvent(x, y, false, true);
    }

    /**
     * A drag only moves the position. Press and release are OR-ed in, so neither is lost when
     * several events come between two polls.
     */
    private static synchronized void pointerEvent(int x, int y, boolean press, boolean release) {
        lastX = x;
        lastY = y;
        pressPending |= press;
        releasePending |= release;
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * currentScreen is read once so that one screen paints the whole frame. resetTransform runs
     * again before the dialog so the dialog is drawn after whatever the screen left set.
     */
    protected void paint(javax.microedition.lcdui.Graphics lg) {
        Graphics g = new Graphics(lg);
        GameUtil.resetTransform(g);
        BaseScreen screen = currentScreen;
        if (screen != null) {
            screen.paint(g);
        } else {
            paintBackground(g);
            FontRenderer.labelFont.drawString(g, GameData.waitText, screenWidth / 2, screenHeight / 2, 2);
        }
        GameUtil.resetTransform(g);
        if (dialogText != null)
            paintDialog(g);
    }

    /**
     * Greedy word wrap: a word joins the line until the line would be wider than the screen less
     * 28 pixels, then it starts the next line. A single word that is wider still gets a line of
     * its own.
     */
    private static void paintDialog(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Vector lines = new Vector();
        String line = "";
        String[] words = GameUtil.splitString(dialogText, " ", 0);
        for (int i = 0; i < words.length; i++) {
            String next = line.length() == 0 ? words[i] : line + " " + words[i];
            if (line.length() > 0 && font.stringWidth(next) > screenWidth - 28) {
                lines.addElement(line);
                next = words[i];
            }
            line = next;
        }
        lines.addElement(line);
        int lineHeight = font.getHeight();
        // For 3 lines of a 14-pixel font with a command: 42 + 16 + 24 + 8 = 90 pixels, centred
        // vertically.
        int height = lines.size() * lineHeight + 16 + (dialogCommand != null ? BaseScreen.buttonHeight + 8 : 0);
        int y = (screenHeight - height) / 2;
        DrawPainter.paintFrame(8, y, screenWidth - 16, height, g);
        for (int i = 0; i < lines.size(); i++)
            FontRenderer.labelFont.drawString(g, (String) lines.elementAt(i), screenWidth / 2, y + 8 + i * lineHeight, 2);
        if (dialogCommand != null) {
            // The button's position is set on every paint, centred, with its bottom 8 pixels above
            // the panel's bottom edge.
            dialogCommand.x = (screenWidth - dialogCommand.width) / 2;
            dialogCommand.y = y + height - BaseScreen.buttonHeight - 8;
            dialogCommand.paint(g);
        }
    }

    public static boolean isPointerIn(int x, int y, int width, int height) {
        return GameUtil.rectContains(x, y, width, height, pointerX, pointerY);
    }

    public static void resetKeys() {
        for (int i = 0; i < keysPressed.length; i++)
            keysPressed[i] = false;
    }

    public static void resetPointer() {
        pointerReleased = false;
        pointerClicked = false;
    }

    public static void paintBackground(Graphics g) {
        g.setColor(0x102030);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * A dialog over the current screen, closed by its command. One that comes while another
     * is open waits for it to close, unless the same text is already open or waiting; a notice
     * (no command) gives way to the next message.
     */
    public static synchronized void showMessage(String text, MenuItem command) {
        // Only a dialog with a command makes others wait. The duplicate test compares text alone,
        // so the same text with another command is also dropped.
        if (dialogText != null && dialogCommand != null) {
            boolean waiting = text.equals(dialogText);
            for (int i = 0; i < pendingDialogs.size(); i++)
                waiting |= text.equals(((Object[]) pendingDialogs.elementAt(i))[0]);
            if (!waiting)
                pendingDialogs.addElement(new Object[] {text, command});
            return;
        }
        dialogCommand = command;
        dialogText = text;
    }

    /**
     * Id 2042002 reaches perform below, which closes the dialog without further action.
     */
    public static void showAlert(String text) {
        showMessage(text, new MenuItem("OK", actionHandler, 2042002, null));
    }

    public static void showNotice(String text) {
        showMessage(text, null);
    }

    // The list on mainScreen scrolls over the servers now in ServerList
    public static void refreshServerList() {
        // The list starts one row down, under the title, and ends at the soft-key bar. With a
        // 320-pixel screen its height is 320 − 26 − 24 − 2 = 268.
        if (serverMenu == null)
            serverMenu = new ScrollController();
        int top = BaseScreen.rowHeight;
        serverMenu.configure(ServerList.names.length, BaseScreen.rowHeight, 0, top, screenWidth,
                screenHeight - top - BaseScreen.buttonHeight - 2, true, 1);
    }

    /**
     * The scroller is dropped so the next refreshServerList builds it anew.
     */
    public static void cleanup() {
        running = false;
        currentScreen = null;
        serverMenu = null;
    }

    // The dialogs' OK: closes the dialog (the next waiting one opens); 2024 (activation accepted) then asks for the data
    public void perform(int id, Object data) {
        // The class lock keeps a showMessage from another thread out of the gap between closing
        // this dialog and opening the next. The next waiting one goes through showMessage, which
        // finds no dialog open and shows it.
        synchronized (GameCanvas.class) {
            dialogText = null;
            dialogCommand = null;
            if (pendingDialogs.size() > 0) {
                Object[] next = (Object[]) pendingDialogs.elementAt(0);
                pendingDialogs.removeElementAt(0);
                showMessage((String) next[0], (MenuItem) next[1]);
            }
        }
        // Called after the lock is released.
        if (id == 2024)
            ServerClient.instance.requestData();
    }
}
