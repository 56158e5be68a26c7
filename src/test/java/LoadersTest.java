import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bundle and sprite loaders read the resources that the screens ask for by name. */
public class LoadersTest {
    @Test
    public void bundleEntriesAndSpriteBoxesReadBack() {
        Phone.title();
        Operation.loadImageBundle("/ingame.set");
        assertEquals(176, Operation.getImage("/back.png").getWidth());
        assertEquals(24 * 12, Operation.getImage("/tileset_bunker.1").getWidth());

        Operation.loadAnimationBundle("/sprite3.set");
        AnimatedSprite door = new AnimatedSprite("/tuer.spr");
        assertEquals(2, door.getSequenceLength());
        assertEquals(12, door.getExtent());
        assertEquals(48, door.getSpan());
        // The closed frame fills its cell; the open one has an empty box.
        assertEquals(12, door.getDelta(0));
        assertEquals(0, door.getDelta(1));

        Operation.loadAnimationBundle("/sprite.set");
        AnimatedSprite hero = new AnimatedSprite("/main_basic.spr");
        hero.setBase(hero.getExtent() / 2, hero.getSpan() - 1);
        hero.setAnchor(100, 100);
        int right = hero.getPosX();
        hero.setState(4);
        // Facing left is its own state block, with the same box.
        assertTrue(hero.getPosX() == right);
        assertEquals(6, hero.rightOffset(0));
        assertFalse(hero.isHidden());
    }
}
