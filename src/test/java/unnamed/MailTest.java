/*
 * Tests shouting, writing and reading letters, with a second player acting as a Peer socket that
 * waits for and sends packets. map and hank are static, so every later test reuses the session
 * that a_ logs in. ON_MAP compares the screen by identity with that saved map. notice reads the
 * text of the active child on the panel screen.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.Peer.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.program.SanJie;

// 喊话, 写信 and 收信 (MenuScreen 501, 304, 303), with another player writing back.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest {
    static MapScene map;
    static Peer hank;

    /**
     * Identity check, so only the map scene saved at login passes.
     */
    static final Check ON_MAP = new Check() { public boolean ok() { return screen() == map; } };

    static String notice() throws Exception {
        // Casts the screen to ComponentPanel, so it is only valid while a panel screen is on top.
        return text(((ComponentPanel) screen()).activeChild);
    }

    @Test
    public void a_anEmptyInboxSaysSo() throws Exception {
        start();
        hank = new Peer("hank");
        map = login("gina");
        menu(3, 2);
        // The check waits for the menu screen to have content, not just to appear.
        assertWait(new Check() { public boolean ok() { return screen() instanceof MenuScreen && ((MenuScreen) screen()).activeChild != null; } });
        assertEquals("\u4FE1\u7BB1\u91CC\u6CA1\u6709\u4FE1\u4EF6\u3002", notice());
        until(FIRE, ON_MAP);
    }

    @Test
    public void b_aShoutReachesEveryPlayersBanner() throws Exception {
        menu(3, 1);
        assertWait(FORM);
        // A single space counts as blank, so the form stays.
        type("\u5185\u5BB9", " ");
        command("\u786E\u5B9A");
        assertTrue("a blank shout keeps the form", FORM.ok());
        type("\u5185\u5BB9", "hello world");
        command("\u786E\u5B9A");
        // The other player gets packet 2011 with "sender:text" in field 203.
        assertEquals("gina:hello world", hank.await(2011).getString(203));
        // The sender sees the same text as the map's floating banner.
        assertWait(new Check() { public boolean ok() { return "gina:hello world".equals(map.floatingText); } });
        assertEquals("\u558A\u8BDD\u5DF2\u53D1\u51FA\u3002", notice());
        skipped();
        until(FIRE, ON_MAP);
    }

    @Test
    public void c_writingSendsALetterButNotWithoutARecipient() throws Exception {
        menu(3, 3);
        assertWait(FORM);
        type("\u5185\u5BB9", "dear hank");
        command("\u786E\u5B9A");
        // Content alone, with no recipient, is refused.
        assertTrue("no recipient keeps the form", FORM.ok());
        type("\u6536\u4EF6\u4EBA", "hank");
        command("\u786E\u5B9A");
        hank.assertLetter("gina", "dear hank");
        skipped();
        until(FIRE, ON_MAP);
    }

    @Test
    public void d_aLetterFromAnotherPlayerIsAnnouncedOnTheMap() throws Exception {
        hank.send(PacketBuilder.buildLetter("gina", "hi gina", 0, 0));
        assertWait(new Check() { public boolean ok() { return screen() instanceof AlertScreen; } });
        // flags 1000 marks the new-mail notice, and the queue now holds an unread letter.
        assertEquals(1000, ((AlertScreen) screen()).flags);
        assertTrue(MessageQueue.getInstance().hasPending());
        until(FIRE, ON_MAP);
    }

    @Test
    public void e_theInboxListsTheLetterAndReadingItMarksItRead() throws Exception {
        menu(3, 2);
        assertWait(new Check() { public boolean ok() { return screen() instanceof MenuScreen && ((MenuScreen) screen()).activeChild instanceof ItemList; } });
        ItemList list = (ItemList) ((MenuScreen) screen()).activeChild;
        DataItem letter = MessageQueue.getInstance().get(0);
        assertEquals("hank", list.getSelectedValue());
        // An unread row is drawn yellow (0xFFFF00); after reading it turns white (0xFFFFFF).
        assertEquals(0xFFFF00, rowColor(list, letter.id));
        until(FIRE, FORM);
        assertFalse("read", MessageQueue.getInstance().hasPending());
        assertEquals(0xFFFFFF, rowColor(list, letter.id));
        // The reply form is titled with the letter's sender.
        assertEquals("hank", ((javax.microedition.lcdui.Form) shown()).getTitle());
        type("\u56DE\u590D", "thanks");
        command("\u786E\u5B9A");
        // The reply reaches the other player as packet 600, with its text in field 31.
        assertEquals("thanks", hank.await(600).getString(31));
        skipped();
        until(FIRE, new Check() { public boolean ok() { return ((MenuScreen) screen()).activeChild instanceof ItemList; } });
        until(RIGHT_SOFT, ON_MAP);
        // The 31st letter drops the oldest, and the map then says the mailbox is full.
        for (int i = 0; i < 30; i++) hank.send(PacketBuilder.buildLetter("gina", "note " + i, 0, 0));
        assertWait(new Check() { public boolean ok() { return screen() instanceof AlertScreen && MessageQueue.getInstance().get(29).note.equals("note 29"); } });
        // The full-mailbox notice carries flags 1002.
        until(FIRE, new Check() { public boolean ok() { return screen() instanceof AlertScreen && ((AlertScreen) screen()).flags == 1002; } });
        until(FIRE, ON_MAP);
    }

    // SanJie.startApp's retries 8, 1 and 2 save the shout, the letter and the reply.
    @Test
    public void f_unsentTextIsKeptOverAPause() throws Exception {
        // Field labels in the order of open's 0, 1 and 2; the shout and the letter use the same
        // label.
        String[] form = {"\u5185\u5BB9", "\u5185\u5BB9", "\u56DE\u590D"};
        for (int i = 0; i < 3; i++) {
            open(i);
            type(form[i], "draft " + i);
            if (i == 1) type("\u6536\u4EF6\u4EBA", "hank");
            pauseAndResume();
            // After the resume the game canvas is shown, not the form.
            assertSame(SanJie.game, shown());
            // The shout and letter forms are opened again from the map; the reply form comes back
            // from the inbox list with FIRE.
            if (i < 2) {
                until(RIGHT_SOFT, ON_MAP);
                open(i);
            } else {
                until(FIRE, FORM);
            }
            assertEquals("draft " + i, typed(form[i]));
            if (i == 1) assertEquals("hank", typed("\u6536\u4EF6\u4EBA"));
            command("\u8FD4\u56DE");
            skipped();
            if (i == 2) until(RIGHT_SOFT, ON_MAP);
        }
    }

    static void open(int which) throws Exception {
        menu(3, new int[]{1, 3, 2}[which]);
        if (which == 2) {
            // The inbox list must be up before FIRE opens the reply form for the selected letter.
            assertWait(new Check() { public boolean ok() { return screen() instanceof MenuScreen && ((MenuScreen) screen()).activeChild instanceof ItemList; } });
            until(FIRE, FORM);
        }
        assertWait(FORM);
    }
}
