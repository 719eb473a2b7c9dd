// Stand-in for the JSR 120 (Wireless Messaging API) interface, which no package registry serves.
package javax.wireless.messaging;

/**
 * Empty here, unlike JSR 120, whose Message declares getAddress, setAddress and getTimestamp.
 */
public interface Message {
}
