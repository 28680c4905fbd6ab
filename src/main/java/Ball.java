import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Ball
	extends Sprite
	implements Entity
{
	private GameScreen court = null;

	private long pitch = 0;

	public long gravity = 164584489L;
	private long heading = 0;
	private long speed = 0;
	private long offset = 8388608L;
	private long baseHeight = 31876710L;
	private long dirX = 0;
	private long dirY = 0;
	private long dirZ = 0;

	/** Launch origin. */
	private long startX;
	private long startZ;

	public long pitchCos = 0;
	public long time = 0;
	private long drag = 3355443L;

	public boolean blocked = false;
	public boolean scored = false;

	public Courier carrier = null;
	public Point3 prevPosition = null;
	public Point3 position = null;
	public Team team = null;

	public long stepSize = 503316L;
	public boolean inFlight = false;
	public Courier holder = null;
	public long outSince = 0;
	public Point3 pendingPosition = null;
	public int shotPoints = 0;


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
		this.court.ball = this;
		this.inFlight = false;

		this.step();
	}

    public final boolean
    step()
    {
		if (GameState.stateCode == 3)
			scored = false;

		/* Revive the ball. */
		if (GameState.frameCount - outSince > 20 && outSince != 0) {
			// Reached 20 frames after the ball left the court; it returns on the floor at the
			// clamped exit point. An outSince of 0 means no revive is pending.
			inFlight = false;
			position = pendingPosition;
			position.y = 0;
			outSince = 0;
		}

		// Only a free ball in flight moves. time advances by a fixed stepSize per frame, not by
		// the measured frame time.
		if (carrier == null && inFlight) {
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
	setTeam(Team team, int points)
	{
		this.team = team;
		this.shotPoints = points;
	}

    public final void
    checkCollision()
    {
		if (carrier == null) {
			int lift = MathUtil.toInt(
						MathUtil.mul(court.heightScale, position.y));

			Point screenPoint = court.toScreen(position);
			setPosition(
						screenPoint.getX() - getWidth() / 2,
						screenPoint.getY() - getHeight());

			// Raise the sprite by its scaled height so it sits above its floor point.
			move(0, -lift);
		}

		// Handled once per exit: a non-zero outSince blocks re-entry until the revive. States
		// 4 and 7, scored balls and blocked balls are not counted.
		if (court.isOutside(position) &&
			outSince == 0 &&
			GameState.stateCode != 4 &&
			GameState.stateCode != 7 &&
			!scored &&
			!blocked)
		{
			GameCanvas.playTrack(14);
			GameState.addTime(500);
			outSince = GameState.frameCount;
			pendingPosition = position.copy();

			// Clamp the revive point to 0 to courtSize on both axes so the ball comes back on the
			// court.
			if (pendingPosition.z <= 0) {
				pendingPosition.z = 0;
			}

			if (pendingPosition.x <= 0) {
				pendingPosition.x = 0;
			}

			if (pendingPosition.z >= GameScreen.courtSize.z) {
				pendingPosition.z = GameScreen.courtSize.z;
			}

			if (pendingPosition.x >= GameScreen.courtSize.x) {
				pendingPosition.x = GameScreen.courtSize.x;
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
		// The ball is hidden only once its previous x passes courtSize.x.
		if (prevPosition.x <= GameScreen.courtSize.x)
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
			if (carrier == null) {
				int height = MathUtil.toInt(position.y);
				Point3 point = new Point3(position.x, 0, position.z);
				Point shadowPoint = court.toScreen(point);
				// The shadow shrinks with height: at height 0 it is 8 by 4 pixels, and at height 2
				// it is 6 by 3.
				int shadowWidth = 8 - height;
				graphics.setColor(0x404040);
				graphics.fillArc(
						shadowPoint.getX() - shadowWidth / 2, shadowPoint.getY() - 1, shadowWidth, 4 - height / 2, 0, 360);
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
	launch(long speed, long offset, long baseHeight, long pitch, long heading)
	{
		// Only a new launch clears these flags. Rebounds call launchWith directly, so scored and
		// blocked survive a bounce.
		scored = false;
		blocked = false;

		launchWith(speed, offset, baseHeight, pitch, heading);
	}

	/** Sets up a new flight from the current position. */
	private void
	launchWith(long speed, long offset, long baseHeight, long pitch, long heading)
	{
		/* Projectile motion. */
		this.inFlight = true;
		this.time = 0;
		this.pitch = pitch;
		this.heading = heading;
		this.speed = speed;
		this.offset = offset;
		this.baseHeight = baseHeight;

		long radiansPerDegree = MathUtil.div(MathUtil.PI, 3019898880L);

		/* d = Vt + (at^2)/2; [where V and a are vector quantities] */
		long cosHeading = MathUtil.cosFixed(MathUtil.mul(this.heading, radiansPerDegree));
		long sinHeading = MathUtil.sinFixed(MathUtil.mul(this.heading, radiansPerDegree));

		long horizontal = MathUtil.mul(this.offset,
							   MathUtil.cosFixed(
										MathUtil.mul(1509949440L - this.pitch, radiansPerDegree)));

		long vertical = MathUtil.mul(this.offset,
							   MathUtil.cosFixed(MathUtil.mul(this.pitch, radiansPerDegree)));

		long alongX = MathUtil.mul(horizontal, cosHeading);
		long alongZ = MathUtil.mul(horizontal, sinHeading);

		// offset multiplies into horizontal and vertical and is divided out here, so the
		// direction depends only on pitch and heading. offset must be non-zero.
		dirX = MathUtil.div(alongX, this.offset);
		dirY = MathUtil.div(vertical, this.offset);
		dirZ = MathUtil.div(alongZ, this.offset);

		//figure out the inital heights
		pitchCos = MathUtil.cosFixed(
			MathUtil.mul(this.pitch, MathUtil.div(MathUtil.PI, 3019898880L)));

		startX = position.x;
		startZ = position.z;
		position.y = this.baseHeight + this.offset;
	}

	/** Computes the number of steps needed to reach the given point. */
	public final int
	stepsTo(Point3 point)
	{
		long timeToGoal = 0;
		if (this.dirX != 0)
			timeToGoal =
					MathUtil.div(
							point.x - startX,
							MathUtil.mul(speed, dirX));
		else if (this.dirZ != 0)
			timeToGoal =
					MathUtil.div(
							point.z - startZ,
							MathUtil.mul(speed, dirZ));

		return MathUtil.toInt(MathUtil.div(timeToGoal, stepSize));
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
		position.x = startX + MathUtil.mul(speed, MathUtil.mul(dirX, time));
		position.y = baseHeight +
			MathUtil.mul(offset, pitchCos) +
				MathUtil.mul(speed, MathUtil.mul(dirY, time)) -
					MathUtil.mul(8388608L, MathUtil.mul(gravity, MathUtil.mul(time, time)));
		position.z = startZ + MathUtil.mul(speed, MathUtil.mul(dirZ, time));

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
				// The goal is worth shotPoints. 1 point leads to state 10 and any other value to
				// state 11.
				team.score += this.shotPoints;

				if (holder != null) {
					GameManager.instance.board.mode = 3;
					GameState.stateCode = 9;
				} else {
					GameManager.instance.board.mode = (byte)this.shotPoints;
					GameState.stateCode = this.shotPoints == 1 ?
						10 : 11;
				}
			}
			GameManager.instance.hudHidden = false;
			scored = true;
			inFlight = false;
			position = court.spawnPos.copy();
			position.x = GameScreen.courtSize.x;

			if (holder != null) {
				holder.setFacingAndState(holder.facing, 5);
				holder.moveState = 0;
			}
			holder = null;

			currentSpeed();
			launchWith(
				16777216L,
				167L,
				this.position.y,
				3019898880L,
				3019898880L);

			return 2;
		}

		/* Check the ball's collision with target goal. */
		boolean hitBackboard = court.hitsBackboard(prevPosition, position);
		boolean hitBound = false;
		boolean toBottom = true;

		// Each boundary counts only when it is crossed during this step, so a ball already past it
		// does not trigger again. Crossings in z clear toBottom.
		if (position.x >= court.boundMaxX &&
			prevPosition.x < court.boundMaxX)
		{
			hitBound = true;
		}

		if (position.z <= court.boundMinZ &&
			prevPosition.z > court.boundMinZ)
		{
			hitBound = true;
			toBottom = false;
		}

		if (position.z >= court.boundMaxZ &&
			prevPosition.z < court.boundMaxZ)
		{
			hitBound = true;
			toBottom = false;
		}

		if (position.x <= court.boundMinX &&
			prevPosition.x > court.boundMinX)
		{
			hitBound = true;
		}

		/* Bounce back off the boundary. */
		if (hitBackboard || hitBound) {
			if (hitBackboard) blocked = true;

			/* Cease forward motion. */
			inFlight = false;
			long impactSpeed = currentSpeed();
			// A rebound keeps half the speed.
			long reboundSpeed = impactSpeed / 2;

			/* Mirror the direction angle. */
			int mirroredHeading = mirrorAngle(
				MathUtil.toInt(heading), toBottom);
			heading = MathUtil.toFixed(mirroredHeading);

			launchWith(
				reboundSpeed,1677721L, position.y,2264924160L, heading);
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

			long impactSpeed = currentSpeed();
			// Each floor hit loses 33554432 of speed. Bouncing ends once toInt of the remainder
			// is 1 or less.
			long reboundSpeed = impactSpeed - 33554432L;
			position.y = 0;

			if (MathUtil.toInt(reboundSpeed) > 1) {
				if (scored) {
					launchWith(
						reboundSpeed,
						1677721L,
						1677721L,
						0L,
						heading);
				} else {
					launchWith(
						reboundSpeed,
						1677721L,
						1677721L,
						167772160L,
						heading);
				}
			} else {
				// A scored ball that has come to rest goes back to the start position, and play
				// resumes in state 2.
				if (scored) {
					scored = false;
					position = new Point3(
							11744051L,
							0,
							court.basketZ);

					GameState.stateCode = 2;
					GameManager.instance.hudHidden = true;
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
	mirrorAngle(int angle, boolean toBottom)
	{
		int mirrored = 0;

		if (angle > 0 && angle < 90) {
			mirrored = 360 - (90 - angle);
		} else if (angle > 90 && angle < 180) {
			mirrored = 180 + (90 - (angle - 90));
		} else if (angle > 180 && angle < 270) {
			mirrored = 180 - (angle - 180);
		} else if (angle > 270 && angle < 360) {
			mirrored = 90 - (90 - (angle - 270));
		} else {
			mirrored = angle;
			toBottom = true;
		}

		if (toBottom) {
			mirrored = (mirrored + 180) % 360;
		}
		return mirrored;
	}

	/** Slides the score bar out of view. */
	public final void
	hideHud()
	{
		GameManager.instance.hudHidden = true;
	}

	private long
	currentSpeed()
	{
		long vx = MathUtil.mul(speed, dirX);
		long vy = MathUtil.mul(speed, dirY) - MathUtil.mul(gravity, time);
		long vz = MathUtil.mul(speed, dirZ);
		long two = 33554432L;
		return MathUtil.sqrt(
				MathUtil.pow(vx, two) +
						MathUtil.pow(vy, two) +
								MathUtil.pow(vz, two));
	}
}
