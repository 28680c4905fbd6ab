/*
 * Checks the match clock, the end of a match and the tournament rounds on one match, loaded and
 * tipped off once. The tests run in name order on that shared state. a_ leaves stateCode 2, b_
 * lets play go on, c_ ends at waitForState(2), and d_ starts from there. endTournamentMatch
 * chooses the tournament line, sets the scores, runs the clock out from 100 to the game-over state
 * 6, and presses 5 to get back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The clock, the end of a match and the tournament's rounds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {
    private static Object manager;

    @BeforeClass
    public static void toPlay() throws Exception {
        manager = Phone.toMatch(0);
        Phone.tipOff();
    }

    private static long clock() throws Exception {
        return (Long) Phone.get("GameState.timeLeft");
    }

    /**
     * Writes both teams' score fields directly; the clock is left alone.
     */
    private static void setScores(int left, int right) throws Exception {
        Phone.set(Phone.get("GameManager.instance.leftTeam"), "score", left);
        Phone.set(Phone.get("GameManager.instance.rightTeam"), "score", right);
    }

    /** Plays the last tenth of a second of a tournament match chosen on the menu. */
    private static void endTournamentMatch(int left, int right) throws Exception {
        // The first call may find the title page and opens the menu with 5. After a tournament the
        // menu comes back already opened (MenuTest's f_), so later calls skip this.
        if (!(Boolean) Phone.get(Phone.get(manager, "menu"), "opened")) {
            Phone.press('5');
            Phone.frames(5);
        }
        Phone.press(Phone.DOWN);
        Phone.press('5');
        Phone.waitForState(3);
        Phone.tipOff();
        setScores(left, right);
        // At 100 left, the clock runs out within a few frames.
        Phone.setStatic("GameState", "timeLeft", 100L);
        Phone.waitFor("game over", () -> Integer.valueOf(6).equals(Phone.get("GameState.stateCode")), 3000);
        Phone.press('5');
        Phone.waitForState(2);
    }

    @Test
    public void a_theClockRunsWhileTheBallIsLiveAndGainsHalfASecondOnAnOut() throws Exception {
        // While the ball is live, three frames take time off the clock.
        long live = clock();
        Phone.frames(3);
        assertTrue(clock() < live);
        // At stateCode 1 the clock is read after two frames as the dead-ball value.
        Phone.setStatic("GameState", "stateCode", 1);
        Phone.frames(2);
        long dead = clock();
        // x −1 puts the ball off the court, which must bring state 4. The clock must then show
        // dead + 500, for example 170000 → 170500, with nothing counted down since.
        Phone.set(Phone.get(manager, "ball"), "position", Phone.point3(-1, 7));
        Phone.waitFor("the out", () -> Integer.valueOf(4).equals(Phone.get("GameState.stateCode")), 3000);
        Phone.frames(3);
        assertEquals(dead + 500, clock());
        // Back to state 2, so b_ starts with the ball live.
        Phone.setStatic("GameState", "stateCode", 2);
    }

    @Test
    public void b_aTieAtZeroGivesAMinuteMoreAndPlayGoesOn() throws Exception {
        // A 2–2 tie at the end must give state 8, exactly 60000 on the clock and a running blink
        // timer, and then the clock runs again.
        setScores(2, 2);
        Phone.setStatic("GameState", "timeLeft", 100L);
        Phone.waitFor("the extra time", () -> Integer.valueOf(8).equals(Phone.get("GameState.stateCode")), 3000);
        assertEquals(60000L, clock());
        assertTrue((Integer) Phone.get(manager, "readyBlinkTimer") > 0);
        Phone.waitFor("play again", () -> clock() < 60000L, 5000);
    }

    @Test
    public void c_otherwiseGameOverShowsTheResultUntilFive() throws Exception {
        setScores(3, 2);
        Phone.setStatic("GameState", "timeLeft", 100L);
        Phone.waitFor("game over", () -> Integer.valueOf(6).equals(Phone.get("GameState.stateCode")), 3000);
        Phone.frames(2);
        // A 3–2 result must give outcome 1 and the hint. The bubble must read texts[52] with "&1&"
        // replaced by the left team's name.
        assertEquals(1, ((Number) Phone.get("GameManager.instance.board.outcome")).intValue());
        assertEquals(Boolean.TRUE, Phone.get("GameState.hintVisible"));
        String[] texts = (String[]) Phone.get("GameState.texts");
        assertEquals(texts[52].replace("&1&", (String) Phone.get("GameManager.instance.leftTeam.name")), Phone.get(manager, "bubbleText"));
        // After 10 more frames the manager's state must read 3, and only then does 5 leave.
        Phone.frames(10);
        assertEquals(3, Phone.get(manager, "state"));
        Phone.press('5');
        Phone.waitForState(2);
    }

    @Test
    public void d_tournamentWinsMoveTheRoundOnAndShowThePointsALossKeepsIt() throws Exception {
        // Round 1 to begin with. A 3–1 win gives round 2, the message shows finalScore as a
        // string, the menu is fully open, and the next opponent line ends with teamNames[2].
        assertEquals(1, Phone.get("GameState.round"));
        endTournamentMatch(3, 1);
        assertEquals(2, Phone.get("GameState.round"));
        assertEquals(String.valueOf(Phone.get("GameState.finalScore")), Phone.get(manager, "message"));
        Object menu = Phone.get(manager, "menu");
        assertEquals(Phone.get(menu, "maxLines"), Phone.get(menu, "lineOffset"));
        String[] names = (String[]) Phone.get("GameState.teamNames");
        assertTrue(((String) Phone.get(menu, "opponent")).endsWith(names[2]));
        // A 4–0 win moves the round to 3. A 0–1 loss keeps it there.
        endTournamentMatch(4, 0);
        assertEquals(3, Phone.get("GameState.round"));
        endTournamentMatch(0, 1);
        assertEquals(3, Phone.get("GameState.round"));
    }
}
