package unnamed;

import game.program.SanJie;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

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

    static void pressCode(int code) throws Exception {
        SanJie.game.keyPressed(code);
        Thread.sleep(150);
        SanJie.game.keyReleased(code);
        Thread.sleep(150);
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
