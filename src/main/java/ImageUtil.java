/*
 * Wraps MIDP image calls: a packed transform is reduced to an index into rotations, whose value
 * becomes the transform argument of Image.createImage, to cut a region or to turn a whole image
 * before drawing it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtil {
    private static int[] rotations = {0, 6, 3, 5, 2, 7, 1, 4, 1, 4, 2, 7, 3, 6, 0, 5};

    public static Image cropRotated(Image image, int x, int y, int width, int height, int transform, String unused) {
        // Bits 8 to 11 are ORed with bits 12 to 15 moved to bits 1 to 4; e.g. 0x0100 gives 1,
        // 0x1000 gives 2. The index must stay below 16.
        int mapIndex = (transform & 0x0f00) >> 8 | (transform & 0xf000) >> 11;

        return Image.createImage(image, x, y, width, height, ImageUtil.rotations[mapIndex]);
    }

    public void drawRotated(Graphics graphics, Image image, int x, int y, int anchor, int transform) {
        int mapIndex = (transform & 0x0f00) >> 8 | (transform & 0xf000) >> 11;
        int rotationType = ImageUtil.rotations[mapIndex];
        Image rotated = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), rotationType);

        graphics.drawImage(rotated, x, y, anchor);
    }

    public static void fillRectRGB(Graphics graphics, int x, int y, int width, int height, int color) {
        int[] rgb = new int[width * height];

        for (int i = 0; i < width * height; i++) {
            rgb[i] = color;
        }

        // processAlpha is true, so the colour's top byte acts as alpha.
        graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
    }
}
