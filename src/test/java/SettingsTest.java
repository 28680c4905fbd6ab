/*
 * Starts the MIDlet twice against file-backed record stores in an empty home directory. It checks
 * that the first start writes default settings and that the second reads a changed one back.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The record store keeps the levels from one start to the next. */
public class SettingsTest {
    private static String[] stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("settings", false);
        // Record ids start at 1, so slot i holds record i + 1, and stored()[3] is record 4.
        String[] slots = new String[store.getNumRecords()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new String(store.getRecord(i + 1));
        }
        store.closeRecordStore();
        return slots;
    }

    @Test
    public void firstStartSavesTheDefaultsAndTheNextStartReadsThem() throws Exception {
        // A fresh temporary home leaves the file store empty, so the first start must create it.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("--rms", "file");
        Phone.waitFor("the music question", () -> Integer.valueOf(-1).equals(Phone.get("GameManager.instance.state")), 5000);
        assertEquals("3", stored()[2]);
        assertEquals("3", stored()[3]);

        RecordStore store = RecordStore.openRecordStore("settings", false);
        store.setRecord(4, "1".getBytes(), 0, 1);
        store.closeRecordStore();
        // Asks the game to quit and waits half a second; the second start then waits for a new
        // MIDlet instance.
        Phone.setStatic("GameCanvas", "quitRequested", Boolean.TRUE);
        Thread.sleep(500);

        Phone.start("--rms", "file");
        assertEquals(1, Phone.get("GameState.musicLevel"));
        assertEquals(3, Phone.get("GameState.soundLevel"));
        assertEquals("1", stored()[3]);
    }
}
