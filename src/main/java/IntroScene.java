/*
 * Plays an intro cutscene in which a lowrider and a jeep cross a scrolling court, stop facing each
 * other, six walkers take their places and five dialog lines run before a transition starts
 * loading. update advances a state machine once per frame against GameState.frameCount, and paint
 * draws the scene from the positions it leaves. stateTimer is shared by both: it holds the entry
 * frame of timed states, and during the dialog the frame at which the current line expires. scroll
 * moves background and vehicles together and the wall at half speed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class IntroScene {
	
	private static final int STATE_LOWRIDER_ENTRANCE = 0;
	private static final int STATE_ADVERTISEMENT = 1;
	private static final int STATE_JEEP_DRIVE_OUT = 2;
	private static final int STATE_LOWRIDER_STOPS = 3;
	private static final int STATE_JEEP_STOPS = 4;
	private static final int STATE_PEOPLE_ENTRANCE = 5;
	private static final int STATE_DIALOG = 6;
	private static final int STATE_INTRO_END = 7;
	
	/**
	 * Frame durations indexed by state constant; -1 marks states that end on a position test
	 * rather than a timer.
	 */
	private static final int[] frameThresholds = {
		-1,
		50, // advertisement 1
		-1, // jeep drives out
		-1, // lowrider stops
		-1, // jeep stops
		50, // people walk in
		-1, // dialog
		
	};
	
	private int state;
	private long stateTimer;
	
	// grafiki
	public TiledLayer background;
	public TiledLayer wall;
	
	public Sprite lowrider;
	public Sprite wheelLow;
	
	public Sprite jeep;
	public Sprite wheelGmc;
	
	public Sprite faces;
	
	public int scrollX;
	public int levelWidth;
	
	public String dialogText;
	
	public Vector walkers;
	/**
	 * One row per walker, holding its start and its target; rows 0 to 2 get returning set to true
	 * in init.
	 */
	public Point[][] waypoints  = new Point[][]{  { new Point(90, 49), new Point(82, 49) }, { new Point(110, 49), new Point(75, 57) }, { new Point(120, 49), new Point(93, 70) } ,
													{ new Point(5, 75), new Point(5, 42) },{ new Point(10, 75), new Point(28, 51) },{ new Point(15, 75), new Point(17, 61) }  };
	public int lineIndex;
	
	public IntroScene() {
		state = STATE_LOWRIDER_ENTRANCE;
		
		init();
	}
	
	public final void init() {
		Log.print("laduje intro");

		final int YPOS = 45;

		ImageCache.loadImage("player");
		
		background = new TiledLayer(20, 3, ImageCache.loadImage("court"), 48, 48);
		background.fillCells(0, 0, 20, 1, 1);
		background.fillCells(0, 1, 20, 1, 2);
		background.fillCells(0, 2, 20, 1, 3);
		// 20 columns of 48 px give a 960 px level.
		levelWidth = background.getColumns() * background.getCellWidth();
		
		wall = new TiledLayer(27, 2, ImageCache.loadImage("36x30_wall"), 36, 30);
		
		// The two rows use the offset patterns 1,2,2 and 2,1,1 so joints do not line up.
		final byte[][] wallTile = new byte[][] { { 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2 }, { 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1} };
		
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < wallTile[i].length; j++)
				wall.setCell(j, i, wallTile[i][j]);
		}
		
		lowrider = new Sprite(ImageCache.loadImage("114x29_lowrider_s60"), 109, 29);
		wheelLow = new Sprite(ImageCache.loadImage("12x12_kololowrider_s60"));
		
		jeep = new Sprite(ImageCache.loadImage("107x37_jeepgmc_s60"));
		wheelGmc = new Sprite(ImageCache.loadImage("17x17_kolo-gmc_s60"));
		
		wall.setPosition(-20, wall.getY());
		// The view starts 450 px into the level; the wall sits at scrollX / 2 - 20, 30 px above
		// the background.
		scrollX = -450;
		
		background.setPosition(scrollX, background.getY());
		wall.setPosition(scrollX / 2 - 20, background.getY() - 30);

		// Places the lowrider at the far right end of the level.
		lowrider.setPosition(scrollX + levelWidth - lowrider.getWidth(), YPOS);
		
		jeep.setPosition(scrollX, 80);
		
		faces = new Sprite(ImageCache.loadImage("faces"), 20, 16);
		
		walkers = new Vector();
		for (int i = 0; i < 6; i++)
			walkers.addElement(  new PlayerSprite(this, waypoints[i][0], waypoints[i][1], i < 3)  );

		GameCanvas.setPendingMusic(5, 2);
	}
	
	public final void update() {
		
		switch (state) {
			case STATE_LOWRIDER_ENTRANCE: // lowrider przyjezdza
				// Apart from this scroll, the lowrider also moves -2 px per frame below, so it
				// crosses the screen at 12 px per frame.
				scroll(-10);
				if (lowrider.getX() < 30) {
					state = STATE_ADVERTISEMENT;
					stateTimer = GameState.frameCount;
				}
				break;
			case STATE_ADVERTISEMENT:
                    // Leaves after more than 50 frames in this state.
                    if (stateTimer + frameThresholds[STATE_ADVERTISEMENT] < GameState.frameCount) {
                        state = STATE_JEEP_DRIVE_OUT;
                        GameCanvas.playTrack(6);
                    } else {
                        scroll(2);
                    }
				break;
			case STATE_JEEP_DRIVE_OUT:
				// scroll rounds 15 up to 16, and the jeep adds its own 2 px, so it moves 18 px per
				// frame.
				scroll(15);
				if (jeep.getX() + jeep.getWidth() > GameState.screenWidth - 30) {
					state = STATE_LOWRIDER_STOPS;
				}
				break;
			case STATE_LOWRIDER_STOPS:
				scroll(-2);
				// Stops once the gap between the jeep's right edge and the lowrider's left edge is
				// at most 20 px.
				if (Math.abs(lowrider.getX() - (jeep.getX() + jeep.getWidth())) <= 20) {
					state = STATE_JEEP_STOPS;
				}
				break;
			case STATE_JEEP_STOPS:
				
				// Midpoint of the gap between the two vehicles.
				int dialogX = jeep.getX() + jeep.getWidth() + Math.abs(lowrider.getX() - (jeep.getX() + jeep.getWidth()))/2;
				
				// Scroll until that midpoint reaches centerX, the x used to centre text at the
				// bottom of the screen.
				if (dialogX > GameState.centerX) {
					scroll(-2);
				}
				else {
					state = STATE_PEOPLE_ENTRANCE;
					stateTimer = GameState.frameCount;
				}
				
				break;
			case STATE_PEOPLE_ENTRANCE:
				// Waits more than 50 frames (the value at index STATE_ADVERTISEMENT) before the
				// dialog starts.
				if (stateTimer + frameThresholds[STATE_ADVERTISEMENT] < GameState.frameCount) {
					state = STATE_DIALOG;
					GameCanvas.setPendingMusic(7, 2);
				}
				break;
			case STATE_DIALOG:
				if (GameState.frameCount >= stateTimer) {
					if (lineIndex < 5) {
						GameManager.instance.menuLines = null;
						
						showDialog(GameState.texts[107 + lineIndex], lineIndex, 45);
						
					}
					
					lineIndex++;
					if (lineIndex > 5) {
						Log.print("koniec intro....");
						// Moving stateTimer far ahead keeps the last dialog window drawn in paint
						// during the transition.
						stateTimer = GameState.frameCount + 1000000;
						state = STATE_INTRO_END;
						
						GameManager.instance.startTransition();
					}
				}
				
				break;
			default:
				break;
		}
		
		// Until JEEP_STOPS the vehicles also drive on their own, 2 px per frame in opposite
		// directions, on top of any scroll. Wheels swap between TRANS_ROT90 and TRANS_NONE
		// every other frame.
		if (state < STATE_JEEP_STOPS) {
			lowrider.move(-2, 0);
			jeep.move(2, 0);
				
			// The lowrider body animates every third frame.
			if (GameState.frameCount % 3 == 0)
				lowrider.nextFrame();

			
			if (GameState.frameCount % 2 == 0) {
				wheelLow.setTransform(Sprite.TRANS_ROT90);
				wheelGmc.setTransform(Sprite.TRANS_ROT90);
			}
			else {
				wheelLow.setTransform(Sprite.TRANS_NONE);
				wheelGmc.setTransform(Sprite.TRANS_NONE);
			}
		}
		else {
			// Frame 0 is forced once stopped, which also fixes the front wheel offset in paint.
			lowrider.setFrame(0);
		}
		
		// From PEOPLE_ENTRANCE on, each walker steps toward its target every frame.
		if (state >= STATE_PEOPLE_ENTRANCE) {
			for (int i = 0; i < 6; i++) {
				PlayerSprite p = (PlayerSprite)walkers.elementAt(i);
				
				p.chaseTarget();
			}
		}
		
		// pominiecie intra
		if ((GameState.keyDown[Canvas.KEY_NUM5] && !GameState.keyPrev[Canvas.KEY_NUM5]) ||
			(GameState.keyDown[21] && !GameState.keyPrev[21])) {
			// Only a press that is new this frame, of KEY_NUM5 or key index 21, skips to the
			// transition.
			GameManager.instance.startTransition();
		}
	}
	
	public final void paint(Graphics g) {
		// The scene is drawn shifted by centerY - 64. This is undone before the screen-fixed
		// dialog and caption.
		g.translate(0, GameState.centerY - 64);
		
		background.paint(g);
		wall.paint(g);

		g.setColor(8425616); // sidewalk
		// A 2 px strip directly under the wall, across the whole level.
		g.fillRect(scrollX, wall.getY() + wall.getHeight(),  levelWidth, 2);
		
		// Dashes 14 px long every 24 px at y 90; 960 / 24 gives 40 of them.
		for (int i = 0; i < levelWidth / 24; i++) {		
			g.setColor(0xffffff);
			g.fillRect(scrollX + i * 24, 90, 14,2);
		}
		
		g.drawLine(scrollX, 45,  scrollX + levelWidth, 45);
		g.drawLine(scrollX, 48,  scrollX + levelWidth, 48);
		
		// A slanted post every 60 px, 16 across the level, joins the top rail to the wall bottom.
		for (int i = 0; i < levelWidth / 60; i++) {
			g.drawLine(scrollX + i * 60, 45,  scrollX + i * 60 + 15, wall.getY() + wall.getHeight());
			g.drawLine(scrollX + i * 60, 45,  scrollX + i * 60, 48);
		}

		// One wheel sprite is painted twice: the front offset depends on the body frame, the rear
		// is fixed at +76, +20.
		wheelLow.setPosition(lowrider.getX() + (lowrider.getFrame() == 0 ? 11 : 12), lowrider.getY() + (lowrider.getFrame() == 0 ? 20 : 16));
		
		wheelLow.paint(g);
		
		wheelLow.setPosition(lowrider.getX() + 76, lowrider.getY() + 20);
		
		wheelLow.paint(g);
		
		lowrider.paint(g);
		
		// Walkers are drawn after the lowrider and before the jeep, so the jeep covers them.
		if (state >= STATE_PEOPLE_ENTRANCE) {
			for (int i = 0; i < 6; i++) {
				PlayerSprite p = (PlayerSprite)walkers.elementAt(i);
				
				p.paint(g);
			}
		}
		
		jeep.paint(g);
		wheelGmc.setPosition(jeep.getX() + 16, jeep.getY() + 25);
		wheelGmc.paint(g);
		
		wheelGmc.setPosition(jeep.getX() + 80, jeep.getY() + 25);
		wheelGmc.paint(g);
		
		g.translate(0, -(GameState.centerY - 64));
		
		// Outside the dialog, stateTimer holds a past frame, so no window is drawn.
		if (GameState.frameCount < stateTimer) {
			GameManager.instance.drawMenu(g, dialogText, 7, 6, 120, 2, 4, false);
			
			faces.setPosition(9, 7);
			faces.paint(g);
		}
		
		g.setColor(0xffffff);
		g.drawString(GameState.texts[92], GameState.centerX, GameState.screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
		
		// transitionIdle is set before startLoading so the load starts only on the first frame the
		// transition reports true.
		if (GameManager.instance.drawTransition(g) && !GameManager.instance.transitionIdle) {
			Log.print("ladujemy splash");
			GameManager.instance.transitionIdle = true;
			
			GameManager.instance.startLoading(0);
		}
		
	}
	
	/**
	 * Sets the frame at which this line expires, the text, and which face frame sits beside it.
	 */
	private void showDialog(String _text, int characterIndex, int duration) {
		stateTimer = GameState.frameCount + duration;
		dialogText = _text;
		faces.setFrame(characterIndex);

		Log.print("drawTextWindow()");
	}
	
	
	private void scroll(int dx) {
		// Odd steps are rounded away from zero to even so the half-speed wall move stays exact,
		// e.g. 15 becomes 16 and the wall moves 8.
		if (dx % 2 != 0)
			dx = (dx > 0 ? dx + 1 : dx - 1);
		
		// A step that would pull the left edge past 0 or the right end inside the screen is
		// dropped whole, not clamped.
		if (!(scrollX + dx > 0 || scrollX + dx + levelWidth < GameState.screenWidth)) {
			scrollX += dx;
			background.move(dx, 0);
			lowrider.move(dx, 0);
			jeep.move(dx, 0);
			
			wall.move(dx / 2, 0);
		}
	}
}
