package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Game.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import game.program.SanJie;

/**
 * The second player: a bare connection to the stand-in built from the client's own packet
 * classes, logged in as a hero of its own.
 */
final class Peer {
    private final PacketSocket socket;
    private final Vector got = new Vector();

    Peer(String name) throws Exception {
        socket = new PacketSocket("socket://127.0.0.1:" + server.getPort());
        socket.connect();
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        PropertyTable p = new PropertyTable(socket.receive());
                        synchronized (got) {
                            got.addElement(p);
                        }
                    }
                } catch (Exception closed) {
                }
            }
        }.start();
        PacketWriter login = new PacketWriter();
        login.writeShort(1, 3005);
        login.writeUtf8String(4, name);
        login.writeString(5, "1234");
        send(login.toByteArray());
        await(3007);
    }

    void send(byte[] packet) throws Exception {
        socket.send(packet, packet.length);
    }

    // The first packet of this number received since the last call that took one; null after 5 s.
    PropertyTable await(int msg) throws Exception {
        return take(msg, false, 100);
    }

    // The next packet of this number; the others before it are dropped, and none in 10 s fails.
    PropertyTable next(int msg) throws Exception {
        PropertyTable p = take(msg, true, 200);
        if (p == null) throw new AssertionError("no " + msg);
        return p;
    }

    private PropertyTable take(int msg, boolean dropBefore, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            synchronized (got) {
                for (int j = 0; j < got.size(); j++) {
                    PropertyTable p = (PropertyTable) got.elementAt(j);
                    if (p.getIntOrZero(1) == msg) {
                        got.removeElementAt(j);
                        if (dropBefore) for (; j > 0; j--) got.removeElementAt(0);
                        return p;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    // The letter (600) this player was sent: who wrote it, and its text.
    void assertLetter(String from, String text) throws Exception {
        PropertyTable letter = await(600);
        assertEquals(from, letter.getString(4));
        assertEquals(text, letter.getString(31));
    }

    void close() {
        socket.close();
    }

    static String text(Object pagedText) throws Exception {
        return (String) get(pagedText, "text");
    }

    // The text in the shown form's field whose label starts with the given text.
    static String typed(String label) {
        Form form = (Form) shown();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && form.get(i).getLabel().startsWith(label)) return ((TextField) form.get(i)).getString();
        }
        throw new AssertionError("no field " + label);
    }

    static final int RIGHT_SOFT = -1000, LEFT_SOFT = -1001;

    // A form's command that returns to the canvas sets GameCanvasBase.skipKey. In the emulator the
    // soft key that chose the command then reaches the canvas and is swallowed; command() calls
    // the listener without a key, so a '#' press (a key no screen uses) stands in for it.
    static void skipped() throws Exception {
        pressCode(35);
    }

    // The phone pauses the MIDlet (a call, say) and resumes it.
    static void pauseAndResume() throws Exception {
        SanJie midlet = (SanJie) SanJie.game.midlet;
        midlet.pauseApp();
        midlet.startApp();
        Thread.sleep(200);
    }

    static int rowColor(ItemList list, int id) throws Exception {
        return field(((java.util.Hashtable) get(list, "items")).get(id + ""), "color");
    }
}
