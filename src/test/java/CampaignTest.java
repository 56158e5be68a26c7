/*
 * Plays one unbroken campaign from the title through all six missions, driving the hero only with
 * Phone's key presses and waits. Each mission method starts where the previous one's statistics
 * screen left off, so the methods must run in the order the test calls them. Checks read the
 * hero's state array, the entity list and the "Player" save store. Mission six also covers
 * continue, failure by the timer, the name entry and ranking, and the final end that deletes the
 * save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * A new game played through all six missions with the game's own moves: the tutorial's hints,
 * events and saves, checkpoints, items, switches and doors, the alarm, continue, the mission-6 timer
 * running out, and the end of the game.
 */
public class CampaignTest {
    /**
     * The hero of the mission being played. Loading a mission replaces GameScreen.hero, so each
     * mission method takes it again, and hintsShown reads from it.
     */
    MissionScreen hero;

    @Test
    public void newGamePlaysIntoMissionSix() {
        Phone.title();
        Phone.newGame();
        missionOne();
        Phone.nextMission(1, 2);
        missionTwo();
        // Fire held on the statistics until the briefing shows: the hero, kept hidden for the next
        // mission, takes no shot into the unloaded map (that stopped the game thread).
        assertTrue(GameScreen.hero.state[22] > 0);
        // keyPressed is called straight on the canvas rather than through Phone.press, so the key
        // stays down until keyReleased below, after the briefing bar has appeared.
        GameScreen.canvas.keyPressed(Phone.FIRE);
        Phone.waitFor("the briefing", () -> Phone.menuField("origin") >= 5120, 30000);
        Phone.pause(500);
        GameScreen.canvas.keyReleased(Phone.FIRE);
        // briefingToMission rather than nextMission, because the held fire has already left the
        // statistics.
        Phone.briefingToMission(1, 3);
        missionThree();
        Phone.nextMission(3, 1);
        missionFour();
        Phone.nextMission(3, 2);
        missionFive();
        Phone.nextMission(3, 3);
        missionSix();
    }

    void missionOne() {
        hero = GameScreen.hero;
        // The tutorial's hints (on by default): the lower corridor's, down the first ladder and back.
        Phone.climbTo(Phone.DOWN, 24);
        Phone.walkTo(13);
        // Zone 0 cleared means the corridor's hint opened on the way down and along it.
        hintsShown(0);
        Phone.walkTo(1);
        Phone.climbTo(Phone.UP, 19);
        // '#' takes the gun, so the shots at column 18 spend ammunition.
        Phone.press(35);
        Phone.walkTo(18);
        Phone.shootAll(24);
        // The score is 25 after the shootings; the alarm check below requires it to drop under
        // that.
        assertEquals(25, hero.state[27]);
        Phone.walkTo(28);
        Phone.jumpOver(30);

        // A gunshot behind the kind-25 soldier (the hero stays in its cell) raises the alarm.
        Phone.walkTo(38);
        // LEFT is tapped until state[12] is -1, so the hero turns round within the cell and the
        // shot goes left, behind the soldier.
        Phone.waitFor("the hero facing left", () -> {
            Phone.hold(Phone.LEFT, 100);
            return hero.state[12] == -1;
        }, 5000);
        // Ammo before the shot. A drop in state[22] proves a bullet was fired, since the knife
        // costs nothing.
        int ammo = hero.state[22];
        Phone.waitFor("the shot", () -> {
            Phone.press(Phone.FIRE);
            return hero.state[22] < ammo;
        }, 5000);
        // Still at column 36 or beyond, that is, inside the soldier's cell.
        assertTrue(hero.state[6] / 24 >= 36);
        // More than one active kind-24 or kind-25 entity means the alarm wave has spawned.
        Phone.waitFor("the wave", () -> soldiers() > 1, 15000);
        assertTrue(hero.state[27] < 25);

        // The terminal switches the light barrier off.
        Phone.walkTo(49);
        // use retries '*' until the terminal, entity kind 13, shows 1 in state[22]. The barrier,
        // kind 21, must follow it.
        Phone.use(() -> Phone.entity(13)[22] == 1);
        assertEquals(1, Phone.entity(21)[22]);
        Phone.walkTo(62);
        assertTrue(hero.state[14] > 0);
        assertEquals(1, hero.state[21]);
        // Walking into column 62 has made the checkpoint save. Record 1 of "Player" now exists,
        // and its byte 0 is 61, the column that GameOverTest's continue resumes at.
        byte[] progress = Phone.saveRecord(1);
        assertEquals(61, progress[0]);
        assertEquals(22, progress[1]);
        assertEquals(1, progress[13]);

        // A jump off the ladder lands on the ledge, whose hint has opened; back up the ladder, the next one.
        Phone.walkTo(66);
        // UP is held in short steps until the feet row is 17, so the jump starts level with the
        // ledge.
        Phone.waitFor("the ledge's height", () -> {
            Phone.hold(Phone.UP, 150);
            return hero.state[7] / 24 == 17;
        }, 10000);
        // '3' pressed on the ladder; state[0] at 14 is taken as the jump having started.
        Phone.waitFor("the jump off the ladder", () -> {
            Phone.press(51);
            return hero.state[0] == 14;
        }, 5000);
        // The landing opens the ledge's hint and pauses the game, so every pass dismisses it;
        // state[0] back at 2 means standing.
        Phone.waitFor("the landing", () -> {
            Phone.dismiss();
            return hero.state[0] == 2;
        }, 5000);
        assertEquals(17, hero.state[7] / 24);
        hintsShown(1);
        Phone.walkTo(66);
        Phone.climbTo(Phone.UP, 7);
        hintsShown(2);
        Phone.walkTo(82);
        Phone.waitForMenu("the mission 1 statistics", 9, 1);
        // Column 82 has ended mission 1, and the status text must contain the 士兵 entry.
        assertTrue(hero.getStatusText().contains("士兵"));
    }

    void missionTwo() {
        hero = GameScreen.hero;
        // state[21] was 1 after mission 1's save and is 2 once mission 2 loads. The checkpoint
        // below makes it 3.
        assertEquals(2, hero.state[21]);
        // The step at x 6 stops the walk; jumped, it has opened its hint, and the floor at x 16 the next.
        Phone.hold(Phone.RIGHT, 1000);
        Phone.jumpOver(6);
        Phone.walkTo(20);
        hintsShown(3, 4);
        // The item at column 20 is the one that the checkpoint later passes and saves.
        Phone.take();
        Phone.walkTo(27);
        Phone.shootAll(24);
        // The checkpoint at the ladder's foot passes the one item and saves it.
        Phone.walkTo(58);
        Phone.climbTo(Phone.DOWN, 21);
        assertEquals(3, hero.state[21]);
        // Byte 12 of the save record is 1, the one item the checkpoint saved.
        assertEquals(1, Phone.saveRecord(1)[12]);
        // Taking the last item of the mission's count ends it, so the statistics come next with no
        // further walk.
        Phone.takeAt(64, 68, 74);
        Phone.waitForMenu("the mission 2 statistics", 9, 1);
    }

    void missionThree() {
        hero = GameScreen.hero;
        Phone.walkTo(16);
        Phone.shootAll(24);
        Phone.walkTo(37);
        Phone.climbTo(Phone.DOWN, 30);
        // Each checkpoint raises state[21]: it is 5 here and 6 at the second one.
        assertEquals(5, hero.state[21]);
        Phone.walkTo(64);
        Phone.jumpOver(66);
        Phone.walkTo(72);
        Phone.shootAll(25);
        Phone.walkTo(80);
        Phone.climbTo(Phone.DOWN, 34);
        assertEquals(6, hero.state[21]);
        Phone.walkTo(88);
        Phone.climbTo(Phone.UP, 12);
        Phone.walkTo(94);
        // This statistics bar starts at origin 1, not at 9 as in missions 1, 2, 4 and 5.
        Phone.waitForMenu("the mission 3 statistics", 1, 1);
    }

    void missionFour() {
        hero = GameScreen.hero;
        // The mission starts with state[21] at 7 and no items in state[16].
        assertEquals(7, hero.state[21]);
        assertEquals(0, hero.state[16]);
        Phone.takeAt(10, 20);
        Phone.walkTo(26);
        Phone.shootAll(24);
        // Two items are too few for the checkpoint: it refuses and saves nothing.
        Phone.walkTo(56);
        Phone.climbTo(Phone.DOWN, 14);
        Phone.walkTo(59);
        // GameScreen.checkpointRefused flags the refusal. state[21] staying at 7 shows that
        // nothing was saved.
        Phone.waitFor("the refusal", () -> GameScreen.checkpointRefused, 5000);
        assertEquals(7, hero.state[21]);
        // The refusal message is closed before the hero climbs back up for the third item.
        Phone.dismiss();
        Phone.walkTo(56);
        Phone.climbTo(Phone.UP, 2);
        Phone.walkTo(40);
        Phone.take();
        Phone.walkTo(56);
        Phone.climbTo(Phone.DOWN, 14);
        Phone.walkTo(59);
        // With three items the same checkpoint accepts, and state[21] becomes 8.
        assertEquals(8, hero.state[21]);
        Phone.takeAt(64, 70, 76);
        // Six items: three taken before the checkpoint and three after it.
        assertEquals(6, hero.state[16]);
        Phone.walkTo(78);
        Phone.climbTo(Phone.UP, 12);
        Phone.walkTo(82);
        Phone.waitForMenu("the mission 4 statistics", 9, 1);
    }

    void missionFive() {
        hero = GameScreen.hero;
        Phone.takeAt(6, 14, 22, 30);
        // The closed door stops the hero until its terminal opens it.
        Phone.walkTo(38);
        // Holding RIGHT for 1.5 s must leave the hero short of column 40, where the door stands.
        Phone.hold(Phone.RIGHT, 1500);
        assertTrue(hero.state[6] / 24 < 40);
        Phone.walkTo(37);
        Phone.use(() -> Phone.entity(13)[22] == 1);
        // The terminal (kind 13) at 1 must have set the door, kind 15, to 1 as well.
        assertEquals(1, Phone.entity(15)[22]);
        Phone.walkTo(44);
        Phone.climbTo(Phone.DOWN, 21);
        Phone.takeAt(50, 54, 58, 62);
        // state[21] reads 10 after the ladder's checkpoint and the four items.
        assertEquals(10, hero.state[21]);
        Phone.walkTo(66);
        Phone.climbTo(Phone.DOWN, 36);
        Phone.walkTo(71);
        Phone.waitForMenu("the mission 5 statistics", 9, 1);
    }

    void missionSix() {
        assertEquals(11, GameScreen.hero.state[21]);
        // The boss timer counts down during play, so one second later it must be smaller.
        int timer = GameScreen.bossTimer;
        Phone.pause(1000);
        assertTrue(GameScreen.bossTimer < timer);

        // Continue brings back mission 6 at its start save.
        Phone.quitAndContinue(3, 3);
        hero = GameScreen.hero;
        // Back at mission 6's start: x 36 pixels and feet row 4.
        assertEquals(36, hero.state[6]);
        assertEquals(4, hero.state[7] / 24);

        // The timer runs out (shortened here from its 2099 tenths): the hero fails, and the
        // campaign's score opens the name entry, then the ranking; the save stays.
        GameScreen.bossTimer = 30;
        Phone.waitForMenu("the failure statistics", 2, 1);
        // The score is read before the name entry, so it can be compared with what the ranking
        // stores.
        int score = hero.state[27];
        Phone.press(Phone.FIRE);
        ResultScreen entry = Phone.nameEntry();
        entry.nameField.setString("Held");
        // A new Command with the same label, type and priority as the form's save command is
        // passed straight to commandAction.
        entry.commandAction(new Command("继续", Command.BACK, 1), entry);
        Phone.waitForMenu("the ranking", 4736, 1);
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();
        // entry.rank is the ranking slot where the score was stored.
        assertEquals(score, ScoreStore.getScore(entry.rank));
        assertNotNull(Phone.saveRecord(1));

        // Continued again, at the respawn record that the failure wrote with a zero score: the
        // door stays closed until its generator runs; at the objective the game ends, its save is
        // deleted, and a score below fifth place goes back to the title.
        Phone.continueGame(3, 3);
        hero = GameScreen.hero;
        // The respawn record carries a zero score.
        assertEquals(0, hero.state[27]);
        Phone.walkTo(45);
        Phone.hold(Phone.RIGHT, 1500);
        // The closed door near column 50 stops the hero held to the right.
        assertTrue(hero.state[6] / 24 < 50);
        Phone.walkTo(46);
        // The generator, kind 14, must reach 1 in state[22] before the door lets the hero through.
        Phone.use(() -> Phone.entity(14)[22] == 1);
        Phone.walkTo(98);
        Phone.climbTo(Phone.DOWN, 12);
        Phone.walkTo(106);
        Phone.waitForMenu("the final statistics", 3, 1);
        // The final score is below the fifth-place score at index 4, so fire goes straight to the
        // title with no name entry.
        assertTrue(hero.state[27] < ScoreStore.getScore(4));
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();
        assertNull(Phone.saveRecord(1));
    }

    /**
     * Counts the active entities of kinds 24 and 25, the two soldier kinds this test shoots,
     * across GameScreen's entityCount entries.
     */
    int soldiers() {
        int count = 0;
        for (int i = 0; i < GameScreen.entityCount; i++) {
            int kind = GameScreen.entities[i].state[0];
            count += GameScreen.entities[i].state[27] == 1 && (kind == 24 || kind == 25) ? 1 : 0;
        }
        return count;
    }

    /** The game clears a hint zone once it has opened its hint. */
    void hintsShown(int... zones) {
        // hintZones is private to the hero's class, so it is read by reflection. A zone index
        // beyond the array throws instead of failing the assertion.
        int[][] hints = (int[][]) Phone.field(hero, "hintZones");
        for (int zone : zones) {
            assertNull(hints[zone]);
        }
    }
}
