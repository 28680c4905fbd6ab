import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Ball
	extends Sprite
	implements Entity
{
	private GameScreen court = null;

	private long spin = 0;

	public long gravity = 164584489L;
	private long throwPower = 0;
	private long scale = 0;
	private long friction = 8388608L;
	private long bounce = 31876710L;
	private long dragX = 0;
	private long dragY = 0;
	private long dragZ = 0;

	/** Launch origin. */
	private long startX;
	private long startZ;

	public long height = 0;
	public long time = 0;
	private long drag = 3355443L;

	public boolean blocked = false;
	public boolean scored = false;

	public Courier lastHolder = null;
	public Point3 prevPosition = null;
	public Point3 position = null;
	public Team team = null;

	public long stepSize = 503316L;
	public boolean inFlight = false;
	public Courier holder = null;
	public long cooldownUntil = 0;
	public Point3 pendingPosition = null;
	public int teamSlot = 0;


	/** Creates a new instance of Ball.  */
	public Ball(Point3 position, GameScreen court, String resId)
	{
		super(ImageCache.loadImage(resId));

		this.court = court;
		this.position = position;

		// prevPosition starts as the same object as position. moveBall replaces it with a snapshot
		// on its first step.
		this.prevPosition = this.position;
		this.court.toCell(drag);
		this.court.traffic = this;
		this.inFlight = false;

		this.step();
	}

    public final boolean
    step()
    {
		if (GameState.stateCode == 3)
			scored = false;

		/* Revive the ball. */
		if (GameState.frameCount - cooldownUntil > 20 && cooldownUntil != 0) {
			// Reached 20 frames after the ball left the court; it returns on the floor at the
			// clamped exit point. A cooldownUntil of 0 means no revive is pending.
			inFlight = false;
			position = pendingPosition;
			position.y = 0;
			cooldownUntil = 0;
		}

		// Only a free ball in flight moves. time advances by a fixed stepSize per frame, not by
		// the measured frame time.
		if (lastHolder == null && inFlight) {
			time += stepSize;
			moveBall();
		}
		return false;
    }

	public final Point
	getPosition()
	{
		// Screen x comes from z and screen y from x.
		return new Point(MathUtil.toInt(position.z << 6),
						 MathUtil.toInt(position.x << 6));
	}

	public final void
	setTeam(Team team, int index)
	{
		this.team = team;
		this.teamSlot = index;
	}

    public final void
    checkCollision()
    {
		if (lastHolder == null) {
			int j = MathUtil.toInt(
						MathUtil.mul(court.timeScale, position.y));

			Point lPoint = court.toScreen(position);
			setPosition(
						lPoint.getX() - getWidth() / 2,
						lPoint.getY() - getHeight());

			// Raise the sprite by its scaled height so it sits above its floor point.
			move(0, -j);
		}

		// Handled once per exit: a non-zero cooldownUntil blocks re-entry until the revive. States
		// 4 and 7, scored balls and blocked balls are not counted.
		if (court.isOutside(position) &&
			cooldownUntil == 0 &&
			GameState.stateCode != 4 &&
			GameState.stateCode != 7 &&
			!scored &&
			!blocked)
		{
			GameCanvas.playTrack(14);
			GameState.addTime(500);
			cooldownUntil = GameState.frameCount;
			pendingPosition = position.copy();

			// Clamp the revive point to 0 to screenSize on both axes so the ball comes back on the
			// court.
			if (pendingPosition.z <= 0) {
				pendingPosition.z = 0;
			}

			if (pendingPosition.x <= 0) {
				pendingPosition.x = 0;
			}

			if (pendingPosition.z >= GameScreen.screenSize.z) {
				pendingPosition.z = GameScreen.screenSize.z;
			}

			if (pendingPosition.x >= GameScreen.screenSize.x) {
				pendingPosition.x = GameScreen.screenSize.x;
			}

			GameManager.instance.board.mode = 0;
			GameState.stateCode = 4;
		}
    }

	/**
	 * @param point
	 */
	public final void
	moveTo(Point point)
	{
	}

	/**
	 * @param point
	 */
	public final void
	placeAt(Point point)
	{
	}

    public final void
    render(Graphics graphics)
    {
		// The ball is hidden only once its previous x passes screenSize.x.
		if (prevPosition.x <= GameScreen.screenSize.x)
			renderBall(graphics);
    }

	public final void
	renderBall(Graphics graphics)
	{
		if (isVisible()) {
			graphics.setColor(0x404040);

			if (!inFlight) {
				getFootPosition();
				this.paint(graphics);
				return;
			}

			getFootPosition();

			/* Draw a filled circle to simulate a shadow effect. */
			if (lastHolder == null) {
				int j = MathUtil.toInt(position.y);
				Point3 point = new Point3(position.x, 0, position.z);
				Point point2 = court.toScreen(point);
				// The shadow shrinks with height: at height 0 it is 8 by 4 pixels, and at height 2
				// it is 6 by 3.
				int k = 8 - j;
				graphics.setColor(0x404040);
				graphics.fillArc(
						point2.getX() - k / 2, point2.getY() - 1, k, 4 - j / 2, 0, 360);
			}
			this.paint(graphics);
        }
    }

	/** Gets the position at the foot. */
	public final Point
	getFootPosition()
	{
		return new Point(
			this.getX() + this.getWidth() / 2,
			this.getY() + this.getHeight() - 1);
	}

	/** Launches the ball, clearing the scored and blocked flags. */
	public final void
	launch(long scale, long friction, long bounce, long spin, long throwPower)
	{
		// Only a new launch clears these flags. Rebounds call launchWith directly, so scored and
		// blocked survive a bounce.
		scored = false;
		blocked = false;

		launchWith(scale, friction, bounce, spin, throwPower);
	}

	/** Sets up a new flight from the current position. */
	private void
	launchWith(long scale, long friction, long bounce, long spin, long throwPower)
	{
		/* Projectile motion. */
		this.inFlight = true;
		this.time = 0;
		this.spin = spin;
		this.throwPower = throwPower;
		this.scale = scale;
		this.friction = friction;
		this.bounce = bounce;

		long j = MathUtil.div(MathUtil.PI, 3019898880L);

		/* d = Vt + (at^2)/2; [where V and a are vector quantities] */
		long fixedCos = MathUtil.cosFixed(MathUtil.mul(this.throwPower, j));
		long fixedSin = MathUtil.sinFixed(MathUtil.mul(this.throwPower, j));

		long v1 = MathUtil.mul(this.friction,
							   MathUtil.cosFixed(
										MathUtil.mul(1509949440L - this.spin, j)));

		long v2 = MathUtil.mul(this.friction,
							   MathUtil.cosFixed(MathUtil.mul(this.spin, j)));

		long v3 = MathUtil.mul(v1, fixedCos);
		long v4 = MathUtil.mul(v1, fixedSin);

		// friction multiplies into v1 and v2 and is divided out here, so the drag terms depend
		// only on spin and throwPower. friction must be non-zero.
		dragX = MathUtil.div(v3, this.friction);
		dragY = MathUtil.div(v2, this.friction);
		dragZ = MathUtil.div(v4, this.friction);

		//figure out the inital heights
		height = MathUtil.cosFixed(
			MathUtil.mul(this.spin, MathUtil.div(MathUtil.PI, 3019898880L)));

		startX = position.x;
		startZ = position.z;
		position.y = this.bounce + this.friction;
	}

	/** Computes the number of steps needed to reach the given point. */
	public final int
	computeAngle(Point3 point)
	{
		long simpleOfGoal = 0;
		if (this.dragX != 0)
			simpleOfGoal =
					MathUtil.div(
							point.x - startX,
							MathUtil.mul(scale, dragX));
		else if (this.dragZ != 0)
			simpleOfGoal =
					MathUtil.div(
							point.z - startZ,
							MathUtil.mul(scale, dragZ));

		return MathUtil.toInt(MathUtil.div(simpleOfGoal, stepSize));
	}

	/**
	 * Moves the ball in flight.
	 *
	 * @return 2 when the ball scored, bounced off a boundary or hit the
	 * floor, otherwise 0.
	 */
	public final int
	moveBall()
	{
		/* Move the actual position to the previous one
		* and make update the new one's.
		*/
		prevPosition = new Point3(position.x, position.y, position.z);
		// Computed from the launch origin and elapsed time rather than accumulated, so rounding
		// does not build up between steps.
		position.x = startX + MathUtil.mul(scale, MathUtil.mul(dragX, time));
		position.y = bounce +
			MathUtil.mul(friction, height) +
				MathUtil.mul(scale, MathUtil.mul(dragY, time)) -
					MathUtil.mul(8388608L, MathUtil.mul(gravity, MathUtil.mul(time, time)));
		position.z = startZ + MathUtil.mul(scale, MathUtil.mul(dragZ, time));

		if (holder != null) {
			holder.position.translate(
				position.x - prevPosition.x,
				position.y - prevPosition.y,
				position.z - prevPosition.z
			);

			// A carried holder is released once the ball is falling below height 45298483.
			if (prevPosition.y - position.y > 0 && (position.y < 45298483)) {
				holder.setFacingAndState(holder.facing, 5);
				holder.moveState = 0;
				holder = null;
			}
		}

		/* The ball reached the scoring zone. */
		if (court.isInZone(position) && !scored) {
			GameState.stateCode = 1;

			if (team != null) {
				GameCanvas.playTrack(15);
				GameState.addTime(1000);
				// The goal is worth teamSlot points. Slot 1 leads to state 10 and any other slot
				// to state 11.
				team.score += this.teamSlot;

				if (holder != null) {
					GameManager.instance.board.mode = 3;
					GameState.stateCode = 9;
				} else {
					GameManager.instance.board.mode = (byte)this.teamSlot;
					GameState.stateCode = this.teamSlot == 1 ?
						10 : 11;
				}
			}
			GameManager.instance.hudVisible = false;
			scored = true;
			inFlight = false;
			position = court.spawnPos.copy();
			position.x = GameScreen.screenSize.x;

			if (holder != null) {
				holder.setFacingAndState(holder.facing, 5);
				holder.moveState = 0;
			}
			holder = null;

			totalEnergy();
			launchWith(
				16777216L,
				167L,
				this.position.y,
				3019898880L,
				3019898880L);

			return 2;
		}

		/* Check the ball's collision with target goal. */
		boolean outOfRange = court.isInLane(prevPosition, position);
		boolean targetPath = false;
		boolean toBottom = true;

		// Each boundary counts only when it is crossed during this step, so a ball already past it
		// does not trigger again. Crossings in z clear toBottom.
		if (position.x >= court.gateX &&
			prevPosition.x < court.gateX)
		{
			targetPath = true;
		}

		if (position.z <= court.gateOffset &&
			prevPosition.z > court.gateOffset)
		{
			targetPath = true;
			toBottom = false;
		}

		if (position.z >= court.gateMax &&
			prevPosition.z < court.gateMax)
		{
			targetPath = true;
			toBottom = false;
		}

		if (position.x <= court.gateMin &&
			prevPosition.x > court.gateMin)
		{
			targetPath = true;
		}

		/* Bounce back off the boundary. */
		if (outOfRange || targetPath) {
			if (outOfRange) blocked = true;

			/* Cease forward motion. */
			inFlight = false;
			long j1 = totalEnergy();
			// A rebound keeps half the energy.
			long j2 = j1 / 2;

			/* Mirror the direction angle. */
			int k2 = normalizeAngle(
				MathUtil.toInt(throwPower), toBottom);
			throwPower = MathUtil.toFixed(k2);

			launchWith(
				j2,1677721L, position.y,2264924160L, throwPower);
			return 2;
		}

		/* Handle breaks on the floor. */
		if (position.y <= 0 && inFlight) {
			if (holder != null) {
				holder.setFacingAndState(holder.facing, 5);
				holder.moveState = 0;
			}
			holder = null;
			inFlight = false;

			long j1 = totalEnergy();
			// Each floor hit loses 33554432 of energy. Bouncing ends once toInt of the remainder
			// is 1 or less.
			long j2 = j1 - 33554432L;
			position.y = 0;

			if (MathUtil.toInt(j2) > 1) {
				if (scored) {
					launchWith(
						j2,
						1677721L,
						1677721L,
						0L,
						throwPower);
				} else {
					launchWith(
						j2,
						1677721L,
						1677721L,
						167772160L,
						throwPower);
				}
			} else {
				// A scored ball that has come to rest goes back to the start position, and play
				// resumes in state 2.
				if (scored) {
					scored = false;
					position = new Point3(
							11744051L,
							0,
							court.startX);

					GameState.stateCode = 2;
					GameManager.instance.hudVisible = true;
				}
			}
			return 2;
		}
		return 0;
	}

	/**
	 * Mirrors an angle on a 360 scale: 30 gives 300 and 120 gives 240. With toBottom both turn a
	 * further 180, to 120 and 60. Exact multiples of 90 and values outside 0 to 360 are kept and
	 * always turned 180.
	 */
	private int
	normalizeAngle(int st, boolean toBottom)
	{
		int updatedAngle = 0;

		if (st > 0 && st < 90) {
			updatedAngle = 360 - (90 - st);
		} else if (st > 90 && st < 180) {
			updatedAngle = 180 + (90 - (st - 90));
		} else if (st > 180 && st < 270) {
			updatedAngle = 180 - (st - 180);
		} else if (st > 270 && st < 360) {
			updatedAngle = 90 - (90 - (st - 270));
		} else {
			updatedAngle = st;
			toBottom = true;
		}

		if (toBottom) {
			updatedAngle = (updatedAngle + 180) % 360;
		}
		return updatedAngle;
	}

	/** Shows the hud again. */
	public final void
	allowShot()
	{
		GameManager.instance.hudVisible = true;
	}

	private long
	totalEnergy()
	{
		long j = 0;
		long j1 = MathUtil.mul(scale, dragX);
		long j2 = MathUtil.mul(scale, dragY) - MathUtil.mul(gravity, time);
		long j3 = MathUtil.mul(scale, dragZ);
		long j4 = 33554432L;
		j = MathUtil.sqrt(
				MathUtil.fixedMul(j1, j4) +
						MathUtil.fixedMul(j2, j4) +
								MathUtil.fixedMul(j3, j4));
		return j;
	}
}
