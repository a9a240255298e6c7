/*
 * Puts the game, logged in as tester, and a Peer named friend on one sub map. friend and map carry
 * across the tests in name order. seen looks up the friend's entry in the board's cell grid, and
 * FRIEND_SEEN and FRIEND_GONE poll for it to appear or disappear. The tests cover seeing each
 * other, looking a player over, a busy reply to a trade request, leaving, and the mailbox notices.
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

// Two players on one stand-in: the game, and a second player made of the client's packet classes.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapPlayersTest {

    static Peer friend;

    static ListEntry seen(String name) {
        // Grid names carry the "thepasser" prefix; the result is null while the player is off the
        // board.
        return (ListEntry) map.getBoard().cellGrid.findByName("thepasser" + name);
    }

    static final Check FRIEND_SEEN = new Check() { public boolean ok() { return seen("friend") != null; } };
    static final Check FRIEND_GONE = new Check() { public boolean ok() { return seen("friend") == null; } };
    static final Check MAP_ON_TOP = new Check() { public boolean ok() { return screen() == map; } };

    @Test
    public void a_twoPlayersOnOneSubMapSeeEachOther() throws Exception {
        enter("tester");
        goTo(4, 5);
        friend = new Peer("friend");
        // Level 201 puts the friend on the same sub map as tester.
        friend.send(PacketBuilder.buildSetLevel(201));
        assertTrue(waitFor(FRIEND_SEEN));
        ListEntry entry = seen("friend");
        assertEquals("6,5", entry.getPosition()[0] + "," + entry.getPosition()[1]);
        assertEquals(1, entry.level);
        // The friend is told about tester in packet 404, with the name in field 4 and the sub map
        // in field 30.
        PropertyTable tester = friend.next(404);
        assertEquals("tester", tester.getString(4));
        assertEquals(201, tester.getIntOrZero(30));
    }

    @Test
    public void b_walkingUpToAPlayerOffersToLookThemOver() throws Exception {
        // From (4,5) one step right stands next to the friend at (6,5).
        step(RIGHT);
        assertEquals(Boolean.TRUE, get(map, "eventActive"));
        pressUntil(FIRE, new Check() { public boolean ok() { return screen() instanceof PlayerScreen; } });
        // flags 309 is the look-over screen; its request goes out as 452 with the friend's name in
        // field 4.
        assertEquals(309, screen().flags);
        assertTrue(waitHeard(452));
        assertEquals("friend", heard(452).getString(4));
        // The look-over reply (453) is on show; fire closes it.
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return screen() instanceof PlayerScreen && get(screen(), "infoNotice") != null; } }));
        pressUntil(FIRE, MAP_ON_TOP);
    }

    @Test
    public void e_aTradeRequestUnderADialogIsAnsweredBusyWithTheCell() throws Exception {
        goTo(5, 6);
        Method open = MapScene.class.getDeclaredMethod("openMenuAction", int.class, int.class);
        open.setAccessible(true);
        // Holds the lock on the game's screen list during the reflective call.
        synchronized (SanJie.game.screens) {
            open.invoke(map, 4, 1);
        }
        assertTrue(screen() instanceof Dialog);
        friend.send(PacketBuilder.buildSetNotice("friend", "tester", 6, 5));
        assertTrue(waitHeard(4010));
        // The busy reply 4010 carries 2 in field 177 and the cell (5,6) in fields 86 and 87.
        assertEquals("2,5,6", heard(4010).getIntOrZero(177) + "," + heard(4010).getIntOrZero(86) + "," + heard(4010).getIntOrZero(87));
        assertEquals("tester正忙,请稍后再试。", friend.next(4001).getString(178));
        // Key -2 is pressed until the map is back on top.
        pressUntil(-2, MAP_ON_TOP);
    }

    @Test
    public void f_aPlayerLeavingTheSubMapOrTheGameIsNoLongerShown() throws Exception {
        // Level 301 takes the friend to another sub map; 201 brings it back, and closing the
        // socket removes it again.
        friend.send(PacketBuilder.buildSetLevel(301));
        assertTrue(waitFor(FRIEND_GONE));
        friend.send(PacketBuilder.buildSetLevel(201));
        assertTrue(waitFor(FRIEND_SEEN));
        friend.close();
        assertTrue(waitFor(FRIEND_GONE));
    }

    @Test
    public void g_mailboxFlagsOpenOneNoticeEachInTurn() throws Exception {
        // With both flags set, the busy notice (1001) comes first, and full stays set until its
        // own 1002 notice.
        MessageQueue.getInstance().busy = true;
        MessageQueue.getInstance().full = true;
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof AlertScreen; } }));
        assertEquals(1001, screen().flags);
        assertTrue(MessageQueue.getInstance().full);
        pressUntil(FIRE, new Check() { public boolean ok() { return screen() instanceof AlertScreen && screen().flags == 1002; } });
        pressUntil(FIRE, MAP_ON_TOP);
        // The pause lets any further notice open before checking that the map stayed on top.
        Thread.sleep(300);
        assertSame(map, screen());
    }
}
