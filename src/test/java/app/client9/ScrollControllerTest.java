/*
 * Drives ScrollController with made-up frames. Each frame sets GameCanvas's static pointer fields,
 * calls update and then animate, and reads offsetY and the returned ScrollState. setUp resets
 * InputManager and configures a fresh list for every test. settle runs 200 frames with the pointer
 * up, so easing and flings finish before a position is checked. The last test drives the main
 * screen's server menu through the same pointer fields.
 */
package app.client9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The scroller driven by GameCanvas's pointer state one frame at a time, as the frame loop does:
 * a release is seen in one frame with the pointer still down, which then lifts.
 */
public class ScrollControllerTest {
    ScrollController list;

    @Before
    public void setUp() {
        Emulator.start();
        InputManager.getInstance().reset();
        list = new ScrollController();
        // 30 rows of 20 over a region 100 high: up to 500 to scroll on Y
        list.configure(30, 20, 0, 0, 100, 100, true, 1);
    }

    ScrollState frame(int y, boolean release) {
        return frame(list, 10, y, release);
    }

    /**
     * update reads the pointer fields set just before it, and animate advances the motion once, as
     * one loop frame does.
     */
    static ScrollState frame(ScrollController list, int x, int y, boolean release) {
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
        GameCanvas.pointerDown = true;
        GameCanvas.pointerReleased = release;
        ScrollState state = list.update();
        list.animate();
        if (release)
            GameCanvas.pointerDown = false;
        return state;
    }

    void settle() {
        GameCanvas.pointerDown = false;
        // Two hundred frames with the pointer up are expected to bring any easing or fling here to
        // rest; the flick test calls settle twice to show it did.
        for (int i = 0; i < 200; i++) {
            list.update();
            list.animate();
        }
    }

    @Test
    public void dragMovesTheOffsetAndIsHalvedPastAnEndThenEasesBack() {
        frame(50, false);
        frame(30, false);
        assertEquals(20, list.offsetY);
        frame(80, false);
        // From 30 to 80 the full 50 applies, taking the offset from 20 to −30; the next 20 of
        // drag, made while already past the top, counts half, giving −40.
        assertEquals(-30, list.offsetY);
        frame(100, false);
        assertEquals(-40, list.offsetY);

        // The release frame and one more animate start the ease back, so the offset lies strictly
        // between −40 and 0.
        frame(100, true);
        list.animate();
        assertTrue(list.offsetY > -40 && list.offsetY < 0);
        settle();
        assertEquals(0, list.offsetY);
    }

    @Test
    public void aTapPastTheTopSpringsBackAndSelectsFromTheTop() {
        frame(50, false);
        frame(60, false);
        assertEquals(-10, list.offsetY);
        // A 10 px pull past the top still counts as a tap: the release snaps back, and y 60 over
        // 20 px rows from offset 0 selects row 3.
        ScrollState state = frame(60, true);
        assertTrue(state.snapped);
        assertEquals(3, state.targetIndex);
        settle();
        assertEquals(0, list.offsetY);
    }

    @Test
    public void aQuickFlickFlingsAndDecaysToAStop() {
        // Five frames move the pointer up 10 each from 80 to 40, and the last one releases.
        for (int y = 80; y >= 40; y -= 10)
            frame(y, y == 40);
        // The release frame moved 40 and flung 10 more; the next frame flings 9
        assertEquals(50, list.offsetY);
        list.animate();
        assertEquals(59, list.offsetY);
        settle();
        int stop = list.offsetY;
        // The fling stops inside the range rather than at either end, and the second settle shows
        // it no longer moves.
        assertTrue(stop > 100 && stop < 500);
        settle();
        assertEquals(stop, list.offsetY);
    }

    @Test
    public void aTapSelectsRowTimesColumnsPlusColumn() {
        // Three columns over the 60 px width are 20 wide each: x 45 is column 2 and y 25 is row 1,
        // so the index is 1 × 3 + 2 = 5.
        list.configure(30, 20, 0, 0, 60, 100, true, 3);
        frame(list, 45, 25, false);
        ScrollState state = frame(list, 45, 25, true);
        assertTrue(state.snapped);
        assertEquals(1 * 3 + 2, state.targetIndex);
    }

    @Test
    public void aHeldPressSelectsAfterFiveFrames() {
        // The first frame is the press; five held frames report no selection, and the sixth
        // reports row 1 (y 30 over 20 px rows), which the release keeps with snapped set.
        frame(30, false);
        for (int i = 0; i < 5; i++)
            assertEquals(-1, frame(30, false).targetIndex);
        assertEquals(1, frame(30, false).targetIndex);
        ScrollState state = frame(30, true);
        assertTrue(state.snapped);
        assertEquals(1, state.targetIndex);
    }

    @Test
    public void aHeldPressWhileEasingSelectsTheRowDrawnUnderIt() {
        // centerOn sets a target, but with the pointer held the offset is still 0 after six
        // frames, and the seventh selects row 1 at that drawn position.
        list.centerOn(100);
        for (int i = 0; i < 6; i++)
            assertEquals(-1, frame(30, false).targetIndex);
        assertEquals(0, list.offsetY);
        assertEquals(1, frame(30, false).targetIndex);
    }

    @Test
    public void centerOnClampsToTheRange() {
        list.centerOn(100);
        settle();
        // The expected 60 equals 100 + 20/2 − 100/2; 0 and 10000 clamp to the ends of the 0 to 500
        // range.
        assertEquals(60, list.offsetY);
        list.centerOn(0);
        settle();
        assertEquals(0, list.offsetY);
        list.centerOn(10000);
        settle();
        assertEquals(500, list.offsetY);
    }

    @Test
    public void aShortListDoesNotScroll() {
        // Three rows of 20 fill only 60 of the 100 px, leaving nothing to scroll, so even a far
        // target keeps offset 0.
        list.configure(3, 20, 0, 0, 100, 100, true, 1);
        list.centerOn(10000);
        settle();
        assertEquals(0, list.offsetY);
    }

    @Test
    public void aTapOnTheServerListChoosesThatServer() {
        new GameCanvas();
        ServerList.names = new String[] {"Alpha", "Beta", "Gamma"};
        ServerList.ips = new String[] {"host-a", "host-b", "host-c"};
        GameCanvas.refreshServerList();
        GameCanvas.mainScreen.show();
        // One row height below the menu's top, plus 5, lands inside the second entry, index 1.
        int y = GameCanvas.serverMenu.regionY + BaseScreen.rowHeight + 5;
        GameCanvas.pointerX = 20;
        GameCanvas.pointerY = y;
        GameCanvas.pointerDown = true;
        GameCanvas.mainScreen.update();
        // Pressing alone must not choose; the choice and the switch to CharCreateScreen come only
        // on the release frame.
        assertFalse(GameCanvas.currentScreen instanceof CharCreateScreen);
        GameCanvas.pointerReleased = true;
        GameCanvas.mainScreen.update();

        assertEquals(1, ServerList.selected);
        assertSame(CharCreateScreen.getInstance(), GameCanvas.currentScreen);
    }
}
