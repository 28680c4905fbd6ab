import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkipIntroTest {
    private static Object state() throws Exception {
        return Phone.get("GameManager.instance.state");
    }

    @Test
    public void rightSoftKeyTurnsMusicOffAndFireSkipsTheIntro() throws Exception {
        Phone.start();
        Phone.waitFor("the music question", () -> Integer.valueOf(-1).equals(state()), 5000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.get("GameState.musicOn"));
        Phone.waitFor("the intro", () -> Integer.valueOf(1).equals(state()), 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the splash", () -> Integer.valueOf(0).equals(state()), 5000);
        Phone.press('5');
        Phone.waitFor("the menu", () -> Integer.valueOf(2).equals(state()), 5000);
    }
}
