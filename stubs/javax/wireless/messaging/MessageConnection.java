// Stand-in for the JSR 120 (Wireless Messaging API) interface, which no package registry serves:
// only the members that XConnection implements.
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

/**
 * Lacks the TEXT_MESSAGE and BINARY_MESSAGE constants of JSR 120.
 */
public interface MessageConnection extends Connection {

   Message newMessage(String type);

   Message newMessage(String type, String address);

   int numberOfSegments(Message message);

   Message receive() throws IOException, InterruptedIOException;

   void send(Message message) throws IOException, InterruptedIOException;

   void setMessageListener(MessageListener listener) throws IOException;
}
