import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * State shared by every part of the game: screen, timing, keys, texts, the match, sound and the
 * settings kept in the record store.
 */
public final class GameState {
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;

    public static int targetFps = 20;
    /** Frames since the start; GameCanvas adds one a frame. */
    public static long frameCount = 0;
    /** frameCount when the last screen finished loading. */
    public static long loadedAt = 0;
    public static int deltaTime;
    public static boolean exitRequested = false;
    /** Match clock in ms. */
    public static long timeLeft;
    public static int gameMinutes = 3;

    public static boolean[] keyDown = new boolean[128];
    public static boolean[] keyPrev = new boolean[128];

    public static String[] texts;

    /** Match state; see Board. */
    public static int stateCode = 0;
    /** The green light: the team holding the ball may shoot. */
    public static boolean lightOn = false;
    public static boolean lastLightOn = false;
    /** True while a player of the human team holds the ball. */
    public static boolean humanHasBall = false;
    public static boolean pauseMenuOpen = false;
    public static boolean hintVisible = false;
    public static boolean strictSelect = true;
    public static boolean pickupAllowed = false;
    public static int passCount = 0;
    public static int finalScore = 0;

    public static String[] teamNames = {
        "Hoopers", "Alley Cats", "Block Boys", "Rim Rats", "Dunk Crew", "Court Kings",
        "Hot Shots", "Street Wolves", "Net Burners", "Sky Walkers", "Top Dogs"
    };
    public static String[] nameTable = {
        "ace", "blaze", "chuck", "dizzy", "eddie", "flash", "gus", "hank", "ice", "jojo", "kid"
    };
    /** Speed, stamina and load of each player of nameTable. */
    public static byte[][] statTable = {
        {70, 60, 40}, {60, 70, 50}, {80, 50, 30}, {50, 50, 50}, {40, 60, 70}, {60, 40, 60},
        {70, 70, 20}, {30, 80, 80}, {90, 30, 30}, {50, 90, 40}, {60, 60, 60}
    };
    /** The human team's three players. */
    public static int[] rosterIds = {0, 1, 2};
    public static int currentTeam;
    /** The tournament's next opponent, 1 to 10. */
    public static int round = 1;

    public static boolean musicOn = false;
    public static boolean soundOn = true;
    /** Music volume 0 to 3. */
    public static int musicLevel;
    public static int soundLevel;

    private static final String SETTINGS_STORE = "settings";
    /** Slots 2 and 3 hold the sound and music levels. */
    private static final String[] DEFAULT_SETTINGS = {"0", "0", "3", "3"};
    private static String[] settings = new String[DEFAULT_SETTINGS.length];

    private static final Random randomizer = new Random();

    /** 0 to max, both included. */
    public static final int random(int max) {
        return randomizer.nextInt(max + 1);
    }

    /** from to to, both included. */
    public static final int randomBetween(int from, int to) {
        return from + random(to - from);
    }

    public static final void saveKeyState() {
        System.arraycopy(keyDown, 0, keyPrev, 0, keyDown.length);
    }

    public static final void addTime(int ms) {
        timeLeft += ms;
    }

    public static final void addPoints(int points) {
        finalScore += points;
    }

    /** Past the last opponent the tournament starts again at the first. */
    public static final void setRound(int next) {
        round = next < teamNames.length ? next : 1;
    }

    public static final void showMessage(int mode, String text) {
        GameManager.instance.showMessage(text, mode, 2, -1);
    }

    public static final void appendAll(Vector to, Vector from) {
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    /** A circle of radius r about (cx, cy). */
    public static final void drawArc(Graphics g, int cx, int cy, int r, int start, int arc, boolean fill) {
        drawEllipse(g, cx, cy, r, r, start, arc, fill);
    }

    /** An ellipse with radii rx and ry about (cx, cy). */
    public static final void drawEllipse(Graphics g, int cx, int cy, int rx, int ry, int start, int arc, boolean fill) {
        if (fill) {
            g.fillArc(cx - rx, cy - ry, 2 * rx, 2 * ry, start, arc);
        } else {
            g.drawArc(cx - rx, cy - ry, 2 * rx, 2 * ry, start, arc);
        }
    }

    /** A filled triangle in the given colour. */
    public static final void drawArrow(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static final boolean hasSavedSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, false);
            boolean saved = store.getNumRecords() == settings.length;
            store.closeRecordStore();
            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    public static final void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, false);
            for (int i = 0; i < settings.length; i++) {
                settings[i] = new String(store.getRecord(i + 1));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Log.print("loadSettings: " + e);
        }
    }

    public static final void applySettings() {
        soundLevel = Integer.parseInt(settings[2]);
        musicLevel = Integer.parseInt(settings[3]);
    }

    public static final void saveSetting(int slot, String value) {
        settings[slot] = value;
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            byte[] data = value.getBytes();
            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            Log.print("saveSetting: " + e);
        }
    }

    /** Drops the saved profile. */
    public static final void resetSettings() {
        try {
            RecordStore.deleteRecordStore(SETTINGS_STORE);
        } catch (Exception e) {
            // there was no profile yet
        }
        settings = new String[DEFAULT_SETTINGS.length];
    }

    /** Puts the defaults in memory and in the store, so the next start finds a saved profile. */
    public static final void loadDefaults() {
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            for (int i = 0; i < DEFAULT_SETTINGS.length; i++) {
                settings[i] = DEFAULT_SETTINGS[i];
                byte[] data = settings[i].getBytes();
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Log.print("loadDefaults: " + e);
        }
    }

    public static final String getSetting(int slot) {
        return settings[slot];
    }
}
