/*
 * Presses the device's soft buttons by name and checks GameScreen's static flags after each press.
 * The right soft button opens the pause menu and resumes from it. A requested pause holds the game
 * against FIRE until a soft key releases it. Quitting from the pause menu returns to the title
 * with the level cleared.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The device's soft buttons send the key codes the game reads: the pause menu and held games. */
public class SoftKeyTest {
    @Test
    public void rightSoftButtonPausesAndThePauseMenuResumesOrQuits() {
        Phone.title();
        Phone.newGame();
        Phone.softButton("SOFT2");
        Phone.waitForMenu("the pause menu", 4608, 2);
        assertTrue(GameScreen.paused);
        // The bar starts on resume; the right soft button chooses it.
        Phone.softButton("SOFT2");
        Phone.waitFor("play again", () -> GameScreen.menuBar == null && GameScreen.gameState == 0, 5000);
        Phone.hold(Phone.RIGHT, 500);
        // Holding right for 500 ms must move the hero past 36, which proves the game runs again
        // after the resume.
        assertTrue(GameScreen.hero.state[6] > 36);

        // A hint or save message holds the game until a soft key.
        GameScreen.requestPause();
        GameScreen.pauseGame();
        Phone.press(Phone.FIRE);
        // FIRE does not release a held game; pauseRequested stays set until a soft key.
        assertTrue(GameScreen.pauseRequested);
        Phone.softButton("SOFT1");
        assertFalse(GameScreen.pauseRequested);
        assertFalse(GameScreen.paused);

        // Quit from the pause menu drops the level.
        Phone.softButton("SOFT2");
        Phone.waitForMenu("the pause menu", 4608, 2);
        // With the bar starting on resume, UP moves to quit before FIRE chooses it.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();
        // Quitting clears both the hero and the tile map.
        assertNull(GameScreen.hero);
        assertNull(GameScreen.tileMap);
    }
}
