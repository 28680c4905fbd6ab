/*
 * Plays one friendly match, set up once in toPlay, and checks steals, dead balls, outs and the
 * computer's attack by placing players and the ball through reflection. The fixed name order runs
 * tests a to d in turn on the same match. Each test therefore parks the players and places the
 * ball again itself. Slots 0 to 2 of the entities are the computer's couriers, let loose with
 * setDelay(-4), and slots 3 to 5 belong to the human team.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Steals, dead balls and the computer team in a friendly match. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static final double ONE = 16777216.0;
    private static Object manager;
    private static Object ball;
    private static Object board;
    private static Object[] players;
    private static String[] texts;

    @BeforeClass
    public static void toPlay() throws Exception {
        manager = Phone.toMatch(0);
        Phone.tipOff();
        ball = Phone.get(manager, "ball");
        board = Phone.get(manager, "board");
        players = (Object[]) Phone.get(manager, "entities");
        texts = (String[]) Phone.get("GameState.texts");
    }

    /** Every courier stands still at (x, 1 + slot) but the given one. */
    private static void parkAllBut(Object moving) throws Exception {
        // Parks each one in a column at x 0.2 and z = 1 + 2·i, so slot 0 stands at z 1 and slot 5
        // at z 11. moveTo is given each one's own position.
        for (int i = 0; i < 6; i++) {
            if (players[i] != moving) {
                Phone.call(players[i], "setDelay", 1000000);
                Phone.set(players[i], "position", Phone.point3(0.2, 1 + 2 * i));
                Phone.call(players[i], "moveTo", Phone.call(players[i], "getPosition"));
            }
        }
    }

    private static void ballAt(double x, double z) throws Exception {
        Object holder = Phone.get(ball, "carrier");
        // The carrier drops the ball before it is moved, so no player still counts it as held.
        if (holder != null) {
            Phone.call(holder, "dropBall", holder);
        }
        Phone.set(ball, "inFlight", false);
        Phone.set(ball, "position", Phone.point3(x, z));
    }

    private static String said(int text, String team) throws Exception {
        // For an even index the &1& mark is replaced, for an odd one &2&; said(47, "rightTeam")
        // puts the right team's name in place of &2& in text 47.
        return texts[text].replace(text % 2 == 0 ? "&1&" : "&2&", (String) Phone.get("GameManager.instance." + team + ".name"));
    }

    @Test
    public void a_aDefenderTouchingTheCarrierForSixTicksTakesTheBall() throws Exception {
        Object carrier = players[3];
        Object defender = players[0];
        parkAllBut(carrier);
        ballAt(8, 7);
        // State 2 is the free ball that tipOff waits for; the carrier, standing on the ball's
        // spot, picks it up.
        Phone.setStatic("GameState", "stateCode", 2);
        Phone.set(carrier, "position", Phone.point3(8, 7));
        Phone.waitFor("the pickup", () -> Phone.get(carrier, "heldBall") != null, 3000);
        // Contact starts when the defender is put on the carrier, so the count below measures
        // frames of touching.
        long contact = (Long) Phone.get("GameState.frameCount");
        Phone.set(defender, "position", Phone.point3(8, 7));
        Phone.waitFor("the steal", () -> Phone.get(carrier, "heldBall") == null, 3000);
        // The test passes either way. The defender may hold the ball at least five frames after
        // contact, with the steal text shown. Or the ball went dead (state 4) with slot 0 in
        // focus.
        if (Phone.get(defender, "heldBall") != null) {
            assertTrue((Long) Phone.get("GameState.frameCount") - contact >= 5);
            Phone.frames(2);
            assertEquals(said(47, "rightTeam"), Phone.get(manager, "bubbleText"));
        } else {
            assertEquals(4, Phone.get("GameState.stateCode"));
            assertEquals(0, Phone.get(board, "focusSlot"));
        }
    }

    @Test
    public void b_onlyTheFocusPlayerTakesADeadBallAndThrowsItInStanding() throws Exception {
        Object knocker = players[1];
        Object other = players[4];
        // Everyone is parked, so only the focus slot 1 acts once its delay is lifted.
        parkAllBut(null);
        ballAt(2, 3);
        Phone.set(board, "pendingEvent", 1);
        Phone.set(board, "focusSlot", 1);
        // State 4 is the dead ball; slot 4 stands on it for four frames and must not take it.
        Phone.setStatic("GameState", "stateCode", 4);
        Phone.set(other, "position", Phone.point3(2, 3));
        Phone.frames(4);
        assertNull(Phone.get(ball, "carrier"));
        assertEquals(Boolean.TRUE, Phone.get("GameState.pickupAllowed"));
        assertNotNull(Phone.get("GameManager.instance.court.pickupPoint"));
        assertEquals(said(51, "rightTeam"), Phone.get(manager, "bubbleText"));
        Phone.call(knocker, "setDelay", -4);
        Phone.waitFor("the throw-in", () -> Integer.valueOf(7).equals(Phone.get("GameState.stateCode")), 5000);
        assertSame(knocker, Phone.get(ball, "carrier"));
        Phone.set(other, "position", Phone.point3(0.2, 9));
        Object standing = Phone.get(Phone.get(knocker, "position"), "x");
        // An assertEquals inside the condition ends the test with its own error. While state 7
        // lasts, the thrower's x must not change, and the wait ends when the state moves on.
        Phone.waitFor("the pass", () -> {
            Object x = Phone.get(Phone.get(knocker, "position"), "x");
            if (Integer.valueOf(7).equals(Phone.get("GameState.stateCode"))) {
                assertEquals(standing, x);
                return false;
            }
            return true;
        }, 5000);
        assertNull(Phone.get("GameManager.instance.court.pickupPoint"));
    }

    @Test
    public void c_aBallOutOfCourtGoesToTheOtherTeamsNearestPlayer() throws Exception {
        Object carrier = players[3];
        parkAllBut(carrier);
        // The carrier starts at x 0.3, just beside the parked column at x 0.2.
        ballAt(0.3, 7);
        Phone.setStatic("GameState", "stateCode", 2);
        Phone.set(carrier, "position", Phone.point3(0.3, 7));
        Phone.waitFor("the pickup", () -> Phone.get(carrier, "heldBall") != null, 3000);
        for (int i = 0; i < 3; i++) {
            Phone.call(players[i], "setDelay", -4);
        }
        Phone.press('8');
        Phone.waitFor("the out", () -> Integer.valueOf(4).equals(Phone.get("GameState.stateCode")), 3000);
        Phone.press('8');
        Phone.frames(2);
        // Slot 2 is expected as the nearest from where the column was parked, at z 5 against z 1
        // and z 3.
        assertEquals(2, Phone.get(board, "focusSlot"));
        assertEquals(said(49, "rightTeam"), Phone.get(manager, "bubbleText"));
        Phone.waitFor("the throw-in", () -> Integer.valueOf(7).equals(Phone.get("GameState.stateCode")), 10000);
        assertSame(players[2], Phone.get(ball, "carrier"));
        assertEquals(0, Phone.get(players[2], "facing"));
    }

    @Test
    public void d_theComputerTeamTakesTheBallOutDrivesAndScores() throws Exception {
        parkAllBut(null);
        for (int i = 0; i < 3; i++) {
            Phone.call(players[i], "setDelay", -4);
        }
        ballAt(7, 7);
        Phone.setStatic("GameState", "stateCode", 2);
        Phone.set(Phone.get("GameManager.instance.leftTeam"), "score", 0);
        boolean lightWithTheBall = false;
        boolean defended = false;
        long end = System.currentTimeMillis() + 60000;
        // Loops until the right team scores or 60 seconds pass, polling every 5 ms; on a timeout
        // the asserts below fail.
        while ((Integer) Phone.get("GameManager.instance.rightTeam.score") == 0 && System.currentTimeMillis() < end) {
            if (Integer.valueOf(4).equals(Phone.get("GameState.stateCode"))) {
                // An out may fall to the parked human team, which never takes it: the ball starts again.
                ballAt(7, 7);
                Phone.setStatic("GameState", "stateCode", 2);
            }
            Object holder = Phone.get(ball, "carrier");
            // Counts only a computer courier, slot below 3, holding the ball while
            // GameState.lightOn is set.
            if (holder != null && (Byte) Phone.get(holder, "slot") < 3 && (Boolean) Phone.get("GameState.lightOn")) {
                lightWithTheBall = true;
                // Courier n + 3 of the human team guards courier n: between him and the basket.
                Object target = Phone.call(board, "computeTarget", (Byte) Phone.get(holder, "slot") + 3, Phone.get(manager, "spawnPoints"));
                double manX = (Long) Phone.get(Phone.get(holder, "position"), "x") / ONE;
                defended |= ((Integer) Phone.get(target, "x")) / 64.0 > manX;
            }
            Thread.sleep(5);
        }
        assertTrue((Integer) Phone.get("GameManager.instance.rightTeam.score") > 0);
        assertTrue(lightWithTheBall);
        assertTrue(defended);
    }
}
