/*
 * Runs the game loop on a thread started by the constructor. Each pass advances frameCount and
 * repaints synchronously, so paint updates and draws the scene. It then snapshots key states,
 * paces the frame and counts down match time. Key events write keyState, and the loop copies it
 * into GameState's paired key arrays once per frame. Music requests from any thread are queued in
 * pendingMusic and handed to MidiPlayer from the loop under the class lock.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas; runs the game loop and keeps track of key states.
 */
public final class GameCanvas extends BaseCanvas {

    public GameManager scene;

    public final boolean[] keyState = new boolean[128];
    volatile public static boolean quitRequested = false;
    public static int pendingMusic = -2;
    public static int pendingLoops = 1;

    private int frameCounter;
    private long lastFpsTime;
    private final StringBuffer fpsText = new StringBuffer(16);

    public GameCanvas() {
        GameState.screenWidth = getWidth();
        GameState.screenHeight = 204;

        GameState.centerX = GameState.screenWidth / 2;
        GameState.centerY = GameState.screenHeight / 2;
        Log.print(GameState.screenWidth + " x " + GameState.screenHeight);

        // The scene is built before the thread starts, so the first repaint already has a scene to
        // update.
        this.scene = new GameManager(-1);
        new Thread(this).start();
    }

    /**
     * Implements the main event loop.
     */
    public final void run() {
        while (!quitRequested) {
            /* Log FPS. */
            long previousTime = System.currentTimeMillis();
            int targetDeltaTime = (1000 / GameState.targetFps);
            frameCounter++;

            // Frames are counted over windows longer than 500 ms and doubled as a per-second
            // estimate: 13 frames in one window shows "FPS: 26".
            if (previousTime - lastFpsTime > 500) {
                lastFpsTime = previousTime;
                fpsText.delete(0, fpsText.length());
                fpsText.append("FPS: " + (frameCounter << 1));
                frameCounter = 0;
            }

            /* Update environment. */
            GameState.frameCount += 1;
            // serviceRepaints waits for paint to run, so the scene update inside paint finishes
            // before keys are rotated and the frame is timed.
            this.repaint();
            this.serviceRepaints();

            /* Handle key input. */
            boolean[] tempKeys = GameState.keyPrev;
            // Swaps the two arrays instead of allocating: the last snapshot becomes keyPrev, and
            // the older array is reused as keyDown and refilled from keyState.
            GameState.keyPrev = GameState.keyDown;
            GameState.keyDown = tempKeys;

            System.arraycopy(keyState, 0, tempKeys, 0, 128);

            /* Limit fps. */
            long currentTime = System.currentTimeMillis();
            int deltaTime = (int) (currentTime - previousTime);

            // A frame slower than 500 ms is counted as one target frame, so the match timer does
            // not jump by the whole stall.
            if (deltaTime > 500) {

                GameState.deltaTime = targetDeltaTime;
            } else {
                GameState.deltaTime = deltaTime;
            }

            // A fast frame sleeps out the rest and reports the target: at 20 fps the target is 50
            // ms, so a 30 ms frame sleeps 20 ms and deltaTime becomes 50.
            long deltaDifference = targetDeltaTime - GameState.deltaTime;
            if (deltaDifference > 0) {
                GameState.deltaTime = targetDeltaTime;

                try {
                    Thread.sleep(deltaDifference);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Match time runs down only in states 2 and 3, and not while exit is requested or the
            // pause menu is open.
            if ((GameState.stateCode == 3 ||
                    GameState.stateCode == 2) &&
                            !GameState.exitRequested && !GameState.pauseMenuOpen) {
                GameState.timeLeft -= GameState.deltaTime;
            }

            // Uses the same lock as the static synchronized setPendingMusic, so a track number and
            // its loop count are read together; -2 means nothing is queued.
            synchronized (GameCanvas.class) {
                if (pendingMusic != -2) {
                    MidiPlayer.playAsync(pendingMusic, pendingLoops);
                    pendingMusic = -2;
                }
            }
        }

        Main.instance.quit();
    }

    public static final void playTrack(int no) {
        GameCanvas.setPendingMusic(no, 1);
    }

    public static final synchronized void setPendingMusic(int no, int loop) {
        pendingMusic = no;
        pendingLoops = loop;
    }

    /**
     * Queues the current track again with its loop count.
     */
    public static final void startPending() {
        setPendingMusic(MidiPlayer.currentTrack, MidiPlayer.loopCount);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);

        g.setColor(0x000000);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

        this.scene.update();

        this.scene.paint(g);
    }

    public final void gameKeyPressed(int keyCode) {
        this.scene.onKeyPressed(keyCode);
        setKeyState(keyCode, true);
    }

    public final void gameKeyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    /**
     * Maps the key code and stores its pressed state.
     */
    private void setKeyState(int keyCode, boolean flag) {
        // Game actions handling.
        switch (keyCode) {
            case 1:
                keyCode = 15;
                break;
            case 2:
                keyCode = 18;
                break;
            case 5:
                keyCode = 16;
                break;
            case 6:
                keyCode = 17;
                break;
            case 20:
                keyCode = 21;
                break;
            case 21:
                keyCode = 19;
                break;
            case 22:
                keyCode = 20;
                break;
        }

        /* Keep track of key-states. */
        if (
                Math.abs(keyCode) >= 0 && Math.abs(keyCode) <= 127) {
            // Negative codes skip the mapping above and are stored under their absolute value;
            // codes beyond 127 are ignored.
            keyState[Math.abs(keyCode)] = flag;
        }
    }
}
