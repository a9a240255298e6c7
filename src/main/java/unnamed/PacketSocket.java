/*
 * Reads and writes length-prefixed packets over a socket connection opened by connect. Each packet
 * starts with a 7-byte header whose leading bytes must match PacketTemplate.magic and whose
 * unsigned short at offset 5 gives the body length; receive gathers header and body into one
 * array. The connected flag, cleared by close, stops a read loop and turns read or write failures
 * after closing into a null packet or silence instead of an exception.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class PacketSocket {
   private SocketConnection connection;
   private OutputStream output;
   private InputStream input;
   private String url;
   /**
    * Body bytes still to arrive for the current packet, set by parseHeader and counted down as
    * reads return.
    */
   public int pendingBytes = 0;
   /**
    * Full size of the last packet parsed, header included.
    */
   public int packetLength = 0;
   private boolean connected = true;
   private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

   public PacketSocket(String url) {
      this.url = url;
   }

   public final void connect() throws Exception {
      // Mode 3 is Connector.READ_WRITE; false asks for no timeout exceptions.
      this.connection = (SocketConnection)Connector.open(this.url, 3, false);
      this.input = this.connection.openInputStream();
      this.output = this.connection.openOutputStream();
      this.connected = true;
   }

   private byte[] readPacket() throws Exception {
      try {
         byte[] header = new byte[7];
         this.readFully(this.input, header);
         this.buffer.write(header, 0, header.length);
         // The body size comes from the header, so the header must be read fully before the body
         // array can be made.
         byte[] body = new byte[this.parseHeader(header)];
         this.readFully(this.input, body);
         this.buffer.write(body, 0, body.length);
         return this.buffer.toByteArray();
      } catch (Exception e) {
         // Once close has cleared connected, the failure is taken as the socket shutting down and
         // reported as a null packet.
         if(this.connected) {
            throw e;
         } else {
            return null;
         }
      }
   }

   private void readFully(InputStream stream, byte[] data) throws Exception {
      int offset = 0;

      while(offset < data.length) {
         // Stops as soon as close has run, leaving the array partly filled.
         if(!this.connected) {
            return;
         }

         int read = stream.read(data, offset, data.length - offset);
         // -1 means the stream ended in the middle of a packet.
         if(read == -1) {
            throw new Exception("PACKAGE_ILLEGIMATE");
         }

         offset += read;
         if(this.pendingBytes > 0) {
            this.pendingBytes -= read;
         }
      }

   }

   // header: magic prefix followed by the body length at offset 5
   private int parseHeader(byte[] header) throws Exception {
      int length = ByteUtil.readUnsignedShort(header, 5);
      boolean valid = true;
      if(length < 1) {
         valid = false;
      }

      if(valid) {
         for(int i = 0; i < PacketTemplate.magicLength; ++i) {
            if(header[0 + i] != PacketTemplate.magic[i]) {
               valid = false;
               break;
            }
         }
      }

      if(!valid) {
         throw new Exception("PACKAGE_ILLEGIMATE");
      } else {
         // E.g. a body length of 10 gives packetLength 17 and pendingBytes 10.
         this.packetLength = length + 7;
         this.pendingBytes = length;
         return length;
      }
   }

   public final byte[] receive() throws Exception {
      byte[] packet;
      if((packet = this.readPacket()) != null) {
         // A fresh buffer per packet keeps the next packet from being appended to this one; it is
         // replaced only after a packet was returned.
         this.buffer.close();
         this.buffer = new ByteArrayOutputStream();
      }

      return packet;
   }

   public final void send(byte[] data, int length) throws Exception {
      try {
         this.output.write(data, 0, length);
         this.output.flush();
      } catch (Exception e) {
         if(this.connected) {
            throw e;
         }
      }

   }

   public final void close() {
      try {
         // Clearing connected first lets reads and writes still running fail quietly instead of
         // throwing.
         this.connected = false;
         if(this.connection != null) {
            this.connection.close();
            this.connection = null;
         }

         if(this.input != null) {
            this.input.close();
            this.input = null;
         }

         if(this.output != null) {
            this.output.close();
            this.output = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
