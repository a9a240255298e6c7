package unnamed;

import game.program.SanJie;

import java.io.File;
import java.io.FileWriter;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import stub.GameServer;

/** Runs the MIDlet headless against the stand-in server, and presses its keys as a player would. */
final class Game {
    static GameServer server;

    // The stand-in on a free loopback port, and the MIDlet pointed at it by its descriptor.
    static MainCanvas start() throws Exception {
        if (SanJie.game == null) {
            server = new GameServer(0);
            server.start();
            File jad = File.createTempFile("run", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-Name: SanJie\nMIDlet-Vendor: SanJie\nMIDlet-Version: 1.4.0\n"
                    + "MIDlet-1: SanJie,,game.program.SanJie\nServer: socket://127.0.0.1:" + server.getPort() + "\n");
            out.close();
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.program.SanJie", "--propertiesjad", jad.getPath()});
        }
        waitFor(new Check() { public boolean ok() { return SanJie.game != null && SanJie.game.currentScreen != null; } });
        return SanJie.game;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    // Waits up to ten seconds; the caller asserts on what it then finds.
    static boolean waitFor(Check check) throws Exception {
        for (int i = 0; i < 200; i++) {
            try {
                if (check.ok()) return true;
            } catch (RuntimeException e) {
            }
            Thread.sleep(50);
        }
        return false;
    }

    static Widget screen() {
        return SanJie.game.currentScreen;
    }

    // A key held for a few frames, then released: Canvas.UP, DOWN, LEFT, RIGHT, FIRE.
    static void press(int gameAction) throws Exception {
        pressCode(SanJie.game.getKeyCode(gameAction));
    }

    static void leftSoft() throws Exception {
        pressCode(AppState.errorCode1);
    }

    static void rightSoft() throws Exception {
        pressCode(AppState.errorCode2);
    }

    // A quick tap: held until a whole frame has read it (the map reads the key states once a
    // frame), released before a list starts repeating the key (three frames).
    static void pressCode(int code) throws Exception {
        Screen now = (Screen) screen();
        long frame = now.tickCount;
        SanJie.game.keyPressed(code);
        for (int i = 0; i < 100 && now.tickCount < frame + 2; i++) Thread.sleep(10);
        SanJie.game.keyReleased(code);
        frame = now.tickCount;
        for (int i = 0; i < 100 && now.tickCount < frame + 2; i++) Thread.sleep(10);
    }

    // Presses the key until what it does is seen: on a busy machine a press can fall between two
    // frames, or its release find the key state already cleared, and go unseen.
    static void until(int gameAction, Check done) throws Exception {
        int code = gameAction == Peer.RIGHT_SOFT ? AppState.errorCode2 : gameAction == Peer.LEFT_SOFT ? AppState.errorCode1
            : gameAction == '#' || gameAction == '*' ? gameAction : SanJie.game.getKeyCode(gameAction);
        for (int i = 0; i < 3; i++) {
            pressCode(code);
            for (int j = 0; j < 30; j++) {
                try {
                    if (done.ok()) return;
                } catch (RuntimeException notYet) {
                }
                Thread.sleep(50);
            }
        }
        throw new AssertionError("no effect of key " + gameAction + " on " + screen());
    }

    static Displayable shown() {
        return SanJie.getDisplay().getCurrent();
    }

    // Types into the shown form's text field whose label starts with the given text.
    static void type(String label, String text) {
        Form form = (Form) shown();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && item.getLabel() != null && item.getLabel().startsWith(label)) {
                ((TextField) item).setString(text);
                return;
            }
        }
        StringBuffer seen = new StringBuffer(form.getTitle());
        for (int i = 0; i < form.size(); i++) seen.append(" | ").append(form.get(i).getLabel());
        throw new AssertionError("no field " + label + " in " + seen);
    }

    // Chooses the shown form's command with this label, as the soft key under it would.
    static void command(String label) throws Exception {
        Displayable d = shown();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(d);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction(c, d);
                Thread.sleep(150);
                spendSkippedPress();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    // Back on the canvas after a form, the canvas swallows the next press (setSkipKey): on a
    // phone that is the soft key still going down. The harness spends it the same way.
    static void spendSkippedPress() throws Exception {
        java.lang.reflect.Field skip = GameCanvasBase.class.getDeclaredField("skipKey");
        skip.setAccessible(true);
        if (shown() == SanJie.game && skip.getBoolean(SanJie.game)) {
            SanJie.game.keyPressed(AppState.errorCode1);
        }
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
