/*
 * A MessageConnection with no messaging behaviour. Each method compares one expectedCode field
 * with the entry of CheckTable.values at the same index. Every method returns the same fixed
 * result, null, 0 or nothing, whichever way that comparison goes. Only toString depends on it.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class XConnection implements MessageConnection {

   // Each value is compared against the entry of CheckTable.values with the same index
   public static int expectedCode8 = 43119;
   public static int expectedCode9 = 61505;
   public static int expectedCode10 = 58169;
   public static int expectedCode11 = 48474;
   public static int expectedCode12 = 26237;
   public static int expectedCode13 = 62347;

   public void close() throws IOException {
      // The method returns with no effect whether or not the values match.
      if (expectedCode11 != CheckTable.values[11]) {
         return;
      }
   }

   /**
    * Returns null both when the values differ and when they match.
    */
   public Message newMessage(String type) {
      if (expectedCode10 != CheckTable.values[10]) {
         return null;
      }

      return null;
   }

   public Message newMessage(String type, String address) {
      if (expectedCode11 != CheckTable.values[11]) {
         return null;
      }
      return null;
   }

   public int numberOfSegments(Message message) {
      if (expectedCode10 != CheckTable.values[10]) {
         return 0;
      }
      return 0;
   }

   public Message receive() throws IOException, InterruptedIOException {
      if (expectedCode11 != CheckTable.values[11]) {
         return null;
      }
      return null;
   }

   public void send(Message m) throws IOException, InterruptedIOException {
      if (expectedCode13 != CheckTable.values[13]) {
         return;
      }
   }

   public void setMessageListener(MessageListener l) throws IOException {
      if (expectedCode13 != CheckTable.values[13]) {
         return;
      }
   }

   /**
    * Gives null on a mismatch and the interface name only when expectedCode9 equals
    * CheckTable.values[9].
    */
   public String toString() {
      if (expectedCode9 != CheckTable.values[9]) {
         return null;
      }
      return "javax.wireless.messaging.MessageConnection";
   }

}
