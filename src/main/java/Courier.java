/*
 * Represents one court player as a sprite, with a shirt overlay, who moves, animates, carries the
 * shared ball and throws or passes it. Each game tick runs step(). Kind 10 steers toward
 * targetPos, and any other kind turns edge-triggered key presses into a latched direction. After
 * that, step applies gravity, sets the idle or holding animation, picks up a free ball and handles
 * contact with opponents that can take the ball away. Positions are world Point3 values, with x
 * and z on the ground and y as height; checkCollision and render project them to the screen
 * through world.toScreen. Ball ownership goes through giveBallTo and dropBall, and the throw
 * methods size their launches with launchSpeed. Static GameState values such as stateCode, the key
 * arrays and frameCount decide which branches run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * A player sprite with a shirt overlay that walks the field, carries the shared ball and
 * throws or passes it. kind 10 follows targetPos on its own; any other kind reads keys.
 */
public final class Courier extends Sprite implements Entity {

    /**
     * setFacingAndState delays the change from state 0 to 5, or from 1 to 2, until this counter
     * has reached 2. Starting at 20 lets the first such change through at once.
     */
    public int slotFrameCounter = 20;
    /**
     * Each row is a frame sequence for one state, indexed 0 to 5, and setFacingAndState picks the
     * table by facing and the row by state. The values are frame numbers in the sheet, and
     * currentFrameIndex also uses them to index carryOffsets and shirtOffsets. The largest value,
     * 40, is below the 42 entries of those tables.
     */
    public static final int framesAt0[][] = {
        {0, 1, 2, 3}, {0, 1, 2, 3}, {21, 22, 23, 22}, {38}, {36}, {21}
    };
    public static final int framesAt45[][] = {
        {4, 5, 6, 7}, {4, 5, 6, 7}, {24, 25, 26}, {39}, {36}, {25}
    };
    /**
     * The walk rows here have five entries, returning to 9. Other facings use four.
     */
    public static final int framesAt90[][] = {
        {8, 9, 10, 11, 9}, {8, 9, 10, 11, 9}, {27, 28, 29, 30}, {40}, {37}, {28}
    };
    public static final int framesAt135[][] = {
        {12, 13, 14, 15}, {12, 13, 14, 15}, {30, 31, 32}, {39}, {36}, {30}
    };
    public static final int framesAt180[][] = {
        {16, 17, 18, 19}, {16, 17, 18, 19}, {33, 34, 35, 34}, {38}, {36}, {35}
    };
    /**
     * Supplies the shared ball, the screen projection, the court markers, basketZ and the scale
     * factors that the methods below read.
     */
    public GameScreen world;
    /**
     * Holds the world position, with x and z on the ground and y as height above it. While
     * holding, tryMove and placeAt copy it into the ball's position after each move.
     */
    public Point3 position;
    /**
     * Is compared only on x and z, and only by the kind 10 branch of step.
     */
    public Point3 targetPos;
    /**
     * Is indexed by the current frame number. Each pair is the pixel offset, from the sprite's
     * top-left, at which the ball is drawn. placeLayerAt mirrors the x part, and dunk turns the
     * same offset back into a world release point.
     */
    public static final byte carryOffsets[][] = {
        {18, 16}, {18, 23}, {18, 30}, {18, 22}, {6, 14}, {4, 18}, {3, 30}, {3, 22}, {0, 30},
        {1, 21}, {2, 15}, {9, 10}, {0, 13}, {1, 19}, {1, 30}, {1, 20}, {19, 12}, {18, 17}, {16, 30}, {16, 18},
        {0, 0}, {22, 15}, {22, 21}, {22, 30}, {4, 15}, {1, 24}, {1, 30}, {7, 14}, {6, 23}, {8, 30},
        {11, 18}, {8, 26}, {6, 30}, {18, 12}, {18, 18}, {17, 30}, {11, 0}, {0, 0}, {15, 0}, {6, 0}, {3, -2}, {0, 0}
    };
    /**
     * Uses the same frame-number indexing as carryOffsets. It positions the 16x16 shirt overlay,
     * which render draws only for type-0 teams.
     */
    public static final byte shirtOffsets[][] = {
        {8, 4}, {8, 4}, {8, 4}, {9, 4}, {9, 4}, {9, 4}, {10, 3}, {10, 3}, {4, 2},
        {5, 3}, {10, 3}, {8, 3}, {5, 4}, {5, 4}, {5, 4}, {6, 4}, {9, 3}, {9, 3}, {8, 4}, {8, 3}, {8, 8}, {10, 5},
        {9, 6}, {9, 7}, {9, 5}, {9, 3}, {9, 3}, {9, 3}, {8, 3}, {8, 4}, {10, 3}, {10, 3}, {11, 3}, {9, 4}, {9, 4},
        {8, 5}, {7, 6}, {7, 9}, {8, 6}, {9, 7}, {12, 3}, {8, 10}
    };
    ///////////////////////////////////////////////////////////////////////////
    // [LUDZIK] poczatek
    public Team team;
    /**
     * Is passed to team.setControlled and the board as the player's identifier. The kind 10 branch
     * moves only while it is below 20.
     */
    public byte slot;
    
    /**
     * A higher value shrinks the random heading spread in throwComputerShot and narrows the marker
     * drawn on the throw gauge.
     */
    public byte stamina;
    /**
     * Widens the collision box that other couriers test against in findNearbyPlayer.
     */
    public byte load;
    /**
     * applyStats maps this to one of four speed bands.
     */
    public byte speedLevel;
    /**
     * Gives the fixed-point distance per tick on each axis. It is also the threshold the kind 10
     * branch uses to decide it has arrived.
     */
    public long speed;
    
    /**
     * Selects the frame-sequence row. States 0 and 1 are walking without and with the ball, 2 is
     * holding while standing, 3 is winding up, 4 is dunking and 5 is standing empty. States 3 and
     * 4 block tryMove and canPickUp.
     */
    public int state;
    /**
     * step gives up on targetPos after pathRetryLimit blocked steps; moveTo resets both.
     */
    private long pathRetries = 0;
    /**
     * Is a step budget, not a time limit: pathRetries grows on every tick that has not arrived,
     * including ticks where tryMove refused to move.
     */
    private long pathRetryLimit = 0;

    /**
     * For kind 10 only, switches render to a red edge arrow and a red shadow.
     */
    public boolean highlighted = false;
    /**
     * Is non-null while carrying. The throw methods clear holding first and still use heldBall
     * until dropBall nulls it.
     */
    public Ball heldBall;
	public boolean holding;
    
    /**
     * Points to one of the five static framesAt tables; setFacingAndState assigns it.
     */
    public int[][] frameSequences;
    /**
     * Shares the body's frame sequence, transform and frame advances, so its frame always matches
     * the body's frame.
     */
    public Sprite shirtSprite;
    /**
     * Is given in degrees, in steps of 45. 0 and 180 have their own tables, and each other pair
     * shares one, mirrored.
     */
    public int facing;
    /**
     * Holds the transform applied to both sprites. placeLayerAt reads it to mirror offsets.
     */
    public int mirror;
    /**
     * Is set to 1 by shoot and dunk and reset to 0 by the throws. While it is 1, step does not
     * reset the animation to the holding or idle state.
     */
    public int moveState = 0;

    /**
     * Grows in shoot while winding up and resets to 0 on every throw. Its value times rateConstant
     * is the speed passed to throwShot.
     */
    public int windUp = 0;
    /**
     * Is cleared at the start of every step and set by tryMove when a direction was given.
     */
    public boolean moved = false;
    /**
     * Builds up while an opponent stays in contact, as worked out in step.
     */
    public int contactCount;
    /**
     * Starts at the frame count when the object is constructed, so a new courier also waits 10
     * ticks before it can pick up.
     */
    public long lastPassTick = GameState.frameCount;
    /**
     * Holds the latched key direction, applied every tick by queueMove. The names are crossed:
     * pendingDy holds the x direction and pendingDx the z direction.
     */
    public int pendingDx, pendingDy;
    
    /**
     * Is the windUp value at which shoot releases the throw, and also the full length of the gauge
     * fill in render.
     */
    public int maxWindUp = 20;
    /**
     * Is the expectedSpeed that maps to the right end of the 50-pixel gauge.
     */
    public int gaugeScale = 14;
    
    /**
     * Converts windUp into a throw speed; both shoot and the key-release path in step use it.
     */
    public long rateConstant = 11744051L;
    /**
     * shoot sets this to the launch speed for the current distance. throwShot snaps a nearby speed
     * to it, and render draws it as the gauge marker.
     */
    public long expectedSpeed;
    
    /**
     * Kind 10 makes step steer toward targetPos. Kind 11 makes tryMove refuse steps into the z
     * edge strips.
     */
    public int kind;
    /**
     * Holds the number of ticks the kind 10 branch still waits before moving. setDelay sets it,
     * and a pickup clears it.
     */
    private int delayTicks = 0;
    
    // [LUDZIK] koniec
    ///////////////////////////////////////////////////////////////////////////

    public Courier(
        final byte slot,
        final Team team,
        final String filename,
        final int w,
        final int h,
        final int kind, final GameScreen world) {
        // Cuts the sheet into frames of w by h pixels.
        super(ImageCache.loadImage(filename), w, h);
        this.targetPos = new Point3(0L, 0L, 0L);
        // Centres the reference pixel so that transforms mirror about the middle of the sprite.
        this.defineReferencePixel(getWidth() / 2, getHeight() / 2);
        
        // Is indexed by team.index % 4, one shirt sheet per team colour slot.
        String shirtColorImagename[] = {
            "16x16_koszulki-czerwone_s60",
            "16x16_koszulki-czarne_s60",
            "16x16_koszulki-niebieskie_s60",
            "16x16_koszulki-zielone_s60",
        };
        
        int index = team.index % 4;
        // In Java, % keeps the sign, so a team index of -1 gives -1 here; the guard maps any such
        // value to sheet 0.
        if ((index < 0) || (index > 3)) {
            index = 0;
        }
        
        this.shirtSprite = new Sprite(ImageCache.loadImage(shirtColorImagename[index]),
                16,
                16);
        // Centres the overlay's reference pixel so that its mirror transform matches the body's.
        shirtSprite.defineReferencePixel(shirtSprite.getWidth() / 2, shirtSprite.getHeight() / 2);

        this.kind = kind;
        this.team = team;
        this.slot = slot;
        
        // Slots of type-1 teams are shifted by 3.
        if (team.type == 1) {
            this.slot += 3;
        }
        this.world = world;
        // This starting position is replaced by the branch below.
        this.position = new Point3("10", "0", "3");
        
        this.speedLevel = 2;
        // At this point facing is still 0 and state 0, so this loads framesAt0 row 5. Because
        // slotFrameCounter starts at 20, the delayed 0-to-5 change applies at once.
        this.setFacingAndState(facing, 5);
        if (team.type == 1) {
            // A type-1 team starts at one fixed point. Other teams start at x from
            // randomBetween(1, 13) and z from randomBetween(1, 14), parsed as fixed-point.
            this.position = new Point3(1677721600L, 0L, 1677721600L);
        } else {
            this.position = new Point3(
                    GameState.randomBetween(1, 13) + "",
                    "0",
                    GameState.randomBetween(1, 14) + "");
        }
        if (kind == 10) {
            this.speedLevel = 2;
        }
        // Speed here follows speedLevel; applyStats later replaces it with a banded value.
        this.speed = MathUtil.mul(MathUtil.parseFixed(String.valueOf(this.speedLevel)), 1509949L);
    }
    
    /**
     * Uses this only for world. The argument becomes the ball's holder; for a type-1 team it
     * also becomes the selected player.
     */
    public final void giveBallTo(final Courier courier) {
        // Marks the ball as carried, which makes canPickUp return false for every courier until
        // dropBall runs.
        this.world.ball.carrier = courier;
        this.world.ball.position = courier.position.copy();
        courier.heldBall = this.world.ball;
        courier.holding = true;
        // For a type-1 team, control and the board selection both follow the new holder.
        if (courier.team.type == 1) {
            courier.team.setControlled(courier.slot);
            courier.team.selectByKey(GameManager.instance.board.slotOf(courier.slot));
        }
    }

    /**
     * The ball's holder is cleared whoever the argument is. Throw methods call this last because
     * it nulls heldBall, which they still use before it.
     */
    public final void dropBall(final Courier courier) {
        this.world.ball.carrier = null;
        courier.heldBall = null;
        courier.holding = false;
    }

    /**
     * Speed bands: below 30 gives 2516582, 30 to 59 gives 3019899, 60 to 79 gives 3355443, and 80
     * or more gives 3690987. For example, speedLevel 45 falls in the second band. A negative byte
     * lands in the first band.
     */
    public final void applyStats(final byte speedLevel, final byte stamina, final byte load) {
        if (speedLevel < 30) {
            this.speed = 2516582L;
        } else if (speedLevel < 60) {
            this.speed = 3019899L;
        } else if (speedLevel < 80) {
            this.speed = 3355443L;
        } else {
            this.speed = 3690987L;
        }
        this.stamina = stamina;
        this.load = load;
        this.speedLevel = speedLevel;
        // While stateCode is 0, a fixed higher speed replaces the band.
        if (GameState.stateCode == 0) {
            this.speed = 5033164L;
        }
    }

    /**
     * One game tick. Returns true only for kind 10 once it counts as arrived at targetPos, or
     * once it has given up on it.
     */
    public final boolean step() {
        // Feeds the courier's own fields back in, so the speed band is recomputed each tick in
        // this phase; this also replaces the stateCode 0 speed.
        if (GameManager.instance.board.phase == 0 && GameState.stateCode == 1) {
            applyStats(this.speedLevel, this.stamina, this.load);
        }
        boolean status = false;
        // contactCount decays by one per tick and never goes below 0; contact below adds 2, so it
        // rises by a net 1 per tick.
        this.contactCount = (this.contactCount - 1) > 0 ? (this.contactCount - 1) : 0;
        this.moved = false;
        // Only a type-1 team hands control between its players in this block.
        if (this.team.type == 1) {
            if (GameState.humanHasBall) {
                // hand control to the player holding the ball, else to this one
                if (this.team.selected == -1) {
                    boolean holderFound = false;
                    // The loop does not stop at the first holder, so if several hold, the last
                    // setControlled call wins.
                    for (int i = 0; i < this.team.players.size(); i++) {
                        Courier courier = (Courier) this.team.players.elementAt(i);
                        if (courier.heldBall != null) {
                            this.team.setControlled(courier.slot);
                            holderFound = true;
                        }
                    }
                    if (!holderFound) {
                        this.team.setControlled(this.slot);
                    }
                }
            } else if (this.team.selected != -1) {
                // release control
                this.team.clearControlled();
            }
        }
        // Kind 10 steers toward targetPos; other kinds take the key-reading branch below.
        if (this.kind == 10) {
            if (this.slot < 20) {
                // The check uses post-decrement. With delayTicks 3, three ticks see 3, 2 and 1 and
                // wait, the fourth sees 0 and moves, and the counter keeps falling below 0
                // afterwards.
                if (this.delayTicks-- > 0) {
                    status = false;
                } else {
                    // A computer courier already winding up keeps calling shoot each tick until
                    // throwComputerShot fires.
                    if (this.state == 3 && this.holding) {
                        this.shoot();
                    }
                    int deltaX = 0;
                    int deltaY = 0;
                    long currentX = this.position.x;
                    long currentY = this.position.z;
                    long targetX = this.targetPos.x;
                    long targetY = this.targetPos.z;
                    // Only the sign of each difference is used here. The size of the step comes
                    // from normalizedX and normalizedY below.
                    if (currentX < targetX) {
                        deltaX = 1;
                    } else if (currentX > targetX) {
                        deltaX = -1;
                    }
                    if (currentY < targetY) {
                        deltaY = 1;
                    } else if (currentY > targetY) {
                        deltaY = -1;
                    }
                    long diffX = Math.abs(this.position.x - this.targetPos.x);
                    long diffY = Math.abs(this.position.z - this.targetPos.z);
                    // Clamps each axis step to the distance left, so the last step lands on the
                    // target instead of overshooting.
                    long normalizedX = MathUtil.min(diffX, this.speed);
                    long normalizedY = MathUtil.min(diffY, this.speed);
                    // The courier counts as arrived when both remaining distances are below speed.
                    // For example, with speed 3019899, a diffX of 1000000 and a diffY of 5000000
                    // give normalizedY equal to speed, so it keeps moving.
                    if ((normalizedX <= 0 && normalizedY <= 0)
                            || ((normalizedX < this.speed) && (normalizedY < this.speed))) {
                        status = true;
                    } else {
                        this.pathRetries++;
                        // Once the budget is spent, the courier adopts its own position as the
                        // target and reports arrival.
                        if (this.pathRetries > this.pathRetryLimit) {
                            this.targetPos = this.position.copy();
                            this.pathRetries = 0;
                            status = true;
                        } else {
                            // tryMove takes the z amount before the x amount, which is why
                            // normalizedY comes first here.
                            this.tryMove(deltaX, 0, deltaY, normalizedY, normalizedX);
                            status = false;
                        }
                    }
                }
            } else {
                status = false;
            }
        } else {
            // && binds tighter than ||, so this fires on stateCode 4, or on stateCode 7 while not
            // holding. From the next tick, this courier takes the kind 10 branch.
            if (GameState.stateCode == 4 || GameState.stateCode == 7 && !this.holding) {
                this.kind = 10;
            }

            // Each direction reacts to either of two key indices, and only on the tick the key
            // goes down. The third argument is the z direction, so this press sets z to -1.
            if (GameState.keyDown[18] && (!GameState.keyPrev[18])
                    || (GameState.keyDown[Canvas.KEY_NUM4] && (!GameState.keyPrev[Canvas.KEY_NUM4]))) {
                this.setPendingMove(0, 0, -1);
            }

            if (GameState.keyDown[16] && (!GameState.keyPrev[16])
                    || (GameState.keyDown[Canvas.KEY_NUM6] && (!GameState.keyPrev[Canvas.KEY_NUM6]))) {
                this.setPendingMove(0, 0, 1);
            }

            if (GameState.keyDown[15] && (!GameState.keyPrev[15])
                    || (GameState.keyDown[Canvas.KEY_NUM2] && (!GameState.keyPrev[Canvas.KEY_NUM2]))) {
                // The first argument is the x direction, so this press sets x to +1 with z at 0.
                this.setPendingMove(1, 0, 0);
            }

            if (GameState.keyDown[17] && (!GameState.keyPrev[17])
                    || (GameState.keyDown[Canvas.KEY_NUM8] && (!GameState.keyPrev[Canvas.KEY_NUM8]))) {
                this.setPendingMove(-1, 0, 0);
            }

            // The diagonals set x and z together and respond only to the number keys.
            if (GameState.keyDown[Canvas.KEY_NUM1] && (!GameState.keyPrev[Canvas.KEY_NUM1])) {
                this.setPendingMove(1, 0, -1);
            }

            if (GameState.keyDown[Canvas.KEY_NUM3] && (!GameState.keyPrev[Canvas.KEY_NUM3])) {
                this.setPendingMove(1, 0, 1);
            }

            if (GameState.keyDown[Canvas.KEY_NUM7] && (!GameState.keyPrev[Canvas.KEY_NUM7])) {
                this.setPendingMove(-1, 0, -1);
            }

            if (GameState.keyDown[Canvas.KEY_NUM9] && (!GameState.keyPrev[Canvas.KEY_NUM9])) {
                this.setPendingMove(-1, 0, 1);
            }

            // Runs every tick, even with a zero direction. In that case tryMove moves by 0 and
            // faceDirection changes nothing.
            this.queueMove(this.pendingDy, 0, this.pendingDx);
            // The move above has already happened. Leaving the court only cancels the latched
            // direction for later ticks.
            if (this.world.isOutside(this.position)) {
                this.pendingDy = 0;
                this.pendingDx = 0;
            }

            // Held action with a receiver selected passes to it, and the receiver waits passTo's
            // returned delay. The 5 key is cleared so one press makes one pass.
            if ((GameState.keyDown[Canvas.KEY_NUM5] || (GameState.keyDown[21]))
                    && this.holding) {
                // getSelected gives the chosen receiver; with none chosen, a held key starts or
                // continues a shot.
                final Courier courier = this.team.getSelected();
                if (null == courier) {
                    this.shoot();
                } else {
                    courier.setDelay(this.passTo(courier.position.copy()));
                    GameState.keyDown[Canvas.KEY_NUM5] = false;
                }
            }

            // Releasing the action key while winding up (state 3) throws with strength from
            // windUp.
            if (((!GameState.keyDown[Canvas.KEY_NUM5] && GameState.keyPrev[Canvas.KEY_NUM5])
                    || (!GameState.keyDown[21] && GameState.keyPrev[21]))
                    && this.holding
                    && this.state == 3) {
                // For example, releasing at windUp 20 passes toFixed(20) times rateConstant as the
                // speed.
                this.throwShot(MathUtil.mul(MathUtil.toFixed(this.windUp), this.rateConstant));
            }

            // Marking the star key as held stops the same press from being handled again on this
            // tick.
            if (GameState.keyDown[Canvas.KEY_STAR]
                    && (!GameState.keyPrev[Canvas.KEY_STAR])) {
                if (this.holding) {
                    // A holder cycles the receiver selection, while a courier without the ball
                    // gives up control.
                    this.team.selectNext();
                } else {
                    this.team.setControlled(-1);
                }
                GameState.keyPrev[Canvas.KEY_STAR] = true;
            }
        }
        // Gravity lowers y by 5033164 per tick. Because the clamp only happens once y is not
        // positive, y 7000000 becomes 1966836, then -3066328, and is then set to 0 on the third
        // tick.
        if (!this.holding && this.state != 4) {
            if (this.position.y > 0) {
                this.position.translate(0L, -5033164L, 0L);
            } else {
                this.position.y = 0;
            }
        }
        if (this.heldBall != null) {
            // While standing with the ball and not winding up or dunking, the courier shows the
            // holding animation.
            if (!this.moved && this.moveState != 1) {
                this.setFacingAndState(this.facing, 2);
                advanceFrame();
            }
            // In stateCode 4, a carried ball is released without being launched.
            if (GameState.stateCode == 4) {
                this.heldBall.inFlight = false;
                this.dropBall(this);
            }
        }
        // Without the ball and not moving, the courier shows the idle row.
        if (this.heldBall == null && !this.moved && this.moveState != 1) {
            this.setFacingAndState(this.facing, 5);
        }
        // lastPassTick is set by passTo, so a courier who just passed cannot take the ball
        // back until more than 10 ticks later.
        if (this.canPickUp()) {
            if ((this.lastPassTick + 10) < GameState.frameCount) {

                // A pickup during stateCode 4 changes it to 7, which in turn stops tryMove while
                // holding; any other pickup sets stateCode 3.
                this.giveBallTo(this);
                if (GameState.stateCode == 4) {
                    GameState.stateCode = 7;

                    // Checks run in this order, so a later match overrides an earlier one; the z
                    // <= 16777216 edge wins.
                    if (this.heldBall.position.x >= 218103808L) {
                        this.setFacingAndState(180, 2);
                    }
                    if (this.heldBall.position.z >= 234881024L) {
                        this.setFacingAndState(270, 2);
                    }
                    if (this.heldBall.position.x <= 16777216L) {
                        this.setFacingAndState(0, 2);
                    }
                    if (this.heldBall.position.z <= 16777216L) {
                        this.setFacingAndState(90, 2);
                    }
                } else {
                    GameState.stateCode = 3;
                }
                // The new holder starts acting on the next tick instead of finishing an earlier
                // wait.
                this.delayTicks = 0;
            }
        }

        Courier contact = null;

        // Contact is looked for only while carrying and not winding up or dunking.
        if (this.heldBall != null && this.state != 4 && this.state != 3) {
            contact = this.findNearbyPlayer();
        }
        // Worked count from contactCount 0 under steady contact: 2, 3, 4, 5, 6, then 7 on the
        // sixth tick takes the ball. Ticks 3..5 (contactCount over 3) also roll the other outcome.
        if (contact != null && this.team != contact.team) {
            // Each tick of contact with an opponent adds 2, on top of the decay of 1 at the top of
            // step.
            this.contactCount += 2;
            if (this.contactCount > 6) {
                if (this.heldBall != null) {
                    if (this.team.type == 1) {
                        GameCanvas.playTrack(17);
                    }
                    GameState.addPoints(500);
                    this.dropBall(this);
                    // Both counters reset after the steal, so the new holder is not taken straight
                    // back.
                    contact.giveBallTo(contact);
                }
                this.contactCount = 0;
                contact.contactCount = 0;
            } else {
                // Fires only when randomBetween(1, 50) returns 11. The ball moves to the x edge on
                // this courier's side of world.basketZ.
                if (this.contactCount > 3) {
                    if (GameState.randomBetween(1, 50) == 11) {
                        if (this.heldBall != null) {
                            GameState.addPoints(800);
                            // The ball goes to an x edge and is freed in stateCode 4. The
                            // contact's slot becomes focusSlot, and canPickUp then lets only the
                            // board's slot for focusSlot take it.
                            GameManager.instance.board.pendingEvent = 1;
                            GameState.stateCode = 4;
                            this.heldBall.position.x =
                                    (this.position.x <= this.world.basketZ) ? 0L : GameScreen.courtSize.x;
                            this.heldBall.inFlight = false;
                            this.dropBall(this);
                            GameManager.instance.board.focusSlot = contact.slot;
                            this.contactCount = 0;
                            contact.contactCount = 0;
                        }
                    }
                }
            }
        }
        return status;
    }

    public final void moveTo(final Point point) {
        // A tile coordinate becomes world units through toFixed followed by >>6, and y is always
        // 0.
        this.targetPos = new Point3(
                MathUtil.toFixed(point.tileX()) >> 6,
                0L,
                MathUtil.toFixed(point.tileY()) >> 6);
        this.pathRetries = 0;
        // Converts the x plus z distance back with the same <<6 and toInt that getPosition uses,
        // so the step budget is measured in Point units.
        this.pathRetryLimit = MathUtil.toInt((MathUtil.sumFixed(
                MathUtil.abs(this.targetPos.z - this.position.z),
                MathUtil.abs(this.targetPos.x - this.position.x))) << 6);
    }

    public final void placeAt(final Point point) {
        // Places the courier directly, with no movement checks.
        this.position = new Point3(
                MathUtil.toFixed(point.tileX()) >> 6,
                0L,
                MathUtil.toFixed(point.tileY()) >> 6);

        if (this.holding) {
            this.heldBall.position = this.position.copy();
        }
        // Targeting the point just placed on sets pathRetryLimit to the distance from the point to
        // itself, so a kind 10 courier reports arrival on its next movement tick.
        this.moveTo(point);
    }

    /**
     * Inverse of the tile conversion in moveTo and placeAt.
     */
    public final Point getPosition() {
        // Shifts back by 6 and converts to an integer to give Point coordinates.
        return new Point(
                MathUtil.toInt(this.position.x << 6),
                MathUtil.toInt(this.position.z << 6));
    }

    /**
     * Anchors the sprite's bottom centre at the projected position, then lifts it by height y
     * scaled by heightScale. Any carried ball follows the hand offset of the current frame.
     */
    public final void checkCollision() {
        final Point point = this.world.toScreen(this.position);
        this.setPosition(point.screenX() - this.getWidth() / 2,
                point.screenY() - this.getHeight());
        this.move(
                0,
                -MathUtil.toInt(
                MathUtil.mul(this.world.heightScale, this.position.y)));
        if (this.heldBall != null) {
            // Must follow setPosition, because placeLayerAt reads this sprite's getX and getY.
            this.placeLayerAt(this.offsetPoint(carryOffsets, this.currentFrameIndex()), this.heldBall);
        }
    }

    /**
     * Only for facings that look toward the far side of world.basketZ, or for facing 0. It places
     * the ball at the hand in world space and throws at angle 15.
     */
    private void dunk() {
        // nearMiddle is true when the courier is on the low-z side of basketZ. With facing 45 or
        // 90 on that side, 270 or 315 on the other side, or facing 0, the dunk goes ahead.
        final boolean nearMiddle = this.position.z < this.world.basketZ;
        if ((this.facing == 270 || this.facing == 315) && !nearMiddle
                || this.facing == 0
                || (this.facing == 45 || this.facing == 90) && nearMiddle) {
            // State 4 blocks tryMove, canPickUp and gravity until a later state change.
            this.moveState = 1;
            this.setFacingAndState(this.facing, 4);
            // Must be read after setFacingAndState, so the offset belongs to the dunk frame.
            final Point offset = this.offsetPoint(carryOffsets, this.currentFrameIndex());
            int deltaPx = 0;
            long deltaFixed = 0;
            if (this.mirror == 0) {
                // Finds the horizontal gap in pixels between the sprite centre and the hand, then
                // converts it to world x through scaleX. For example, a width of 24 and a hand at
                // 18 give a gap of 12 - 18 = -6, so the ball sits 6 pixels to the right.
                deltaPx = this.getX() + this.getWidth() / 2 - (this.getX() + offset.screenX());
                deltaFixed = this.position.x - MathUtil.div(
                        MathUtil.toFixed(deltaPx),
                        this.world.scaleX);
            } else {
                // The mirrored case measures the hand from the right edge, as placeLayerAt does,
                // minus the ball's width.
                deltaPx = this.getX() + this.getWidth() - offset.screenX() - this.heldBall.getWidth()
                        - (this.getX() + this.getWidth() / 2);
                deltaFixed = this.position.x + MathUtil.div(
                        MathUtil.toFixed(deltaPx),
                        this.world.scaleX);
            }
            // Converts the hand's pixel height, less 5, into world y through heightScale; the same
            // value is passed to the launch as its starting height.
            final int heightPx = this.getHeight() + offset.screenY() - 5;
            final long verticalOffset = MathUtil.div(MathUtil.toFixed(heightPx),
                    this.world.heightScale);
            this.heldBall.position.x = deltaFixed;
            this.heldBall.position.z = this.position.z;
            this.heldBall.position.y = verticalOffset;
            this.throwDunk(15, verticalOffset);
        }
    }

    public final void shoot() {
        // Does nothing unless GameState.lightOn is set.
        if (!GameState.lightOn) {
            return;
        }
        boolean close = false;
        boolean nearTarget = false;
        // The facing toward the basket is chosen only when not already winding up, so repeated
        // calls keep the first choice.
        if (this.state != 3) {
            int targetFacing = 0;
            final long topSpot = GameScreen.courtSize.x - 104018739L;
            final long diagonalSpot = GameScreen.courtSize.x - 50331648L;
            final long deltaRightSpot = this.world.basketZ - 33554432L;
            final long deltaLeftSpot = this.world.basketZ + 33554432L;
            long currentX = this.position.x;
            long currentZ = this.position.z;
            // Only deep along x and off to one side of basketZ by more than 33554432 does the
            // facing change. The diagonal is used until x passes diagonalSpot, where the facing
            // turns square. Anywhere else, targetFacing stays 0.
            if (currentX > topSpot) {
                if (currentZ < deltaRightSpot) {
                    if (currentX > diagonalSpot) {
                        targetFacing = 90;
                    } else {
                        targetFacing = 45;
                    }
                } else if (currentZ > deltaLeftSpot) {
                    if (currentX > diagonalSpot) {
                        targetFacing = 270;
                    } else {
                        targetFacing = 315;
                    }
                }
            }
            // A courier inside smallMarker does nothing further here.
            close = this.world.overlaps(this.world.smallMarker, this.position);
            nearTarget = this.world.overlaps(this.world.targetMarker, this.position);
            if (!nearTarget) {
                this.facing = targetFacing;
            }
        }
        // Uses pitch 587202560, which is 35 on the scale where 1509949440 is 90, the same pitch
        // throwShot launches with, so the gauge marker matches the throw.
        this.expectedSpeed = this.launchSpeed(
                this.world.distanceBetween(this.position.x, this.position.z),
                587202560L);
        if (!close) {
            this.pendingDx = 0;
            this.pendingDy = 0;
            // Inside targetMarker the courier dunks; otherwise it winds up.
            if (!nearTarget) {
                this.moveState = 1;
                this.setFacingAndState(this.facing, 3);
                // Post-increment compares the old value. For kind 10 the extra increment below
                // makes progress climb by 2 per call, so maxWindUp 20 is reached in about 10
                // calls.
                if (this.windUp++ >= this.maxWindUp) {
                    this.windUp = this.maxWindUp;
                    if (this.kind == 10) {
                        this.throwComputerShot();
                    } else {
                        this.throwShot(MathUtil.mul(MathUtil.toFixed(this.windUp), this.rateConstant));
                    }
                }
                if (this.kind == 10) {
                    this.windUp++;
                }
                // Lifts the courier a little on each wind-up tick. Gravity in step is skipped
                // while holding, so the height is kept until the throw.
                this.position.translate(0L, 838860L, 0L);
                return;
            }
            this.dunk();
        }
    }

    private int currentFrameIndex() {
        // States set anywhere in this class stay within 0 to 5. frameSequences must already be
        // set, which the constructor does through setFacingAndState.
        if (this.state >= 0 && this.state <= 5) {
            return this.frameSequences[this.state][this.getFrame()];
        }
        return -1;
    }

    private Point offsetPoint(final byte[][] offsets, final int index) {
        // Element 0 is read back as screenX and element 1 as screenY.
        return new Point(offsets[index][0], offsets[index][1]);
    }

    private void placeLayerAt(final Point offset, final Layer layer) {
        // When mirrored, the x offset is measured from the right edge and the layer's own width is
        // subtracted, so it lines up flush with the mirrored hand.
        if (this.mirror == 0) {
            layer.setPosition(this.getX() + offset.screenX(), this.getY() + offset.screenY());
        } else {
            layer.setPosition(this.getX() + this.getWidth() - offset.screenX() - layer.getWidth(), this.getY() + offset.screenY());
        }
    }

    /**
     * Draws the offscreen arrow and shadow colour, the shadow ellipse, the body, a shirt only for
     * type-0 teams, the throw gauge, then the ball.
     */
    public final void render(final Graphics g) {
        // Kind 10 draws an edge arrow only when highlighted; other kinds always draw a blue one.
        if (this.kind == 10) {
            g.setColor(0x404040);
            if (this.highlighted) {
                this.drawOffscreenArrow(g, this.getX(), this.getY(), this.getWidth(), this.getHeight(), 0xFFFF0000);
                g.setColor(0xFFFF0000);
            }
        } else {
            this.drawOffscreenArrow(g, this.getX(), this.getY(), this.getWidth(), this.getHeight(), 0xFF0000FF);
            g.setColor(0x404040);
            g.setColor(0xFF0000FF);

        }
        // The shadow below uses whichever colour was set last in the branch above.
        final Point point = this.world.toScreen(this.position);
        // Converts the projected foot point into the sprite's top-left, as checkCollision does.
        point.x = point.screenX() - this.getWidth() / 2;
        point.y = point.screenY() - this.getHeight();
        final int height = MathUtil.toInt(MathUtil.mul(this.world.heightScale, this.position.y));
        // The shadow narrows as the courier rises. For example, a sprite 24 pixels wide, lifted 10
        // pixels, gets a 19-pixel shadow.
        final int w = this.getWidth() - height / 2;
        // Draws a filled ellipse 3 pixels tall along the bottom row of the sprite.
        g.fillArc(
                point.screenX() + this.getWidth() / 2 - w / 2,
                point.screenY() + this.getHeight() - 1, w,
                3, 0, 360);
        this.paint(g);
        // The shirt uses the current frame's offset, so it must be drawn after this sprite's
        // position is final.
        if (this.team.type == 0) {
            this.placeLayerAt(this.offsetPoint(shirtOffsets, this.currentFrameIndex()), this.shirtSprite);
            this.shirtSprite.paint(g);
        }
        g.setColor(0xFF000000);
        // The gauge is shown only to type-1 teams while winding up and not paused.
        if (this.state == 3 && this.team.type == 1 && !GameState.pauseMenuOpen) {
            g.setColor(0xFFFFFFFF);
            // Draws the white gauge frame, 50 by 7 pixels, in the top-left corner.
            g.fillRect(2, 2, 50, 7);
            g.setColor(0xFFFF0000);
            // Fill grows with windUp. At progress 10 of 20 it is 50 * 10 / 20 - 2 = 23 px.
            g.fillRect(3, 3, 50 * this.windUp / this.maxWindUp - 2, 5);
            // Marker centre is expectedSpeed scaled from 0..gaugeScale to 0..50 px.
            final int middle = MathUtil.toInt(MathUtil.div(MathUtil.mul(this.expectedSpeed, MathUtil.toFixed(50)),
                    MathUtil.toFixed(this.gaugeScale)));
            g.setColor(0xFF0000FF);
            final int ballDistance = GameManager.instance.board.pointDistance(7, 8);
            // Clips to the gauge so a marker near either end is cut off instead of spilling over.
            g.setClip(2, 2, 50, 7);
            // Marker width is (100 - stamina) / 9 plus ballDistance / 140. Stamina 100 and
            // ballDistance 0 give 0 px; stamina 10 gives 10 px.
            g.fillRect(2 + middle - ((100 - this.stamina) / 9 + ballDistance / 140) / 2, 3, (100 - this.stamina) / 9 + (ballDistance / 140), 6);
            // Resets the clip to a fixed 127 by 127 area.
            g.setClip(0, 0, 127, 127);
        }

        // render ball
        final int frame = this.currentFrameIndex();
        if (this.heldBall != null) {
            // Frame 11 hides the carried ball.
            if (frame != 11) {
                this.heldBall.render(g);
            }
        }
    }

    private void drawOffscreenArrow(final Graphics g, final int x, final int y, final int w, final int h,
            final int color) {
        // Draws arrows only when the sprite box lies entirely off screen.
        if (x + w < 0 || x > GameState.screenWidth
                || y + h < 0 || y > GameState.screenHeight) {
            g.setColor(0xFF0000FF);
            // outside the visible area, draw arrows at the screen edge
            int shiftX = 0;
            int shiftY = 0;
            final int mx = x + w / 2;
            final int my = y + h / 2;
            // A horizontal arrow is drawn at the left edge when x is negative, otherwise at the
            // right edge. The vertical arrow likewise goes at the top edge or at the bottom edge.
            if (x < 0) {
                GameState.drawArrow(g, 2, my, 7, my - 3, 7, my + 3, color);
            } else {
                GameState.drawArrow(g,
                        GameState.screenWidth - 2,
                        my,
                        GameState.screenWidth - 2 - 5,
                        my - 3,
                        GameState.screenWidth - 2 - 5,
                        my + 3,
                        color);
            }
            if (y < 0) {
                GameState.drawArrow(g, mx, 2, mx - 3, 7, mx + 3, 7, color);
            } else {
                GameState.drawArrow(g,
                        mx,
                        GameState.screenHeight - 2,
                        mx - 3,
                        GameState.screenHeight - 2 - 5,
                        mx + 3,
                        GameState.screenHeight - 2 - 5,
                        color);
            }
            // Adds a corner arrow when the centre is above the screen and past its left or right
            // side.
            if (mx + 3 < 0 && my + 3 < 0) {
                GameState.drawArrow(g, 2, 2, 9, 4, 4, 9, color);
            }
            if (mx - 3 > GameState.screenWidth && my + 3 < 0) {
                GameState.drawArrow(g, GameState.screenWidth - 2, 2,
                        GameState.screenWidth - 9, 4, GameState.screenWidth - 4, 9, color);
            }
        }
    }

    private void setPendingMove(final int dx, final int unused, final int dy) {
        // Pressing the direction already latched cancels it. For example, KEY_NUM4 twice gives
        // pendingDx -1 and then 0.
        if (this.pendingDx == dy
                && this.pendingDy == dx) {
            this.pendingDx = 0;
            this.pendingDy = 0;
        } else {
            this.pendingDy = dx;
            this.pendingDx = dy;
        }
    }

    private void queueMove(final int dx, final int unused, final int dz) {
        // A keyboard move always uses the full speed on both axes.
        this.tryMove(dx, 0, dz, this.speed, this.speed);
    }

    private void tryMove(final int deltaX, final int unused, final int deltaY,
            final long dy, final long dx) {
        // No movement while holding in stateCode 7, or while winding up or dunking.
        if (GameState.stateCode == 7 && this.holding) {
            return;
        }
        if (this.state == 3 || this.state == 4) {
            return;
        }
        
        long deltaInt = 0;
        long deltaZ = 0;
        long offsetY = 0;
        long stepX = 0;
        long stepZ = 0;

        // deltaInt and deltaZ are the amounts actually moved, which may be clamped by the caller.
        // stepX and stepZ are full-speed steps used only for the look-ahead point.
        if (deltaX != 0) {
            deltaInt = deltaX > 0 ? dx : -dx;
            stepX = deltaX > 0 ? this.speed : -this.speed;
        }
        if (deltaY != 0) {
            deltaZ = deltaY > 0 ? dy : -dy;
            stepZ = deltaY > 0 ? this.speed : -this.speed;
        }
        if (deltaX != 0 || deltaY != 0) {
            this.advanceFrame();
            this.moved = true;
        }
        // faceDirection gets the z direction first, so +x faces 0 and +z faces 90. The state is 1
        // when holding and 0 otherwise.
        this.faceDirection(deltaY, deltaX, this.holding ? 1 : 0);
        final Point3 point = this.position.copy();
        point.translate(stepX, offsetY, stepZ);
        final Point screenPoint = this.world.toScreen(point);
        final int oldX = this.getX();
        final int oldY = this.getY();
        // Moves the sprite to the look-ahead screen point and straight back, so its screen
        // position is left unchanged; checkCollision sets the real one.
        this.setPosition(screenPoint.screenX() - this.getWidth() / 2, screenPoint.screenY() - this.getHeight());
        this.setPosition(oldX, oldY);
        final long edgeStrip = 1677721;
        // For kind 11, a look-ahead point in the high-z strip while moving toward it stops the
        // move. A look-ahead point in the low-z strip stops it whatever the direction.
        if ((point.z >= GameScreen.courtSize.z - edgeStrip && deltaY > 0
                || point.z <= edgeStrip)
                && this.kind == 11) {
            return;
        }
        this.position.translate(deltaInt, offsetY, deltaZ);
        if (this.holding) {
            // The carried ball follows every accepted move.
            this.heldBall.position = this.position.copy();
        }
    }

    private void advanceFrame() {
        // Advancing both together keeps the shirt frame equal to the body frame.
        this.nextFrame();
        this.shirtSprite.nextFrame();
    }

    private void faceDirection(final int deltaY, final int deltaX, final int state) {
        if (deltaY == 0 && deltaX == 1) {
            this.setFacingAndState(0, state);
        }
        if (deltaY == 1 && deltaX == 1) {
            this.setFacingAndState(45, state);
        }
        if (deltaY == 1 && deltaX == 0) {
            this.setFacingAndState(90, state);
        }
        if (deltaY == 1 && deltaX == -1) {
            this.setFacingAndState(135, state);
        }
        if (deltaY == 0 && deltaX == -1) {
            this.setFacingAndState(180, state);
        }
        if (deltaY == -1 && deltaX == -1) {
            this.setFacingAndState(225, state);
        }
        if (deltaY == -1 && deltaX == 0) {
            this.setFacingAndState(270, state);
        }
        if (deltaY == -1 && deltaX == 1) {
            this.setFacingAndState(315, state);
        }
    }

    public final void setFacingAndState(final int facing, final int state) {
        // Repeating the current facing and state changes nothing, not even the frame.
        if (this.facing == facing && this.state == state) {
            return;
        }
        // The change from 0 to 5, or from 1 to 2, is held back for two calls that only advance the
        // frame. The third call goes through and resets the counter.
        if ((this.state == 0 && state == 5 || this.state == 1 && state == 2)
                && this.slotFrameCounter++ < 2) {
            this.advanceFrame();
            return;
        }
        this.slotFrameCounter = 0;
        this.state = state;
        this.facing = facing;
        // A facing that is not one of these values keeps the previous table.
        switch (this.facing) {
            case 0:
                this.frameSequences = framesAt0;
                break;
            case 315:
            case 45:
                this.frameSequences = framesAt45;
                break;
            case 270:
            case 90:
                this.frameSequences = framesAt90;
                break;
            case 135:
            case 225:
                this.frameSequences = framesAt135;
                break;
            case 180:
                this.frameSequences = framesAt180;
                break;
        }
        // The body and the shirt get the same row, so frame numbers and offsets stay in step.
        this.setFrameSequence(this.frameSequences[this.state]);
        this.shirtSprite.setFrameSequence(this.frameSequences[this.state]);
        // 45, 90 and 135 are the mirrored images of 315, 270 and 225.
        if (this.facing == 45 || this.facing == 90 || this.facing == 135) {
            this.mirror = Sprite.TRANS_MIRROR;
        } else {
            this.mirror = Sprite.TRANS_NONE;
        }
        this.setTransform(this.mirror);
        this.shirtSprite.setTransform(this.mirror);
        // Advances right away, so the new sequence does not show its first frame.
        this.advanceFrame();
    }

    public final boolean canPickUp() {
        // The reach is the same on both axes; with the width below, the pickup square is centred
        // on the courier.
        final long reachZ = 6710886;
        final long reachX = 6710886;
        // The square spans x from position.x - 6710886 to + 6710886 and z the same around
        // position.z, since reachWidth is twice the offset.
        long minX = this.position.x - reachX;
        long maxZ = this.position.z + reachZ;
        final long reachWidth = 13421772;
        long ballX = this.world.ball.position.x;
        long ballZ = this.world.ball.position.z;
        int targetSlot = 0;
        // During stateCode 4, only the board's slot for focusSlot may pick up.
        if (GameState.stateCode == 4) {
            final Board board = GameManager.instance.board;
            targetSlot = board.slotAt(board.focusSlot, 0);
        } else {
            targetSlot = this.slot;
        }
        // A ball that already has a carrier can never be picked up here.
        if (this.world.ball.carrier == null) {
            if (GameState.stateCode == 4
                    && targetSlot != this.slot) {
                return false;
            }
            // stateCode 1 also rejects any pickup, because it skips the checks below and reaches
            // the final return false.
            if (GameState.stateCode != 1) {
                if (GameState.stateCode == 0) {
                    return false;
                }
                if (this.state == 4) {
                    return false;
                }
                if (this.state == 3) {
                    return false;
                }
                if (GameState.stateCode == 14) {
                    return false;
                }
                // The ball must also be below height 33554432.
                if (this.world.ball.position.y < 33554432L && minX <= ballX
                        && minX + reachWidth >= ballX && maxZ >= ballZ
                        && maxZ - reachWidth <= ballZ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All throw methods do nothing unless carrying. Each sets stateCode 2, clears holding,
     * launches, hands over the team and resets windUp before detaching.
     */
    public final void throwDunk(final int angle, final long height) {
        // Sets stateCode 2 first, so this tick's remaining checks treat the ball as thrown.
        if (this.holding) {
            GameState.stateCode = 2;
            this.holding = false;
            // Records the thrower on the ball before the carrier link is cleared by dropBall.
            this.heldBall.holder = this;
            // Every shot aims at the point at court x-edge courtSize.x and z equal to basketZ.
            final long heading = this.world.headingTo(this.position, new Point3(
                    GameScreen.courtSize.x,
                    0L,
                    this.world.basketZ));
            final long pitch = MathUtil.toFixed(angle);
            // Adds a fixed amount on top of the computed speed, measured from the ball's release
            // point instead of from the courier.
            final long speed = this.launchSpeed(this.world.distanceBetween(
                    this.heldBall.position.x, this.heldBall.position.z),
                    pitch) + 18454937L;

            this.heldBall.stepSize = 1174405L;
            this.heldBall.launch(
                    speed,
                    1677L,
                    height,
                    pitch,
                    heading);
            // A dunk always passes 1 here, where the other shots choose 1 or 2 from world.arc.
            this.heldBall.setTeam(this.team, 1);
            this.windUp = 0;
            this.dropBall(this);
        }
    }

    public final void setDelay(final int delay) {
        // Adds 4 ticks of margin. For example, a pass whose stepsTo returns 6 makes the receiver
        // wait 10 ticks.
        this.delayTicks = delay + 4;
    }

    public final void throwComputerShot() {
        if (this.holding) {
            if (this.team.type == 1) {
                GameCanvas.playTrack(16);
            }
            GameState.stateCode = 2;
            this.holding = false;
            this.moveState = 0;
            // Random spread shrinks with stamina: stamina 0 gives random(2), stamina 50 gives
            // random(1), stamina 100 gives random(0).
            final int variationSteps = GameState.random((10 - this.stamina / 10) / 5);
            final long heading = this.world.headingTo(this.position, new Point3(GameScreen.courtSize.x, 0L, this.world.basketZ));
            // The spread is added to the heading as a whole fixed-point unit per step.
            final long spreadHeading = heading + MathUtil.toFixed(variationSteps);
            this.heldBall.stepSize = 1342177L;
            final long speed = this.launchSpeed(this.world.distanceBetween(this.position.x, this.position.z), MathUtil.parseFixed("35"));

            this.heldBall.launch(
                    speed,
                    1677L,
                    51170508L,
                    587202560L,
                    spreadHeading);
            // Passes 1 when the shooter stands inside world.arc, and 2 otherwise.
            this.heldBall.setTeam(this.team, world.overlaps(world.arc, position) ? 1 : 2);
            this.windUp = 0;
            this.dropBall(this);
        }
    }

    public final void throwShot(long speed) {
        if (this.holding) {
            if (this.team.type == 1) {
                GameCanvas.playTrack(16);
            }
            GameState.stateCode = 2;
            this.holding = false;
            this.moveState = 0;
            // Aims at the same basket point as the other shots.
            final long heading = this.world.headingTo(this.position, new Point3(GameScreen.courtSize.x, 0L, this.world.basketZ));

            this.heldBall.stepSize = 1342177L;
            // A throw within 23488102 of expectedSpeed snaps to it exactly, giving a hit window
            // around the gauge marker.
            if (MathUtil.abs(speed - this.expectedSpeed) <= 23488102L) {
                speed = this.expectedSpeed;
            }
            this.heldBall.launch(
                    speed,
                    1677L,
                    51170508L,
                    587202560L,
                    heading);
            this.heldBall.setTeam(this.team, world.overlaps(world.arc, position) ? 1 : 2);
            this.windUp = 0;
            this.dropBall(this);
        }
    }

    /**
     * Passes toward target and returns stepsTo's result, which the caller gives the receiver
     * through setDelay. Returns 0 when not carrying.
     */
    public final int passTo(final Point3 target) {
        if (this.holding) {
            if (this.team.type == 1) {
                GameCanvas.playTrack(16);
            }
            GameState.stateCode = 2;
            // Starts the 10-tick window in which canPickUp will not let this courier regrab.
            this.lastPassTick = GameState.frameCount;
            this.holding = false;
            this.moveState = 0;
            // Aims at the target itself, with pitch toFixed(85) and a smaller stepSize than the
            // shots.
            long heading = this.world.headingTo(this.position, target);
            final long speed = this.launchSpeed(GameScreen.distance(this.position, target), MathUtil.toFixed(85));
            this.heldBall.stepSize = 671088L;
            this.heldBall.launch(
                    speed,
                    1677L,
                    17616076L,
                    MathUtil.toFixed(85),
                    heading);
            // Must follow launch, so stepsTo measures the flight just set up.
            final int delay = this.heldBall.stepsTo(target);
            // Counts every completed pass in shared game state.
            GameState.passCount++;
            this.windUp = 0;
            this.dropBall(this);
            return delay;
        }
        return 0;
    }

    public final int passToPoint(final Point point) {
        // Uses the same tile conversion as moveTo and placeAt.
        return this.passTo(
                new Point3(
                MathUtil.toFixed(point.tileX()) >> 6,
                0L,
                MathUtil.toFixed(point.tileY()) >> 6));
    }

    /**
     * The speed that carries the ball the given distance: the root of gravity * distance over
     * sin((rightAngle - angle) * 2), angle in degrees from the vertical. angle must stay below
     * 1509949440 (90), or the divisor is not positive.
     */
    private long launchSpeed(long distance, long angle) {
        final long gravity = 164584489L;
        final long rightAngle = 1509949440L;

        // Converts a degree count, on the fixed-point scale where rightAngle is 90, into radians.
        final long radiansPerDegree = MathUtil.div(MathUtil.PI, 2 * rightAngle);
        // Converts the angle from the vertical into an elevation and doubles it. For example, 35
        // gives (90 - 35) * 2 = 110 degrees, whose sine is about 0.94.
        long twiceElevation = MathUtil.mul((rightAngle - angle) * 2, radiansPerDegree);
        long sine = MathUtil.sinFixed(twiceElevation);
        
        // At an elevation of 45 the sine is 1, so the speed is simply the square root of gravity
        // times distance.
        long speedSquared = MathUtil.div(MathUtil.mul(gravity, distance), sine);
        return MathUtil.sqrt(speedSquared);
    }
    
    private Courier findNearbyPlayer() {
        final Vector objects = GameManager.instance.objects;
        Courier contact = null;
        for (int i = 0; i < objects.size(); ++i) {
            final Object object = objects.elementAt(i);
            // This courier's foot box is 21 by 2 pixels at the bottom centre. It is redefined on
            // each pass with the same values.
            final int footX = this.getWidth() / 2 - 10;
            final int footY = this.getHeight() - 1;
            final int footWidth = 21;
            final int footHeight = 2;
            
            this.defineCollisionRectangle(footX, footY, footWidth, footHeight);
            if ((object instanceof Courier) && object != this) {
                final Courier courier = (Courier) object;
                final int extraWide = 4;
                final int denominator = 20;
                // The opponent's box grows with load. For example, load 40 gives (4 + 2) << 1 = 12
                // pixels wide and (3 + 1) << 1 = 8 pixels deep. This rectangle stays defined on
                // that courier after the call.
                final int extraWidth = (extraWide + courier.load / denominator) << 1;
                final int extraDeep = 3;
                final int denominator2 = 30;
                final int extraHeight = (extraDeep + courier.load / denominator2) << 1;
                courier.defineCollisionRectangle(
                        courier.getWidth() / 2 - (extraWidth >> 1),
                        courier.getHeight() - (extraHeight >> 1),
                        extraWidth, extraHeight);
                // Passing false makes the test use collision rectangles only, not pixels. The
                // first courier that overlaps is returned.
                if (this.collidesWith(courier, false)) {
                    contact = courier;
                    break;
                }
            }
        }
        return contact;
    }
}
