package app.client9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CharCreateTest {
    /**
     * Shared by every test in the class: a peer that records what the client sends and never
     * replies.
     */
    static Peer game;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        new GameCanvas();
        // On a port no higher than 32767, since ServerList.ports holds shorts and a larger port
        // would wrap negative in the cast below.
        game = new Peer(Peer.shortPort()) {
            String answer(String message) {
                return null;
            }
        };
        // The only server entry points at the peer, so the create request reaches it.
        ServerList.names = new String[] {"Alpha"};
        ServerList.ips = new String[] {"127.0.0.1"};
        ServerList.ports = new short[] {(short) game.port()};
        ServerList.selected = 0;
    }

    @Before
    public void clearInput() {
        // The screen, canvas and input are static and shared, so each test starts from a reset
        // input state.
        InputManager.getInstance().reset();
    }

    // One frame of the screen with key index pressed
    static void press(int key) {
        GameCanvas.keysPressed[key] = true;
        GameCanvas.currentScreen.update();
        GameCanvas.currentScreen.updateKey();
    }

    // A tap at x, y in one frame
    static void tap(int x, int y) {
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
        GameCanvas.pointerDown = true;
        GameCanvas.pointerReleased = true;
        GameCanvas.pointerClicked = true;
        GameCanvas.currentScreen.update();
        GameCanvas.currentScreen.updateKey();
        GameCanvas.resetPointer();
    }

    // The screen shown anew (class and colour 0 at frame 0), the focus on the name by a tap on its row
    static void showScreen() {
        CharCreateScreen.getInstance().show();
        tap(Layout.popupX + 10, Layout.popupY + 70);
    }

    static String create() throws Exception {
        // Counted before the key, so a message received earlier is not taken for this request.
        int before = game.received.size();
        press(5);
        // The peer reads on its own threads, so the request arrives asynchronously.
        Emulator.await("the request", () -> game.received.size() > before);
        return game.received.get(before);
    }

    @Test
    public void createSendsNameClassAndThePresetOfClassAndColour() throws Exception {
        showScreen();
        String name = "Ba";
        for (int i = 0; i < name.length(); i++)
            GameCanvas.currentScreen.onKey(name.charAt(i));
        press(8);   // focus on the class
        press(6);   // class 0 -> 1
        press(8);   // focus on the colour
        press(6);
        press(6);   // colour 0 -> 2

        assertEquals("CREATE_CHAR|Ba|1|24", create());
    }

    @Test
    public void keysWrapFocusClassAndColour() throws Exception {
        showScreen();
        press(2);   // up from the name wraps to the colour
        press(4);   // colour 0 wraps to 3
        press(8);   // down from the colour wraps to the name
        press(8);   // the class
        press(4);   // class 0 wraps to 1
        // The name field is stripped, so the check holds whatever the name is, even empty.
        assertEquals("|1|25", create().replaceAll("^CREATE_CHAR\\|[^|]*", ""));
    }

    @Test
    public void aTapFiresTheItemItFallsOnWithOrWithoutAListener() {
        final Vector fired = new Vector();
        MenuItem item = new MenuItem("A", (id, data) -> fired.addElement(new Integer(id)), 7, null, 40, 50);
        // Four pixels past the right edge does not fire, but exactly x + width does, so the right
        // edge counts as inside.
        GameCanvas.pointerX = 40 + item.width + 4;
        GameCanvas.pointerY = 50;
        GameCanvas.pointerReleased = GameCanvas.pointerClicked = true;
        item.handleClick();
        assertEquals(0, fired.size());
        GameCanvas.pointerX = 40 + item.width;
        item.handleClick();
        assertEquals("[7]", fired.toString());

        // The login screen's command has no listener: it reaches the screen through Layout
        LoginManager.getInstance().show();
        MenuItem back = LoginManager.getInstance().leftCommand;
        GameCanvas.currentScreen.updateKey();
        tap(back.x + 1, back.y + 1);
        assertSame(GameCanvas.mainScreen, GameCanvas.currentScreen);
    }

    @Test
    public void backShowsTheLoginScreenOrWhenLoggedInTheList() {
        CharCreateScreen.getInstance().show();
        CharCreateScreen.getInstance().leftCommand.fire();
        assertSame(LoginManager.getInstance(), GameCanvas.currentScreen);

        // isActive lives on the singleton, so it is reset afterwards for later tests.
        LoginManager.getInstance().isActive = true;
        CharCreateScreen.getInstance().show();
        CharCreateScreen.getInstance().leftCommand.fire();
        assertSame(GameCanvas.mainScreen, GameCanvas.currentScreen);
        LoginManager.getInstance().isActive = false;
    }
}
