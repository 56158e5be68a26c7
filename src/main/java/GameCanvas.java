/*
 * Turns MIDP key events into two bitmasks that game code polls. heldKeys keeps a bit set while its
 * key is down, and pressedKeys gets a bit only for a press of a key not already held, losing it
 * when consumePressedKeys reads it. Game actions map to bit 1 << gameAction, number, star and
 * pound keys to bit 16 + code - KEY_NUM0, and codes 21, 22, -21 and -22 to bits 29 and 30.
 * Painting and hide events are passed to the Operation object, and accepted presses also reach it
 * through forwardKeyPress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    private boolean keyHandled = false;
    private Operation game;
    private int heldKeys = 0;
    private int pressedKeys = 0;

    public GameCanvas(Operation game) {
        this.game = game;
        this.setFullScreenMode(true);
    }

    public int getHeldKeys() {
        return this.heldKeys;
    }

    /**
     * Clears exactly the bits it returns, so each press is reported once, and a second call with
     * no new press between returns 0.
     */
    public int consumePressedKeys() {
        int pressed = this.pressedKeys;
        this.pressedKeys &= ~pressed;
        return pressed;
    }

    /**
     * Clearing both masks here means no key stays marked as held or pressed after the canvas is
     * hidden.
     */
    protected void hideNotify() {
        this.pressedKeys = 0;
        this.heldKeys = 0;
        this.game.game.showMenu();
    }

    protected void showNotify() {
    }

    protected void keyPressed(int keyCode) {
        try {
            // Codes 55 and 57 are KEY_NUM7 and KEY_NUM9 in MIDP. They call startPurchase with 0 or
            // 1 only while a hero exists and its main sprite is not hidden, and any exception on
            // this path is swallowed.
            if (this.game.game.hero != null && !this.game.game.hero.mainSprite.isHidden()) {
                if (keyCode == 55) {
                    this.game.startPurchase(0);
                }

                if (keyCode == 57) {
                    this.game.startPurchase(1);
                }
            }
        } catch (Exception ignored) {
        }

        this.keyHandled = false;
        // Presses are ignored in states 5, 6, 7, 9 and 5123. A release always lets go of its key,
        // which may have been held down before such a state began.
        if (GameScreen.getState() != 5 && GameScreen.getState() != 6 && GameScreen.getState() != 7 && GameScreen.getState() != 9) {
            if (GameScreen.getState() == 5123) {
                this.keyHandled = true;
            }
        } else {
            this.keyHandled = true;
        }

        if (!this.keyHandled) {
            int gameAction = this.getGameAction(keyCode);
            int keyBit = 0;
            if (keyCode == 21 || keyCode == 22 || keyCode == -21 || keyCode == -22) {
                // Code 21 or -21 selects bit 29, and 22 or -22 selects bit 30. The bit enters
                // pressedKeys only if it is not already held, so a second press with no release
                // between is not reported again.
                keyBit = keyCode != 21 && keyCode != -21 ? 1073741824 : 536870912;
                this.pressedKeys |= keyBit & ~this.heldKeys;
                this.heldKeys |= keyBit;
            }

            // KEY_NUM1, KEY_NUM3, KEY_NUM9, star and pound skip the game-action branch even when
            // the device maps them to an action, and land in the number-key branch instead. Star
            // gives bit 16 + 42 - 48 = 10 and pound gives bit 3.
            if (gameAction != 0 && keyCode != KEY_POUND && keyCode != KEY_STAR && keyCode != KEY_NUM9 && keyCode != KEY_NUM1 && keyCode != KEY_NUM3) {
                this.pressedKeys |= 1 << gameAction & ~this.heldKeys;
                this.heldKeys |= 1 << gameAction;
            } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR) {
                keyBit = 16 + keyCode - KEY_NUM0;
                this.pressedKeys |= 1 << keyBit & ~this.heldKeys;
                this.heldKeys |= 1 << keyBit;
            }

            this.game.forwardKeyPress(keyCode, gameAction);
        }
    }

    /**
     * The three checks mirror keyPressed and clear the same bits it set. pressedKeys is left
     * alone, so a press not yet consumed is still reported after its release.
     */
    protected void keyReleased(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        int softKeyBit = 0;
        if (keyCode == 21 || keyCode == 22 || keyCode == -21 || keyCode == -22) {
            softKeyBit = keyCode != 21 && keyCode != -21 ? 1073741824 : 536870912;
            this.heldKeys = this.heldKeys & ~softKeyBit;
        }

        if (gameAction != 0 && keyCode != KEY_POUND && keyCode != KEY_STAR && keyCode != KEY_NUM9 && keyCode != KEY_NUM1 && keyCode != KEY_NUM3) {
            this.heldKeys &= ~(1 << gameAction);
        }

        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR) {
            int keyBit = 16 + keyCode - KEY_NUM0;
            this.heldKeys &= ~(1 << keyBit);
        }
    }

    public void paint(Graphics g) {
        this.game.paintGame(g);
    }
}
