import javax.microedition.lcdui.Canvas;

/**
 * The referee and the computer players. Each frame GameManager hands it the roles (assignRoles),
 * then asks it for the next target of each entity that reached its own (computeTarget): couriers
 * get (x, z) points, the camera (entity 6) a court point (z, x). Couriers 0-2 are the computer
 * team, 3-5 the human team.
 */
public final class Board {
    private static final int CAMERA = 6;
    private static final int BALL = 7;
    private static final int NO_CARRIER = 6;
    /** Start spots of couriers 0-5; the human team walks on from the entry points 19-21. */
    private static final int[] START_SPOTS = {10, 8, 11, 12, 9, 13};
    private static final int FIRST_ENTRY = 19;
    /** Spawn points 8-16 are the free spots; 9 lies beyond the arc. */
    private static final int FIRST_FREE_SPOT = 8;
    private static final int FREE_SPOTS = 9;
    private static final int BEYOND_ARC = 9;
    private static final int READY_FRAMES = 40;
    private static final int THROW_IN_FRAMES = 20;
    private static final int MESSAGE_FRAMES = 40;
    /** A computer carrier drives to 3.5 from the basket before it shoots. */
    private static final long DRIVE_DISTANCE = 58720256L;

    public int messagesClosed;
    public byte mode;
    /** 1 when the left (human) team won, 0 when the right team did. */
    public byte outcome;
    /** 0 until the first tip-off. */
    public int phase;
    /** 1 when a courier knocked the ball loose. */
    public int pendingEvent;
    /** Courier slot that takes a dead ball. */
    public int focusSlot;

    private final GameManager manager;
    private final byte[][] stats;
    private final int[] spotOf;
    private Point[] points;
    private boolean placed;
    private int messagesAtStart;
    private long readyEnd;
    private int possession = -1;
    private int lastCarrier = NO_CARRIER;
    private int keyedIndex = NO_CARRIER;
    private int lastState;
    private long stateSince;
    private long lastTimeLeft;

    public Board(byte pointCount, byte entityCount, GameManager manager) {
        this.manager = manager;
        this.stats = new byte[entityCount][];
        this.spotOf = new int[entityCount];
        for (int i = 0; i < START_SPOTS.length; i++) {
            spotOf[i] = START_SPOTS[i];
        }
        GameState.stateCode = 0;
        GameState.lightOn = false;
        GameState.humanHasBall = false;
        GameState.pickupAllowed = false;
        lastTimeLeft = GameState.timeLeft;
    }

    public final void setupPlayer(byte slot, byte speedLevel, byte stamina, byte load) {
        stats[slot] = new byte[] {speedLevel, stamina, load};
    }

    /**
     * Moves the match on; the indices are into points: the ball carrier and the human's player (6
     * when there is none) and the selected receiver (18 when none).
     */
    public final void assignRoles(byte carrierIndex, byte controlledIndex, byte highlightedIndex, Point[] points) {
        this.points = points;
        this.keyedIndex = controlledIndex;
        if (phase == 0) {
            startMatch();
            return;
        }
        followPossession(carrierIndex);
        followEvents();
    }

    public final Point computeTarget(int index, Point[] points) {
        if (index == CAMERA) {
            return points[BALL];
        }
        Courier courier = courier(index);
        if (phase == 0) {
            return spot(START_SPOTS[index]);
        }
        if (GameState.stateCode == 6) {
            return points[index];
        }
        if (courier.heldBall != null) {
            return carry(courier);
        }
        if (GameState.stateCode == 4) {
            return index == slotAt(focusSlot, 0) ? courierPoint(deadBallSpot()) : spot(spotOf[index]);
        }
        if (manager.ball.carrier == null && nearest(teamOf(index), manager.ball.position, false) == index) {
            return courierPoint(manager.ball.position);
        }
        if (possession == 1 - teamOf(index)) {
            return defend(index);
        }
        return spot(spotOf[index]);
    }

    /** The key index Team.selectByKey takes for a courier slot. */
    public final int slotOf(int slot) {
        return slot % 3 + 3;
    }

    /** The slot n places on from the given one in its team. */
    public final int slotAt(int slot, int n) {
        return slot - slot % 3 + (slot % 3 + n) % 3;
    }

    /** Distance between two spawn points, in court-point units. */
    public final int pointDistance(int a, int b) {
        return MathUtil.toInt(GameScreen.distance(courtPosition(points[a]), courtPosition(points[b])) << 6);
    }

    /**
     * Places the human team at the entry points and names the teams; closing that message gets
     * the players ready, and the tip-off frees the ball at its start spot.
     */
    private void startMatch() {
        if (!placed) {
            placed = true;
            manager.leftTeam.clearControlled();
            for (int i = 0; i < 3; i++) {
                courier(3 + i).placeAt(spot(FIRST_ENTRY + i));
            }
            GameState.showMessage(2, GameState.texts[54] + " " + manager.leftTeam.name + " "
                    + GameState.texts[55] + " " + manager.rightTeam.name);
            messagesAtStart = messagesClosed;
        } else if (GameState.stateCode == 0 && messagesClosed != messagesAtStart) {
            GameState.stateCode = 1;
            GameCanvas.playTrack(13);
            readyEnd = GameState.frameCount + READY_FRAMES;
        } else if (GameState.stateCode == 1 && GameState.frameCount >= readyEnd) {
            manager.leftTeam.setControlled(3);
            GameState.stateCode = 2;
            phase = 1;
        }
    }

    /** A team that gains the ball may shoot once it has taken the ball beyond the arc. */
    private void followPossession(int carrierIndex) {
        int team = carrierIndex == NO_CARRIER ? -1 : teamOf(carrierIndex);
        GameState.humanHasBall = team == 1;
        if (team != -1) {
            if (team != possession) {
                if (lastCarrier != NO_CARRIER) {
                    say(team == 1 ? 46 : 47);
                }
                possession = team;
                GameState.lightOn = false;
                chooseSpots(team);
            }
            if (team == 1 && courier(carrierIndex).kind != 11) {
                // A teammate stepping after the pickup let go of the holder in that frame.
                manager.leftTeam.setControlled(carrierIndex);
            }
            GameScreen screen = manager.court;
            if (!screen.overlaps(screen.arc, courier(carrierIndex).position)) {
                GameState.lightOn = true;
            }
        }
        lastCarrier = carrierIndex;
    }

    private void followEvents() {
        int state = GameState.stateCode;
        if (state != lastState) {
            if (state >= 9 && state <= 11) {
                scored();
            } else if (state == 4) {
                deadBall();
            } else if (state == 6) {
                gameOver();
            } else if (state == 7) {
                // The thrower may not move: he has arrived where he stands.
                Courier thrower = manager.ball.carrier;
                thrower.moveTo(thrower.getPosition());
            }
            lastState = state;
            stateSince = GameState.frameCount;
        }
        Ball ball = manager.ball;
        if (state == 4) {
            manager.court.pickupPoint = new Point(MathUtil.toInt(deadBallSpot().z << 6), MathUtil.toInt(deadBallSpot().x << 6));
            GameState.pickupAllowed = !ball.inFlight && ball.outSince == 0;
        } else {
            manager.court.pickupPoint = null;
            GameState.pickupAllowed = false;
        }
        if (state == 8 && manager.readyBlinkTimer == 0) {
            GameState.stateCode = ball.carrier != null ? 3 : 2;
        }
        if (state == 6 && (pressed(Canvas.KEY_NUM5) || pressed(21))) {
            manager.startTransition();
        }
        if (lastTimeLeft > 5000 && GameState.timeLeft <= 5000) {
            GameCanvas.playTrack(12);
        }
        lastTimeLeft = GameState.timeLeft;
    }

    /** After a basket the ball belongs to nobody until it is picked up. */
    private void scored() {
        possession = -1;
        GameState.lightOn = false;
        boolean human = manager.ball.team == manager.leftTeam;
        if (mode == 3) {
            say(human ? 43 : 45);
        } else {
            say(human ? 40 + mode : 44);
        }
    }

    private void deadBall() {
        if (pendingEvent == 0) {
            focusSlot = nearest(possession == -1 ? -1 : 1 - possession, deadBallSpot(), true);
            say(teamOf(focusSlot) == 1 ? 48 : 49);
        } else {
            say(teamOf(focusSlot) == 1 ? 50 : 51);
            pendingEvent = 0;
        }
    }

    private void gameOver() {
        GameState.hintVisible = true;
        // false slides the score bar into view.
        manager.hudHidden = false;
        if (!manager.goalMessageSent) {
            manager.showTemplateMessage(GameState.texts[outcome == 1 ? 52 : 53], 1, 2, Integer.MAX_VALUE / 2);
        }
    }

    /**
     * The computer carrier: beyond the arc without the light, then a drive towards the basket, a
     * shot or a pass. A throw-in is passed on after a short wait.
     */
    private Point carry(Courier carrier) {
        Point here = points[carrier.slot];
        if (carrier.team.type == 1 || carrier.state == 3 || carrier.state == 4) {
            return here;
        }
        if (GameState.stateCode == 7) {
            if (GameState.frameCount - stateSince >= THROW_IN_FRAMES) {
                pass(carrier);
            }
            return here;
        }
        if (!GameState.lightOn) {
            return spot(BEYOND_ARC);
        }
        GameScreen screen = manager.court;
        if (screen.overlaps(screen.targetMarker, carrier.position)
                || screen.distanceBetween(carrier.position.x, carrier.position.z) > DRIVE_DISTANCE && GameState.random(1) == 0) {
            return drive(carrier);
        }
        if (GameState.random(99) < 30 + stats[carrier.slot][1] / 2) {
            carrier.shoot();
        } else {
            pass(carrier);
        }
        return here;
    }

    private void pass(Courier carrier) {
        int place = carrier.slot % 3;
        Courier receiver = (Courier) carrier.team.players.elementAt((place + 1 + GameState.random(1)) % 3);
        receiver.setDelay(carrier.passTo(receiver.position.copy()));
    }

    /** The point DRIVE_DISTANCE from the basket on the line to the carrier. */
    private Point drive(Courier carrier) {
        GameScreen screen = manager.court;
        long dx = carrier.position.x - GameScreen.courtSize.x;
        long dz = carrier.position.z - screen.basketZ;
        long length = screen.distanceBetween(carrier.position.x, carrier.position.z);
        if (length == 0) {
            return courierPoint(new Point3(GameScreen.courtSize.x - DRIVE_DISTANCE, 0, screen.basketZ));
        }
        return courierPoint(new Point3(GameScreen.courtSize.x + MathUtil.div(MathUtil.mul(dx, DRIVE_DISTANCE), length), 0,
                screen.basketZ + MathUtil.div(MathUtil.mul(dz, DRIVE_DISTANCE), length)));
    }

    /** A quarter of the way from the man this courier guards towards the basket. */
    private Point defend(int index) {
        Point3 man = courier((index + 3) % 6).position;
        return courierPoint(new Point3(man.x + (GameScreen.courtSize.x - man.x) / 4, 0,
                man.z + (manager.court.basketZ - man.z) / 4));
    }

    /** Three different free spots for the team that has gained the ball. */
    private void chooseSpots(int team) {
        int first = GameState.random(FREE_SPOTS - 1);
        for (int k = 0; k < 3; k++) {
            spotOf[team * 3 + k] = FIRST_FREE_SPOT + (first + 3 * k) % FREE_SPOTS;
        }
    }

    /**
     * The courier of the team (-1 for either) nearest the point; the human's player counts only
     * with withKeyed, as the keys move him.
     */
    private int nearest(int team, Point3 point, boolean withKeyed) {
        int found = -1;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < 6; i++) {
            long distance = GameScreen.distance(courier(i).position, point);
            if ((team == -1 || teamOf(i) == team) && (withKeyed || i != keyedIndex) && distance < best) {
                best = distance;
                found = i;
            }
        }
        return found;
    }

    /** Where a dead ball lies, or will lie once it is back on the court. */
    private Point3 deadBallSpot() {
        Ball ball = manager.ball;
        return ball.outSince != 0 ? ball.pendingPosition : ball.position;
    }

    private void say(int text) {
        manager.showTemplateMessage(GameState.texts[text], 1, 2, MESSAGE_FRAMES);
    }

    private Courier courier(int index) {
        return (Courier) manager.entities[index];
    }

    private static int teamOf(int slot) {
        return slot < 3 ? 0 : 1;
    }

    private static boolean pressed(int key) {
        return GameState.keyDown[key] && !GameState.keyPrev[key];
    }

    /** A court point (z, x) as the (x, z) point a courier takes. */
    private Point spot(int index) {
        return new Point(points[index].getCourtX(), points[index].getCourtZ());
    }

    private static Point courierPoint(Point3 position) {
        return new Point(MathUtil.toInt(position.x << 6), MathUtil.toInt(position.z << 6));
    }

    private static Point3 courtPosition(Point point) {
        return new Point3(MathUtil.toFixed(point.getCourtX()) >> 6, 0, MathUtil.toFixed(point.getCourtZ()) >> 6);
    }
}
