import javax.microedition.lcdui.game.Sprite;

/**
 * Figure that walks to its target along X first, then Y, and picks a frame sequence for its facing
 * angle.
 */
public final class PlayerSprite extends Sprite {
	public int transform;
	public int angle;
	public int[][] frameSequences;
	
	public int sequenceIndex;
	public Point target;
	public boolean returning;

	public PlayerSprite(IntroScene intro, Point start, Point target, boolean returning) {
		super(ImageCache.loadImage("player"), 27, 35);
		
		defineReferencePixel(getWidth() / 2, getHeight() / 2);
		// Starts in sequence 5, the idle sequence that chaseTarget checks on arrival.
		setAngle(180, 5);
		setPosition(start.getX(), start.getY());
		
		this.target = target;
		this.returning = returning;
	}
	
	public final void moveBy(int _dx, int _dy) {
		// Reduced to signs. dy is negated so moving up the screen maps to vertical 1, angle 0.
		final int dx = (_dx == 0 ? 0 : _dx / Math.abs(_dx));
		final int dy = (_dy == 0 ? 0 : -_dy / Math.abs(_dy));
		
		faceDirection(dx, dy, 0);
		move(_dx, _dy);
		advanceFrame();
	}
	
	public final void chaseTarget() {
		final int SPEED = 2;
		
		int mx = 0, my = 0;
		
		// czy glowa ma zostac zwrocona w lewo..
		if (getX() > target.getX())
			mx = -SPEED;
		else {
			// czy glowa ma zostac zwrocona w prawo..
			if (getX() < target.getX())
				mx = SPEED;
		}
		
		// czy sprajt juz na pozycji X celu..
		if (getX() == target.getX()) {
			// czy sprajt ma isc w gore..
			if (getY() > target.getY())
				my = -SPEED;
			else {
				// czy sprajt ma isc w dol..
				if (getY() < target.getY())
					my = SPEED;
			}
		}
		
		// For rightward moves the step is capped at the remaining distance: with 1 px left, the
		// step is 1.
		int dx = Math.min(Math.abs(target.getX() - getX()), mx); // obliczamy ile pixeli zostalo do celu i czy pozostala droga napewno przekracza dystans ruchu
		int dy = Math.min(Math.abs(getY() - target.getY()), my); // obliczamy ile pixeli zostalo do celu i czy pozostala droga napewno przekracza dystans ruchu
		
		// On arrival an idle facing in sequence 5 is chosen. After that the early return keeps it
		// until the sprite moves again.
		if ((getX() == target.getX() && getY() == target.getY())) { // cel zostal osiagniety, sprajt gapi skierowany w losowym kierunku..
			if (sequenceIndex == 5)
				return;

			if (returning)
				setAngle((GameState.random(1) == 0 ? 270 : 225), 5);
			else
				setAngle((GameState.random(1) == 0 ? 90 : 135), 5);
		}
		else  {
			moveBy(dx, dy);
		}
	}
	
	private void advanceFrame() {
		nextFrame();
	}
	
	private void faceDirection(int horizontal, int vertical, int sequenceIndex) {
		if (horizontal == 0 	&& vertical == 1) setAngle(0, sequenceIndex);

		if (horizontal == 1 	&& vertical == 1) setAngle(45, sequenceIndex);

		if (horizontal == 1 	&& vertical == 0) setAngle(90, sequenceIndex);
		
		if (horizontal == 1 	&& vertical == -1) setAngle(135, sequenceIndex);
		
		if (horizontal == 0 	&& vertical == -1) setAngle(180, sequenceIndex);
		
		if (horizontal == -1 	&& vertical == -1) setAngle(225, sequenceIndex);
	
		if (horizontal == -1	&& vertical == 0) setAngle(270, sequenceIndex); // lewa strona
		
		if (horizontal == -1	&& vertical == 1) setAngle(315, sequenceIndex);
	}
	
	public final void setAngle(int _angle, int _sequenceIndex) {
		// Returning when nothing changed keeps a held direction from restarting its animation.
		if (angle == _angle && sequenceIndex == _sequenceIndex)
			return;
		
		sequenceIndex = _sequenceIndex;
		angle = _angle;

		// 45, 90 and 135 reuse the 315, 270 and 225 tables and are mirrored below. Any other angle
		// keeps the previous table.
		switch (angle) {
			case 0: frameSequences = Courier.framesAt0; break;
			case 45:
			case 315: frameSequences = Courier.framesAt45; break;
			case 90:
			case 270: frameSequences = Courier.framesAt90; break;
			case 135:
			case 225: frameSequences = Courier.framesAt135; break;
			case 180: frameSequences = Courier.framesAt180; break;
		}
		
		setFrameSequence(frameSequences[sequenceIndex]);
		
		transform = (angle == 45 || angle == 90 || angle == 135) ?
				Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		setTransform(transform);
		
		advanceFrame();
	}
}
