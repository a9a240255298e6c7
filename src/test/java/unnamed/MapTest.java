/*
 * Each test continues from the screen and cell the previous one left, so the cells asserted at the
 * end of one test are the start of the next. Private map fields such as talkOpen, dialogOpen,
 * selectedMenu and popup are read by reflection. openMenuAction is called reflectively to reach
 * menu lines directly. Packets the game writes are checked through server.heard and heard, and
 * inject feeds a packet to the client.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.OnMap.*;

import game.program.SanJie;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One player's session on the start map, in order: entering, walking, the menus, a level-up,
// leaving and coming back.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    @Test
    public void a_enteringPutsTheHeroOnTheMapStartAndTellsTheServer() throws Exception {
        enter("tester");
        assertCell(6, 5);
        // The start map's sub map id is 201.
        assertEquals(201, map.getChat().subId);
        assertTrue(AppState.infoBar.width > 0);
        // The client reports the sub map to the server in packet 4600, field 30.
        assertTrue(waitFor(new Check() { public boolean ok() { return heard(4600).getIntOrZero(30) == 201; } }));
    }

    @Test
    public void b_walkingStepsOneCellWithTheCameraAndWallsBlock() throws Exception {
        MovingSprite hero = map.getPreferences();
        MovingSprite elder = map.getBoard().cellGrid.findByName("村长");
        int heroX = hero.getX(), elderX = elder.getX();
        step(RIGHT);
        assertCell(7, 5);
        // The camera follows: the hero keeps its screen x while the elder moves 24 pixels left,
        // one cell.
        assertEquals(heroX, hero.getX());
        assertEquals(elderX - 24, elder.getX());
        // The pond (8,6) has no floor: it blocks without a prompt.
        step(DOWN);
        step(RIGHT);
        assertCell(7, 6);
        step(UP);
        // Back up to (7,5), then three steps right reach (10,5).
        walk(RIGHT, 3);
        assertCell(10, 5);
        // A wall (flag 0) blocks; nothing stands behind it to talk to.
        step(DOWN);
        assertCell(10, 5);
        assertEquals(Boolean.FALSE, get(map, "talkOpen"));
    }

    @Test
    public void c_bumpingIntoAnNpcShowsTheTalkPrompt() throws Exception {
        step(RIGHT);
        step(UP); // the carter stands on (11,4)
        assertCell(11, 5);
        assertEquals(Boolean.TRUE, get(map, "talkOpen"));
        assertNotNull(get(map, "talkRect"));
        assertEquals("驿夫", map.currentNpc.getName());
        // Walking away closes it.
        step(DOWN);
        assertEquals(Boolean.FALSE, get(map, "talkOpen"));
    }

    static final Check MENU = new Check() { public boolean ok() throws Exception { return Boolean.TRUE.equals(get(map, "dialogOpen")); } };
    /**
     * Also passes when the map is still on top but in chat.
     */
    static final Check OFF_MAP = new Check() { public boolean ok() { return screen() != map || map.inChat; } };
    static final Check ON_MAP = new Check() { public boolean ok() { return screen() == map; } };

    @Test
    public void d_fireWithNothingInFrontOpensTheMenuAndItsMapLineShowsWhereThePlayerIs() throws Exception {
        // Facing the wall (11,6), with nothing behind it.
        pressUntil(FIRE, MENU);
        moveTo(RIGHT, new Check() { public boolean ok() throws Exception { return Integer.valueOf(2).equals(get(map, "selectedMenu")); } });
        press(DOWN);
        assertEquals("2/1", get(map, "selectedMenu") + "/" + get(map, "selectedLine"));
        pressUntil(FIRE, OFF_MAP);
        assertTrue(screen() instanceof NpcShopScreen);
        String text = text("info");
        // The info text must name the area and the hero's cell, 11,5.
        assertTrue(text, text.indexOf("新手村") >= 0 && text.indexOf("11,5") >= 0);
        pressUntil(-2, ON_MAP);
    }

    @Test
    public void e_everyMenuLineOpensItsScreen() throws Exception {
        // Each row holds the menu, the line, the expected screen class and the screen id to look
        // it up by.
        Object[][] lines = {
            {0, 0, CardScreen.class, 200}, {0, 1, BagScene.class, 100}, {0, 2, CardScreen.class, 800}, {0, 3, ToggleScreen.class, 600},
            {1, 0, PlayerScreen.class, 201},
            {2, 0, PlayerScreen.class, 300}, {2, 1, NpcShopScreen.class, 7}, {2, 2, PlayerScreen.class, 301},
            {3, 1, MenuScreen.class, 501}, {3, 2, MenuScreen.class, 303}, {3, 3, MenuScreen.class, 304},
            {4, 0, Dialog.class, 2}, {4, 1, Dialog.class, 2}, {4, 2, ExitMenuScene.class, 206}};
        Method open = MapScene.class.getDeclaredMethod("openMenuAction", int.class, int.class);
        open.setAccessible(true);
        for (int i = 0; i < lines.length; i++) {
            final Object[] l = lines[i];
            String what = l[0] + "/" + l[1];
            synchronized (SanJie.game.screens) {
                open.invoke(map, l[0], l[1]);
            }
            // Screens that wait for a reply put a wait box on top of themselves.
            Widget opened = SanJie.game.findScreenById((Integer) l[3]);
            assertTrue(what + " " + opened, opened != null && opened.getClass() == l[2]);
            if (l[2] == Dialog.class) assertSame(l[1].equals(0) ? GameResources.helpText : GameResources.aboutText, get(opened, "text"));
            // Closing is each screen's own job; here they are only taken off again.
            while (screen() != map) SanJie.game.removeScreen(screen(), true);
            SanJie.getDisplay().setCurrent(SanJie.game);
        }
    }

    @Test
    public void g_aLevelUpWaitsForTheMapAndShowsItsGains() throws Exception {
        HeroSprite hero = map.getPreferences();
        int maxHp = hero.getMaxHp();
        Method open = MapScene.class.getDeclaredMethod("openMenuAction", int.class, int.class);
        open.setAccessible(true);
        // Opens the about dialog, so the level-up arrives while a dialog is on top.
        open.invoke(map, 4, 1);
        PacketWriter up = new PacketWriter();
        up.writeShort(1, 1004);
        // Pairs of field and value: only max hp (+20) and power (+3) differ from the hero's stats,
        // so the popup lists just those two gains.
        int[] fields = {7, 2, 16, maxHp + 20, 17, hero.getMaxMp(), 13, hero.getPower() + 3, 14, hero.getDefense(), 15, hero.getWisdom(), 22, 200};
        for (int i = 0; i < fields.length; i += 2) up.writeInt(fields[i], fields[i + 1]);
        inject(up);
        Thread.sleep(300);
        // While the dialog is up, no popup is made.
        assertNull("not under the about box", get(map, "popup"));
        pressUntil(-2, ON_MAP);
        // The popup is made first and given its text after; the stats are written last.
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return get(map, "popup") != null && get(get(map, "popup"), "text") != null && get(map, "statChanges") == null; } }));
        assertEquals("等级提高1级!\n最大气血 +20\n力量 +3\n", get(get(map, "popup"), "text"));
        assertEquals(2, hero.getLevel());
        // Hp is raised to the new maximum.
        assertEquals(maxHp + 20, hero.getHp());
        pressUntil(FIRE, new Check() { public boolean ok() throws Exception { return get(map, "popup") == null; } });
    }

    static final Check EXIT_MENU = new Check() { public boolean ok() { return screen() instanceof ExitMenuScene; } };

    @Test
    public void h_theExitMenuGoesBackOrLogsOutWritingTheLogoutFirst() throws Exception {
        pressUntil(-2, EXIT_MENU);
        assertEquals("返回游戏", menuLine());
        pressUntil(FIRE, ON_MAP);
        // One step left from (11,5) leaves the hero on (10,5), where the next session starts.
        step(LEFT);
        assertCell(10, 5);
        pressUntil(-2, EXIT_MENU);
        choose("重新登录", new Check() { public boolean ok() { return screen() instanceof LoginScreen2; } });
        // Logout is packet 2.
        assertTrue("logout written", waitHeard(2));
        RmsStore store = ((Screen) screen()).getRoster();
        // The stored map id, column and row are read back from the store.
        assertEquals(201, store.getInt("RmsLastMapID"));
        assertEquals("11,6", store.getInt("RmsLastCol") + "," + store.getInt("RmsLastMapRow"));
    }

    @Test
    public void i_comingBackStartsOnTheSavedCell() throws Exception {
        assertTrue(waitFor(new Check() { public boolean ok() { return menuLine() != null; } }));
        choose("开始游戏", new Check() { public boolean ok() { return screen() instanceof MapScene; } });
        assertTrue(waitFor(new Check() { public boolean ok() { return AppState.stage == 1 && ((MapScene) screen()).mapReady; } }));
        map = (MapScene) screen();
        assertCell(10, 5);
    }

    @Test
    public void j_quitWritesTheLogoutAndEndsTheGame() throws Exception {
        // Only a logout heard after this count passes the choice's check.
        final int before = server.heard.size();
        pressUntil(-2, EXIT_MENU);
        choose("退出游戏", new Check() { public boolean ok() { return server.heard.indexOf(heard(2)) >= before; } });
        // Quitting sets the game's private running field to false.
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return Boolean.FALSE.equals(get(SanJie.game, "running")); } }));
    }
}
