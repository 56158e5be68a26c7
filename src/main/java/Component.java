/*
 * Abstract base for game components: every method is a no-op or returns a fixed default (state 0,
 * priority 1, no sprite), so subclasses override only what they use.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Component {

    public void hide() { }
    public void onKey(int key) { }
    public int getNextState() {
        return 0;
    }
    public int getPriority() {
        return 1;
    }
    public AnimatedSprite getSprite() {
        return null;
    }
    public void paint(Graphics g) { };
    public void update(int pressed, int held) { }
    public void takeHit(int damage, int hitY) { }
    public void loadState(int[] data) { }
}
