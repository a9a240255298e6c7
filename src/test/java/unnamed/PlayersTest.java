package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.Peer.*;

import game.program.SanJie;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 区域, 玩家 and looking over a player on the map, with two other players on the stand-in.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayersTest {
    /**
     * The map alice logs in to; ON_MAP and backToTheMap compare the top screen with it.
     */
    static MapScene map;
    static Peer bob, carol;

    // Moves the list's cursor to the item and fires, until the given result shows.
    static void pick(final ItemList list, final int id, Check result) throws Exception {
        while (list.getSelectedIdRaw() != id) {
            final int from = list.getSelectedIdRaw();
            until(DOWN, new Check() { public boolean ok() { return list.getSelectedIdRaw() != from; } });
        }
        until(FIRE, result);
    }

    static Check active(final PlayerScreen s, final Object child) {
        return new Check() { public boolean ok() { return s.activeChild == child; } };
    }

    /**
     * The player screen shows a player's info as a PagedText made its active child.
     */
    static final Check INFO = new Check() { public boolean ok() { return ((PlayerScreen) screen()).activeChild instanceof PagedText; } };
    static final Check ON_MAP = new Check() { public boolean ok() { return screen() == map; } };

    @Test
    public void a_areaListsThePlayersOnTheMapInTheirColours() throws Exception {
        start();
        bob = new Peer("bob");
        carol = new Peer("carol");
        // Carol sends 1500 with 100 under key 109 before alice logs in; her row is later expected
        // in red and bob's in white.
        PacketWriter crime = new PacketWriter();
        crime.writeShort(1, 1500);
        crime.writeShort(109, 100);
        carol.send(crime.toByteArray());
        map = login("alice");
        menu(2, 0);
        assertWait(new Check() { public boolean ok() { return screen() instanceof PlayerScreen && ((PlayerScreen) screen()).playerList != null; } });
        PlayerScreen s = (PlayerScreen) screen();
        assertEquals(2, s.playerNames.length);
        // The two names may come in either order, so b is bob's index and 1 - b is carol's.
        int b = s.playerNames[0].equals("bob") ? 0 : 1;
        assertEquals("bob", s.playerNames[b]);
        assertEquals("carol", s.playerNames[1 - b]);
        assertEquals(GraphicsUtil.packColor(255, 255, 255), rowColor(s.playerList, b));
        assertEquals(GraphicsUtil.packColor(255, 80, 80), rowColor(s.playerList, 1 - b));
        // The cursor starts on the first row; it is moved to bob's row only when he is listed
        // second.
        if (b == 1) moveTo(DOWN, new Check() { public boolean ok() { return ((PlayerScreen) screen()).playerList.getSelectedIdRaw() == 1; } });
        // A name shorter than four is padded to four, then tribe and PK state.
        assertEquals("bob    " + GameResources.roleTypes[0] + "  " + GameResources.switchStates[0], s.playerList.getSelectedValue());
        // Opens bob's action menu, which test b starts from.
        until(FIRE, new Check() { public boolean ok() { return ((PlayerScreen) screen()).actionMenu != null; } });
    }

    @Test
    public void b_attackIsGreyedOnTheStartMap() throws Exception {
        PlayerScreen s = (PlayerScreen) screen();
        assertSame(s.actionMenu, s.activeChild);
        assertEquals("bob", s.targetName);
        pick(s.actionMenu, 3, new Check() { public boolean ok() { return true; } });
        Thread.sleep(500);
        // getSelectedId gives -1 on a line that cannot be chosen, though the raw cursor sits on
        // it.
        assertEquals(-1, s.actionMenu.getSelectedId());
        assertSame("fire on it does nothing", s, screen());
        assertSame(s.actionMenu, s.activeChild);
    }

    @Test
    public void c_viewShowsThePlayersInfo() throws Exception {
        final PlayerScreen s = (PlayerScreen) screen();
        moveTo(UP, new Check() { public boolean ok() { return s.actionMenu.getSelectedIdRaw() == 1; } });
        until(FIRE, INFO);
        String info = text(s.activeChild);
        assertTrue(info, info.startsWith("\u59D3\u540D: bob\n"));
        assertTrue(info, info.contains("\u4F4D\u7F6E: \u65B0\u624B\u6751"));
        until(FIRE, active(s, s.actionMenu));
    }

    @Test
    public void d_writeSendsALetterAndABlankOneIsNotSent() throws Exception {
        final PlayerScreen s = (PlayerScreen) screen();
        pick(s.actionMenu, 2, FORM);
        type("\u5185\u5BB9", "   ");
        command("\u786E\u5B9A");
        assertTrue("a blank letter keeps the form", FORM.ok());
        type("\u5185\u5BB9", "hello bob");
        command("\u786E\u5B9A");
        bob.assertLetter("alice", "hello bob");
        assertEquals("\u4FE1\u606F\u5DF2\u53D1\u51FA\u3002", text(s.activeChild));
        until(FIRE, active(s, s.actionMenu));
        assertTrue(s.playerList.visible);
    }

    /**
     * Opens the area screen again and chooses bob's row, returning with the action menu active.
     */
    static PlayerScreen openArea() throws Exception {
        menu(2, 0);
        assertWait(new Check() { public boolean ok() { return screen() instanceof PlayerScreen && ((PlayerScreen) screen()).playerList != null; } });
        final PlayerScreen s = (PlayerScreen) screen();
        pick(s.playerList, s.playerNames[0].equals("bob") ? 0 : 1, new Check() { public boolean ok() { return s.activeChild == s.actionMenu; } });
        return s;
    }

    /**
     * Each right soft key must change the top screen or its active child; four presses are enough
     * to get from any screen these tests leave back to the map.
     */
    static void backToTheMap() throws Exception {
        for (int i = 0; i < 4 && screen() != map; i++) {
            final Object top = screen(), child = screen() instanceof ComponentPanel ? ((ComponentPanel) screen()).activeChild : null;
            until(RIGHT_SOFT, new Check() { public boolean ok() { return screen() != top || ((ComponentPanel) top).activeChild != child; } });
        }
        assertSame(map, screen());
    }

    @Test
    public void e_tradeHandsOverToTheTradeScreen() throws Exception {
        pick(((PlayerScreen) screen()).actionMenu, 4, new Check() { public boolean ok() { return SanJie.game.findScreenById(300) == null; } });
        PropertyTable ask = bob.await(4000);
        assertEquals("alice", ask.getString(175));
        assertNull("the player screen is gone", SanJie.game.findScreenById(300));
        assertTrue(SanJie.game.findScreenById(700) instanceof TradeScreen);
        // Bob answers with 4010 and 0 under key 177, after which the trade screen gets an active
        // child.
        PacketWriter no = new PacketWriter();
        no.writeShort(1, 4010);
        no.writeByte(177, 0);
        bob.send(no.toByteArray());
        assertWait(new Check() { public boolean ok() { return screen() instanceof TradeScreen && ((TradeScreen) screen()).activeChild != null; } });
        backToTheMap();
    }

    @Test
    public void f_cardHandsOverToTheCardExchange() throws Exception {
        pick(openArea().actionMenu, 5, new Check() { public boolean ok() { return SanJie.game.findScreenById(300) == null; } });
        PropertyTable ask = bob.await(4512);
        assertEquals("alice", ask.getString(4));
        assertNull(SanJie.game.findScreenById(300));
        assertWait(new Check() { public boolean ok() { return SanJie.game.findScreenById(802) instanceof CardScreen; } });
        backToTheMap();
    }

    @Test
    public void g_viewingAPlayerWhoLeftSaysSoAndTakesHimOffTheMap() throws Exception {
        // Puts bob on alice's board, so the view below can be seen to take him off.
        map.addEntry("bob", 0, 0, 1, 2, 0, 1, 3, 3);
        assertNotNull(map.getBoard().cellGrid.findByName("thepasserbob"));
        final PlayerScreen s = openArea();
        bob.close();
        // The stand-in has dropped him once a search no longer finds him.
        assertWait(new Check() { public boolean ok() throws Exception {
            PacketWriter search = new PacketWriter();
            search.writeShort(1, 450);
            search.writeUtf8String(4, "bob");
            carol.send(search.toByteArray());
            String[] found = carol.await(451).getStringArray(23);
            return found == null || found.length == 0;
        } });
        // Viewing bob once he is gone shows the left notice and removes his board entry.
        until(FIRE, INFO);
        assertEquals("bob\u5DF2\u4E0B\u7EBF", text(s.activeChild));
        assertNull(map.getBoard().cellGrid.findByName("thepasserbob"));
        until(FIRE, active(s, s.actionMenu));
        backToTheMap();
    }

    @Test
    public void h_searchFormKeepsItsNameOverAPauseAndIgnoresABlankOne() throws Exception {
        menu(2, 2);
        assertWait(FORM);
        assertEquals("", typed("\u73A9\u5BB6\u540D"));
        type("\u73A9\u5BB6\u540D", "car");
        // After a pause the canvas is shown, not the form; the typed name is still there when the
        // form opens again.
        pauseAndResume();
        assertSame(SanJie.game, shown());
        backToTheMap();
        menu(2, 2);
        assertWait(FORM);
        assertEquals("car", typed("\u73A9\u5BB6\u540D"));
        type("\u73A9\u5BB6\u540D", "");
        command("\u786E\u5B9A");
        assertTrue("an empty name sends nothing and keeps the form", FORM.ok());
        // The name is left typed for test i, which confirms this form.
        type("\u73A9\u5BB6\u540D", "car");
    }

    @Test
    public void i_searchListsTheFoundPlayerWithTheSameActions() throws Exception {
        command("\u786E\u5B9A");
        assertWait(new Check() { public boolean ok() { return screen() instanceof PlayerScreen && ((PlayerScreen) screen()).messageList != null; } });
        final PlayerScreen s = (PlayerScreen) screen();
        // The found player's row has the same layout as the area rows, with the name padded.
        assertEquals("carol   " + GameResources.roleTypes[0] + "  " + GameResources.switchStates[0], s.messageList.getSelectedValue());
        until(FIRE, new Check() { public boolean ok() { return s.targetMenu != null && s.activeChild == s.targetMenu; } });
        until(FIRE, INFO);
        assertTrue(text(s.activeChild).startsWith("\u59D3\u540D: carol\n"));
        until(FIRE, active(s, s.targetMenu));
        pick(s.targetMenu, 2, FORM);
        type("\u5185\u5BB9", "hi carol");
        command("\u786E\u5B9A");
        // The letter written from the search result reaches carol as message 600, its text under
        // key 31.
        assertEquals("hi carol", carol.await(600).getString(31));
        until(FIRE, active(s, s.targetMenu));
        assertTrue(s.messageList.visible);
        backToTheMap();
    }

    @Test
    public void j_searchForSomeoneNotOnlineSaysSo() throws Exception {
        menu(2, 2);
        assertWait(FORM);
        // A name nobody is logged in under gives a notice instead of a list.
        type("\u73A9\u5BB6\u540D", "nobody");
        command("\u786E\u5B9A");
        assertWait(new Check() { public boolean ok() { return screen() instanceof PlayerScreen && ((PlayerScreen) screen()).notice != null; } });
        assertEquals("\u5BF9\u65B9\u4E0D\u5728\u6E38\u620F\u4E2D\u3002", text(((PlayerScreen) screen()).notice));
        until(FIRE, ON_MAP);
    }

    @Test
    public void k_fireOnAPlayerOnTheMapLooksHimOver() throws Exception {
        // A step up from (6,5) faces (6,3), where she stands.
        until(UP, new Check() { public boolean ok() { return map.getPreferences().getPosition()[1] == 4; } });
        // Carol is placed on the cell the hero now faces, so fire looks her over.
        map.addEntry("carol", 1, 0, 1, 3, 0, 1, 6, 3);
        until(FIRE, new Check() { public boolean ok() throws Exception { return screen() instanceof PlayerScreen && INFO.ok(); } });
        PlayerScreen s = (PlayerScreen) screen();
        // Opening the player screen from the map this way gives flags 309.
        assertEquals(309, s.flags);
        assertTrue(text(s.activeChild).startsWith("\u59D3\u540D: carol\n"));
        until(FIRE, ON_MAP);
    }

    @Test
    public void l_anAreaWithNobodyElseSaysSo() throws Exception {
        carol.close();
        assertWait(new Check() { public boolean ok() throws Exception {
            menu(2, 0);
            assertWait(new Check() { public boolean ok() { return screen() instanceof PlayerScreen && ((PlayerScreen) screen()).activeChild != null; } });
            if (((PlayerScreen) screen()).notice != null) return true;
            backToTheMap();
            return false;
        } });
        assertEquals("\u65B0\u624B\u6751\u7A7A\u8361\u8361\u7684,\u53EA\u6709\u4F60\u4E00\u4E2A\u4EBA\u3002", text(((PlayerScreen) screen()).notice));
        until(FIRE, ON_MAP);
    }
}
