/*
 * Plays mission 1 from a new game by walking right. It checks the pickups against their caps, a
 * soldier's shots, a mine shot from a distance and death at the light barrier. It then follows the
 * game over back to the title, where GameScreen.hero is cleared. Each step relies on where the
 * previous one left the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking right through mission 1: pickups up to their caps, a soldier that shoots, a shot mine, and the light barrier that kills. */
public class EnemiesTest {
    @Test
    public void pickupsSoldierAndBarrierLeadToGameOver() {
        Phone.title();
        Phone.newGame();
        MissionScreen hero = GameScreen.hero;
        Phone.walkTo(9);
        // Ammo has risen from its starting 5 to 7 at the pickup on the way.
        assertEquals(7, hero.state[22]);
        // Health at its cap leaves the health pickup lying.
        Phone.walkTo(11);
        assertEquals(100, hero.state[14]);
        // The health pickup, kind 6, still lies at column 10 because health was already at 100.
        assertEquals(10, Phone.entity(6)[2] / 24);
        Phone.waitFor("the soldier's shots", () -> {
            Phone.hold(Phone.RIGHT, 300);
            return hero.state[14] < 100;
        }, 20000);
        // The second health pickup heals, up to 100.
        int health = hero.state[14];
        Phone.walkTo(26);
        Phone.waitFor("the pickup", () -> Phone.entity(6) == null, 3000);
        // Healing adds 10 and is clamped at 100: health 93 gives 100, and health 85 gives 95.
        assertEquals(Math.min(100, health + 10), hero.state[14]);

        // The mine, shot with the gun aimed down, explodes where it lies.
        Phone.walkTo(28);
        Phone.pause(500);
        Phone.press(35);
        // '#' has switched to the gun; '0' then enters aiming, state[0] 17.
        assertEquals(1, hero.state[23]);
        Phone.press(48);
        Phone.waitFor("aiming", () -> hero.state[0] == 17, 3000);
        // Up to 20 short DOWN taps lower the aim in state[24] until it reaches -20 or below.
        for (int i = 0; i < 20 && hero.state[24] > -20; i++) {
            Phone.hold(Phone.DOWN, 60);
        }
        Phone.pause(300);
        Phone.press(Phone.FIRE);
        // The timeout message carries the aim, x and ammo, so a miss shows where the shot went.
        Phone.waitFor("the mine's explosion (aim " + hero.state[24] + ", x " + hero.state[6] + ", ammo " + hero.state[22] + ")", () -> Phone.entity(23) == null, 3000);
        Phone.walkTo(32);
        assertTrue(hero.state[14] > 0);
        Phone.walkTo(36);
        Phone.shootAll(25);
        // The barrier is on while its terminal is off: walking into it kills. Right, held into the
        // mission's end, is let go after a press that the end ignores.
        Phone.walkTo(49);
        GameScreen.canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor("the mission's end", () -> GameScreen.gameState == 5, 20000);
        Phone.press(Phone.FIRE);
        GameScreen.canvas.keyReleased(Phone.RIGHT);
        // No key may count as held: the release after the end still clears RIGHT.
        assertEquals(0, GameScreen.canvas.getHeldKeys());
        Phone.waitForMenu("the statistics", 2, 1);
        assertEquals(0, hero.state[14]);
        Phone.press(Phone.FIRE);
        Phone.waitForTitle();
        assertNull(GameScreen.hero);
    }
}
