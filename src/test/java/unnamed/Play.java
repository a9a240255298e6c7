package unnamed;

import static unnamed.Game.*;

import java.util.Hashtable;

/** Steps the item and trade tests share: walking, and reading what a screen shows. */
final class Play {
    static MainCanvas area() {
        return game.program.SanJie.game;
    }

    static ComponentPanel panel() {
        return (ComponentPanel) screen();
    }

    // Moves the active list's cursor down to the line; a held key may move it more than once.
    static void choose(String line) throws Exception {
        for (int i = 0; i < 12 && !line.equals(selected()); i++) {
            final Object before = get(panel().activeChild, "cur");
            press(DOWN);
            waitFor(new Check() { public boolean ok() throws Exception { return !get(panel().activeChild, "cur").equals(before); } });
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

    // The map menu, then the wait for the screen its line opens.
    static void mapMenu(int column, int line) throws Exception {
        final MapScene map = (MapScene) area().findScreenById(3);
        menu(column, line);
        waitFor(new Check() { public boolean ok() { return screen() != map; } });
    }

    // The active list's line under the cursor; null on a line that cannot be chosen.
    static String selected() {
        Panel p = panel().activeChild;
        return p instanceof ItemList && ((ItemList) p).getSelectedId() >= 0 ? ((ItemList) p).getSelectedValue() : null;
    }

    // The texts of the screen's visible boxes, joined by "|".
    static String text() throws Exception {
        if (!(screen() instanceof ComponentPanel)) return "";
        ComponentPanel p = panel();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < p.children2.size; i++) {
            Panel child = (Panel) p.children2.get(i);
            if (child instanceof PagedText && child.visible) b.append(b.length() == 0 ? "" : "|").append(get(child, "text"));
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
            pressCode(key == BACK ? AppState.rightSoftKey : area().getKeyCode(key));
            if (waitFor(check)) return;
        }
        throw new AssertionError("stays at " + screen() + " " + text() + " " + lines());
    }

    // The lines of the active list, in order.
    static String lines() throws Exception {
        if (!(screen() instanceof ComponentPanel) || !(panel().activeChild instanceof ItemList)) return "";
        ItemList list = (ItemList) panel().activeChild;
        ObjectList keys = (ObjectList) get(list, "keys");
        Hashtable items = (Hashtable) get(list, "items");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < keys.size; i++) b.append(i == 0 ? "" : "|").append(get(items.get(keys.get(i)), "text"));
        return b.toString();
    }
}
