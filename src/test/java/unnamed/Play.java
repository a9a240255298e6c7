package unnamed;

import static unnamed.Game.*;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Form;

/** Steps the item and trade tests share: login, walking, and reading what a screen shows. */
final class Play {
    static MainCanvas area() {
        return game.program.SanJie.game;
    }

    static HeroSprite hero() {
        return ((Screen) area().findScreenById(3)).getPreferences();
    }

    static ComponentPanel panel() {
        return (ComponentPanel) screen();
    }

    // LoginTest's steps: the area choice, then the account form, to the map.
    static void login(String name) throws Exception {
        start();
        waitFor(new Check() { public boolean ok() { return "\u5FEB\u901F\u5F00\u59CB".equals(selected()); } });
        choose("\u9009\u62E9\u5206\u533A");
        go(FIRE, new Check() { public boolean ok() { return shown() instanceof Form; } });
        command("\u786E\u5B9A");
        waitFor(new Check() { public boolean ok() { return "\u5F00\u59CB\u6E38\u620F".equals(selected()); } });
        choose("\u8F93\u5165\u5E10\u53F7");
        go(FIRE, new Check() { public boolean ok() { return shown() instanceof Form; } });
        type("\u6635\u79F0", name);
        type("\u5BC6\u7801", "1234");
        command("\u786E\u5B9A");
        Check onMap = new Check() { public boolean ok() { return screen() instanceof MapScene && AppState.stage == 1 && hero().items.size() > 0; } };
        // The login and the map's loading take longest when the machine is busy.
        if (!waitFor(onMap) && !waitFor(onMap) && !waitFor(onMap)) {
            throw new AssertionError("not on the map: " + screen() + " " + (screen() instanceof MessageScene ? field(screen(), "text") : ""));
        }
    }

    // Moves the active list's cursor down to the line; a held key may move it more than once.
    static void choose(String line) throws Exception {
        for (int i = 0; i < 12 && !line.equals(selected()); i++) {
            final Object before = field(panel().activeChild, "cur");
            press(DOWN);
            waitFor(new Check() { public boolean ok() throws Exception { return !field(panel().activeChild, "cur").equals(before); } });
        }
        if (!line.equals(selected())) throw new AssertionError("no line " + line + " in " + lines());
    }

    // One cell (or a turn, against a wall), then the step's end.
    static void step(int direction) throws Exception {
        press(direction);
        waitFor(new Check() { public boolean ok() { return !hero().path.busy; } });
    }

    // Through the village's open row 3: there to the column, then along it to the row.
    static void walkTo(int col, int row) throws Exception {
        for (int i = 0; i < 30 && hero().getPosition()[1] != 3; i++) step(hero().getPosition()[1] < 3 ? DOWN : UP);
        for (int i = 0; i < 30 && hero().getPosition()[0] != col; i++) step(hero().getPosition()[0] < col ? RIGHT : LEFT);
        for (int i = 0; i < 30 && hero().getPosition()[1] != row; i++) step(hero().getPosition()[1] < row ? DOWN : UP);
        if (hero().getPosition()[0] != col || hero().getPosition()[1] != row) throw new AssertionError("stuck");
    }

    // Talks to the NPC above (col, row): its echo first, closed with fire, then its screen.
    static void talkUp(int col, int row, final Class screenClass) throws Exception {
        walkTo(col, row);
        step(UP);
        go(FIRE, new Check() { public boolean ok() { return screen() instanceof Dialog; } });
        go(FIRE, new Check() { public boolean ok() { return screenClass.isInstance(screen()); } });
    }

    // The map menu's first column: 状态, 行囊, 好友, 设置.
    static void mapMenu(int line) throws Exception {
        mapMenu(0, line);
    }

    // The map menu: the left soft key, the column, the line, fire.
    static void mapMenu(int column, final int line) throws Exception {
        final MapScene map = (MapScene) area().findScreenById(3);
        waitFor(new Check() { public boolean ok() throws Exception { return screen() == map && field(map, "menuState").equals(0); } });
        leftSoft();
        // The bar opens its current column by itself once it has slid in.
        waitFor(new Check() { public boolean ok() throws Exception { return field(map, "dialogOpen").equals(true); } });
        for (int i = 0; i < 8 && !field(map, "selectedMenu").equals(column); i++) press(RIGHT);
        for (int i = 0; i < 8 && !field(map, "selectedLine").equals(line); i++) press(DOWN);
        press(FIRE);
        waitFor(new Check() { public boolean ok() { return screen() != map; } });
    }

    // The active list's line under the cursor; null on a line that cannot be chosen.
    static String selected() {
        Panel p = panel().activeChild;
        return p instanceof ItemList && ((ItemList) p).getSelectedId() >= 0 ? ((ItemList) p).getSelectedValue() : null;
    }

    static Object field(Object o, String name) throws Exception {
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

    // The texts of the screen's visible boxes, joined by "|".
    static String text() throws Exception {
        if (!(screen() instanceof ComponentPanel)) return "";
        ComponentPanel p = panel();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < p.children2.size; i++) {
            Panel child = (Panel) p.children2.get(i);
            if (child instanceof PagedText && child.visible) b.append(b.length() == 0 ? "" : "|").append(field(child, "text"));
        }
        return b.toString();
    }

    static Check shows(final String part) {
        return new Check() { public boolean ok() throws Exception { return text().indexOf(part) >= 0; } };
    }

    static Check lists(final String start) {
        return new Check() { public boolean ok() throws Exception { return lines().startsWith(start); } };
    }

    static final int BACK = -1000;

    // A key (a game action or BACK), then what it leads to; a key the frame loop missed is
    // pressed once more.
    static void go(int key, Check check) throws Exception {
        for (int i = 0; i < 2; i++) {
            pressCode(key == BACK ? AppState.errorCode2 : area().getKeyCode(key));
            if (waitFor(check)) return;
        }
        throw new AssertionError("stays at " + screen() + " " + text() + " " + lines());
    }

    // The lines of the active list, in order.
    static String lines() throws Exception {
        if (!(screen() instanceof ComponentPanel) || !(panel().activeChild instanceof ItemList)) return "";
        ItemList list = (ItemList) panel().activeChild;
        ObjectList keys = (ObjectList) field(list, "keys");
        Hashtable items = (Hashtable) field(list, "items");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < keys.size; i++) b.append(i == 0 ? "" : "|").append(field(items.get(keys.get(i)), "text"));
        return b.toString();
    }

    /** A second player without a screen: the client's own socket, builders and reply table. */
    static final class RawClient extends Thread {
        final PacketSocket socket = new PacketSocket("socket://127.0.0.1:" + server.getPort());
        final LinkedBlockingQueue<PropertyTable> replies = new LinkedBlockingQueue<PropertyTable>();

        RawClient(String name) throws Exception {
            socket.connect();
            setDaemon(true);
            start();
            send(PacketBuilder.buildLoginWithToken(name, "1234", 0, null, null));
            next(3007);
        }

        public void run() {
            try {
                while (true) replies.add(new PropertyTable(socket.receive()));
            } catch (Exception closed) {
            }
        }

        void send(byte[] packet) throws Exception {
            socket.send(packet, packet.length);
        }

        // The next packet of this number; others before it are dropped.
        PropertyTable next(int msg) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                PropertyTable p = replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (p != null && p.getIntOrZero(1) == msg) return p;
            }
            throw new AssertionError("no " + msg);
        }
    }
}
