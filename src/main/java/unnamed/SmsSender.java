/*
 * Sends a byte array as one binary SMS to a number and port through the wireless messaging API,
 * and returns whether the send completed.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

public final class SmsSender {
   public static final boolean sendSms(byte[] b, String number, int port) {
      boolean sent = false;
      MessageConnection con = null;

      try {
         // Any exception from opening, building or sending gives false; the connection, once
         // opened, is closed on every path.
         con = (MessageConnection)Connector.open("sms://" + number + ":" + port);
         BinaryMessage msg = (BinaryMessage)con.newMessage("binary");
         msg.setPayloadData(b);
         con.send(msg);
         sent = true;
      } catch (Exception e) {
         sent = false;
      } finally {
         try {
            if (con != null) {
               con.close();
            }
         } catch (IOException ignored) {
         }

      }

      return sent;
   }
}
