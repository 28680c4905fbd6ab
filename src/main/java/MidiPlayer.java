/*
 * Plays MIDI tracks by index. A static initializer creates one player per resource in trackNames.
 * play stops whatever is current before starting the requested track at a volume chosen by its
 * effectTracks flag. The listener chains background tracks when one ends. Requests usually come
 * through GameCanvas, whose loop passes queued ones to playAsync.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
implements PlayerListener
{
    /**
     * A track's number is its index here; Ball requests 14 on leaving the court and 15 on scoring.
     */
    public static final String[] trackNames = {
        "background1_1_1.mid", "background2_1_1.mid", "background3_1_1.mid",
        "background4_1_1.mid", "background5_1_1.mid", "intro1_1_1.mid", 
        "intro2_1_1.mid", "intro3_1_1.mid", "menu_back_1_1.mid", 
        "menu_bg_1_1.mid", "menu_change_1_1.mid", "menu_next_1_1.mid", 
        "sfx_last_5_sec_1_1.mid", "sfx_match_start_1_1.mid", 
        "sfx_out_1_1.mid", "sfx_score_1_1.mid", "sfx_shot_1_1.mid", 
        "sfx_steal_1_1.mid"
    };

    /**
     * Parallel to trackNames, so both keep the same length and order. A 1 marks a track that plays
     * at fixed level 90 and is refused while musicLevel is non-zero or soundOn is off.
     */
    public static final int[] effectTracks = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1
    };

    /**
     * Declared before the static block, so it is already set when loadTracks registers it as a
     * listener; players is likewise assigned null before loadTracks fills it.
     */
    public static MidiPlayer instance = new MidiPlayer();
    public static Player[] players = null;
    public static Player current = null;

    public static int currentTrack = 0;
    public static int loopCount = 1;

    static {
        loadTracks();
    }

    public static final boolean loadTracks() {
        players = new Player[trackNames.length];

        int size = 0;
        try {
            InputStream stream = null;
            for(int i = 0; i < trackNames.length; i++) {
                stream = trackNames.getClass()
                                   .getResourceAsStream("/" + trackNames[i]);
                players[i] = Manager.createPlayer(stream, "audio/midi");
                players[i].addPlayerListener(instance);
                if (players[i] != null) size++;
            }

            if (size != trackNames.length) {
                return false;
            } else {
                Log.print("loadMidi :: size ok");
            }
        } catch(Exception e) {
            // An exception ends the loop early, leaving the remaining slots null, and loadTracks
            // returns false.
            Log.print("loadMidi: " + e);
            return false;
        }
        return true;
    }

    /**
     * Synchronized because each playAsync call runs it on its own thread. Returns false for an
     * out-of-range number, a current player that cannot be stopped, or a media error; with musicOn
     * off it only stops the current track and returns true.
     */
    public static final synchronized boolean play(int no, int loop)
    {
        if (no < trackNames.length && no >= 0 && (GameState.musicLevel != 0 || !GameState.soundOn))
            if (effectTracks[no] == 1)
                return false;

        if (!stop()) return false;

        if (no < trackNames.length && no >= 0) {
            try {
                if (GameState.musicOn) {
                    players[no].realize();
                    players[no].prefetch();
                    // A loop of 1 or less keeps the player's default of playing once.
                    if (loop > 1) players[no].setLoopCount(loop);

                    VolumeControl vc = (VolumeControl)players[no].getControl(
                                                                "VolumeControl"
                                       );
                    if (effectTracks[no] == 0) {
                        // Music volume is musicLevel times 30, so level 3 gives 90, the same level
                        // effect tracks get.
                        vc.setLevel(GameState.musicLevel * 30);
                    } else {
                        vc.setLevel(90);
                    }
                    players[no].start();
                    current = players[no];
                    MidiPlayer.currentTrack = no;
                    MidiPlayer.loopCount = loop;
                }
            } catch(MediaException e) {
                Log.print("playMidi: " + e);
                return false;
            }
            return true;
        }
        return false;
    }

    public static final boolean stop() {
        if (current != null) {
            try {
                current.stop();
                // deallocate releases the prefetched resources, so the next play of that track
                // realizes and prefetches it again.
                current.deallocate();
                current = null;
            } catch(MediaException e) {
                Log.print("stopMidi: " + e);
                return false;
            }
        }
        return true;
    }

    public static final void playAsync(final int no, final int loop) {
        Log.print("metoda");
        new Thread() {
            public final void run() {
                Log.print("playMidi");
                play(no, loop);
            }
        }.start();
    }

    public final void playerUpdate(Player player, String eventType,
                                   Object eventData)
    {
        if (eventType == PlayerListener.END_OF_MEDIA) {
            // Background tracks 0 to 4 play in a cycle, with 4 wrapping to 0, and track 9 repeats;
            // the check reads currentTrack, the last track started, not the player that ended.
            if (currentTrack < 5) {
                GameCanvas.playTrack((currentTrack + 1) % 5);
            }

            if (currentTrack == 9) {
                GameCanvas.playTrack(9);
            }
        }
    }
}
