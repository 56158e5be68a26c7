/*
 * Starts a new game and checks mission 1's starting state. It then moves the hero down and up the
 * ladder, walks, jumps and attacks, reading the state array after each move. Positions are in
 * pixels at 24 per tile, so feet at 479 and 599 are five tiles apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game into mission 1, and the hero's moves there: ladder, walk, jump, knife and gun. */
public class MissionOneTest {
    @Test
    public void newGameLoadsMissionOneAndTheHeroMoves() {
        Phone.title();
        Phone.newGame();
        MissionScreen hero = GameScreen.hero;
        assertEquals(1, GameScreen.tier);
        assertEquals(1, GameScreen.stageVariant);
        assertEquals(36, hero.state[6]);
        assertEquals(479, hero.state[7]);
        assertEquals(100, hero.state[14]);
        assertEquals(5, hero.state[22]);

        // Down the ladder under the start into the pit, and back up.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.hold(Phone.DOWN, 2000);
        assertEquals(599, hero.state[7]);
        Phone.hold(Phone.UP, 2500);
        // Standing again means feet back at 479 and state[0] at 2.
        Phone.waitFor("the hero back on the floor", () -> hero.state[7] == 479 && hero.state[0] == 2, 5000);

        Phone.hold(Phone.RIGHT, 600);
        int x = hero.state[6];
        assertTrue(x > 36);
        Phone.press(51); // '3' jumps right
        Phone.waitFor("a jump", () -> hero.state[7] < 479, 2000);
        Phone.waitFor("the landing", () -> hero.state[7] == 479 && hero.state[0] == 2, 5000);
        // The jump must carry the hero more than one tile, 24 pixels, past where it started.
        assertTrue(hero.state[6] > x + 24);

        Phone.press(Phone.FIRE); // the knife costs nothing
        assertEquals(5, hero.state[22]);
        Phone.press(35); // '#' takes the gun
        assertEquals(1, hero.state[23]);
        Phone.press(Phone.FIRE);
        assertTrue(hero.state[22] < 5);
    }
}
