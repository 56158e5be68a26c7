/*
 * Opens the options from the title and toggles tutorial and sound. It then steps the volume in
 * tens between 0 and 60, checking SettingsStore, GameScreen's tutorial flag and the raw "Settings"
 * records. Every choice is followed by a wait for the options bar, so the next key lands on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: tutorial and sound toggles and the volume steps, kept in the "Settings" store. */
public class OptionsTest {
    @Test
    public void optionsToggleAndStepTheVolumeAndKeepThem() throws Exception {
        Phone.title();
        Phone.choose(2);
        Phone.waitForMenu("the options", 8448, 4);
        boolean tutorial = SettingsStore.isTutorial();
        boolean sound = SettingsStore.isSound();
        assertEquals(50, SettingsStore.getVolume());

        Phone.choose(1);
        Phone.waitForMenu("the options again", 8448, 4);
        assertEquals(!tutorial, SettingsStore.isTutorial());
        assertEquals(!tutorial, GameScreen.tutorialOn);
        Phone.choose(1);
        Phone.waitForMenu("the options again", 8448, 4);
        assertEquals(!sound, SettingsStore.isSound());
        // Fire alone toggles sound back, so the cursor has stayed on the sound row.
        Phone.press(Phone.FIRE);
        Phone.waitForMenu("the options again", 8448, 4);
        assertEquals(sound, SettingsStore.isSound());

        Phone.press(Phone.DOWN);
        // One row further down, RIGHT raises the volume from 50 to 60.
        Phone.press(Phone.RIGHT);
        Phone.waitFor("volume 60", () -> SettingsStore.getVolume() == 60, 5000);
        // Six LEFT steps take 60 down to 0, which also turns sound off. One more stays at 0, and
        // RIGHT to 10 turns sound on again.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.LEFT);
            Phone.waitForMenu("the options again", 8448, 4);
        }
        assertEquals(0, SettingsStore.getVolume());
        assertFalse(SettingsStore.isSound());
        Phone.press(Phone.LEFT);
        Phone.waitForMenu("the options again", 8448, 4);
        assertEquals(0, SettingsStore.getVolume());
        Phone.press(Phone.RIGHT);
        Phone.waitFor("volume 10", () -> SettingsStore.getVolume() == 10, 5000);
        assertTrue(SettingsStore.isSound());

        // What a restart reads back: 'T' or 'F' for sound and tutorial, the volume byte.
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        // Record 1 holds sound, record 3 the volume byte and record 4 the tutorial flag.
        assertEquals('T', store.getRecord(1)[0]);
        assertEquals(10, store.getRecord(3)[0]);
        assertEquals(!tutorial ? 'T' : 'F', store.getRecord(4)[0]);
        store.closeRecordStore();

        // Three UP presses reach the row whose fire leaves for the title.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();
    }
}
