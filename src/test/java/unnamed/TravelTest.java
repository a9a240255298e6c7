/*
 * Moves the hero from map to map in the running client. It checks where the hero lands, the 4600
 * each arrival sends to GameServer, and which map requests (706 and 700) go out. The tests run in
 * name order on one session: d fills the map cache that d and f then read, and g leaves the client
 * at LoginScreen2, from which h logs back in.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.OnMap.*;

import game.program.SanJie;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.MapData;

// Going from map to map: bundled maps, the server's 552, downloaded maps and their cache.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TravelTest {

    // Waits until the hero stands on that cell of that sub-map, loaded and with the keys.
    static void on(final int sub, final int col, final int row) throws Exception {
        boolean there = waitFor(new Check() { public boolean ok() {
            // All of these must hold at once: stage 1, map ready, the given sub-map and cell, and
            // the map scene on top.
            return AppState.stage == 1 && map.mapReady && map.getChat().subId == sub && cell()[0] == col && cell()[1] == row && screen() == map;
        } });
        assertTrue("on " + map.getChat().subId + " at " + cell()[0] + "," + cell()[1] + ", stage " + AppState.stage + ", " + screen(), there);
    }

    static boolean told(final int sub) throws Exception {
        // GameServer takes field 30 of a 4600 as the sub-map the player entered.
        return waitFor(new Check() { public boolean ok() { return heard(4600) != null && heard(4600).getIntOrZero(30) == sub; } });
    }

    @Test
    public void a_transferLoadsABundledMapAtItsStart() throws Exception {
        enter("rover");
        goTo(10, 3);
        talk(UP);
        assertEquals("船夫:\n上船吧,送你去山谷。", said());
        next();
        // Sub-map 301 belongs to map 3 (301/100) and is entered at its start cell 2,5.
        on(301, 2, 5);
        assertEquals("山谷", map.getChat().name);
        assertTrue(told(301));
        // The valley's exit trigger: a transfer with a cell.
        step(LEFT);
        on(201, 11, 1);
        assertTrue(told(201));
    }

    @Test
    public void b_transportAsksTheServerWhose552ClosesTheScreenAndMovesThePlayer() throws Exception {
        goTo(11, 5);
        talk(UP);
        pick(1);
        // The request is 704 with the destination in field 30. GameServer answers with a 552 that
        // carries the map id, the sub-map and its start cell.
        assertTrue(waitHeard(704));
        assertEquals(301, heard(704).getIntOrZero(30));
        on(301, 2, 5);
        step(LEFT);
        on(201, 11, 1);
    }

    @Test
    public void c_transListOffersTheServersDestinations() throws Exception {
        server.heard.clear();
        goTo(11, 5);
        talk(UP);
        pick(3);
        // The list request is a 552 with the current sub-map 201. GameServer answers it as a 553
        // listing every other known sub-map.
        assertTrue(waitHeard(552));
        assertEquals(201, heard(552).getIntOrZero(30));
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return screen() instanceof TransportScreen && get(screen(), "destinations") != null; } }));
        final ItemList list = (ItemList) get(screen(), "destinations");
        // TravelTest's own `moveTo(int, int)` hides the statically imported one, so this call
        // names Game.
        Game.moveTo(DOWN, new Check() { public boolean ok() { return list.getSelectedId() == 301; } });
        assertEquals("山谷", list.getSelectedValue());
        // FIRE on 山谷 makes the client ask with a 704.
        pressUntil(FIRE, new Check() { public boolean ok() { return heard(704) != null; } });
        on(301, 2, 5);
        step(LEFT);
        on(201, 11, 1);
    }

    @Test
    public void d_aDownloadedMapIsFetchedOnceThenTakenFromTheCache() throws Exception {
        server.heard.clear();
        goTo(2, 10);
        step(LEFT);
        on(1001, 2, 1);
        assertEquals("荒原", map.getChat().name);
        // Map 10 is new to the client, so its size (706) and then its data (700) are asked for,
        // and the data is kept in a cache slot.
        assertEquals(10, heard(706).getIntOrZero(79));
        assertEquals(10, heard(700).getIntOrZero(79));
        assertNotNull(map.getDatabase().findSceneSlot(10));
        assertTrue(told(1001));
        step(LEFT);
        on(201, 2, 10);
        server.heard.clear();
        step(LEFT);
        on(1001, 2, 1);
        // The second visit takes map 10 from the cache, so neither request is sent.
        assertNull(heard(706));
        assertNull(heard(700));
        assertTrue(told(1001));
    }

    @Test
    public void e_map1IsDownloadedToo() throws Exception {
        step(LEFT);
        on(201, 2, 10);
        walk(RIGHT, 3);
        step(RIGHT);
        // Sub-map 101 belongs to map 1. GameServer serves map 1's data as well as maps from 10 up.
        on(101, 3, 5);
        assertEquals("轮回台", map.getChat().name);
        step(DOWN);
        on(201, 6, 5);
    }

    @Test
    public void f_aNewerVersionOnTheServerIsDownloadedAgain() throws Exception {
        // What LoginScreen2 does with 3007's fields 215/216 (the cached maps' current versions).
        map.getDatabase().setPendingValue(10, 2);
        server.heard.clear();
        goTo(2, 10);
        step(LEFT);
        on(1001, 2, 1);
        assertNull("the size is known, so it is not asked", heard(706));
        assertEquals(10, heard(700).getIntOrZero(79));
        // Slot field 2 now holds the pending value 2.
        assertEquals(2, map.getDatabase().findSceneSlot(10)[2]);
    }

    /**
     * Builds a 552 shaped like GameServer's answer to 704: map id, sub-map, and cell 2,2.
     */
    static void moveTo(int mapId, int sub) {
        PacketWriter move = new PacketWriter();
        move.writeShort(1, 552);
        move.writeInt(79, mapId);
        move.writeInt(30, sub);
        move.writeInt(86, 2);
        move.writeInt(87, 2);
        inject(move);
    }

    static boolean asked(final int msg, final int mapId) throws Exception {
        // Waits for a recorded request `msg` whose field 79 is this map id.
        return waitFor(new Check() { public boolean ok() { return heard(msg) != null && heard(msg).getIntOrZero(79) == mapId; } });
    }

    @Test
    public void g_backDuringADownloadGivesUpTheMap() throws Exception {
        // The stand-in has no map 11: it answers 706 but never 700.
        moveTo(11, 1101);
        assertTrue(waitScreen(MapDownloadScreen.class));
        assertTrue(asked(700, 11));
        // Back (-2) gives up while waiting. The error message shows, and the store holds no last
        // column (-1).
        pressUntil(-2, new Check() { public boolean ok() { return screen() instanceof MessageScene; } });
        assertEquals("找不到指定地图。", text("dialog"));
        assertEquals(-1, map.getRoster().getInt("RmsLastCol"));
        pressUntil(FIRE, new Check() { public boolean ok() { return screen() instanceof LoginScreen2; } });
    }

    @Test
    public void h_aReplyForAnotherMapShowsTheError() throws Exception {
        assertTrue(waitFor(new Check() { public boolean ok() { return menuLine() != null; } }));
        // 开始游戏 logs back in from LoginScreen2, and `on` checks the hero arrives on 1001 at 2,1.
        choose("开始游戏", new Check() { public boolean ok() { return screen() instanceof MapScene; } });
        map = (MapScene) screen();
        on(1001, 2, 1);
        server.heard.clear();
        moveTo(11, 1101);
        assertTrue(asked(700, 11));
        // While map 11 is still being asked for, a 701 carrying map 10's data is handed to the
        // client.
        PacketWriter reply = new PacketWriter();
        reply.writeShort(1, 701);
        reply.writeInt(79, 10);
        reply.writeBytes(80, MapData.blob(10));
        inject(reply);
        assertTrue(waitScreen(Dialog.class));
        assertEquals("本地图暂未开放,敬请期待.", text("page"));
        // The mismatch ends in the not-open dialog, and no screen with id 6 is opened.
        assertNull(SanJie.game.findScreenById(6));
    }
}
