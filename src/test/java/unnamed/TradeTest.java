/*
 * Plays trades between the logged-in client, tester, and a raw Peer named buyer, through
 * GameServer, which relays offers as 4002 and settles two confirmations with 4005. The tests share
 * one session and run in name order: a logs in and creates buyer, b opens the trade that c to f
 * fill and complete, and g and h start new trades. The counts asserted follow on from each other,
 * starting from GameServer's new hero with 500 silver and cards 1, 2 and 3 held 1, 2 and 3 times.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.Play.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A trade between the player and a second one ("buyer") on a raw connection.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeTest {
    static Peer buyer;

    /**
     * Finds the trade screen by id 700 among the area's screens. The checks compare it with
     * `screen()` to know it is on top.
     */
    static TradeScreen trade() {
        return (TradeScreen) area().findScreenById(700);
    }

    // One side's entries as the trade screen lists them.
    static String offer(String side) throws Exception {
        // Reads the side's Vector reflectively and joins each entry's text with '|'.
        Vector items = (Vector) get(trade(), side);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < items.size(); i++) b.append(i == 0 ? "" : "|").append(get(items.elementAt(i), "text"));
        return b.toString();
    }

    static Check offers(final String side, final String entries) {
        // Holds only while the trade screen is on top and lists exactly these entries.
        return new Check() { public boolean ok() throws Exception { return screen() == trade() && offer(side).equals(entries); } };
    }

    static Check onMap() {
        return new Check() { public boolean ok() { return screen() instanceof MapScene; } };
    }

    static Check at(final String field, final int value) {
        // `get` returns the field's value, so it is compared with the boxed int, and a field of
        // another type never matches.
        return new Check() { public boolean ok() throws Exception { return get(trade(), field).equals(value); } };
    }

    // 添加 and the picker's line; 银两 then asks for the amount.
    static void add(String line) throws Exception {
        // FIRE on the trade screen opens the TradeTask picker, and `choose` then picks the line.
        go(FIRE, new Check() { public boolean ok() { return screen() instanceof TradeTask; } });
        choose(line);
    }

    static void money(String amount) throws Exception {
        add("银两");
        go(FIRE, new Check() { public boolean ok() { return shown() instanceof Form; } });
        // The amount field is found by a label that holds the current 500 silver, so `money` works
        // only before a trade has changed the gold.
        type("您有500两银子", amount);
        command("确定");
    }

    static void request() throws Exception {
        // buyer sends a request that the client shows as buyer's trade question, with the two
        // answers listed.
        buyer.send(PacketBuilder.buildSetNotice("buyer", "tester", 1, 1));
        assertTrue(waitFor(shows("buyer希望与您交易,是否同意?")));
        assertEquals("同意|拒绝", lines());
    }

    @Test
    public void a_anIncomingRequestIsDeclined() throws Exception {
        login("tester");
        buyer = new Peer("buyer");
        request();
        choose("拒绝");
        go(FIRE, onMap());
        // The refusal text is the one GameServer builds for a 4010 answer other than 1 or 2.
        PropertyTable answer = buyer.next(4001);
        assertEquals(0, answer.getIntOrZero(177));
        assertEquals("tester拒绝了您的交易请求。", answer.getString(178));
    }

    @Test
    public void b_anIncomingRequestIsAgreed() throws Exception {
        request();
        go(FIRE, new Check() { public boolean ok() { return screen() instanceof TradeScreen; } });
        // GameServer sends 4001 with 177 set to 1 to both sides once the answer is 1.
        assertEquals(1, buyer.next(4001).getIntOrZero(177));
        assertEquals(true, get(trade(), "loaded"));
    }

    @Test
    public void c_cardsAndMoneyAreOffered() throws Exception {
        // Card 1 is held once, so offering it leaves the picker with 银两 first and the other stacks
        // after it.
        add("火球术×1");
        assertEquals("银两|火球术×1|金刚剑×2|回春丹×3", lines());
        go(FIRE, offers("offeredItems", "火球术"));
        assertArrayEquals(new int[]{1}, buyer.next(4002).getIntArray(185));
        // The last card of a stack leaves the bag while it is offered.
        assertNull(hero().findItem(1));
        // More silver than the player has is refused; the amount is asked again.
        money("600");
        // 600 is more than the 500 held. After the notice, FIRE returns to the list and the amount
        // is asked again.
        assertTrue(waitFor(shows("您没有这么多银子。")));
        go(FIRE, lists("银两"));
        go(FIRE, new Check() { public boolean ok() { return shown() instanceof Form; } });
        type("您有500两银子", "100");
        command("确定");
        // The silver line is listed ahead of the cards.
        assertTrue(waitFor(offers("offeredItems", "100两|火球术")));
        PropertyTable offered = buyer.next(4002);
        assertEquals(100, offered.getIntOrZero(179));
        assertArrayEquals(new int[]{1}, offered.getIntArray(185));
        // The silver line stays first and is replaced; 0 takes it out.
        money("0");
        // An amount of 0 removes the silver line and sends 179 as 0.
        assertTrue(waitFor(offers("offeredItems", "火球术")));
        assertEquals(0, buyer.next(4002).getIntOrZero(179));
        money("100");
        assertTrue(waitFor(offers("offeredItems", "100两|火球术")));
        buyer.next(4002);
    }

    @Test
    public void d_anOfferedCardIsTakenBack() throws Exception {
        // UP moves the focus to the offered list (area 1). DOWN moves to index 1, the card below
        // the silver line, and FIRE takes it back into the bag.
        go(UP, at("focusArea", 1));
        go(DOWN, at("offeredIndex", 1));
        go(FIRE, offers("offeredItems", "100两"));
        assertEquals(1, hero().findItem(1).count);
        PropertyTable offered = buyer.next(4002);
        assertEquals(100, offered.getIntOrZero(179));
        // The offer now holds only the 100 silver and an empty card list.
        assertEquals(0, offered.getIntArray(185).length);
        add("火球术×1");
        go(FIRE, offers("offeredItems", "100两|火球术"));
        buyer.next(4002);
    }

    @Test
    public void e_thePartnersOfferAndConfirmationAreShown() throws Exception {
        // A longer offer than the list shows, looked at from its end, then shortened: the new
        // offer is shown from its top.
        int rows = field(trade(), "visibleRows");
        // Two more entries than the list shows, all card 3.
        int[] many = new int[rows + 2];
        Arrays.fill(many, 3);
        buyer.send(PacketBuilder.buildSetSlots(0, many));
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return ((Vector) get(trade(), "requestedItems")).size() == many.length; } }));
        go(UP, at("focusArea", 1));
        go(RIGHT, at("focusArea", 2));
        // With rows+2 entries and rows visible, UP from the top wraps to the last entry, and
        // showing it puts the top at (rows+2)-rows = 2.
        go(UP, at("requestedIndex", rows + 1));
        assertEquals(2, field(trade(), "requestedTop"));
        buyer.send(PacketBuilder.buildSetSlots(50, new int[]{3}));
        assertTrue(waitFor(offers("requestedItems", "50两|回春丹")));
        // A new offer is shown from its top, with both index and top at 0.
        assertEquals(0, field(trade(), "requestedTop"));
        assertEquals(0, field(trade(), "requestedIndex"));
        go(RIGHT, at("focusArea", 0));
        // The client is not ready until buyer's confirmation arrives.
        assertEquals(false, get(trade(), "ready"));
        buyer.send(PacketBuilder.buildSetTwoSlots(50, 100, new int[]{3}, new int[]{1}));
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return get(trade(), "ready").equals(true); } }));
    }

    @Test
    public void f_bothConfirmedTheTradeSwapsCardsAndMoney() throws Exception {
        // Button 1 confirms. buyer has already confirmed, so GameServer settles and both sides get
        // 4005.
        go(RIGHT, at("buttonIndex", 1));
        go(FIRE, shows("交易成功!"));
        assertEquals(1, buyer.next(4005).getIntOrZero(177));
        // Gold goes 500-100+50 = 450. Card 1 leaves the bag, and card 3 goes from 3 to 4.
        assertEquals(450, hero().getGold());
        assertNull(hero().findItem(1));
        assertEquals(4, hero().findItem(3).count);
        go(FIRE, onMap());
    }

    @Test
    public void g_ownRequestAcceptedThenCancelledReturnsTheOffer() throws Exception {
        // The area's player list (区域) offers 交易 with the player picked.
        mapMenu(2, 0);
        // The area list (mapMenu 2,0) lists buyer, and 查看 then offers 交易.
        assertTrue(waitFor(lists("buyer")));
        go(FIRE, lists("查看"));
        choose("交易");
        go(FIRE, new Check() { public boolean ok() { return screen() instanceof WaitDialog; } });
        // GameServer forwards the 4000 to buyer with the asker's name in field 175.
        assertEquals("tester", buyer.next(4000).getString(175));
        buyer.send(PacketBuilder.buildUseObject(1, 1, 1));
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return screen() == trade() && get(trade(), "loaded").equals(true); } }));
        add("金刚剑×2");
        go(FIRE, offers("offeredItems", "金刚剑"));
        // One of the two cards is taken from the bag while it is offered.
        assertEquals(1, hero().findItem(2).count);
        go(RIGHT, at("buttonIndex", 1));
        // Button 2 cancels. GameServer relays this to buyer as 4008 with its cancel text, and the
        // offered card returns to the bag.
        go(RIGHT, at("buttonIndex", 2));
        go(FIRE, onMap());
        assertEquals("tester取消了交易。", buyer.next(4008).getString(178));
        assertEquals(2, hero().findItem(2).count);
    }

    @Test
    public void h_thePartnerCancels() throws Exception {
        request();
        go(FIRE, new Check() { public boolean ok() { return screen() instanceof TradeScreen; } });
        buyer.send(PacketBuilder.buildClaimReward());
        // The shown text is the one GameServer puts in the 4008 it relays when the other side
        // cancels with 4003.
        assertTrue(waitFor(shows("buyer取消了交易。")));
        go(FIRE, onMap());
    }
}
