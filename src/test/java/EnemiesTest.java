import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking right through mission 1: pickups, a soldier that shoots, and a mine that kills. */
public class EnemiesTest {
    @Test
    public void pickupsSoldierAndMineLeadToGameOver() {
        Phone.title();
        Phone.newGame();
        MissionScreen hero = GameScreen.hero;
        Phone.waitFor("the ammo pickup", () -> {
            Phone.hold(Phone.RIGHT, 300);
            return hero.state[22] == 7;
        }, 10000);
        // Health at its cap leaves the health pickup lying.
        assertEquals(100, hero.state[14]);
        Phone.waitFor("the soldier's shots", () -> {
            Phone.hold(Phone.RIGHT, 300);
            return hero.state == null || hero.state[14] < 100;
        }, 20000);
        int[] health = new int[1];
        Phone.waitFor("the mine", () -> {
            Phone.hold(Phone.RIGHT, 300);
            health[0] = hero.state == null ? 0 : hero.state[14];
            return health[0] == 0;
        }, 20000);
        assertTrue(hero.state == null || hero.state[6] / 24 >= 29);
        // The game-over statistics; with a score below fifth place, back to the title menu.
        Phone.waitForMenu("the statistics", 2, 1);
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();
    }
}
