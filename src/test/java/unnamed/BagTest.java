package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.Play.*;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 行囊 from the map menu: each card's info and 使用, 查看 and 丢弃 as the bag's code rules them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagTest {

    static Check selects(final String line) {
        return new Check() { public boolean ok() { return line.equals(selected()); } };
    }

    static Map serverBag() throws Exception {
        return (Map) get(((Map) get(server, "accounts")).get("bagger"), "bag");
    }

    // Opens a card's actions from the list; the cursor starts on 使 用 only where it can be used.
    static String actions(String card) throws Exception {
        choose(card);
        go(FIRE, new Check() { public boolean ok() { return ((Widget) screen()).flags == 101; } });
        return selected();
    }

    @Test
    public void a_bagListsTheCardsAndShowsOne() throws Exception {
        start();
        // The stand-in's new hero, given a bag with a card for each branch of 使用.
        Constructor hero = Class.forName("stub.GameServer$Hero").getDeclaredConstructor(String.class, String.class, int.class, int.class);
        hero.setAccessible(true);
        Object bagger = hero.newInstance("bagger", "1234", 0, 0);
        ((Map) get(server, "accounts")).put("bagger", bagger);
        Map bag = (Map) get(bagger, "bag");
        bag.clear();
        bag.put(2, 2);
        bag.put(3, 1);
        bag.put(10, 2);
        bag.put(11, 2);
        bag.put(12, 1);
        login("bagger");
        mapMenu(1);
        assertEquals("金刚剑×2|回春丹×1|回城符×2|大力丸×2|仙丹×1", lines());
        // A fight card and a card above the hero's level cannot be used here.
        assertEquals("查 看", actions("金刚剑×2"));
        assertEquals("[002]  金刚剑 ×2\n属性:金  念力:3\n适用:战斗\n类型:非消耗型", text());
        go(FIRE, shows("金刚剑\n使用等级限制: 1\n以剑气斩击敌人。"));
        go(FIRE, selects("查 看"));
        go(BACK, lists("金刚剑×2|"));
        assertEquals("查 看", actions("仙丹×1"));
        go(BACK, lists("金刚剑×2|"));
    }

    @Test
    public void b_usingCostsManaThenRaisesOrRestores() throws Exception {
        assertEquals("使 用", actions("大力丸×2"));
        go(FIRE, shows("大力丸使用完毕。\n提高力量 2\n提高防御 1\n"));
        assertEquals(14, hero().getPower());
        assertEquals(9, hero().getDefense());
        assertEquals(20, hero().getMp());
        go(FIRE, lists("金刚剑×2|回春丹×1|回城符×2|大力丸×1|仙丹×1"));
        // 30 mana no longer fits in 20.
        actions("大力丸×1");
        go(FIRE, shows("念力不足,卡片使用失败!"));
        go(FIRE, lists("金刚剑×2|回春丹×1|回城符×2|大力丸×1|仙丹×1"));
        // Hp stops at its maximum; mp rises by the full 20.
        actions("回春丹×1");
        go(FIRE, shows("回春丹使用完毕。\n回复气血 60\n当前气血 100\n回复念力 20\n当前念力 40"));
        go(FIRE, lists("金刚剑×2|回城符×2|大力丸×1|仙丹×1"));
        // Each single-use card told the server (512).
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return !serverBag().containsKey(3); } }));
        assertEquals(1, serverBag().get(11));
    }

    @Test
    public void c_throwingAsksHowManyUpToTheCountHeld() throws Exception {
        actions("金刚剑×2");
        choose("丢 弃");
        go(FIRE, shows("请选择您要丢弃的\n[002] 金刚剑 的数量:|1 至 2"));
        SpinnerWidget count = (SpinnerWidget) panel().activeChild;
        assertEquals(2, count.max);
        go(UP, new Check() { public boolean ok() { return ((SpinnerWidget) panel().activeChild).value == 2; } });
        go(FIRE, shows("丢弃金刚剑×2 完成。"));
        go(FIRE, lists("回城符×2|大力丸×1|仙丹×1"));
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return !serverBag().containsKey(2); } }));
    }

    @Test
    public void d_teleportCardMovesAndIsRefusedWhereTheMapForbidsIt() throws Exception {
        actions("回城符×2");
        final MapScene map = (MapScene) area().findScreenById(3);
        go(FIRE, new Check() { public boolean ok() { return screen() == map && AppState.stage == 1 && map.getChat().subId == 101; } });
        mapMenu(1);
        actions("回城符×1");
        go(FIRE, shows("此处无法使用传送类的卡片!"));
        go(FIRE, lists("回城符×1|大力丸×1|仙丹×1"));
    }

    @Test
    public void e_anEmptiedBagSaysSo() throws Exception {
        actions("回城符×1");
        choose("丢 弃");
        go(FIRE, shows("|1"));
        go(FIRE, shows("丢弃回城符×1 完成。"));
        go(FIRE, lists("大力丸×1|仙丹×1"));
        actions("仙丹×1");
        choose("丢 弃");
        go(FIRE, shows("|1"));
        go(FIRE, shows("丢弃仙丹×1 完成。"));
        go(FIRE, lists("大力丸×1"));
        actions("大力丸×1");
        go(FIRE, shows("大力丸使用完毕。"));
        go(FIRE, shows("口袋里空空如也,没有携带任何卡片。"));
        go(FIRE, new Check() { public boolean ok() { return screen() instanceof MapScene; } });
        mapMenu(1);
        assertEquals("行囊里空空如也,没有携带任何卡片。", text());
    }

    static Card card(int id, int count) {
        Card card = new Card();
        card.id = id;
        card.count = count;
        return card;
    }

    @Test
    public void f_aStackHoldsNineAndTheBagTenStacks() throws Exception {
        HeroSprite bag = hero();
        go(FIRE, new Check() { public boolean ok() { return screen() instanceof MapScene; } });
        assertEquals(0, bag.addItem(card(5, 25)));
        assertEquals(3, bag.items.size());
        assertEquals(7, bag.getItem(2).count);
        // A short stack of the same card is topped up before a new one is started.
        assertEquals(0, bag.addItem(card(5, 1)));
        assertEquals(8, bag.getItem(2).count);
        // Seven free stacks take 63 of 70; the rest is handed back.
        assertEquals(7, bag.addItem(card(6, 70)));
        assertEquals(10, bag.items.size());
        assertEquals(9, bag.changeItemCount(2, 5));
        // A spent stack leaves no gap: the later ones move down a slot.
        assertEquals(0, bag.changeItemCount(0, -9));
        assertEquals(9, bag.items.size());
        for (int i = 0; i < 9; i++) assertEquals(i, bag.getItem(i).slot);
        // The spent card can still be looked up (the shop's sale text needs it).
        assertEquals(5, bag.copyItem(5).id);
    }
}
