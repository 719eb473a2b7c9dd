/*
 * Checks that every MessageConnection call on XConnection answers with null, 0 or nothing, and
 * that toString names the interface only while CheckTable.values[9] equals expectedCode9. The
 * finally block sets that slot back to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class XConnectionTest {

  @Test
  public void theConnectionIsInertAndNamesItsInterfaceOnlyWhenCode9Matches() throws Exception {
    XConnection connection = new XConnection();
    assertNull(connection.toString());
    assertNull(connection.newMessage("text"));
    assertNull(connection.newMessage("text", "sms://5550000"));
    assertEquals(0, connection.numberOfSegments(null));
    assertNull(connection.receive());
    connection.send(null);
    connection.setMessageListener(null);
    connection.close();

    CheckTable.values[9] = XConnection.expectedCode9;
    try {
      assertEquals("javax.wireless.messaging.MessageConnection", connection.toString());
    } finally {
      CheckTable.values[9] = 0;
    }
  }
}
