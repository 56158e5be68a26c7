/*
 * Choosing the title menu's sixth row ends the MIDlet: its MicroEmulator context exists at first
 * and then disappears.
 */
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() {
        Operation midlet = Phone.title();
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        Phone.choose(5);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null, 10000);
    }
}
