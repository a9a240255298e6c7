package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import game.program.SanJie;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Steps the fight tests share: log in, walk, and look into or step a fight. */
final class FightSteps {
    // The LoginTest steps: the one area, then the account form.
    static MapScene login(String name) throws Exception {
        start();
        pick("\u5FEB\u901F\u5F00\u59CB", "\u9009\u62E9\u5206\u533A");
        command("\u786E\u5B9A");
        pick("\u5F00\u59CB\u6E38\u620F", "\u8F93\u5165\u5E10\u53F7");
        type("\u6635\u79F0", name);
        type("\u5BC6\u7801", "1234");
        command("\u786E\u5B9A");
        waitFor(new Check() { public boolean ok() { return screen() instanceof MapScene && AppState.stage == 1 && hero().getPosition()[0] > 0; } });
        return (MapScene) screen();
    }

    // Waits for a menu by its first line, moves to the line wanted (a held key may repeat under
    // load), and waits for the form it opens.
    private static void pick(final String first, final String wanted) throws Exception {
        assertTrue(waitFor(new Check() { public boolean ok() { return first.equals(LoginTest.menuLine()) && shown() == SanJie.game; } }));
        for (int i = 0; i < 12 && !wanted.equals(LoginTest.menuLine()); i++) press(first.equals(LoginTest.menuLine()) ? DOWN : UP);
        press(FIRE);
        assertTrue(waitFor(new Check() { public boolean ok() { return shown() instanceof Form; } }));
    }

    static HeroSprite hero() {
        return SanJie.game.getStage();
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

    static Object get(Object o, String field) throws Exception {
        Field f = FightScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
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
