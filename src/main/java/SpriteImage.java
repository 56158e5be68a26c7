/*
 * Wraps one LCDUI image with a position and draws it with its top-left corner there, or at any
 * point and anchor a caller gives. The image comes from Operation.loadImage or from the caller,
 * and loadImage can replace it later.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage extends Component {
    private Image image;
    private int x;
    private int y;
    public SpriteImage(String name, int x, int y) {
        this.image = Operation.loadImage(name);
        this.x = x;
        this.y = y;
    }

    public SpriteImage(Image img) {
        this.image = img;
    }

    /**
     * Leaves the image null, so the size getters and drawing need a loadImage call first.
     */
    public SpriteImage() {
    }

    public int getImageHeight() {
        return this.image.getHeight();
    }

    public int getImageWidth() {
        return this.image.getWidth();
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void drawImageAt(Graphics g, int x, int y, int anchor) {
        g.drawImage(this.image, x, y, anchor);
    }

    public void paint(Graphics g) {
        g.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
    }

    public void loadImage(String path) {
        // Clearing the field before loading drops the old image reference while the new one is
        // read.
        this.image = null;
        this.image = Operation.loadImage(path);
    }

    public void setX(int pos) {
        this.x = pos;
    }

    public void setY(int pos) {
        this.y = pos;
    }
}
