/*
 * Answers the music question with the right soft key, skips the intro with FIRE and goes on to the
 * menu. It then checks that music is off and that none of MidiPlayer's players has started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SkipIntroTest {
    private static Object state() throws Exception {
        return Phone.get("GameManager.instance.state");
    }

    @Test
    public void rightSoftKeyTurnsMusicOffSoNothingPlaysAndFireSkipsTheIntro() throws Exception {
        Phone.start();
        Phone.waitFor("the music question", () -> Integer.valueOf(-1).equals(state()), 5000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.get("GameState.musicOn"));
        Phone.waitFor("the intro", () -> Integer.valueOf(1).equals(state()), 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the splash", () -> Integer.valueOf(0).equals(state()), 5000);
        Phone.press('5');
        Phone.waitFor("the menu", () -> Integer.valueOf(2).equals(state()), 5000);
        // Five frames on the menu pass before the players are checked.
        Phone.frames(5);
        assertNull(Phone.get("MidiPlayer.current"));
        for (Player player : (Player[]) Phone.get("MidiPlayer.players")) {
            assertNotEquals(Player.STARTED, player.getState());
        }
    }
}
