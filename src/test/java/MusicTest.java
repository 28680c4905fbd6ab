/*
 * Follows MidiPlayer through the game with music on: LEFT_SOFT answers the start-up question. The
 * tests run in name order, each going on from the last. keepLevelsAndHear wraps every player in a
 * proxy that logs each start in heard and answers getControl with a VolumeControl that keeps its
 * level. end stops a track and reports END_OF_MEDIA to MidiPlayer.instance, as MicroEmulator
 * would. The tests then check track order, volume levels, the sound and music switches, and two
 * requests at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What MidiPlayer asks MicroEmulator's players for, music on, as a user goes through the game:
 * each test goes on from where the last one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    /** The tracks MidiPlayer started since the last clear. */
    private static final List<Integer> heard = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void musicOn() throws Exception {
        Phone.start();
        Phone.waitFor("the music question", () -> Integer.valueOf(-1).equals(state()), 5000);
        Phone.press(Phone.LEFT_SOFT);
    }

    private static Object state() throws Exception {
        return Phone.get("GameManager.instance.state");
    }

    private static Player player(int track) throws Exception {
        // After keepLevelsAndHear the entry read here is the proxy.
        return ((Player[]) Phone.get("MidiPlayer.players"))[track];
    }

    private static boolean started(int track) throws Exception {
        // Both must hold: MidiPlayer's currentTrack is the track, and its player is STARTED.
        return Integer.valueOf(track).equals(Phone.get("MidiPlayer.currentTrack")) && player(track).getState() == Player.STARTED;
    }

    private static void waitStarted(int track) throws Exception {
        // Allows up to 40000 for a track to start.
        Phone.waitFor("track " + track, () -> started(track), 40000);
    }

    private static int level(int track) throws Exception {
        return ((VolumeControl) player(track).getControl("VolumeControl")).getLevel();
    }

    private static Object play(int track) throws Exception {
        // Calls the static play with the track and 1. The tests compare its result with Boolean
        // values.
        return Phone.call(Phone.type("MidiPlayer"), "play", track, 1);
    }

    /** The track ends as MicroEmulator ends it, and the game loop starts the next one. */
    private static void end(int track, int next) throws Exception {
        player(track).stop();
        // MidiPlayer.instance gets the end event as the player's listener, with the stopped player
        // and no data.
        Phone.call(Phone.get("MidiPlayer.instance"), "playerUpdate", player(track), PlayerListener.END_OF_MEDIA, null);
        waitStarted(next);
    }

    private static void pageTheOpeningMessage() throws Exception {
        while (Integer.valueOf(0).equals(Phone.get("GameState.stateCode"))) {
            Phone.press('5');
        }
        Phone.waitFor("the tip-off", () -> Integer.valueOf(2).equals(Phone.get("GameState.stateCode")), 10000);
    }

    /** In the open pause menu: 0 resume, 1 sound, 2 music, 3 volume, 4 quit. */
    private static void choose(int line) throws Exception {
        // Moves the highlight up or down until menuIndex equals line, then fires it.
        while ((Integer) Phone.get("GameManager.instance.menuIndex") > line) {
            Phone.press(Phone.UP);
        }
        while ((Integer) Phone.get("GameManager.instance.menuIndex") < line) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /**
     * MicroEmulator's VolumeControl forgets the level (getLevel gives 0), so each player gets one
     * that keeps it; the rest goes to MicroEmulator's player, and each start is heard.
     */
    private static void keepLevelsAndHear() throws Exception {
        Player[] players = (Player[]) Phone.get("MidiPlayer.players");
        // Replaces each entry of the players array with a proxy for the same track.
        for (int i = 0; i < players.length; i++) {
            Player real = players[i];
            int track = i;
            // setLevel returns the stored level, setMute is ignored, and isMuted is always false.
            VolumeControl volume = new VolumeControl() {
                private int level;
                public int setLevel(int level) {
                    return this.level = level;
                }
                public int getLevel() {
                    return level;
                }
                public void setMute(boolean mute) {
                }
                public boolean isMuted() {
                    return false;
                }
            };
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("start")) {
                            heard.add(track);
                        }
                        // Every getControl call gets this volume, whatever control is named. All
                        // other calls go to MicroEmulator's player with the same arguments.
                        return method.getName().equals("getControl") ? volume : method.invoke(real, args);
                    });
        }
    }

    @Test
    public void a_theEighteenMidiPlaceholdersLoad() throws Exception {
        // Waits for the load message, then reads each named track as a MIDI sequence and requires
        // 1 to 10 seconds, in microseconds.
        Phone.waitFor("the tracks", () -> Phone.printed("loadMidi :: size ok"), 30000);
        for (String name : (String[]) Phone.get("MidiPlayer.trackNames")) {
            long length = MidiSystem.getSequence(new BufferedInputStream(getClass().getResourceAsStream("/" + name))).getMicrosecondLength();
            assertTrue(name + " lasts " + length + " us", length >= 1000000 && length <= 10000000);
        }
        keepLevelsAndHear();
    }

    /** Volume 3: the effects the menu and the match start ask for are refused, the music goes on. */
    @Test
    public void b_introSplashMenuAndMatchMusicInTurn() throws Exception {
        // Level 3 is set before the tracks start. Tracks 5, 6, 7 and 9 start in turn, and 5 goes
        // to the menu.
        Phone.setStatic("GameState", "musicLevel", 3);
        waitStarted(5);
        waitStarted(6);
        waitStarted(7);
        waitStarted(9);
        Phone.press('5');
        Phone.waitFor("the menu", () -> Integer.valueOf(2).equals(state()), 10000);
        // The menu's track 9 is followed by itself.
        end(9, 9);
        heard.clear();
        Phone.press('5');
        Phone.press('5');
        Phone.waitFor("the match", () -> Integer.valueOf(3).equals(state()), 10000);
        waitStarted(0);
        // Each match track is followed by the next, wrapping: after 4 comes (4 + 1) % 5 = 0.
        for (int track = 0; track < 5; track++) {
            end(track, (track + 1) % 5);
        }
        pageTheOpeningMessage();
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 0), heard);
    }

    /** Volume 0: a match start, five seconds left and an out; the menu's two; a pass in a new match. */
    @Test
    public void c_soundEffectsAtNinety() throws Exception {
        Phone.setStatic("GameState", "musicLevel", 0);
        Phone.press(Phone.LEFT_SOFT);
        choose(4);
        Phone.waitFor("the menu", () -> Integer.valueOf(2).equals(state()), 10000);
        waitStarted(9);
        heard.clear();
        Phone.press('5');
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.press('5');
        Phone.waitFor("the match", () -> Integer.valueOf(3).equals(state()), 10000);
        pageTheOpeningMessage();
        // At 5100 left the game must ask for 12; the clock is then put back to 120000.
        Phone.setStatic("GameState", "timeLeft", 5100L);
        Phone.waitFor("sound 12", () -> heard.contains(12), 5000);
        Phone.setStatic("GameState", "timeLeft", 120000L);
        Object ball = Phone.get("GameManager.instance.ball");
        Object me = null;
        // The loop keeps the last courier among 3 to 5 whose kind is 11.
        for (int i = 3; i < 6; i++) {
            Object courier = ((Object[]) Phone.get("GameManager.instance.entities"))[i];
            me = Integer.valueOf(11).equals(Phone.get(courier, "kind")) ? courier : me;
        }
        // The ball is put on a copy of his position, so he picks it up.
        Phone.set(ball, "position", Phone.call(Phone.get(me, "position"), "copy"));
        Object holder = me;
        Phone.waitFor("the ball in hand", () -> Boolean.TRUE.equals(Phone.get(holder, "holding")), 5000);
        Phone.press('5');
        Phone.waitFor("sound 16", () -> heard.contains(16), 5000);
        Phone.waitFor("sound 14, the catcher off the court", () -> {
            Object catcher = Phone.get(ball, "carrier");
            if (catcher != null) {
                // Every poll pushes a catcher to x −1 (−16777216 = −1 × 2^24), off the court,
                // until 14 is heard.
                Phone.set(Phone.get(catcher, "position"), "x", -16777216L);
            }
            return heard.contains(14);
        }, 10000);
        // The full order from the menu to the out is checked, and each effect then plays at level
        // 90.
        assertEquals(Arrays.asList(10, 10, 11, 0, 13, 12, 16, 14), heard);
        for (int track : new int[] {10, 11, 12, 13, 14, 16}) {
            assertEquals(90, level(track));
        }
    }

    /** The pause menu's volume line: the music plays at level times 30; effects only at volume 0. */
    @Test
    public void d_volumeSetsTheMusicLevel() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        for (int volume = 1; volume < 5; volume++) {
            choose(3);
            // volume 1 to 4 gives 30, 60, 90, then 0. play(12) must succeed only at 0, and after
            // the loop 12 plays at 90.
            int level = volume % 4 * 30;
            Phone.waitFor("level " + level, () -> started(1) && level(1) == level, 5000);
            assertEquals(Boolean.valueOf(level == 0), play(12));
        }
        assertTrue(started(12));
        assertEquals(90, level(12));
    }

    /** The pause menu's sound line: effects are refused while it is off, the music is not. */
    @Test
    public void e_soundSwitchRefusesEffects() throws Exception {
        // Sound off refuses effect 16 but plays music track 2. Sound back on plays 16.
        choose(1);
        assertEquals(Boolean.FALSE, Phone.get("GameState.soundOn"));
        assertEquals(Boolean.FALSE, play(16));
        assertEquals(Boolean.TRUE, play(2));
        assertTrue(started(2));
        choose(1);
        assertEquals(Boolean.TRUE, Phone.get("GameState.soundOn"));
        assertEquals(Boolean.TRUE, play(16));
        assertTrue(started(16));
    }

    /** The pause menu's music line stops the music and starts it again. */
    @Test
    public void f_musicSwitchStopsAndRestartsTheMusic() throws Exception {
        assertEquals(Boolean.TRUE, play(2));
        choose(2);
        // Music off clears MidiPlayer.current and leaves track 2 stopped; on again restarts track
        // 2.
        Phone.waitFor("no music", () -> Phone.get("MidiPlayer.current") == null && player(2).getState() != Player.STARTED, 5000);
        choose(2);
        waitStarted(2);
        assertEquals("", Phone.exceptions());
    }

    /** Two requests, each on its thread, that meet while a player starts: one track plays after them. */
    @Test
    public void g_twoRequestsAtOnceLeaveOneTrackPlaying() throws Exception {
        Player[] players = (Player[]) Phone.get("MidiPlayer.players");
        for (int track = 3; track < 5; track++) {
            Player inner = players[track];
            // Wraps the logging proxies once more, so heard still records each start after a 500
            // sleep.
            players[track] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("start")) {
                            Thread.sleep(500);
                        }
                        return method.invoke(inner, args);
                    });
        }
        heard.clear();
        // Two requests on their own threads, for 3 and for 4.
        Phone.call(Phone.type("MidiPlayer"), "playAsync", 3, 1);
        Phone.call(Phone.type("MidiPlayer"), "playAsync", 4, 1);
        Phone.waitFor("both starts", () -> heard.containsAll(Arrays.asList(3, 4)), 5000);
        Phone.frames(10);
        // Whichever of 3 and 4 is current must be playing. 7 − playing is the other one, since 3 +
        // 4 = 7, and it must not be.
        int playing = started(3) ? 3 : 4;
        assertTrue(started(playing));
        assertTrue(player(7 - playing).getState() != Player.STARTED);
        assertTrue(player(2).getState() != Player.STARTED);
    }
}
