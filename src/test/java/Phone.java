/*
 * Test driver shared by the tests. boot starts the MIDlet without a window and waits for its game
 * thread; the key helpers press and hold codes on GameScreen's canvas with sleeps between them.
 * The movement helpers loop on the hero's state until a target column, row or condition holds.
 * Nothing is synchronised with the game thread: the helpers read the game's static fields while it
 * runs and rely on pauses and bounded retries. waitFor's timeout is what fails a stuck test.
 * Reflection reaches private fields, and saveRecord reads the "Player" store.
 */
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the Operation MIDlet in MicroEmulator without a window, as org.microemu.app.Headless does
 * (in-memory record stores), on the device that the README's start command uses, and presses its
 * keys as a player would.
 */
public class Phone {
    /**
     * Key codes that the emulated device sends for the two soft buttons, fire and the four
     * directions. Digits, '*' and '#' are passed as their character codes instead.
     */
    public static final int LEFT_SOFT = -21;
    public static final int RIGHT_SOFT = -22;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    public static Operation boot() {
        // With the system class loader, the MIDlet's classes are the ones the tests load, so the
        // tests share its static fields.
        Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/default/operation.xml", "Operation"});
        // Ready once the game thread has created Operation.game and the canvas is shown.
        waitFor("the game thread", () -> Operation.game != null && GameScreen.canvas.isShown(), 20000);
        return (Operation) MIDletBridge.getCurrentMIDlet();
    }

    /** Boots and waits for the title menu. */
    public static Operation title() {
        Operation midlet = boot();
        waitForTitle();
        return midlet;
    }

    public static void waitForTitle() {
        waitForMenu("the title menu", 4096, 6);
    }

    /** Waits for a menu bar whose entries start at origin, with length entries. */
    public static void waitForMenu(String what, int origin, int length) {
        // origin and length must both match. The 300 ms pause afterwards lets the bar accept keys.
        waitFor(what, () -> menuField("origin") == origin && menuField("length") == length, 30000);
        pause(300);
    }

    /** A field of the current menu bar, or -100 when there is none. */
    public static int menuField(String name) {
        CompositeSprite menu = GameScreen.menuBar;
        // -100 matches no origin or length, so waits keep polling while no bar exists.
        return menu == null ? -100 : (Integer) field(menu, name);
    }

    /** A private field of one of the game's objects, as the screens hold it. */
    public static Object field(Object target, String name) {
        try {
            // getDeclaredField searches only the object's own class, so an inherited field is not
            // found and ends in a RuntimeException.
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the title: start submenu, new game, the two briefing pages, then mission 1 loaded. */
    public static void newGame() {
        choose(0);
        waitForMenu("the start menu", 4352, 3);
        choose(1);
        waitForMenu("the introduction", 5120, 1);
        press(FIRE);
        waitForMenu("the mission 1 briefing", 5123, 1);
        press(FIRE);
        // Mission 1 counts as loaded once the hero and tile map exist, gameState is 0 and the game
        // is not paused. The extra second lets it settle.
        waitFor("mission 1", () -> GameScreen.hero != null && GameScreen.tileMap != null && GameScreen.gameState == 0
                && !GameScreen.paused, 20000);
        pause(1000);
    }

    /** Presses a soft button of the emulated device, as its window does for F1 and F2. */
    public static void softButton(String name) {
        org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        org.microemu.device.j2se.J2SEInputMethod input = (org.microemu.device.j2se.J2SEInputMethod) device.getInputMethod();
        for (Object button : device.getSoftButtons()) {
            org.microemu.device.j2se.J2SEButton soft = (org.microemu.device.j2se.J2SEButton) button;
            if (soft.getName().equals(name)) {
                // The press goes through the emulator's input method, as the window's button
                // would. An unknown name fails the test.
                input.buttonPressed(soft, '\0');
                pause(250);
                input.buttonReleased(soft, '\0');
                pause(150);
                return;
            }
        }
        throw new AssertionError("no soft button " + name);
    }

    /** Presses and releases a key, holding it for two game ticks. */
    public static void press(int keyCode) {
        // A press is a 250 ms hold.
        hold(keyCode, 250);
    }

    public static void hold(int keyCode, int millis) {
        // Called from the test thread straight on the canvas. The 150 ms after the release keeps
        // consecutive presses apart.
        GameScreen.canvas.keyPressed(keyCode);
        pause(millis);
        GameScreen.canvas.keyReleased(keyCode);
        pause(150);
    }

    /** Moves the menu bar down to a row (0 is the top) and chooses it with fire. */
    public static void choose(int row) {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Closes a hint or save message with its cancel key. */
    public static void dismiss() {
        // Acts only while paused with pauseRequested set, so the movement loops can call it every
        // step without pressing the soft key during play.
        if (GameScreen.paused && GameScreen.pauseRequested) {
            press(LEFT_SOFT);
        }
    }

    /** Walks to a tile column, closing messages on the way; stops early when the mission ends. */
    public static void walkTo(int x) {
        MissionScreen hero = GameScreen.hero;
        // Bounded to 300 steps. The loop stops when the hero object is replaced or state[29] is 1,
        // and it ends without failing if x is never reached, so callers check positions
        // themselves.
        for (int i = 0; i < 300 && GameScreen.hero == hero && hero.state[29] != 1 && hero.state[6] / 24 != x; i++) {
            dismiss();
            int distance = x - hero.state[6] / 24;
            // Longer holds while more than two columns away, shorter near the target. From column
            // 10 toward 20 it holds RIGHT for 200 ms; at column 19 only 100 ms.
            hold(distance > 0 ? RIGHT : LEFT, Math.abs(distance) > 2 ? 200 : 100);
        }
    }

    /**
     * Steps right up to the tile column before x (a mine kills in its own), then jumps over x with '3',
     * again whenever the hero stands short of it, closing messages.
     */
    public static void jumpOver(int x) {
        MissionScreen hero = GameScreen.hero;
        waitFor("the jump over column " + x, () -> {
            dismiss();
            // Only while standing (state[0] 2). For x 30: creep right at column 27 or less, jump
            // at 29 or 30, and finish once standing beyond 30.
            if (hero.state[0] == 2 && hero.state[6] / 24 < x - 1) {
                hold(RIGHT, 50);
            } else if (hero.state[0] == 2 && hero.state[6] / 24 <= x) {
                press(51);
            }
            return hero.state[0] == 2 && hero.state[6] / 24 > x;
        }, 10000);
    }

    /** Climbs a ladder with UP or DOWN until the hero stands at a feet row. */
    public static void climbTo(int key, int row) {
        MissionScreen hero = GameScreen.hero;
        // At most 40 holds of 500 ms. It finishes only when the feet row matches and the hero
        // stands, so a hero still on the ladder at that row keeps climbing.
        for (int i = 0; i < 40 && !(hero.state[7] / 24 == row && hero.state[0] == 2); i++) {
            dismiss();
            hold(key, 500);
        }
    }

    /** Presses '*' at an item or a switch until done holds, stepping to and fro over it. */
    public static void use(BooleanSupplier done) {
        // At most 10 tries. After a failed '*' the hero steps left, then right, on alternate
        // tries, crossing the spot back and forth.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            press(42);
            if (!done.getAsBoolean()) {
                hold(i % 2 == 0 ? LEFT : RIGHT, 100);
                pause(300);
            }
        }
    }

    /** Takes the item the hero stands at (the last one of a mission's count ends it). */
    public static void take() {
        MissionScreen hero = GameScreen.hero;
        // Done when the item count in state[16] changes.
        int items = hero.state[16];
        use(() -> hero.state[16] != items);
    }

    /** Walks to each column in turn and takes the item there. */
    public static void takeAt(int... columns) {
        for (int x : columns) {
            walkTo(x);
            take();
        }
    }

    /** Fires the gun until no active entity of a kind is left in the cell. */
    public static void shootAll(int kind) {
        // At most five shots, half a second apart. Entities still present after that are left to
        // the caller's checks.
        for (int i = 0; i < 5 && entity(kind) != null; i++) {
            press(FIRE);
            pause(500);
        }
    }

    /** The state of the first active entity of a kind in the hero's cell, or null. */
    public static int[] entity(int kind) {
        // The scan is bounded by entityCount, not by the array's length; state[27] at 1 marks an
        // entity active.
        for (int i = 0; i < GameScreen.entityCount; i++) {
            int[] state = GameScreen.entities[i].state;
            if (state[0] == kind && state[27] == 1) {
                return state;
            }
        }
        return null;
    }

    /** From a mission's statistics: the next briefing, then the next mission loaded. */
    public static void nextMission(int tier, int variant) {
        press(FIRE);
        briefingToMission(tier, variant);
    }

    /** Waits for a briefing, closes it with fire, and waits for its mission to be loaded. */
    public static void briefingToMission(int tier, int variant) {
        // Briefing bars have origins from 5120 up.
        waitFor("the briefing", () -> menuField("origin") >= 5120, 30000);
        pause(300);
        press(FIRE);
        // Tier and variant must match, so the previous mission still in place is not taken for the
        // new one.
        waitFor("the mission", () -> GameScreen.tier == tier && GameScreen.stageVariant == variant
                && GameScreen.hero != null && GameScreen.gameState == 0 && !GameScreen.paused, 30000);
        pause(1000);
    }

    /** Quits from the pause menu to the title, then continues the saved mission. */
    public static void quitAndContinue(int tier, int variant) {
        // The right soft key opens the pause menu; UP then fire chooses the row that quits to the
        // title.
        press(RIGHT_SOFT);
        waitForMenu("the pause menu", 4608, 2);
        press(UP);
        press(FIRE);
        waitForTitle();
        continueGame(tier, variant);
    }

    /** From the title: start submenu, continue, the briefing, then the saved mission loaded. */
    public static void continueGame(int tier, int variant) {
        choose(0);
        waitForMenu("the start menu", 4352, 3);
        // Row 0 of the start menu continues; newGame uses row 1.
        choose(0);
        briefingToMission(tier, variant);
    }

    /** Waits for the name entry form and for the pause menu that the hidden canvas builds behind it, as a player's typing would. */
    public static ResultScreen nameEntry() {
        waitFor("the name entry", () -> current() instanceof ResultScreen && menuField("origin") == 4608, 30000);
        return (ResultScreen) current();
    }

    /** The screen the MIDlet's display shows. */
    public static javax.microedition.lcdui.Displayable current() {
        return javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** The record of the "Player" save store with an id. */
    public static byte[] saveRecord(int id) {
        try {
            // Opened without creating it. A missing store or record raises a RecordStoreException
            // and gives null, which the tests treat as no save.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("Player", false);
            byte[] record = store.getRecord(id);
            store.closeRecordStore();
            return record;
        } catch (javax.microedition.rms.RecordStoreException e) {
            return null;
        }
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        // Polls every 50 ms. The timeout message carries gameState to show where the game stood.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + GameScreen.gameState + ")");
            }
            pause(50);
        }
    }

    public static void pause(long millis) {
        try {
            // An interrupt is rethrown unchecked, so a stopped test thread does not keep polling.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
