/*
 * Drives CardScreen's name cards end to end as the logged-in "tester", with a second player, ally,
 * speaking on a raw connection and answering through packets. The methods run in name order and
 * share state: b creates ally, d makes ally a friend, f uses that friend, g deletes it and h makes
 * it again by tester's own request. The checks below are polled by go and waitFor until the screen
 * or display matches.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.Play.*;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The name cards of CardScreen: 状态 (200), 好友 (800) and the exchange (802), with a second
// player ("ally") on a raw connection.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardTest {
    /**
     * Created in b and kept for every later method, so its queue of replies also carries over.
     */
    static Peer ally;

    /**
     * True once the top screen is the map, which is how each exchange ends.
     */
    static Check onMap() {
        return new Check() { public boolean ok() { return screen() instanceof MapScene; } };
    }

    /**
     * Matches a ComponentPanel by the flags value that tells screens apart, such as 800 for the
     * friend screen or 4 for the wait box.
     */
    static Check screenId(final int id) {
        return new Check() { public boolean ok() { return screen() instanceof ComponentPanel && ((Widget) screen()).flags == id; } };
    }

    /**
     * Matches a form by its title rather than its class, because the settings and letter screens
     * are both plain forms.
     */
    static Check form(final String title) {
        return new Check() { public boolean ok() { return shown() instanceof Form && title.equals(((Form) shown()).getTitle()); } };
    }

    @Test
    public void a_statusShowsTheHeroOnThreeTabs() throws Exception {
        login("tester");
        mapMenu(0);
        String own = "tester   1级\n角色: 紫霞\n称号: 无\n帮派: 无\n经验: 0/100\n气血: 100/100\n念力: 50/50\n力量: 12\n"
                + "智力: 10\n防御: 8\n罪恶: 0\n战绩: 0胜0败\nPK设置: 关";
        assertEquals(own, text());
        go(RIGHT, shows("tester   人   1级\n所在:新手村\n位置: (6,5)"));
        go(RIGHT, shows("tester   人   1级\n银子500两\n携带卡片3种,共6张"));
        // The tabs wrap both ways.
        go(RIGHT, shows(own));
        go(LEFT, shows("携带卡片3种,共6张"));
        go(FIRE, onMap());
    }

    @Test
    public void b_anExchangeRequestIsDeclined() throws Exception {
        ally = new Peer("ally");
        // The same request packet is used in b, c and d; only tester's state decides whether it is
        // shown, answered busy or agreed.
        ally.send(PacketBuilder.buildSendChat("ally", "tester", 1, 1));
        assertTrue(waitFor(shows("ally请求与你交换名片")));
        assertEquals("同意|拒绝", lines());
        choose("拒绝");
        go(FIRE, onMap());
        assertEquals("tester拒绝了交换名片。", ally.next(4515).getString(200));
    }

    @Test
    public void c_aRequestWhileTheFriendScreenIsOpenIsAnsweredBusy() throws Exception {
        mapMenu(2);
        assertEquals("好友名片|名片设置|聊天记录", lines());
        ally.send(PacketBuilder.buildSendChat("ally", "tester", 1, 1));
        // The busy reply is sent without any prompt, and the friend screen stays on top.
        assertEquals("tester正忙,请稍后再试。", ally.next(4515).getString(200));
        assertTrue(screenId(800).ok());
        go(BACK, onMap());
    }

    @Test
    public void d_anExchangeRequestIsAgreed() throws Exception {
        ally.send(PacketBuilder.buildSendChat("ally", "tester", 1, 1));
        assertTrue(waitFor(shows("ally请求与你交换名片")));
        go(FIRE, shows("你与ally已成为好友。"));
        assertEquals("tester同意交换名片,你们已成为好友。", ally.next(4515).getString(200));
        go(FIRE, onMap());
    }

    @Test
    public void e_theCardSettingsFormStoresTheNote() throws Exception {
        mapMenu(2);
        choose("名片设置");
        go(FIRE, form("名片设置"));
        type("请设置", "常来玩");
        ((ChoiceGroup) ((Form) shown()).get(1)).setSelectedIndex(0, true);
        command("确定");
        assertTrue(waitFor(shows("提交成功")));
        assertEquals("常来玩", hero().note);
        assertEquals(1, hero().secret);
        ally.send(PacketBuilder.buildOpenWindow("tester"));
        // Seen from ally's side, the card now carries the stored note.
        assertTrue(ally.next(4503).getString(193).indexOf("留言: 常来玩") > 0);
        go(FIRE, lists("好友名片"));
    }

    @Test
    public void f_aFriendsCardLeadsToALetterAndItsMenuToLettersAndTrade() throws Exception {
        choose("聊天记录");
        go(FIRE, shows("暂无聊天记录。"));
        go(FIRE, lists("好友名片"));
        choose("好友名片");
        go(FIRE, lists("ally"));
        // Friends online are green.
        Hashtable items = (Hashtable) get(panel().activeChild, "items");
        // Item key "0" is the first friend; this colour is the one given to friends who are
        // online.
        assertEquals(GraphicsUtil.packColor(198, 255, 148), get(items.get("0"), "color"));
        go(FIRE, lists("查看|写信|交易|删除"));
        go(FIRE, shows("姓名: ally\n等级: 1\n留言: 无\n在线"));
        // Closing the card offers a letter to that friend (801).
        go(FIRE, form("写信"));
        assertEquals("ally", ((TextField) ((Form) shown()).get(0)).getString());
        command("返回");
        assertTrue(waitFor(screenId(800)));
        go(BACK, lists("查看|写信|交易|删除"));
        choose("写信");
        go(FIRE, new Check() { public boolean ok() { return shown() instanceof Form && ((Form) shown()).get(0) instanceof StringItem; } });
        assertEquals("ally", ((StringItem) ((Form) shown()).get(0)).getText());
        command("返回");
        assertTrue(waitFor(screenId(800)));
        // 交易 leaves the friend screen for the trade's request (4000).
        choose("交易");
        // Id 4 is the screen id WaitDialog passes to its panel, so tester waits for ally's answer.
        go(FIRE, screenId(4));
        assertEquals("tester", ally.next(4000).getString(175));
        ally.send(PacketBuilder.buildUseObject(0, 1, 1));
        assertTrue(waitFor(shows("ally拒绝了您的交易请求。")));
        go(FIRE, onMap());
        // Once the trade is refused, the friend screen is gone as well, not just hidden.
        assertNull(area().findScreenById(800));
    }

    @Test
    public void g_deletingTheLastFriendEmptiesTheList() throws Exception {
        mapMenu(2);
        go(FIRE, lists("ally"));
        go(FIRE, lists("查看"));
        choose("删除");
        go(FIRE, shows("您的好友列表为空"));
        final Object tester = ((Map) get(server, "accounts")).get("tester");
        // The server's account is read by reflection and polled, since the delete reaches it only
        // after the screen has already changed.
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return ((Vector) get(tester, "friends")).isEmpty(); } }));
        go(FIRE, lists("好友名片"));
        go(BACK, onMap());
    }

    @Test
    public void h_ownExchangeRequestIsAnswered() throws Exception {
        // The area's player list (区域) offers 名片 with the player picked.
        mapMenu(2, 0);
        assertTrue(waitFor(lists("ally")));
        go(FIRE, lists("查看"));
        choose("名片");
        go(FIRE, screenId(4));
        assertEquals("tester", ally.next(4512).getString(4));
        // ally's answer to the request that tester sent under 4512.
        ally.send(PacketBuilder.buildSetRank(1));
        assertTrue(waitFor(shows("ally同意交换名片,你们已成为好友。")));
        go(FIRE, onMap());
    }
}
