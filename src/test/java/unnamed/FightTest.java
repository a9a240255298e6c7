package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.FightSteps.*;

import game.program.SanJie;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One player's fights on the start map, in the order a player meets them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static MapScene map;

    @Test
    public void a_encounterOnTheCornerCellStartsAMonsterFight() throws Exception {
        map = login("fighter");
        stubRandom(zeros());
        walk(DOWN, 2);
        walk(RIGHT, 6);
        walk(DOWN, 3);
        fight = fight();
        assertEquals(1, fight.fightKind);
        assertEquals("\u5C71\u72FC", ((MonsterData) get(fight, "enemyState")).name);
        assertEquals(30, fight.enemyPile.getFlags());
        // 1001 answered the 1000 that carried this battle id: 5 per group plus the level.
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return (Integer) get(fight, "moneyReward") == 6; } }));
        assertEquals(30, get(fight, "countdownSeconds"));
        PropertyTable start = OnMap.heard(1000);
        assertEquals("201,1,12,10", start.getIntOrZero(30) + "," + start.getIntOrZero(103) + "," + start.getIntOrZero(86) + "," + start.getIntOrZero(87));
    }

    @Test
    public void b_quickAttackPlaysARound() throws Exception {
        synchronized (SanJie.game.screens) {
            fight.random = zeros();
        }
        press(FIRE);
        untilChoosing();
        // 12 power against defense 2; the wolf's bite is 8 against defense 8, at least 1.
        assertEquals(20, fight.enemyPile.getFlags());
        assertEquals(99, fight.playerPile.getFlags());
        assertEquals("\u7A7A\u624B\u640F\u51FB", ((Card) map.chatMessages.elementAt(0)).name);
    }

    @Test
    public void c_rightSoftOpensTheSystemMenu() throws Exception {
        rightSoft();
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof ExitMenuScene; } }));
        rightSoft();
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() == fight; } }));
    }

    @Test
    public void d_cardMenuSubmitsOnLeftSoftAndASingleUseCardSends512() throws Exception {
        press(RIGHT);
        press(FIRE);
        assertTrue(waitFor(new Check() { public boolean ok() { return fight.activeChild instanceof ItemList; } }));
        // bare hand, then the bag sorted by id: fire ball, sword, elixir x3 (slot 2)
        ItemList cards = (ItemList) get(fight, "cardMenu");
        moveTo(DOWN, new Check() { public boolean ok() { return cards.getSelectedId() == 2; } });
        press(FIRE);
        assertEquals(1, fight.playerPile.pending.size());
        leftSoft();
        untilChoosing();
        assertEquals(2, hero().findItem(3).count);
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return stubCards("fighter", 3) == 2; } }));
    }

    @Test
    public void e_winPaysExpAndMoneyShowsTheDropAndLevelsUp() throws Exception {
        final HeroSprite hero = hero();
        hero.setExp(95);
        int gold = hero.getGold();
        // the bare hand from the card menu: left soft sends the highlighted card alone
        press(RIGHT);
        press(FIRE);
        assertTrue(waitFor(new Check() { public boolean ok() { return fight.activeChild instanceof ItemList; } }));
        leftSoft();
        untilChoosing();
        assertEquals(10, fight.enemyPile.getFlags());
        press(FIRE);
        assertTrue(waitFor(new Check() { public boolean ok() { return fight.activeSide != null; } }));
        final int hp = fight.playerPile.getFlags();
        // HP and MP are written back as the result shows
        assertTrue(waitFor(new Check() { public boolean ok() { return hero.getHp() == hp; } }));
        assertEquals(fight.playerPile.getState(), hero.getMp());
        assertEquals("\u6218\u6597\u80DC\u5229!\n\u83B7\u5F97 10 \u70B9\u7ECF\u9A8C\n\u83B7\u5F97 6 \u4E24\u94F6\u5B50", closeTip());
        // the record: exp before the fight, the monster group, the exp won
        assertArrayEquals(new int[]{0, 1, 10}, (int[]) fight.getSettings().get(new Integer(fight.battleId)));
        assertEquals(gold + 6, hero.getGold());
        // 1001 promised a drop: the wait dialog stands until 1003 brings its text
        String reward = closeTip();
        assertTrue(reward, reward.indexOf("\u706B\u7403\u672F") > 0);
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() == map; } }));
        assertEquals(3, AppState.counterC);
        // 1002 took the hero past 100 exp: the map shows the level-up from 1004
        String up = closeTip();
        assertTrue(up, up.startsWith("\u7B49\u7EA7\u63D0\u9AD81\u7EA7"));
        assertEquals(2, hero.getLevel());
        // 1004 brings the new limit; the EXP runs on.
        assertEquals(200, hero.getMaxExp());
        assertEquals(105, hero.getExp());
    }

    // To the master at (6,8), stepping down onto (6,7) to face him, and take up his challenge.
    static void challengeTheMaster() throws Exception {
        if (hero().getPosition()[0] == 12) {
            walk(UP, 3);
            walk(LEFT, 5);
            walk(UP, 2);
            walk(LEFT, 1);
        }
        if (hero().getPosition()[1] == 5) walk(DOWN, 2);
        press(FIRE);
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof Dialog; } }));
        // the question, then the first option
        for (int i = 0; i < 4 && screen() instanceof Dialog; i++) press(FIRE);
        fight = fight();
    }

    @Test
    public void f_scriptFightGoesOnWithTheScriptAfterAWin() throws Exception {
        hero().setPower(100);
        challengeTheMaster();
        assertEquals("\u77F3\u9B54", ((MonsterData) get(fight, "enemyState")).name);
        assertEquals(2, OnMap.heard(1000).getIntOrZero(103));
        int gold = hero().getGold();
        press(FIRE);
        closeTip();
        closeTip();
        // the script tests the fight's result and pays 20 for a win
        assertEquals("\u6B66\u5E08:\n\u597D\u8EAB\u624B!\u8D4F\u4F6020\u4E24\u3002", closeTip());
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() == map; } }));
        // 1001 pays 5 per group plus the level (now 2)
        assertEquals(gold + 12 + 20, hero().getGold());
    }

    @Test
    public void g_fleeMovesToTheEscapeExitAndTheScriptTakesTheOtherBranch() throws Exception {
        challengeTheMaster();
        synchronized (SanJie.game.screens) {
            fight.random = zeros();
        }
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        // map 201's escape exit 1 is its own start cell
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() != fight; } }));
        assertEquals("\u6B66\u5E08:\n\u518D\u7EC3\u7EC3\u5427\u3002", closeTip());
        assertTrue(waitFor(new Check() { public boolean ok() { return hero().getPosition()[1] == 5; } }));
        assertEquals(6, hero().getPosition()[0]);
        assertEquals(0, AppState.scriptResult);
    }

    @Test
    public void h_lossCostsExpAndSendsTheHeroToTheDefeatExit() throws Exception {
        hero().setPower(12);
        challengeTheMaster();
        synchronized (SanJie.game.screens) {
            fight.random = zeros();
            fight.playerPile.setFlags(1);
        }
        int exp = hero().getExp();
        press(FIRE);
        assertEquals("\u4F60\u5931\u8840\u8FC7\u591A,\u4F53\u529B\u4E0D\u652F,\u6655\u5012\u5728\u5730\u3002", closeTip());
        // HP is written back at least 1; map 201's defeat exit 3 is map 1, sub-map 101
        assertEquals(1, hero().getHp());
        assertTrue(hero().getExp() < exp);
        // the script goes on first, then the queued transfer
        assertEquals("\u6B66\u5E08:\n\u518D\u7EC3\u7EC3\u5427\u3002", closeTip());
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof MapScene && map.getChat().subId == 101 && AppState.stage == 1; } }));
    }
}
