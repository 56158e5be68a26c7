// Stand-in for the phone's Wireless Messaging API (JSR 120), which no served package holds:
// only the members that SmsPurchaseCanvas calls.
package javax.wireless.messaging;

/**
 * Declares only setAddress, unlike JSR 120's Message, which also declares getAddress and
 * getTimestamp.
 */
public interface Message {
    void setAddress(String address);
}
