package unnamed;

import game.program.SanJie;

import java.io.File;
import java.io.FileWriter;

import java.lang.reflect.Field;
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
        // A painted frame: the start screen is current before its update has built it.
        waitFor(new Check() { public boolean ok() { return SanJie.game != null && SanJie.game.currentScreen != null && ((Screen) screen()).tickCount > 0; } });
        return SanJie.game;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    // Waits up to ten seconds; the caller asserts on what it then finds.
    static boolean waitFor(Check check) throws Exception {
        return waitFor(10000, check);
    }

    static boolean waitFor(int ms, Check check) throws Exception {
        for (int t = 0; t < ms; t += 50) {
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
        pressCode(AppState.leftSoftKey);
    }

    static void rightSoft() throws Exception {
        pressCode(AppState.rightSoftKey);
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
        int code = gameAction == Peer.RIGHT_SOFT ? AppState.rightSoftKey : gameAction == Peer.LEFT_SOFT ? AppState.leftSoftKey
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
            SanJie.game.keyPressed(AppState.leftSoftKey);
        }
    }

    static HeroSprite hero() {
        return SanJie.game.getStage();
    }

    static String menuLine() {
        return ((ItemList) ((ComponentPanel) screen()).activeChild).getSelectedValue();
    }

    static final Check FORM = new Check() { public boolean ok() { return shown() instanceof Form; } };

    // A first run: choose the area, then log in with the account form; returns the loaded map.
    static MapScene login(String name) throws Exception {
        start();
        assertWait(onLine("\u5FEB\u901F\u5F00\u59CB"));
        openForm("\u9009\u62E9\u5206\u533A");
        command("\u786E\u5B9A");
        assertWait(onLine("\u5F00\u59CB\u6E38\u620F"));
        openForm("\u8F93\u5165\u5E10\u53F7");
        type("\u6635\u79F0", name);
        type("\u5BC6\u7801", "1234");
        command("\u786E\u5B9A");
        Check onMap = new Check() { public boolean ok() {
            return screen() instanceof MapScene && ((MapScene) screen()).mapReady && AppState.stage == 1 && hero().items.size() > 0 && hero().getPosition()[0] > 0; } };
        // The login and the map's loading take longest when the machine is busy.
        if (!waitFor(onMap) && !waitFor(onMap)) assertWait(onMap);
        return (MapScene) screen();
    }

    static void assertWait(Check check) throws Exception {
        if (!waitFor(check)) throw new AssertionError("timed out on " + screen() + (screen() instanceof MessageScene ? " " + get(screen(), "text") : ""));
    }

    static int field(Object o, String name) throws Exception {
        Object v = get(o, name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Integer) v).intValue();
    }

    // Left soft slides in the map's menu bar; left/right pick the slot, down the line, fire opens it.
    static void menu(final int slot, final int line) throws Exception {
        final MapScene map = (MapScene) SanJie.game.findScreenById(3);
        waitFor(new Check() { public boolean ok() throws Exception { return screen() == map && field(map, "menuState") == 0; } });
        // A press no frame saw (a busy machine) leaves the bar shut: press again.
        for (int i = 0; i < 3 && field(map, "menuState") == 0; i++) {
            leftSoft();
            Thread.sleep(300);
        }
        assertWait(new Check() { public boolean ok() throws Exception { return field(map, "menuState") == 3 && field(map, "dialogOpen") == 1; } });
        moveTo(RIGHT, new Check() { public boolean ok() throws Exception { return field(map, "selectedMenu") == slot; } });
        moveTo(DOWN, new Check() { public boolean ok() throws Exception { return field(map, "selectedLine") == line; } });
        until(FIRE, new Check() { public boolean ok() throws Exception { return field(map, "dialogOpen") == 0; } });
    }

    // Arrow presses until the check holds. A press held into a list's repeat on a busy machine
    // moves two lines, so the cursor may go round the list once more.
    static void moveTo(int arrow, Check there) throws Exception {
        for (int i = 0; i < 12 && !there.ok(); i++) press(arrow);
        if (!there.ok()) throw new AssertionError("not there after key " + arrow + " on " + screen());
    }

    static Check onLine(final String line) {
        return new Check() { public boolean ok() { return line.equals(menuLine()); } };
    }

    // Down to the menu line, then fire for the form it opens.
    static void openForm(String line) throws Exception {
        moveTo(DOWN, onLine(line));
        until(FIRE, FORM);
    }

    // A private field the screens give no reader for (menu state, texts, row colours), declared
    // in the object's class or one it extends.
    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError(name);
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
