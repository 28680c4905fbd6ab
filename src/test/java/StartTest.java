/*
 * Walks the MIDlet from start-up to the menu with music on, checking each screen in turn. It then
 * checks image loading while no MIDlet is current. The fixed name order runs tests a to d on one
 * MIDlet started once, so each test begins on the screen the one before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the start to the menu, with music on, as a user goes through it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static Object state() throws Exception {
        return Phone.get("GameManager.instance.state");
    }

    @Test
    public void a_musicQuestionOverTheMenuBackground() throws Exception {
        Phone.waitFor("the music question", () -> Integer.valueOf(-1).equals(state()), 5000);
        assertNotNull(Phone.get("GameManager.instance.backgroundLayer"));
        assertNotNull(Phone.get("GameManager.instance.fontSprite"));
        String[] texts = (String[]) Phone.get("GameState.texts");
        assertTrue(texts[90].length() > 0 && texts[88].length() > 0 && texts[89].length() > 0);
    }

    @Test
    public void b_leftSoftKeyTurnsMusicOnAndLoadsTheIntro() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Phone.get("GameState.musicOn"));
        Phone.waitFor("the intro", () -> Integer.valueOf(1).equals(state()), 5000);
    }

    @Test
    public void c_introShowsItsFiveLinesThenTheSplashThenTheMenu() throws Exception {
        String[] texts = (String[]) Phone.get("GameState.texts");
        List<Object> lines = new ArrayList<>();
        // Polls every 20 ms while the intro runs and keeps each distinct non-null line in the
        // order seen, so a line shown twice counts once.
        while (Integer.valueOf(1).equals(state())) {
            Object line = Phone.get("GameManager.instance.intro.dialogText");
            if (line != null && !lines.contains(line)) {
                lines.add(line);
            }
            Thread.sleep(20);
        }
        assertEquals(5, lines.size());
        for (int i = 0; i < 5; i++) {
            // The five lines must be texts 107 to 111, in that order.
            assertEquals(texts[107 + i], lines.get(i));
        }
        Phone.waitFor("the splash", () -> Integer.valueOf(0).equals(state()), 5000);
        Phone.waitFor("the menu", () -> Integer.valueOf(2).equals(state()), 10000);
        // An empty result means no output line mentioned an exception, other than the skipped
        // audio ones.
        assertEquals("", Phone.exceptions());
    }

    /**
     * The MIDlet's constructor starts the first load on a thread of its own, which can run before
     * MicroEmulator makes the MIDlet current: an image asked for then still loads.
     */
    @Test
    public void d_anImageLoadsBeforeTheMidletIsCurrent() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Object[] loaded = new Object[1];
        Thread loader = new Thread(() -> {
            try {
                // A Class target makes call run the static loadImage; a failure is kept as the
                // cause of the invocation error, so the assert message shows it.
                loaded[0] = Phone.call(Phone.type("ImageCache"), "loadImage", "player");
            } catch (Exception e) {
                loaded[0] = e.getCause();
            }
        });
        MIDletBridge.setCurrentMIDlet(null);
        try {
            loader.start();
            loader.join();
        } finally {
            // Restoring in finally puts the MIDlet back even if the join is interrupted.
            MIDletBridge.setCurrentMIDlet(midlet);
        }
        assertTrue(String.valueOf(loaded[0]), loaded[0] instanceof Image);
    }
}
