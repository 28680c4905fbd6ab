/*
 * Follows one friendly match, loaded once, through tests that run in name order and share its
 * state. a_ checks the layout before the clock runs. b_ pages away the opening, waits for the
 * tip-off and parks every player but index 3. c_ walks that player with keys. d_ and e_ use chase
 * to start a walker, f_ toggles the score bar, and all values go through the fixed-point unit ONE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A friendly match from its load: the opening, the human's player, the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    /**
     * 2^24, the fixed-point unit.
     */
    private static final double ONE = 16777216.0;
    private static Object manager;
    private static Object screen;
    private static Object[] players;

    @BeforeClass
    public static void toTheMatch() throws Exception {
        manager = Phone.toMatch(0);
        screen = Phone.get(manager, "court");
        players = (Object[]) Phone.get(manager, "entities");
    }

    private static double coordinate(Object courier, String axis) throws Exception {
        return (Long) Phone.get(Phone.get(courier, "position"), axis) / ONE;
    }

    private static Object leftTeam(String field) throws Exception {
        return Phone.get("GameManager.instance.leftTeam." + field);
    }

    @Test
    public void a_theCourtThePlayersTheBallAndTheScoreBar() throws Exception {
        assertNotNull(Phone.get(screen, "courtLayer"));
        assertNotNull(Phone.get(screen, "lowriderSprite"));
        // The manager's object vector holds exactly seven entries.
        assertEquals(7, ((Vector<?>) Phone.get(manager, "objects")).size());
        Phone.waitFor("the opening", () -> Phone.get(manager, "message") != null, 3000);
        // Players 3 to 5 start outside the court, at x below 20.
        for (int i = 3; i < 6; i++) {
            assertEquals(Boolean.TRUE, Phone.call(screen, "isOutside", Phone.get(players[i], "position")));
            assertTrue(coordinate(players[i], "x") < 20);
        }
        Object ball = Phone.get("GameManager.instance.ball.position");
        // 11744051 is 0.7 in fixed point (0.7 × 2^24 = 11744051.2, truncated), the value
        // MathUtilTest expects from parseFixed("0.7"). The ball's z must equal the court's
        // basketZ.
        assertEquals(11744051L, Phone.get(ball, "x"));
        assertEquals(Phone.get(screen, "basketZ"), Phone.get(ball, "z"));
        // 180000 on the clock at the load; EndTest counts 60000 as a minute.
        assertEquals(180000L, Phone.get("GameState.timeLeft"));
        assertEquals(0, leftTeam("score"));
        assertEquals(0, Phone.get("GameManager.instance.rightTeam.score"));
        assertTrue((Integer) Phone.get(manager, "hudY") < (Integer) Phone.get("GameState.screenHeight"));
    }

    @Test
    public void b_theOpeningMessageIsPagedAwayThenGetReadyThenTheClockRuns() throws Exception {
        String message = (String) Phone.get(manager, "message");
        assertTrue(message.contains((String) leftTeam("name")));
        assertTrue(message.contains((String) Phone.get("GameManager.instance.rightTeam.name")));
        assertEquals(2, Phone.get(manager, "messageMode"));
        assertEquals(0, Phone.get("GameState.stateCode"));
        // 5 pages the message until stateCode leaves 0. It must land on 1 with the clock still
        // full, and it runs only after state 2.
        while (Integer.valueOf(0).equals(Phone.get("GameState.stateCode"))) {
            Phone.press('5');
        }
        assertEquals(1, Phone.get("GameState.stateCode"));
        assertEquals(180000L, Phone.get("GameState.timeLeft"));
        Phone.waitFor("the tip-off", () -> Integer.valueOf(2).equals(Phone.get("GameState.stateCode")), 5000);
        Phone.frames(3);
        assertTrue((Long) Phone.get("GameState.timeLeft") < 180000L);
        // Parks all but index 3, so c_ moves one player alone.
        for (int i = 0; i < 6; i++) {
            if (i != 3) {
                Phone.call(players[i], "setDelay", 1000000);
            }
        }
    }

    @Test
    public void c_theKeysWalkTheHumansPlayerAndStarSwitchesPlayers() throws Exception {
        Object me = players[3];
        assertEquals(11, Phone.get(me, "kind"));
        double x = coordinate(me, "x");
        double z = coordinate(me, "z");
        // The test expects 6 to raise z at the same x, 9 to lower x and raise z, and a second 9 to
        // leave x unchanged.
        Phone.press('6');
        Phone.frames(3);
        assertEquals(x, coordinate(me, "x"), 1e-6);
        assertTrue(coordinate(me, "z") > z);
        Phone.press('9');
        z = coordinate(me, "z");
        Phone.frames(3);
        assertTrue(coordinate(me, "x") < x && coordinate(me, "z") > z);
        Phone.press('9');
        x = coordinate(me, "x");
        Phone.frames(3);
        assertEquals(x, coordinate(me, "x"), 1e-6);
        // Star must take kind 11 from players[3], which then reads 10, and give it to players[4].
        Phone.press('*');
        assertEquals(10, Phone.get(me, "kind"));
        assertEquals(11, Phone.get(players[4], "kind"));
    }

    /** The walker starts after the ball that lies ahead of him. */
    private static Object chase(double toX) throws Exception {
        // The walker is placed at (1, 1). moveTo on his own position and delay −4 set him going,
        // and the ball at (toX, 1) lies ahead of him along x. Two frames let him retarget.
        Object walker = players[1];
        Phone.set(walker, "position", Phone.point3(1, 1));
        // Retargets to his own new spot, so his next target can only come from the ball.
        Phone.call(walker, "moveTo", Phone.call(walker, "getPosition"));
        Phone.call(walker, "setDelay", -4);
        Phone.set(Phone.get(manager, "ball"), "position", Phone.point3(toX, 1));
        Phone.frames(2);
        return walker;
    }

    /**
     * Sum of the x and z gaps between the camera focus and the ball, in real units.
     */
    private static double cameraToBall() throws Exception {
        Object camera = Phone.get(screen, "focusPos");
        Object ball = Phone.get("GameManager.instance.ball.position");
        return Math.abs((Long) Phone.get(camera, "x") - (Long) Phone.get(ball, "x")) / ONE
                + Math.abs((Long) Phone.get(camera, "z") - (Long) Phone.get(ball, "z")) / ONE;
    }

    /** Retargeting sets where to go: players and the camera walk there step by step. */
    @Test
    public void d_playersWalkToTheirTargetsAndTheCameraEases() throws Exception {
        Object walker = chase(5);
        // Right after the chase starts, the camera is still more than 0.5 from the ball, so it has
        // not jumped.
        assertTrue(cameraToBall() > 0.5);
        double speed = (Long) Phone.get(walker, "speed") / ONE;
        double x = coordinate(walker, "x");
        // Each frame's step along x is bounded by speed times the frames that passed.
        long frame = (Long) Phone.get("GameState.frameCount");
        for (int i = 0; i < 10; i++) {
            Phone.frames(1);
            long now = (Long) Phone.get("GameState.frameCount");
            double step = coordinate(walker, "x") - x;
            // A read can fall between a frame's count and its update, so one step more may show.
            assertTrue(step <= speed * (now - frame + 1) + 1e-6);
            x += step;
            frame = now;
        }
        // Starting from x 1, ten frames must carry him past x 2.
        assertTrue(x > 2);
        Phone.waitFor("the camera", () -> cameraToBall() < 0.5, 5000);
    }

    @Test
    public void e_thePauseMenuStopsTheGameAndItsLinesAct() throws Exception {
        // chase(12) keeps the walker moving when LEFT_SOFT opens the five-line pause menu.
        Object walker = chase(12);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Phone.get("GameState.pauseMenuOpen"));
        assertEquals(5, ((Vector<?>) Phone.get(manager, "menuLines")).size());
        // Only the closed opening message counted a round.
        assertEquals(1, Phone.get("GameManager.instance.board.messagesClosed"));
        double still = coordinate(walker, "x");
        Object time = Phone.get("GameState.timeLeft");
        Phone.frames(5);
        // Over 5 paused frames neither the walker nor the clock may change.
        assertEquals(still, coordinate(walker, "x"), 0);
        assertEquals(time, Phone.get("GameState.timeLeft"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("GameState.soundOn"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameState.musicOn"));
        Phone.press(Phone.DOWN);
        int level = (Integer) Phone.get("GameState.musicLevel");
        Phone.press(Phone.FIRE);
        assertEquals((level + 1) % 4, Phone.get("GameState.musicLevel"));
        String[] texts = (String[]) Phone.get("GameState.texts");
        assertTrue(((Vector<?>) Phone.get(manager, "menuLines")).elementAt(3).toString().endsWith(texts[84 + (level + 1) % 4]));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("GameState.pauseMenuOpen"));
    }

    @Test
    public void f_zeroShowsTheScoreBarAndHidesItAgain() throws Exception {
        int height = (Integer) Phone.get("GameState.screenHeight");
        // The score bar must settle at height − 10 after the first 0 and at height after the
        // second, 12 frames each.
        Phone.press('0');
        Phone.frames(12);
        assertEquals(height - 10, Phone.get(manager, "hudY"));
        Phone.press('0');
        Phone.frames(12);
        assertEquals(height, Phone.get(manager, "hudY"));
    }
}
