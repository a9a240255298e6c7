/*
 * Tests the public chat room and a room that a script opens, with dave in the client and erin as a
 * second player on a raw connection. The methods run in name order and share the map and erin, so
 * the draft typed in d is still there in f. The chat's messages, user list and menu state are
 * private, so they are read by reflection.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.Peer.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.program.SanJie;

// 公聊 and a script's chat room, with another player in the public room.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * Set by login in a and used by every later method.
     */
    static MapScene map;
    static Peer erin;

    /**
     * The lines shown in the room currently open, own lines included.
     */
    static Vector lines() throws Exception {
        return (Vector) get(map.chatCurrent, "messages");
    }

    static Vector users() throws Exception {
        return (Vector) get(map.chatCurrent, "userList");
    }

    /**
     * Polled while arrow keys move the room's menu, so the next key is only pressed after this one
     * has taken effect.
     */
    static Check menuAt(final int index) {
        return new Check() { public boolean ok() throws Exception { return field(map.chatCurrent, "menuIndex") == index; } };
    }

    /**
     * A bare request: the message id is written as a short under field 1 and the text under the
     * given field, as the server's chat packets expect.
     */
    static byte[] request(int msg, int field, String text) {
        PacketWriter w = new PacketWriter();
        w.writeShort(1, msg);
        w.writeUtf8String(field, text);
        return w.toByteArray();
    }

    @Test
    public void a_publicChatJoinsTheRoomAndListsItsUsers() throws Exception {
        start();
        erin = new Peer("erin");
        // erin joins the room before dave does, so erin heads dave's user list and the count is 2.
        erin.send(request(2000, 153, "public"));
        map = login("dave");
        menu(3, 0);
        assertWait(new Check() { public boolean ok() throws Exception { return map.inChat && users().size() == 2; } });
        assertSame(map.publicChat, map.chatCurrent);
        assertEquals("erin", users().elementAt(0));
        assertEquals(2, map.chatCurrent.userCount);
    }

    @Test
    public void b_speakingSendsTheLineAndEchoesItButNotABlankOne() throws Exception {
        until(FIRE, FORM);
        // Two spaces count as blank, so nothing is sent for them; the assertion on a second 2006
        // below proves it.
        type("\u804A\u5929", "  ");
        command("\u786E\u5B9A");
        skipped();
        until(FIRE, FORM);
        type("\u804A\u5929", "hello all");
        command("\u786E\u5B9A");
        skipped();
        PropertyTable line = erin.await(2006);
        assertEquals("dave:hello all", line.getString(154));
        assertNull("the blank line was not sent", erin.await(2006));
        assertEquals("dave:hello all", lines().lastElement());
    }

    @Test
    public void c_anotherPlayersLineShowsInTheRoom() throws Exception {
        erin.send(request(2009, 154, "hi dave"));
        assertWait(new Check() { public boolean ok() throws Exception { return "erin:hi dave".equals(lines().lastElement()); } });
    }

    @Test
    public void d_theDraftIsKeptOverAPause() throws Exception {
        until(FIRE, FORM);
        type("\u804A\u5929", "half a line");
        // After the resume the game canvas is shown again and the room is still open.
        pauseAndResume();
        assertSame(SanJie.game, shown());
        assertTrue(map.inChat);
        until(FIRE, FORM);
        assertEquals("half a line", typed("\u804A\u5929"));
        command("\u8FD4\u56DE");
        skipped();
    }

    @Test
    public void e_leavingTellsTheRoomAndLetsTheMapGoOn() throws Exception {
        until(RIGHT, menuAt(1));
        until(RIGHT, menuAt(2));
        until(FIRE, new Check() { public boolean ok() { return !map.inChat; } });
        PacketWriter w = new PacketWriter();
        w.writeShort(1, 2007);
        w.writeShort(158, 1);
        erin.send(w.toByteArray());
        // A names list of length 1 after the leave shows that only erin is left in the room.
        assertEquals(1, erin.await(2008).getStringArray(23).length);
        // An empty frameTimer means the chat command queued for the map has completed.
        assertEquals("the queued chat command is done", 0, SanJie.game.frameTimer.size());
    }

    static Check at(final int col, final int row) {
        return new Check() { public boolean ok() { int[] p = map.getPreferences().getPosition(); return p[0] == col && p[1] == row; } };
    }

    @Test
    public void f_aScriptsChatOpensItsOwnRoomWithTheDraftAndGoesOnWhenLeft() throws Exception {
        // The storyteller at (2,6) runs "echo 茶馆里正热闹。;chat 茶馆,teahouse;echo 听得如何?".
        for (int col = 5; col >= 2; col--) until(LEFT, at(col, 5));
        // Pressing down at (2,5) only turns the hero to face the storyteller, so the position is
        // left unchanged.
        until(DOWN, new Check() { public boolean ok() { return map.getPreferences().path.direction == 1; } });
        until(FIRE, new Check() { public boolean ok() { return screen() instanceof Dialog; } });
        until(FIRE, new Check() { public boolean ok() { return map.inChat && map.chatCurrent != map.publicChat; } });
        assertEquals("teahouse", get(map.chatCurrent, "title"));
        // The server heard the join to the script's own room under field 153.
        assertWait(new Check() { public boolean ok() { return "teahouse".equals(OnMap.heard(2000).getString(153)); } });
        until(FIRE, FORM);
        assertEquals("half a line", typed("\u804A\u5929"));
        command("\u8FD4\u56DE");
        skipped();
        // Left is pressed until the leave entry is reached, as in e.
        until(LEFT, menuAt(2));
        until(FIRE, new Check() { public boolean ok() { return !map.inChat; } });
        assertNull("the room is dropped", map.chatCurrent);
        // The script goes on with the storyteller's last line, and is then done.
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof Dialog; } }));
        until(FIRE, new Check() { public boolean ok() { return screen() == map; } });
        assertEquals("the script is done", 0, SanJie.game.frameTimer.size());
        // A successful step up shows the map takes moves again after the script.
        until(UP, at(2, 4));
    }

    @Test
    public void g_starOpensThePublicRoomWhereAUserCanBeWrittenTo() throws Exception {
        until('*', new Check() { public boolean ok() { return map.inChat && map.chatCurrent == map.publicChat; } });
        until(RIGHT, menuAt(1));
        until(FIRE, new Check() { public boolean ok() throws Exception { return field(map.chatCurrent, "chatMode") == 0; } });
        until(RIGHT, new Check() { public boolean ok() throws Exception { return field(map.chatCurrent, "userMode") == 1; } });
        assertEquals("erin", users().elementAt(0));
        until(FIRE, FORM);
        // PlayerScreen with flags 310 is the letter form addressed to the chosen user.
        assertTrue(screen() instanceof PlayerScreen && ((PlayerScreen) screen()).flags == 310);
        type("\u5185\u5BB9", "from the chat");
        command("\u786E\u5B9A");
        erin.assertLetter("dave", "from the chat");
        skipped();
        until(FIRE, new Check() { public boolean ok() { return screen() == map; } });
        assertTrue("the room stays open under it", map.inChat);
    }
}
