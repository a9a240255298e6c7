/*
 * Checks the settings screen (ToggleScreen 600) and its four switches for a hero whose crime has
 * been raised to 100, the PK limit GameServer sends in field 161. For each switch it checks the
 * switch's own screen, the toggle, the help pages, and what another player then sees through
 * GameServer. Test a sets the crime from a raw Peer named ivan, then logs the client in as ivan.
 * Test b reuses that session through the static fields, so the tests must run in name order.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.Peer.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 设置 (ToggleScreen 600) and its four switches, for a hero whose crime is at the limit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    /**
     * Set in test a and read again in test b.
     */
    static MapScene map;
    static Peer judy;

    static ItemList options() throws Exception {
        return (ItemList) get(screen(), "optionList");
    }

    static String prompt() throws Exception {
        return text(get(screen(), "dialog"));
    }

    /**
     * Presses DOWN one step at a time, waiting each time for the selected id to change, until the
     * option with this id is selected.
     */
    static void choose(final int id) throws Exception {
        while (options().getSelectedIdRaw() != id) {
            final int from = options().getSelectedIdRaw();
            until(DOWN, new Check() { public boolean ok() throws Exception { return options().getSelectedIdRaw() != from; } });
        }
        // FIRE is repeated until another screen is on top or the dialog field holds a new object,
        // that is, until the choice has been acted on.
        final Object top = screen(), before = get(top, "dialog");
        until(FIRE, new Check() { public boolean ok() throws Exception { return screen() != top || get(top, "dialog") != before; } });
    }

    /**
     * The flags value tells the ToggleScreen pages apart: 600 is the main list and 308, 702, 601
     * and 803 are the four switches.
     */
    static Check showing(final int flags) {
        return new Check() { public boolean ok() { return screen() instanceof ToggleScreen && ((ToggleScreen) screen()).flags == flags; } };
    }

    /**
     * Sends request `msg` with the name in `field` and with 86 and 87 set to 1, then waits on the
     * same Peer for the reply number.
     */
    static PropertyTable ask(Peer peer, int msg, int field, String name, int reply) throws Exception {
        PacketWriter w = new PacketWriter();
        w.writeShort(1, msg);
        w.writeUtf8String(field, name);
        w.writeByte(86, 1);
        w.writeByte(87, 1);
        peer.send(w.toByteArray());
        return peer.await(reply);
    }

    @Test
    public void a_eachSwitchShowsItsStateTogglesAndExplains() throws Exception {
        start();
        // Field 109 of a 1500 sets the stored crime directly, and 100 equals GameServer's PK
        // limit.
        Peer before = new Peer("ivan");
        PacketWriter crime = new PacketWriter();
        crime.writeShort(1, 1500);
        crime.writeShort(109, 100);
        before.send(crime.toByteArray());
        // GameServer handles one connection's requests in order, so once the 451 arrives the 1500
        // has been stored. Only then is the Peer closed.
        ask(before, 450, 4, "x", 451);
        before.close();
        judy = new Peer("judy");
        map = login("ivan");
        menu(0, 3);
        assertWait(showing(600));
        // id, its screen, the prompt's state before and after, the first words of its help
        Object[][] switches = {
            {1, 308, "\u5173\u95ED", "\u6253\u5F00", "\u8BF4\u660E\uFF1APK"},
            {2, 702, "\u201C\u63A5\u53D7\u201D", "\u201C\u62D2\u7EDD\u201D", "\u62D2\u7EDD\u4EA4\u6613"},
            {3, 601, "\u81EA\u52A8", "\u62D2\u7EDD", "\u8BF4\u660E\uFF1A\u8BBE\u5B9A"},
            {4, 803, "\u201C\u63A5\u53D7\u201D", "\u201C\u62D2\u7EDD\u201D", "\u60A8\u53EF\u4EE5"}};
        // For each switch the loop opens it, checks the state word, toggles with option 1, presses
        // FIRE past the result until the question is back, and checks the new state. It then reads
        // the help with option 2 and returns to 600 with option 3.
        for (int i = 0; i < 4; i++) {
            choose((Integer) switches[i][0]);
            assertWait(showing((Integer) switches[i][1]));
            assertTrue(prompt(), prompt().contains((String) switches[i][2]));
            choose(1);
            // Result messages do not end in "?" but the switch question does, so "?" tells which
            // of the two is shown.
            assertFalse("a result, then the screen again", prompt().endsWith("?"));
            until(FIRE, new Check() { public boolean ok() throws Exception { return prompt().endsWith("?"); } });
            assertTrue(prompt(), prompt().contains((String) switches[i][3]));
            choose(2);
            assertTrue(prompt(), prompt().startsWith((String) switches[i][4]));
            // Fire turns the help's pages, and on the last one closes it.
            for (int k = 0; k < 10 && !prompt().endsWith("?"); k++) press(FIRE);
            assertTrue(prompt().endsWith("?"));
            choose(3);
            assertWait(showing(600));
        }
        HeroSprite hero = map.getPreferences();
        // All four switches were toggled once: PK is now on, and trades, automatic chat and card
        // swaps are now off.
        assertTrue(hero.flag && !hero.acceptTrades && !hero.autoReceiveChat && !hero.acceptCardSwap);
        // What the stand-in now holds, as another player meets it.
        assertArrayEquals(new int[]{1}, ask(judy, 450, 4, "ivan", 451).getIntArray(125));
        // With ivan's trade switch at 0, GameServer refuses judy's 4000 with 177 set to 0.
        assertEquals(0, ask(judy, 4000, 176, "ivan", 4001).getIntOrZero(177));
        assertEquals("\u5BF9\u65B9\u4E0D\u63A5\u53D7\u4EA4\u6362\u540D\u7247\u3002", ask(judy, 4512, 202, "ivan", 4515).getString(200));
        // judy's own shout comes back to her as the awaited 2011. GameServer skips ivan, whose
        // group chat is 0, so no banner appears.
        ask(judy, 2010, 31, "anyone?", 2011);
        Thread.sleep(500);
        assertNull("no banner with group chat refused", map.floatingText);
    }

    @Test
    public void b_pkCannotBeTurnedOffAtTheCrimeLimit() throws Exception {
        // At crime 100 turning PK off is refused with the message. The flag stays on, and judy
        // still reads pk 1.
        choose(1);
        assertWait(showing(308));
        choose(1);
        assertEquals("\u60A8\u7684\u7F6A\u6076\u5EA6\u5DF2\u8D85\u8FC7100\uFF0C\u56E0\u6B64PK\u5F00\u5173\u65E0\u6CD5\u5173\u95ED\u3002", prompt());
        assertTrue(map.getPreferences().flag);
        assertArrayEquals("nothing was sent", new int[]{1}, ask(judy, 450, 4, "ivan", 451).getIntArray(125));
        // FIRE leaves the message for the switch question, and the right soft key backs out to the
        // map.
        until(FIRE, new Check() { public boolean ok() throws Exception { return prompt().endsWith("?"); } });
        until(RIGHT_SOFT, new Check() { public boolean ok() { return screen() == map; } });
    }
}
