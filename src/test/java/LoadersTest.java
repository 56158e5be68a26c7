/*
 * Boots to the title, then loads resources directly: an image bundle, frame strips, animation
 * bundles with their sprites, and a level file the test writes itself. Each check reads values
 * back through the loaders that the screens use. Each bundle is loaded before the lookups that
 * read from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The bundle, frame strip, sprite and level loaders read the resources that the screens ask for by name. */
public class LoadersTest {
    @Test
    public void bundleEntriesAndSpriteBoxesReadBack() throws Exception {
        Phone.title();
        Operation.loadImageBundle("/ingame.set");
        assertEquals(176, Operation.getImage("/back.png").getWidth());
        // The bunker tileset is one row of 12 tiles, each 24 pixels wide.
        assertEquals(24 * 12, Operation.getImage("/tileset_bunker.1").getWidth());

        // A second strip's frames are numbered after the first one's, which stay.
        FrameStrip strip = new FrameStrip();
        // loadFrames returns the index of its first frame: 0 for the first strip, then 12 after
        // that strip's 12 frames.
        assertEquals(0, strip.loadFrames("/tileset_bunker", 24, false));
        assertEquals(12, strip.loadFrames("/tileset_bunker", 24, false));
        assertNotNull(strip.getFrame(0, 0));
        assertNotNull(strip.getFrame(12, 0));

        Operation.loadAnimationBundle("/sprite3.set");
        AnimatedSprite door = new AnimatedSprite("/tuer.spr");
        assertEquals(2, door.getSequenceLength());
        assertEquals(12, door.getExtent());
        // The door's extent is 12 and its span 48. Frame 0's delta equals the full extent, and
        // frame 1's is 0.
        assertEquals(48, door.getSpan());
        // The closed frame fills its cell; the open one has an empty box.
        assertEquals(12, door.getDelta(0));
        assertEquals(0, door.getDelta(1));

        // paintAt draws at its own point, in the clip, while the sprite stands outside it.
        Image drawn = Image.createImage(176, 204);
        Graphics g = drawn.getGraphics();
        g.setClip(100, 100, 76, 104);
        door.paintAt(g, 100, 100);
        int[] pixel = new int[1];
        // Pixel (105, 120) lies inside both the clip and the door's painted box. A new mutable
        // image is white, so any other colour shows the door was drawn.
        drawn.getRGB(pixel, 0, 1, 105, 120, 1, 1);
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xffffff) != 0xffffff);

        // A sprite whose resource cannot be read is not kept for later sprites to share.
        try {
            new AnimatedSprite("/missing.spr");
        } catch (NullPointerException e) {
            // reset finds no tables
        }
        assertNull(Operation.getAnimation("/missing.spr"));

        Operation.loadAnimationBundle("/sprite.set");
        AnimatedSprite hero = new AnimatedSprite("/main_basic.spr");
        // getPosX is recorded for the first state with this base and anchor, then compared after
        // setState(4).
        hero.setBase(hero.getExtent() / 2, hero.getSpan() - 1);
        hero.setAnchor(100, 100);
        int right = hero.getPosX();
        hero.setState(4);
        // Facing left is its own state block, with the same box.
        assertTrue(hero.getPosX() == right);
        assertEquals(6, hero.rightOffset(0));
        assertFalse(hero.isHidden());

        // A level cell with the three option records that an alarm wave's spawn points take: offset 2,
        // one cell (0, 0) of three entries, each opcode 29 and five values.
        File classes = new File(LoadersTest.class.getResource("/LoadersTest.class").toURI()).getParentFile();
        Files.write(new File(classes, "options.dat").toPath(), new byte[] { 0, 2, 1, 0, 0, 3,
                29, 1, 2, 3, 4, 5, 29, 1, 2, 3, 4, 5, 29, 1, 2, 3, 4, 5 });
        Operation.game.parseLevelFile("/options.dat", 1);
        // levelAttrs is private; cell (0, 0) must keep all three option records.
        assertEquals(3, ((int[][][][]) Phone.field(Operation.game, "levelAttrs"))[0][0].length);
    }
}
