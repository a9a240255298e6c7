/*
 * Tests the client's packet layer against raw bytes served on a loopback socket: PacketWriter
 * builds a packet of keyed fields, a background thread writes the bytes to one accepted
 * connection, and PacketSocket.receive reads them back for PropertyTable to decode. One test sends
 * two packets in a single write and expects each to come back whole, with every value under its
 * own key. The other corrupts header bytes and expects receive to throw with a set message. Each
 * serve call opens its own server on a free port, so the tests share no sockets.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class PacketLayerTest {

    /**
     * One packet with each kind of field the writer offers; round changes only the int under key
     * 9, so the two packets of a round trip can be told apart.
     */
    private static byte[] sample(int round) {
        PacketWriter w = new PacketWriter();
        w.writeShort(1, 3007);
        w.writeByte(21, 1);
        w.writeShort(11, 300);
        w.writeInt(9, 123456789 + round);
        w.writeString(4, "hero");
        w.writeUtf8String(31, "\u4e09\u754c");
        w.writeIntArray(95, new int[]{1, 200});
        w.writeShortArray(215, new int[]{201, 1001});
        w.writeBytes(80, new byte[]{7, 8, 9});
        return w.toByteArray();
    }

    // Serves the given bytes on a loopback port and returns a PacketSocket connected to it.
    private static PacketSocket serve(final byte[] bytes) throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reports to the client below.
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    OutputStream out = s.getOutputStream();
                    out.write(bytes);
                    out.flush();
                    // Keeps the connection open after the write, so the client reads the bytes
                    // before the peer closes.
                    Thread.sleep(2000);
                    s.close();
                    server.close();
                } catch (Exception e) {
                }
            }
        }.start();
        PacketSocket socket = new PacketSocket("socket://127.0.0.1:" + server.getLocalPort());
        socket.connect();
        return socket;
    }

    @Test
    public void packetsWrittenBackToBackReadBackWithTheirValues() throws Exception {
        // Both packets go out in one buffer, so receive has to find where the first ends and the
        // second begins.
        byte[] a = sample(0), b = sample(1);
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        PacketSocket socket = serve(both);
        for (int round = 0; round < 2; round++) {
            PropertyTable p = new PropertyTable(socket.receive());
            assertEquals(3007, p.getIntOrZero(1));
            assertEquals(1, p.getIntOrZero(21));
            assertEquals(300, p.getIntOrZero(11));
            assertEquals(123456789 + round, p.getIntOrZero(9));
            assertEquals("hero", p.getString(4));
            assertEquals("\u4e09\u754c", p.getString(31));
            assertArrayEquals(new int[]{1, 200}, p.getIntArray(95));
            assertArrayEquals(new int[]{201, 1001}, p.getIntArray(215));
            assertArrayEquals(new byte[]{7, 8, 9}, p.getBytes(80));
        }
        socket.close();
    }

    /**
     * The message of the exception receive throws, or null when a packet was read; the socket is
     * closed either way.
     */
    private static String refusal(byte[] packet) throws Exception {
        PacketSocket socket = serve(packet);
        try {
            socket.receive();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            socket.close();
        }
    }

    @Test
    public void wrongMagicOrBodyLengthIsRefused() throws Exception {
        byte[] badMagic = sample(0);
        // Changing byte 1 spoils the packet's magic, which must be refused.
        badMagic[1] = 'X';
        assertEquals("PACKAGE_ILLEGIMATE", refusal(badMagic));
        byte[] noBody = sample(0);
        // Zeroing bytes 5 and 6 leaves a body length that must also be refused.
        noBody[5] = 0;
        noBody[6] = 0;
        assertEquals("PACKAGE_ILLEGIMATE", refusal(noBody));
    }
}
