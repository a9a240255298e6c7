package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import game.program.SanJie;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Steps the fight tests share: walk, and look into or step a fight. */
final class FightSteps {
    // The fight a test steps: shown, or taken off the canvas.
    static FightScreen fight;

    static int phase() throws Exception {
        return (Integer) get(fight, "turnPhase");
    }

    // The round sent plays, and the player is choosing again.
    static void untilChoosing() throws Exception {
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return phase() > 0; } }));
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return phase() == 0 && fight.actionState == 0; } }));
    }

    // One cell: the key is held until the hero has left its cell.
    static void step(int action) throws Exception {
        final int col = hero().getPosition()[0], row = hero().getPosition()[1];
        int code = SanJie.game.getKeyCode(action);
        SanJie.game.keyPressed(code);
        waitFor(new Check() { public boolean ok() { return hero().getPosition()[0] != col || hero().getPosition()[1] != row; } });
        SanJie.game.keyReleased(code);
        // A talk begun before the step has ended would be dropped as walking away.
        waitFor(new Check() { public boolean ok() { return !hero().path.moved; } });
        Thread.sleep(100);
    }

    static void walk(int action, int cells) throws Exception {
        for (int i = 0; i < cells; i++) step(action);
    }

    static FightScreen fight() throws Exception {
        // the loader thread starts the first turn just before it marks the loading done
        waitFor(new Check() { public boolean ok() throws Exception {
            return screen() instanceof FightScreen && (Integer) get(screen(), "turnPhase") >= 0 && (Integer) get(screen(), "introStep") == 3; } });
        return (FightScreen) screen();
    }

    // Stand-in state read or scripted by reflection: its private random and a hero's bag.
    static void stubRandom(java.util.Random r) throws Exception {
        Field f = stub.GameServer.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(server, r);
    }

    static Object stubHero(String hero, String field) throws Exception {
        Field f = stub.GameServer.class.getDeclaredField("accounts");
        f.setAccessible(true);
        Object h = ((java.util.Map) f.get(server)).get(hero);
        Field v = h.getClass().getDeclaredField(field);
        v.setAccessible(true);
        return v.get(h);
    }

    static int stubCards(String hero, int id) throws Exception {
        Integer n = (Integer) ((java.util.Map) stubHero(hero, "bag")).get(id);
        return n == null ? 0 : n;
    }

    // A Random whose every roll is 0: escapes, chance rolls and the stand-in's drop all land.
    static java.util.Random zeros() {
        return new java.util.Random() {
            public int nextInt() { return 0; }
            public int nextInt(int bound) { return 0; }
        };
    }

    // The tip a screen shows (a panel's active text, the map's popup), or null.
    static PagedText tipOf(Object screen) throws Exception {
        Object child = screen instanceof ComponentPanel ? ((ComponentPanel) screen).activeChild : null;
        if (screen instanceof MapScene) {
            Field f = MapScene.class.getDeclaredField("popup");
            f.setAccessible(true);
            child = f.get(screen);
        }
        return child instanceof PagedText ? (PagedText) child : null;
    }

    static String text(PagedText tip) throws Exception {
        Field f = PagedText.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(tip);
    }

    // Waits for a tip and closes it: the first press may only finish revealing the text.
    static String closeTip() throws Exception {
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return tipOf(screen()) != null; } }));
        PagedText tip = tipOf(screen());
        for (int i = 0; i < 4 && tipOf(screen()) == tip; i++) press(FIRE);
        return text(tip);
    }

    static void set(Object o, String field, Object value) throws Exception {
        Field f = FightScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object call(Object o, String method) throws Exception {
        Method m = FightScreen.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(o);
    }
}
