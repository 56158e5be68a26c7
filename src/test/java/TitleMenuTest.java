/*
 * Opens each title entry by index with choose and leaves it with FIRE, waiting for the title again
 * before the next entry. The ranking, help and about screens are checked by reading the private
 * widget arrays of Operation.game through Phone.field. The start submenu's greyed continue image
 * is checked as loaded. Two widgets are then built on their own: a hidden TextBox and a
 * CompositeSprite menu bar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The title menu's entries, chosen with the keys, each coming back to the title. */
public class TitleMenuTest {
    @Test
    public void titleEntriesOpenTheirScreensAndComeBack() throws Exception {
        Phone.title();
        // No game has started yet, so the title has no hero.
        assertNull(GameScreen.hero);

        // Ranking: the five default entries, 5000 down to 500.
        Phone.choose(1);
        Phone.waitForMenu("the ranking", 4736, 1);
        // The title's three widgets left the paint list; the ranking holds one.
        assertNull(((Component[]) Phone.field(Operation.game, "widgets"))[1]);
        Component[] columns = (Component[]) Phone.field(Operation.game, "menuWidgets");
        // Whitespace is collapsed so only the five scores in column 3 are compared, not the box's
        // layout.
        assertEquals("5000 3000 2000 1000 500", ((TextBox) columns[3]).getFullText().replaceAll("\\s+", " ").trim());
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();

        // Help scrolls with up and down; About opens; both come back.
        Phone.choose(3);
        Phone.waitForMenu("the help text", 4736, 1);
        TextBox help = (TextBox) ((Component[]) Phone.field(Operation.game, "menuWidgets"))[0];
        Phone.press(Phone.DOWN);
        // topLine counts the lines scrolled off the top. DOWN adds one and UP takes it back to 0.
        assertEquals(1, Phone.field(help, "topLine"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.field(help, "topLine"));
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();
        Phone.choose(4);
        Phone.waitForMenu("the about text", 4736, 1);
        // The about text must carry the version string.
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

        // A hidden text box paints nothing.
        TextBox box = new TextBox(new String[] { "a" }, 0, 0, 100, 0, 0, false, false, false, false, 8);
        box.hide();
        // No assertion follows; the step passes as long as paint returns without throwing.
        box.paint(Image.createImage(176, 204).getGraphics());

        // A bar's row counts each doubled entry above its index once; right past the limit chooses nothing.
        CompositeSprite bar = new CompositeSprite("/m_menubar.png", 0, 0, 16, 3, 1, 100, -1, -1, 1, new boolean[] { true, true, false }, null);
        assertEquals(2, Phone.field(bar, "row"));
        bar.update(64, 0);
        bar.update(32, 0);
        assertEquals(0, bar.getNextState());
    }
}
