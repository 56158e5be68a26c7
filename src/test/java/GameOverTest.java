/*
 * Plays mission 1 to its checkpoint save, quits and continues, then takes mission 2 to a death on
 * a mine with a score high enough for the ranking. The name entry then gets two names it refuses
 * and one it accepts. The test checks what ScoreStore keeps and what the ranking screen shows. The
 * helper refused runs each alert's round trip so the form is current again before the next name is
 * typed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/** A save, continue from it, then death by a mine with a ranking score: the name entry and the ranking. */
public class GameOverTest {
    @Test
    public void continueThenGameOverOpensTheNameEntry() {
        Phone.title();
        Phone.newGame();
        MissionScreen hero = GameScreen.hero;
        Phone.press(35);
        Phone.walkTo(18);
        Phone.shootAll(24);
        Phone.walkTo(28);
        Phone.jumpOver(30);
        Phone.walkTo(36);
        Phone.shootAll(25);
        Phone.walkTo(49);
        Phone.use(() -> Phone.entity(13)[22] == 1);
        Phone.walkTo(62);
        Phone.dismiss();
        // Health, ammo and score just after the save, to compare with the continued hero.
        int[] saved = {hero.state[14], hero.state[22], hero.state[27]};

        // Continue resumes at the saved cell with the saved health, ammo and score.
        Phone.quitAndContinue(1, 1);
        MissionScreen resumed = GameScreen.hero;
        assertEquals(61, resumed.state[6] / 24);
        assertEquals(21, resumed.state[7] / 24);
        assertEquals(saved[0], resumed.state[14]);
        assertEquals(saved[1], resumed.state[22]);
        assertEquals(saved[2], resumed.state[27]);
        Phone.walkTo(66);
        Phone.climbTo(Phone.UP, 7);
        Phone.walkTo(82);
        Phone.waitForMenu("the mission 1 statistics", 9, 1);
        Phone.nextMission(1, 2);
        MissionScreen second = GameScreen.hero;
        // The score must beat the fifth-place score, or the game over would skip the name entry.
        assertTrue(second.state[27] > ScoreStore.getScore(4));

        // Over the step, down to the checkpoint, then left into the mine.
        Phone.jumpOver(6);
        Phone.walkTo(20);
        Phone.take();
        Phone.walkTo(27);
        Phone.shootAll(24);
        Phone.walkTo(58);
        Phone.climbTo(Phone.DOWN, 21);
        // Walking back left from column 58 to column 50 runs into the mine.
        Phone.walkTo(50);
        Phone.waitForMenu("the game-over statistics", 2, 1);
        assertEquals(0, second.state[14]);
        int score = second.state[27];
        Phone.press(Phone.FIRE);
        ResultScreen entry = Phone.nameEntry();
        Command save = new Command("继续", Command.BACK, 1);

        // An empty name and one with '?' are refused, each with its own alert title.
        refused(entry, save, "", "名字太短了！");
        refused(entry, save, "a?b", "非法字符！");

        entry.nameField.setString("Ab c-Ö");
        entry.commandAction(save, entry);
        // The space is stored as an underscore; the hyphen and Ö are kept.
        assertEquals("Ab_c-Ö", ScoreStore.getName(entry.rank));
        assertEquals(score, ScoreStore.getScore(entry.rank));
        Phone.waitForMenu("the ranking", 4736, 1);
        // menuWidgets is private. Column 2 of the ranking is the TextBox that lists the names.
        Component[] columns = (Component[]) Phone.field(Operation.game, "menuWidgets");
        assertTrue(((TextBox) columns[2]).getFullText().contains("Ab_c-Ö"));
    }

    /** A name the form refuses: its alert, then the form again after the alert's command. */
    void refused(ResultScreen entry, Command save, String name, String title) {
        entry.nameField.setString(name);
        entry.commandAction(save, entry);
        Phone.waitFor("the alert", () -> Phone.current() instanceof Alert, 5000);
        assertEquals(title, ((Alert) Phone.current()).getTitle());
        // The form also handles the alert's okCommand, with the alert passed as the displayable.
        entry.commandAction(entry.okCommand, Phone.current());
        Phone.waitFor("the form again", () -> Phone.current() == entry, 5000);
    }
}
