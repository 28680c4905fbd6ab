/*
 * Drives the human team's ball play in a running friendly match through key presses, then checks
 * game state read by field path. toPlay loads and tips off the match once, and before every test
 * parkTheOthers gives the other five players a huge delay and lines them up near x 0.2. holdAt
 * gives the human's player the ball at a chosen spot, readyToShoot clears the receiver selection,
 * shoot holds 5 for a share of the wind-up, and flight follows the ball until it is held or at
 * rest. The tests run in name order and share the static fields, and c_ moves me to the receiver
 * for all later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * The human team's ball play in a friendly match, by keys. The other players stand still away
 * from the play, so only the human's player and his receiver act.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BallTest {
    /**
     * 2^24, the fixed-point unit: a stored long divided by it gives the real value.
     */
    private static final double ONE = 16777216.0;
    private static Object manager;
    private static Object ball;
    private static Object[] players;
    private static Object me;
    private static double basketX;
    private static double middleZ;

    @BeforeClass
    public static void toPlay() throws Exception {
        manager = Phone.toMatch(0);
        Phone.tipOff();
        ball = Phone.get(manager, "ball");
        players = (Object[]) Phone.get(manager, "entities");
        // Index 3 is the player MatchTest finds with kind 11 when the match opens.
        me = players[3];
        // The spots in the tests sit a few units short of basketX, with middleZ, the basket's z,
        // as the centre line.
        basketX = (Long) Phone.get("GameScreen.courtSize.x") / ONE;
        middleZ = (Long) Phone.get("GameManager.instance.court.basketZ") / ONE;
    }

    @Before
    public void parkTheOthers() throws Exception {
        // Runs before every test, so once c_ reassigns me the first human's player is parked as
        // well. Each parked player goes to z = 1 + i, which gives distinct spots from 1 to 6.
        for (int i = 0; i < 6; i++) {
            if (players[i] != me) {
                Phone.call(players[i], "setDelay", 1000000);
                Phone.set(players[i], "position", Phone.point3(0.2, 1 + i));
            }
        }
    }

    /**
     * Reads the courier's x and divides it by ONE.
     */
    private static double x(Object courier) throws Exception {
        return (Long) Phone.get(Phone.get(courier, "position"), "x") / ONE;
    }

    private static Object leftTeam(String field) throws Exception {
        return Phone.get("GameManager.instance.leftTeam." + field);
    }

    /** Puts the human's player at (x, z) with the ball at his feet; he picks it up. */
    private static void holdAt(double x, double z) throws Exception {
        // Any carrier drops the ball first. Clearing inFlight and forcing stateCode 2 then leaves
        // a free ball at rest for the pickup.
        Object holder = Phone.get(ball, "carrier");
        if (holder != null) {
            Phone.call(holder, "dropBall", holder);
        }
        Phone.set(ball, "inFlight", false);
        Phone.setStatic("GameState", "stateCode", 2);
        Phone.set(me, "position", Phone.point3(x, z));
        Phone.set(ball, "position", Phone.point3(x, z));
        Phone.waitFor("the pickup", () -> Phone.get(me, "heldBall") != null, 3000);
        // A free ball leaves the human team to the computer for a frame or two: back to the spot.
        Phone.set(me, "position", Phone.point3(x, z));
        Phone.set(ball, "position", Phone.point3(x, z));
        Phone.frames(2);
    }

    /** No receiver selected and the light green: 5 shoots. */
    private static void readyToShoot() throws Exception {
        // The light is forced on here; b_ shows the game turns it on only past the arc.
        Phone.setStatic("GameState", "lightOn", true);
        // Star cycles selected 1 → 2 → -1 (see a_), so at most a few presses reach -1.
        while (!Integer.valueOf(-1).equals(leftTeam("selected"))) {
            Phone.press('*');
        }
    }

    /** Holds 5 until the wind-up nears the given share of the marker, then lets go. */
    private static void shoot(double share) throws Exception {
        // Unlike Phone.press, keyPressed alone keeps 5 held until keyReleased below.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('5');
        // Waits until the player's state reads 3 before reading the marker.
        Phone.waitFor("the wind-up", () -> Integer.valueOf(3).equals(Phone.get(me, "state")), 3000);
        // The marker comes from expectedSpeed / 0.7. For example, expectedSpeed 7.0 gives marker
        // 10, so share 1.0 lets go at windUp ≥ round(10) − 1 = 9 and share 0.5 at windUp ≥ 4.
        double marker = (Long) Phone.get(me, "expectedSpeed") / ONE / 0.7;
        // The −1 leaves one step of slack, because the wind-up can move on between the read and
        // the release.
        Phone.waitFor("the marker", () -> (Integer) Phone.get(me, "windUp") >= Math.round(marker * share) - 1, 5000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('5');
    }

    /**
     * Static so the polling lambda in flight can add to it; flight zeroes it on each call.
     */
    private static long gained;

    /** The match states passed through until the ball is held or at rest again; gained is what the clock gained. */
    private static Set<Object> flight() throws Exception {
        Set<Object> states = new HashSet<>();
        // A one-element array, so the lambda can keep the previous reading.
        long[] clock = {(Long) Phone.get("GameState.timeLeft")};
        gained = 0;
        Phone.waitFor("the ball in flight", () -> (Boolean) Phone.get(ball, "inFlight"), 3000);
        Phone.waitFor("the end of the flight", () -> {
            states.add(Phone.get("GameState.stateCode"));
            long now = (Long) Phone.get("GameState.timeLeft");
            // Only rises count. The normal countdown adds 0, and a jump from 5000 to 6000 adds
            // 1000.
            gained += Math.max(0, now - clock[0]);
            clock[0] = now;
            // The wait ends once the ball is no longer in flight or once someone carries it.
            return !(Boolean) Phone.get(ball, "inFlight") || Phone.get(ball, "carrier") != null;
        }, 10000);
        return states;
    }

    @Test
    public void a_pickupSelectsTheNextTeammateAndStarCyclesToTheBasket() throws Exception {
        holdAt(basketX - 4, middleZ);
        // After the pickup, stateCode reads 3, the human team has the ball, me has kind 11, and
        // selected 1 highlights players[4].
        assertEquals(3, Phone.get("GameState.stateCode"));
        assertEquals(Boolean.TRUE, Phone.get("GameState.humanHasBall"));
        assertEquals(11, Phone.get(me, "kind"));
        assertEquals(1, leftTeam("selected"));
        assertEquals(Boolean.TRUE, Phone.get(players[4], "highlighted"));
        // Each star press moves the selection on: 1, then 2, then -1.
        Phone.press('*');
        assertEquals(2, leftTeam("selected"));
        Phone.press('*');
        assertEquals(-1, leftTeam("selected"));
    }

    @Test
    public void b_theLightTurnsGreenBeyondTheArcAndDeselects() throws Exception {
        holdAt(basketX - 4, middleZ);
        // With the light forced off and the receiver still selected, 8 must walk him back until
        // the game itself turns the light on.
        Phone.setStatic("GameState", "lightOn", false);
        Phone.frames(2);
        assertEquals(Boolean.FALSE, Phone.get("GameState.lightOn"));
        assertEquals(1, leftTeam("selected"));
        Phone.press('8');
        Phone.waitFor("the green light", () -> (Boolean) Phone.get("GameState.lightOn"), 5000);
        Phone.press('8');
        // He started at basketX − 4, so he walked more than one unit back along x.
        assertTrue(x(me) < basketX - 5);
        Phone.frames(3);
        assertEquals(-1, leftTeam("selected"));
        // The counter is read just after the light came on, and must still be below 20.
        assertTrue((Integer) Phone.get(manager, "blinkCounter") < 20);
    }

    @Test
    public void c_fivePassesToTheReceiverWhoWaitsAndCatches() throws Exception {
        holdAt(basketX - 4, middleZ);
        Object receiver = players[4];
        // The receiver stands 3 units along z from me, at the same x.
        Phone.set(receiver, "position", Phone.point3(basketX - 4, middleZ + 3));
        Phone.press('5');
        assertTrue((Boolean) Phone.get(ball, "inFlight"));
        // Right after the pass the receiver's delay is positive, so he waits for the ball rather
        // than running.
        assertTrue((Integer) Phone.get(receiver, "delayTicks") > 0);
        Phone.waitFor("the catch", () -> Phone.get(receiver, "heldBall") != null, 5000);
        // He caught it without moving along x.
        assertEquals(basketX - 4, x(receiver), 0.01);
        Phone.frames(2);
        assertEquals(11, Phone.get(receiver, "kind"));
        // Static, so every later test plays with this receiver as the human's player.
        me = receiver;
    }

    @Test
    public void d_aShotAtTheMarkerFromTheKeyScoresOne() throws Exception {
        holdAt(basketX - 4, middleZ);
        readyToShoot();
        // score is cast as an Integer, and the later comparisons expect int values.
        int before = (Integer) leftTeam("score");
        shoot(1.0);
        // Expects state 10 among those seen in flight, one point more, a clock gain of 1000 ± 50,
        // and a bubble text that starts like texts[41].
        assertTrue(flight().contains(10));
        assertEquals(before + 1, leftTeam("score"));
        assertEquals(1000, gained, 50);
        String said = (String) Phone.get(manager, "bubbleText");
        String[] texts = (String[]) Phone.get("GameState.texts");
        // Only the part of texts[41] before its first '&' is compared. The text must contain '&',
        // since indexOf gives -1 otherwise and substring then throws.
        assertTrue(said, said.startsWith(texts[41].substring(0, texts[41].indexOf('&'))));
    }

    @Test
    public void e_aShotAtTheMarkerFromBeyondTheArcScoresTwo() throws Exception {
        // Shooting from 5 units off the centre line in z must score 2, with state 11 in flight.
        holdAt(basketX - 3, middleZ - 5);
        readyToShoot();
        int before = (Integer) leftTeam("score");
        shoot(1.0);
        assertTrue(flight().contains(11));
        assertEquals(before + 2, leftTeam("score"));
    }

    @Test
    public void f_fiveNearTheBasketDunksWithTheDunkerRidingTheBall() throws Exception {
        holdAt(basketX - 1.2, middleZ);
        readyToShoot();
        // Sets facing 0 and state 1 first. The single press of 5 must then make me the ball's
        // holder, with state 9 in flight and board mode 3.
        Phone.call(me, "setFacingAndState", 0, 1);
        int before = (Integer) leftTeam("score");
        Phone.press('5');
        assertSame(me, Phone.get(ball, "holder"));
        assertTrue(flight().contains(9));
        assertEquals(3, ((Number) Phone.get("GameManager.instance.board.mode")).intValue());
        assertEquals(before + 1, leftTeam("score"));
    }

    @Test
    public void g_shotsBounceOffTheBackboardAndTheFloor() throws Exception {
        holdAt(basketX - 3, middleZ);
        readyToShoot();
        shoot(1.0);
        // A full shot from basketX − 3 meets the backboard. A half shot from basketX − 4 must
        // reach y ≤ 0 and then rise again without scoring.
        Phone.waitFor("the backboard", () -> (Boolean) Phone.get(ball, "blocked"), 3000);
        holdAt(basketX - 4, middleZ);
        readyToShoot();
        shoot(0.5);
        Phone.waitFor("the floor", () -> (Long) Phone.get(Phone.get(ball, "position"), "y") <= 0, 3000);
        Phone.waitFor("the bounce", () -> (Long) Phone.get(Phone.get(ball, "position"), "y") > 0, 3000);
        assertFalse((Boolean) Phone.get(ball, "scored"));
    }

    @Test
    public void h_fromTheLeftFiveDunksTheWindUpFacesTheBasketAndTheRightSidelineHolds() throws Exception {
        holdAt(basketX - 1.5, middleZ - 0.8);
        readyToShoot();
        // Facing 45 before the press, from 0.8 below the centre line.
        Phone.call(me, "setFacingAndState", 45, 1);
        Phone.press('5');
        assertSame(me, Phone.get(ball, "holder"));
        assertTrue(flight().contains(9));
        holdAt(basketX - 4, middleZ - 4);
        readyToShoot();
        shoot(1.0);
        // From (basketX − 4, middleZ − 4) the basket lies 4 ahead in x and 4 in z, so facing the
        // basket gives 45.
        assertEquals(45, Phone.get(me, "facing"));
        // Waits out that shot, so holdAt starts from a settled ball.
        flight();
        holdAt(basketX - 5, middleZ + 7.2);
        // 6 raises z (MatchTest's c_), pushing him from middleZ + 7.2 toward the sideline for 10
        // frames while he holds the ball.
        Phone.press('6');
        Phone.frames(10);
        // Off the court, the ball he holds would be out: state 4.
        assertEquals(3, Phone.get("GameState.stateCode"));
    }
}
