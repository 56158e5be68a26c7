/*
 * Drives the SMS purchase screen twice through one midlet. The stub SMS connection refuses every
 * send at first, so the canvas reaches its failed state, offers retry and back, and grants
 * nothing. The test then switches the stub to deliver and starts purchases 0 and 1 directly,
 * checking the capped grants and the address sent. The canvas object is reused between purchases
 * and reached through the midlet's smsScreen field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Keys 7 and 9 in a mission: the SMS purchase, refused as unpaid, then delivered. */
public class SmsPurchaseTest {
    /**
     * The state is polled for up to 5000 ms rather than asserted at once, because the send runs
     * apart from the test thread.
     */
    static void waitForState(SmsPurchaseCanvas sms, int state) {
        Phone.waitFor("purchase state " + state, () -> sms.state == state, 5000);
    }

    @Test
    public void unpaidThenDeliveredPurchases() {
        Operation midlet = Phone.title();
        Phone.newGame();
        MissionScreen hero = GameScreen.hero;
        SmsPurchaseCanvas sms = midlet.smsScreen;
        Display display = Display.getDisplay(midlet);

        // Unpaid, as the stand-in ships: the send fails, nothing is granted.
        Phone.press(55);
        Phone.waitFor("the purchase prompt", () -> display.getCurrent() == sms, 5000);
        sms.commandAction(sms.okCommand, sms);
        waitForState(sms, SmsPurchaseCanvas.STATE_FAILED);
        assertEquals("重试", sms.okCommand.getLabel());
        assertEquals("返回", sms.cancelCommand.getLabel());
        // Index 14 of hero.state is the health that purchase 0 raises. It still reads 100 after
        // the refused send.
        assertEquals(100, hero.state[14]);
        sms.commandAction(sms.cancelCommand, sms);
        // The first cancel from the failed state only returns the canvas to state 0. The second
        // cancel, on the next line, leaves for the game screen.
        waitForState(sms, 0);
        sms.commandAction(sms.cancelCommand, sms);
        Phone.waitFor("the game screen", () -> display.getCurrent() == GameScreen.canvas, 5000);
        assertEquals(100, hero.state[14]);
        // Index 22 holds the bullets that purchase 1 raises. It is left at 5 by the refused
        // purchase.
        assertEquals(5, hero.state[22]);

        // Delivered: health 85 + 30 is capped at 100, bullets 95 + 10 at 99.
        org.microemu.cldc.sms.Connection.delivering = true;
        hero.state[14] = 85;
        // The purchase is started directly rather than by key. Index 0 grants health and index 1
        // grants bullets, as the later checks show.
        midlet.startPurchase(0);
        // The reused canvas animates again for the second purchase.
        assertTrue((Boolean) Phone.field(sms, "running"));
        sms.commandAction(sms.okCommand, sms);
        waitForState(sms, SmsPurchaseCanvas.STATE_SUCCESS);
        sms.commandAction(sms.okCommand, sms);
        assertEquals(100, hero.state[14]);
        // The OK after success returns to previousScreen, which must still be the game canvas.
        assertSame(GameScreen.canvas, midlet.previousScreen);
        Phone.waitFor("the game screen", () -> display.getCurrent() == GameScreen.canvas, 5000);
        // delivered keeps only the last message the stub accepted, so this reads the address of
        // the health purchase.
        assertEquals("sms://558899", org.microemu.cldc.sms.Connection.delivered.address);

        // Lowered so the grant shows the cap: 95 + 10 = 105, cut to 99.
        hero.state[22] = 95;
        midlet.startPurchase(1);
        sms.commandAction(sms.okCommand, sms);
        waitForState(sms, SmsPurchaseCanvas.STATE_SUCCESS);
        sms.commandAction(sms.okCommand, sms);
        assertEquals(99, hero.state[22]);
    }
}
