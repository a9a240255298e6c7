package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.Play.*;

import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The three NPCs of the village's top row: 炼卡师 (fusion), 商人 (shop), 仓管 (warehouse).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcCardsTest {

    static Check selects(final String line) {
        return new Check() { public boolean ok() { return line.equals(selected()); } };
    }

    static Check spinner(final int value) {
        return new Check() { public boolean ok() { return ((SpinnerWidget) panel().activeChild).value == value; } };
    }

    static SpinnerWidget spinner() {
        return (SpinnerWidget) panel().activeChild;
    }

    static Check onMap() {
        return new Check() { public boolean ok() { return screen() instanceof MapScene; } };
    }

    static Check says(final String line) {
        return new Check() { public boolean ok() throws Exception { return screen() instanceof Dialog && text().endsWith(line); } };
    }

    @Test
    public void a_warehouseStoresCards() throws Exception {
        login("tester");
        talkUp(6, 2, WarehouseScreen.class);
        assertEquals("存|取|返回", lines());
        go(FIRE, lists("  火球术×1|  金刚剑×2|  回春丹×3"));
        choose("  金刚剑×2");
        choose("  回春丹×3");
        go(FIRE, shows("您存多少张？|回春丹 等级1"));
        assertEquals(3, spinner().max);
        go(UP, spinner(2));
        go(FIRE, shows("客官，卡片已存放入库，您走好！"));
        go(FIRE, lists("  火球术×1|  金刚剑×2|  回春丹×3"));
    }

    @Test
    public void b_warehouseHandsStoredCardsBackUnlessTheBagIsFull() throws Exception {
        go(BACK, lists("存|取|返回"));
        choose("取");
        go(FIRE, lists("003  回春丹×2"));
        go(FIRE, shows("回春丹:恢复60点气血和20点念力。"));
        assertEquals(2, spinner().max);
        go(FIRE, shows("客官，这是您要的1张回春丹卡片，您收好！"));
        go(FIRE, lists("存|取|返回"));
        // Ten stacks of nine in the server's bag leave no room.
        synchronized (server) {
            Map bag = (Map) get(((Map) get(server, "accounts")).get("tester"), "bag");
            bag.put(9, 90);
        }
        choose("取");
        go(FIRE, lists("003  回春丹×1"));
        go(FIRE, shows("您取多少张？"));
        go(FIRE, shows("客官，您的行囊太满了，恐怕放不下更多的卡片了。"));
        go(FIRE, lists("存|取|返回"));
        synchronized (server) {
            ((Map) get(((Map) get(server, "accounts")).get("tester"), "bag")).remove(9);
        }
    }

    @Test
    public void c_closingTheWarehouseLetsTheScriptGoOn() throws Exception {
        choose("返回");
        go(FIRE, says("慢走。"));
        go(FIRE, onMap());
    }
    @Test
    public void d_shopSellsAtTheTotalOfPriceTimesCount() throws Exception {
        talkUp(2, 3, CardShopScreen.class);
        assertEquals("购买卡片|出售卡片|返回", lines());
        go(FIRE, lists("001  1级  火球术|002  1级  金刚剑|003  1级  回春丹|004  1级  定身符"));
        // 取消 at the confirmation goes back to the list at the same card.
        choose("002  1级  金刚剑");
        go(FIRE, shows("以剑气斩击敌人。"));
        go(FIRE, shows("金刚剑:\n价格:30两\n您有500两银子"));
        go(FIRE, shows("确定要以30两银子买1张金刚剑卡片么?"));
        // Back twice leads to the card's text, and from there to the same card's count.
        go(BACK, shows("您买多少张？"));
        go(BACK, shows("以剑气斩击敌人。"));
        go(FIRE, shows("金刚剑:\n价格:30两"));
        go(FIRE, shows("确定要以30两银子买1张金刚剑卡片么?"));
        choose("取消");
        go(FIRE, selects("002  1级  金刚剑"));
        choose("001  1级  火球术");
        go(FIRE, shows("召唤烈火灼烧敌人。"));
        go(FIRE, shows("您买多少张？"));
        // The count runs from 1 to 90 and wraps at both ends.
        assertEquals(1, spinner().value);
        go(DOWN, spinner(90));
        go(UP, spinner(1));
        go(UP, spinner(2));
        go(UP, spinner(3));
        go(FIRE, shows("确定要以120两银子买3张火球术卡片么?"));
        go(FIRE, shows("小贩:这是您的3张火球术,共120两银子。"));
        // The money and the bag are the server's; no message of the client's brings them over.
        assertEquals(500, hero().getGold());
        assertEquals(1, hero().findItem(1).count);
        go(FIRE, selects("001  1级  火球术"));
    }

    @Test
    public void e_shopBuysBackAtAQuarterAndBackStepsBack() throws Exception {
        go(BACK, lists("购买卡片"));
        choose("出售卡片");
        go(FIRE, lists("  火球术×1|  金刚剑×2|  回春丹×3"));
        choose("  金刚剑×2");
        // A quarter of 30, rounded down.
        go(FIRE, shows("金刚剑 等级1\n价格:7\n金系 无限使用\n以剑气斩击敌人。\n消耗念力:3\n适用:战斗"));
        go(FIRE, shows("您卖多少张？"));
        assertEquals(2, spinner().max);
        go(UP, spinner(2));
        go(UP, spinner(1));
        go(UP, spinner(2));
        go(FIRE, shows("确定要以14两银子卖2张金刚剑卡片么？"));
        // The back key retraces each step.
        go(BACK, shows("您卖多少张？"));
        go(BACK, shows("金刚剑 等级1"));
        go(BACK, selects("  金刚剑×2"));
        go(FIRE, shows("金刚剑 等级1"));
        go(FIRE, shows("您卖多少张？"));
        go(FIRE, shows("确定要以7两银子卖1张金刚剑卡片么？"));
        go(FIRE, shows("客官，这是7两银子，您收好！"));
        go(FIRE, lists("  火球术×1|  金刚剑×2|  回春丹×3"));
        assertEquals(500, hero().getGold());
    }

    @Test
    public void f_closingTheShopLetsTheScriptGoOn() throws Exception {
        go(BACK, lists("购买卡片"));
        go(BACK, says("欢迎再来。"));
        go(FIRE, onMap());
    }

    @Test
    public void g_fusionFusesTwoDifferentCards() throws Exception {
        talkUp(8, 2, CardFusionScreen.class);
        assertEquals("火球术×1|金刚剑×2|回春丹×3", lines());
        go(FIRE, lists("火球术×1 (已选)|"));
        // Picking the marked card again only takes the mark off.
        go(FIRE, lists("火球术×1|金刚剑×2|回春丹×3"));
        go(FIRE, lists("火球术×1 (已选)|"));
        choose("金刚剑×2");
        go(FIRE, shows("确定要融合火球术和金刚剑吗？"));
        assertEquals("是|否", lines());
        // 否 starts the choice again with nothing marked.
        choose("否");
        go(FIRE, lists("火球术×1|金刚剑×2|回春丹×3"));
        assertTrue(text().equals("选择您要融合的卡片"));
        go(FIRE, lists("火球术×1 (已选)|"));
        choose("金刚剑×2");
        go(FIRE, shows("确定要融合火球术和金刚剑吗？"));
        go(FIRE, shows("火球术与金刚剑融合成了三昧真火!"));
        go(FIRE, shows("融合结束，还要继续吗?"));
        go(FIRE, lists("火球术×1|金刚剑×2|回春丹×3"));
        go(BACK, says("下次再来。"));
        go(FIRE, onMap());
        // No message of the client's brings the fused card into its bag.
        assertNull(hero().findItem(8));
    }

}
