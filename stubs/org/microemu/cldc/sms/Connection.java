// Stand-in for the phone's SMS service, which bills the player and is not rebuilt here.
// MicroEmulator opens "sms://..." through this class. It builds the text message and refuses to
// send it, as an unpaid charge does; only a test may set it to deliver.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Set by a test to have the charge go through; the last message delivered. */
    public static boolean delivering = false;
    public static Text delivered;

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new Text();
    }

    /**
     * Nothing is transmitted, unlike a real MessageConnection. The message is only kept in
     * delivered, and every send throws while delivering is false.
     */
    public void send(Message message) throws IOException {
        if (!delivering) {
            throw new IOException("SMS charge refused");
        }
        delivered = (Text) message;
    }

    public void close() {
    }

    public static class Text implements TextMessage {
        public String address;
        public String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.payload = text;
        }
    }
}
