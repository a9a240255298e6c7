package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import game.program.SanJie;



/** Steps the map tests share: logging in to the map, keys, walking, NPC talk, what the stand-in heard. */
final class OnMap {
    static MapScene map;

    // A short press can fall between two frames (a slow first frame, a collection), so a press
    // whose effect does not show is made once more.
    static void pressUntil(int key, Check effect) throws Exception {
        int code = key == -1 ? AppState.leftSoftKey : key == -2 ? AppState.rightSoftKey : SanJie.game.getKeyCode(key);
        for (int i = 0; i < 3; i++) {
            // As Game.pressCode, without its pause after: the effect is waited for instead.
            SanJie.game.keyPressed(code);
            Thread.sleep(70);
            SanJie.game.keyReleased(code);
            if (waitFor(1500, effect)) return;
        }
        fail("no effect of key " + key);
    }

    // The line is reached with the down arrow and checked before it is chosen.
    static void choose(final String label, Check effect) throws Exception {
        moveTo(DOWN, onLine(label));
        assertEquals(label, menuLine());
        pressUntil(FIRE, effect);
    }

    static MapScene enter(String name) throws Exception {
        return map = login(name);
    }

    static boolean idle() {
        SpriteMotion path = map.getPreferences().path;
        return !path.moving && !path.busy;
    }

    // An arrow key held until the step starts (or for two frames when the way is blocked), then
    // the wait for the step to end.
    static void step(int key) throws Exception {
        waitFor(new Check() { public boolean ok() { return idle(); } });
        int code = SanJie.game.getKeyCode(key);
        SanJie.game.keyPressed(code);
        for (int i = 0; i < 15 && idle(); i++) Thread.sleep(10);
        SanJie.game.keyReleased(code);
        waitFor(new Check() { public boolean ok() { return idle(); } });
        // The step ends before the map hears of the arrival in the same frame: one more frame.
        final long tick = map.tickCount;
        waitFor(300, new Check() { public boolean ok() { return map.tickCount > tick; } });
    }

    static void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) step(key);
    }

    static int[] cell() {
        return map.getPreferences().getPosition();
    }

    static void assertCell(int col, int row) {
        assertEquals(col + "," + row, cell()[0] + "," + cell()[1]);
    }

    // The last request of this number the stand-in got from any client, or null.
    static PropertyTable heard(int msg) {
        for (int i = server.heard.size() - 1; i >= 0; i--)
            if (((PropertyTable) server.heard.get(i)).getIntOrZero(1) == msg) return (PropertyTable) server.heard.get(i);
        return null;
    }

    static boolean waitHeard(final int msg) throws Exception {
        return waitFor(new Check() { public boolean ok() { return heard(msg) != null; } });
    }

    static boolean waitScreen(final Class type) throws Exception {
        return waitFor(new Check() { public boolean ok() { return screen() != null && screen().getClass() == type; } });
    }

    // A packet as if the server had sent it.
    static void inject(PacketWriter packet) {
        SanJie.game.onMessage(packet.toByteArray());
    }

    // Puts the hero on a cell of this map the way a 552 does: a transfer queued on the canvas.
    static void goTo(final int col, final int row) throws Exception {
        CommandQueue queue = new CommandQueue(GameResources.nextId());
        queue.addText("transfer ,," + col + "," + row);
        SanJie.game.frameTimer.enqueue(queue);
        assertTrue(waitFor(new Check() { public boolean ok() { return cell()[0] == col && cell()[1] == row && SanJie.game.frameTimer.size() == 0; } }));
    }

    // Bumps into the NPC that way (the talk prompt), then fire starts its script.
    static void talk(int key) throws Exception {
        step(key);
        assertEquals(Boolean.TRUE, get(map, "talkOpen"));
        pressUntil(FIRE, new Check() { public boolean ok() { return SanJie.game.frameTimer.size() > 0 || screen() != map; } });
    }

    // The text of the PagedText the top screen keeps in that field; a screen is current before
    // its update has made and filled it, so this waits for the text.
    static String text(final String field) throws Exception {
        final String[] text = {null};
        waitFor(new Check() { public boolean ok() throws Exception { return (text[0] = (String) get(get(screen(), field), "text")) != null; } });
        return text[0];
    }

    // The text of the dialog the script shows next.
    static String said() throws Exception {
        assertTrue("a dialog, not " + screen(), waitFor(new Check() { public boolean ok() { return screen() instanceof Dialog; } }));
        return text("page");
    }

    // Fire until the dialog on top is gone (a long text has more than one page).
    static void next() throws Exception {
        said();
        final Widget dialog = screen();
        pressUntil(FIRE, new Check() { public boolean ok() { return screen() != dialog; } });
    }

    // Fire on the question, then the arrow down to option n and fire.
    static void pick(int n) throws Exception {
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return screen() instanceof Dialog && get(screen(), "choices") != null; } }));
        final Widget dialog = screen();
        final ItemList list = (ItemList) get(dialog, "choices");
        pressUntil(FIRE, new Check() { public boolean ok() throws Exception { return ((ComponentPanel) dialog).activeChild == list; } });
        moveTo(DOWN, new Check() { public boolean ok() { return list.getSelectedId() == n; } });
        assertEquals(n, list.getSelectedId());
        pressUntil(FIRE, new Check() { public boolean ok() { return screen() != dialog; } });
    }

    // The script is over: nothing queued, nothing on top of the map.
    static boolean done() throws Exception {
        return waitFor(new Check() { public boolean ok() { return SanJie.game.frameTimer.size() == 0 && screen() == map; } });
    }

    // Every echo until the script is over, each closed with fire.
    static String sayings() throws Exception {
        StringBuffer all = new StringBuffer();
        Check next = new Check() { public boolean ok() { return screen() instanceof Dialog || SanJie.game.frameTimer.size() == 0 && screen() == map; } };
        while (waitFor(next) && screen() instanceof Dialog) {
            all.append(said()).append('|');
            next();
        }
        return all.toString();
    }
}
