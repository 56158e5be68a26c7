import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** The title menu's entries, chosen with the keys, each coming back to the title. */
public class TitleMenuTest {
    @Test
    public void titleEntriesOpenTheirScreensAndComeBack() throws Exception {
        Phone.title();
        assertNull(GameScreen.hero);

        // Ranking: the five default entries, 5000 down to 500.
        Phone.choose(1);
        Phone.waitForMenu("the ranking", 4736, 1);
        Component[] columns = (Component[]) Phone.field(Operation.game, "menuWidgets");
        assertEquals("5000 3000 2000 1000 500", ((TextBox) columns[3]).getFullText().replaceAll("\\s+", " ").trim());
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();

        // Help scrolls with up and down; About opens; both come back.
        Phone.choose(3);
        Phone.waitForMenu("the help text", 4736, 1);
        TextBox help = (TextBox) ((Component[]) Phone.field(Operation.game, "menuWidgets"))[0];
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.field(help, "topLine"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.field(help, "topLine"));
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();
        Phone.choose(4);
        Phone.waitForMenu("the about text", 4736, 1);
        assertTrue(((TextBox) ((Component[]) Phone.field(Operation.game, "menuWidgets"))[0]).getFullText().contains("1.0.0"));
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();

        // Start submenu: continue stands greyed with no save; its first entry goes back.
        Phone.choose(0);
        Phone.waitForMenu("the start menu", 4352, 3);
        assertNotNull(Operation.getImage("/m_start_continactive.png"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();
    }
}
