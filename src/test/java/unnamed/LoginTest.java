/*
 * Walks a first run of the game from the start screen to the map and back, with each test
 * continuing from the state the previous one left. It picks an area, rejects a blank account form,
 * logs in and checks the new hero's stats and items, then logs out and in again from the map.
 * Finally it reconnects while connected. The threads helper counts the client's live receive loops
 * and writers from every thread's stack, so a logout or reconnect can be shown to leave exactly
 * the expected number running.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import java.util.Map;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The steps build on each other, as a first run of the game does.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @Test
    public void a_firstRunShowsTheMainMenu() throws Exception {
        assertTrue(start().isStarted());
        assertTrue(screen() instanceof LoginScreen2);
        assertTrue(waitFor(new Check() { public boolean ok() { return "\u5FEB\u901F\u5F00\u59CB".equals(menuLine()); } }));
    }

    @Test
    public void ab_quickStartWithoutAnAreaPromptsAndItsOkReturnsToTheMenu() throws Exception {
        // With no area saved, quick start shows a paged text first, and FIRE through it returns to
        // the menu.
        until(FIRE, new Check() { public boolean ok() { return ((ComponentPanel) screen()).activeChild instanceof PagedText; } });
        until(FIRE, new Check() { public boolean ok() { return "\u5FEB\u901F\u5F00\u59CB".equals(menuLine()); } });
    }

    @Test
    public void b_choosingTheAreaSavesItAndShowsTheLoggedInMenu() throws Exception {
        openForm("\u9009\u62E9\u5206\u533A");
        command("\u786E\u5B9A");
        // One area in the 3001 list is taken at once.
        assertTrue(waitFor(new Check() { public boolean ok() { return "\u5F00\u59CB\u6E38\u620F".equals(menuLine()); } }));
        assertEquals("127.0.0.1:" + server.getPort(), ((Screen) screen()).getRoster().getString("RmsAreaIP"));
    }

    @Test
    public void c_blankAccountFormIsRefused() throws Exception {
        openForm("\u8F93\u5165\u5E10\u53F7");
        // A whitespace-only name with an empty password must leave the form on screen.
        type("\u6635\u79F0", "  ");
        type("\u5BC6\u7801", "");
        command("\u786E\u5B9A");
        assertTrue("the form stays", shown() instanceof Form);
    }

    @Test
    public void d_accountFormLogsInToTheMap() throws Exception {
        // The form refused in the previous test is still shown, so its fields are typed into
        // directly.
        type("\u6635\u79F0", "tester");
        type("\u5BC6\u7801", "1234");
        command("\u786E\u5B9A");
        // Both conditions are waited for together: the map scene alone is not enough until the
        // stage has reached 1.
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof MapScene && AppState.stage == 1; } }));
        HeroSprite hero = ((Screen) screen()).getPreferences();
        assertEquals("tester", hero.playerName);
        // One field, one stat: the values the stand-in gives a new hero land where the map, the
        // fight and the status card read them.
        assertArrayEquals(new int[]{1, 0, 100, 500, 100, 100, 100, 50, 50, 12, 8, 10, 0},
                new int[]{hero.getLevel(), hero.getExp(), hero.getMaxExp(), hero.getGold(), hero.getEnergy(), hero.getHp(), hero.getMaxHp(),
                        hero.getMp(), hero.getMaxMp(), hero.getPower(), hero.getDefense(), hero.getWisdom(), hero.getCrime()});
        // Three items, the second of them a Card stacked twice.
        assertEquals(3, hero.items.size());
        assertEquals(2, ((Card) hero.items.elementAt(1)).count);
        assertEquals("tester", ((Screen) screen()).getRoster().getString("RmsUserName"));
    }

    @Test
    public void f_reloginFromTheMapLogsInAgainWithTheSavedAccount() throws Exception {
        // On the map the right soft key opens the exit menu.
        until(Peer.RIGHT_SOFT, new Check() { public boolean ok() { return screen() instanceof ExitMenuScene; } });
        moveTo(DOWN, onLine("\u91CD\u65B0\u767B\u5F55"));
        until(FIRE, new Check() { public boolean ok() { return screen() instanceof LoginScreen2 && "\u5F00\u59CB\u6E38\u620F".equals(menuLine()); } });
        // Logged out: the closed connection's receive loop and writer have ended.
        assertTrue(waitFor(threads(0, 0)));
        // With the account saved at the login menu, FIRE alone logs in again without the form.
        until(FIRE, new Check() { public boolean ok() { return screen() instanceof MapScene && AppState.stage == 1; } });
        assertEquals("tester", ((Screen) screen()).getPreferences().playerName);
    }

    @Test
    public void g_reconnectingWhileConnectedEndsTheOldReaderAndWriter() throws Exception {
        final SocketClient net = ((Screen) screen()).getNetwork();
        // The current writer thread is read by reflection so a new one can be told apart from it.
        final Object writer = get(net, "writerThread");
        assertTrue(net.isConnected());
        // Starting again while connected opens a new connection; the wait passes once a different
        // writer object is in place.
        net.startSending();
        // The new connection's loop has started its writer.
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return net.isConnected() && get(net, "writerThread") != writer; } }));
        // Exactly one reader and one writer means the old pair has ended.
        assertTrue(waitFor(threads(1, 1)));
    }

    // The client's receive loops and writers that are still running.
    static Check threads(final int readers, final int writers) {
        return new Check() { public boolean ok() {
            // A reader is any thread with a SocketClient.run frame on its stack; a writer is any
            // QueueWriterThread. After a logout both counts must reach 0, and after a reconnect
            // both must be 1.
            int r = 0, w = 0;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                if (t.getKey() instanceof SocketClient.QueueWriterThread) w++;
                for (StackTraceElement e : t.getValue()) if (e.getClassName().equals("unnamed.SocketClient") && e.getMethodName().equals("run")) r++;
            }
            return r == readers && w == writers;
        } };
    }
}
