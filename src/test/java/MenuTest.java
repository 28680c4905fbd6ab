/*
 * Walks the menu as a user would, with music off, in one started game. The tests run in name
 * order, each going on from the last, and g_ ends the MIDlet. key holds or releases a key without
 * the release that press adds. requests samples GameCanvas.pendingMusic from a busy thread during
 * a press, to catch requests that come and go within it. quitTheMatch leaves a match through the
 * pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** The menu as a user goes through it, music off: each test goes on from where the last one left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void toTheMenu() throws Exception {
        Phone.start();
        // The start-up runs through the states −1, 1, 0 and finally 2. RIGHT_SOFT answers the
        // music question with music off.
        Phone.waitFor("the music question", () -> Integer.valueOf(-1).equals(state()), 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the intro", () -> Integer.valueOf(1).equals(state()), 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the splash", () -> Integer.valueOf(0).equals(state()), 5000);
        Phone.press('5');
        Phone.waitForState(2);
    }

    private static Object state() throws Exception {
        return Phone.get("GameManager.instance.state");
    }

    private static Object menu(String field) throws Exception {
        return Phone.get("GameManager.instance.menu." + field);
    }

    private static void key(boolean down, int code) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    /** Presses the key and gives every music request the game loop held meanwhile. */
    private static Set<Integer> requests(int key) throws Exception {
        // getField finds only a public field, and getInt(null) reads it as static.
        Field pending = Phone.type("GameCanvas").getField("pendingMusic");
        Set<Integer> seen = new ConcurrentSkipListSet<>();
        AtomicBoolean done = new AtomicBoolean();
        // Polls without pause, so a request set and cleared within one frame is still seen.
        Thread watcher = new Thread(() -> {
            while (!done.get()) {
                try {
                    seen.add(pending.getInt(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        watcher.start();
        Phone.press(key);
        // done is set only after the press returns. join waits for the watcher's last read, so the
        // set is complete.
        done.set(true);
        watcher.join();
        return seen;
    }

    /** In a match: the pause menu's last line, quit, goes back to the menu. */
    private static void quitTheMatch() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(2);
    }

    @Test
    public void a_titlePageThenTheLinesOneAFrame() throws Exception {
        // Nothing is open yet. Holding 5 starts the lines, and each new lineOffset is logged with
        // its frame until it reaches maxLines or 5 seconds pass.
        assertEquals(Boolean.FALSE, menu("opened"));
        Phone.frames(3);
        assertEquals(0, menu("lineOffset"));
        key(true, '5');
        List<Object> counts = new ArrayList<>();
        List<Object> frames = new ArrayList<>();
        long end = System.currentTimeMillis() + 5000;
        Object offset;
        while (!(offset = menu("lineOffset")).equals(menu("maxLines")) && System.currentTimeMillis() < end) {
            if (!counts.contains(offset)) {
                counts.add(offset);
                frames.add(Phone.get("GameState.frameCount"));
            }
            Thread.sleep(2);
        }
        long last = (Long) Phone.get("GameState.frameCount");
        key(false, '5');
        assertEquals(Boolean.TRUE, menu("opened"));
        assertEquals(Arrays.asList(0, 1, 2), counts);
        assertEquals(3, menu("maxLines"));
        // frames.get(1) is the frame when offset 1 first showed. For one line a frame, reaching 3
        // takes 2 frames, plus 1 for a read between count and update; for example 100 → 102 or
        // 103.
        long first = (Long) frames.get(1);
        assertTrue("one line a frame: " + frames + ", 3 at " + last, last - first >= 2 && last - first <= 3);
    }

    @Test
    public void b_upAndDownMoveTheHighlightWithSound10() throws Exception {
        Phone.frames(2);
        // DOWN and '2' must each ask for 10 as they move the index. UP at index 0 must not.
        assertTrue(requests(Phone.DOWN).contains(10));
        assertEquals(1, menu("index"));
        assertTrue(requests('2').contains(10));
        assertEquals(0, menu("index"));
        assertFalse("no move at the top, no sound", requests(Phone.UP).contains(10));
    }

    @Test
    public void c_friendlyMatchAgainstTheTeamTheManagerBuilt() throws Exception {
        Object built = Phone.get("GameManager.instance.rightTeam");
        assertTrue(requests(Phone.FIRE).contains(11));
        Phone.waitForState(3);
        assertEquals(Boolean.FALSE, Phone.get("GameManager.instance.tournamentMatch"));
        assertSame(built, Phone.get("GameManager.instance.rightTeam"));
    }

    @Test
    public void d_backFromAMatchShowsTheTitlePage() throws Exception {
        quitTheMatch();
        assertEquals(Boolean.FALSE, menu("opened"));
    }

    @Test
    public void e_tournamentAgainstTheRoundsTeamNamedOnItsLine() throws Exception {
        Phone.press(Phone.FIRE);
        // Keys count only once every line is shown, which can be a frame after the press ends.
        Phone.waitFor("every line", () -> menu("lineOffset").equals(menu("maxLines")), 5000);
        Phone.press('8');
        String line = (String) menu("opponent");
        Phone.press('5');
        Phone.waitForState(3);
        assertEquals(Boolean.TRUE, Phone.get("GameManager.instance.tournamentMatch"));
        assertEquals(1, Phone.get("GameManager.instance.rightTeam.index"));
        assertTrue(line, line.endsWith(" " + Phone.get("GameManager.instance.rightTeam.name")));
    }

    @Test
    public void f_backFromATournamentShowsTheOpenedMenuAtOnce() throws Exception {
        quitTheMatch();
        assertEquals(Boolean.TRUE, menu("opened"));
        assertEquals(menu("maxLines"), menu("lineOffset"));
    }

    @Test
    public void g_exitEndsTheMidlet() throws Exception {
        // Two DOWNs from where the highlight was left reach the exit line.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // FIRE is held without release. The game must first set quitRequested, then exitRequested.
        key(true, Phone.FIRE);
        Phone.waitFor("the request to quit", () -> Boolean.TRUE.equals(Phone.get("GameCanvas.quitRequested")), 5000);
        Phone.waitFor("Main.quit", () -> Boolean.TRUE.equals(Phone.get("GameState.exitRequested")), 5000);
        assertEquals("", Phone.exceptions());
    }
}
