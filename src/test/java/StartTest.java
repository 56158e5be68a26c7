/*
 * Boots the midlet and checks that GameScreen's canvas is shown at once and that the game thread
 * runs past its first state within 10 seconds.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void startAppShowsTheCanvasAndRunsTheGameThread() {
        Operation midlet = Phone.boot();
        assertNotNull(midlet);
        assertSame(GameScreen.canvas, javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());
        // The game thread leaves the first state (-4) for the scanner slide.
        Phone.waitFor("the game thread to move on", () -> GameScreen.gameState != -4, 10000);
    }
}
