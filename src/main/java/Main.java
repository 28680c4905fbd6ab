/*
 * Starts the application: the constructor loads images and texts, restores or creates settings,
 * then shows a new game canvas, whose constructor starts the game loop. quit marks the exit and
 * ends the application.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Display display;


    public static Main instance = null;
    public static GameCanvas canvas;

    public Main() {
        instance = this;

        ImageCache.initCache();
        // A missing or malformed strings file is only logged and startup goes on, so
        // GameState.texts may stay unset or hold nulls after the entry that failed.
        try {
            loadStrings("/strings.mas");
        } catch (Exception e) {
            Log.print("initStrings: " + e);
        }

        // With stored settings, the sound and music levels are written back after loading;
        // otherwise defaults are written and both levels are parsed from settings slots 2 and 3.
        if (GameState.hasSavedSettings()) {
            GameState.loadSettings();
            GameState.applySettings();
            GameState.saveSetting(2, String.valueOf(GameState.soundLevel));
            GameState.saveSetting(3, String.valueOf(GameState.musicLevel));
        } else {
            GameState.resetSettings();
            GameState.loadDefaults();
            GameState.soundLevel = Integer.parseInt(GameState.getSetting(2));
            GameState.musicLevel = Integer.parseInt(GameState.getSetting(3));
        }

        display = Display.getDisplay(this);


        canvas = new GameCanvas();
        Main.display.setCurrent(canvas);
        Log.print("end ::");
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    /**
     * Expects an int count followed by that many strings in DataInputStream's modified UTF-8; the
     * count sizes GameState.texts and is returned.
     */
    public static final int loadStrings(String file) throws Exception {
        DataInputStream input = null;
        int size = 0;
        InputStream stream = file.getClass().getResourceAsStream(file);
        input = new DataInputStream(stream);
        size = input.readInt();
        GameState.texts = new String[size];
        for (int i = 0; i < size; i++) {
            GameState.texts[i] = input.readUTF();
        }
        input.close();
        return size;
    }

    public final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    public final void quit() {
        // exitRequested also stops the countdown in GameCanvas.run.
        GameState.exitRequested = true;
        this.destroyApp(true);
    }
}
