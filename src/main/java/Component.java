import javax.microedition.lcdui.Graphics;

/**
 * Every hook here is a no-op default, and subclasses override only the ones they need.
 */
public abstract class Component {

    public void hide() { }
    public void onKey(int key) { }
    public int getKind() {
        return 0;
    }
    public int getPriority() {
        return 1;
    }
    public AnimatedSprite getNext() {
        return null;
    }
    public void paint(Graphics g) { };
    public void onPointer(int x, int y) { }
    public void updateTimers(int x, int y) { }
    public void loadState(int[] data) { }
}
