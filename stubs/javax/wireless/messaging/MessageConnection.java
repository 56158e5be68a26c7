// Stand-in for the phone's Wireless Messaging API (JSR 120), which no served package holds:
// only the members that SmsPurchaseCanvas calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Only newMessage(type) and send, unlike JSR 120, which also has receive, setMessageListener,
 * numberOfSegments and an addressed newMessage.
 */
public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
