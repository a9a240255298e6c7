/*
 * Drives the start map's NPC scripts through the running client, one test per script command, and
 * checks what the dialog shows, the hero's stats, the client's script variables and the requests
 * that GameServer recorded in `heard`. The tests run in name order on one shared session. Only
 * test a calls `enter`, and each later test starts where the hero stood, and with what it held,
 * after the test before it. Reordering or inserting a test can therefore break the tests after it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.OnMap.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Talking to the start map's NPCs (stub/MapData.sub201): each script command as MapScene runs it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    /**
     * Reads the HeroSprite that `map.getPreferences()` gives on each call. The assertions read the
     * hero's stats from it and also set them through it.
     */
    static HeroSprite hero() {
        return map.getPreferences();
    }

    @Test
    public void a_talkingRunsTheScriptThroughEchoChoiceIfElseAndSet() throws Exception {
        enter("talker");
        goTo(4, 5);
        talk(UP);
        assertEquals("村长:\n欢迎来到新手村。", said());
        next();
        assertEquals("有什么要帮忙的吗?", said());
        pick(1);
        assertEquals("村长:\n东北角通往山谷,西南角通往荒原,南边的门通往轮回台。", said());
        next();
        assertTrue(done());
        // Option 1 of the choice also ran a set, which shows as 1 in slot 1 of AppState.recentIds.
        assertEquals(1, AppState.recentIds[1]);
        // The other option takes the else branch.
        talk(UP);
        next();
        // Option 2 fails the if, so only the else text is shown and the talk ends after one
        // `next`.
        pick(2);
        assertEquals("村长:\n一路小心。", said());
        next();
        assertTrue(done());
    }

    @Test
    public void b_recoverRefillsAndChangeSendsOnlyWhatChanged() throws Exception {
        // Hp 3 and mp 0 leave room for the healer's recover to show. The gold is kept so the 10
        // taken by the donation can be checked later.
        hero().setHp(3);
        hero().setMp(0);
        int gold = hero().getGold();
        // Clearing the recorded requests lets the waits below match only requests sent by this
        // talk.
        server.heard.clear();
        goTo(9, 5);
        talk(UP);
        next();
        assertEquals("可愿捐些香火钱?", said());
        // The recover sends a 1500 before the choice is shown. GameServer reads its fields 11 and
        // 12 as absolute hp and mp, so both fields carry the maxima.
        assertTrue(waitHeard(1500));
        PropertyTable recover = heard(1500);
        assertEquals(hero().getMaxHp(), hero().getHp());
        assertEquals(hero().getMaxHp(), recover.getIntOrZero(11));
        assertEquals(hero().getMaxMp(), recover.getIntOrZero(12));
        pick(1);
        assertEquals("医师:\n多谢。", said());
        next();
        assertTrue(done());
        assertEquals(gold - 10, hero().getGold());
        // The recover's 1500 has no field 9. Waiting for a 1500 that carries gold therefore finds
        // the donation's change and not the recover.
        assertTrue(waitFor(new Check() { public boolean ok() { return heard(1500).getInt(9, -1) >= 0; } }));
        PropertyTable change = heard(1500);
        assertEquals(gold - 10, change.getIntOrZero(9));
        // Hp is already full, so field 11 is absent and `getInt` returns its default of -7.
        // GameServer keeps a stat unchanged when its field is absent.
        assertEquals("an unchanged stat is left out", -7, change.getInt(11, -7));
    }

    @Test
    public void c_anElseInsideASkippedIfStaysOff() throws Exception {
        // The hero still faces the healer from test b, so no `goTo` is needed.
        talk(UP);
        next();
        pick(2); // no donation: the outer if is false, and its inner else must not run
        assertTrue(done());
        // With 5 gold, less than the 10 the donation takes, option 1 ends in the not-enough text
        // and the gold stays at 5.
        hero().setGold(5);
        talk(UP);
        next();
        pick(1);
        assertEquals("医师:\n你的钱不够。", said());
        next();
        assertTrue(done());
        assertEquals(5, hero().getGold());
    }

    @Test
    public void d_ifTestsEachKeyAndSetRmstempTellsTheServer() throws Exception {
        // Each line the teller says comes from one if on a key. `sayings()` returns the lines each
        // followed by '|'.
        goTo(3, 8);
        talk(LEFT);
        assertEquals("相士:\n这位公子,|相士:\n你是人族。|相士:\n你尚是新手。|相士:\n你法力尚存。|相士:\n你带着一张好卡。|"
                + "相士:\n村长给你指过路了。|相士:\n初次见面。|", sayings());
        // The first meeting sets variable 1 to 1. It sends this as a 1600 with the key in field
        // 151 and the value in field 152, which GameServer stores in the hero's vars as a signed
        // short.
        assertEquals(1, AppState.recentValues[1]);
        assertTrue(waitHeard(1600));
        assertEquals(1, heard(1600).getIntOrZero(151));
        assertEquals(1, heard(1600).getIntOrZero(152));
        // Hp 10, below the maximum, and crime 2, above 0, add the crime and injured lines. The
        // second meeting raises variable 1 to 2, so the last line changes.
        hero().setHp(10);
        hero().setCrime(2);
        talk(LEFT);
        assertEquals("相士:\n这位公子,|相士:\n你是人族。|相士:\n你尚是新手。|相士:\n你身上有罪孽。|相士:\n你受伤了。|相士:\n你法力尚存。|"
                + "相士:\n你带着一张好卡。|相士:\n村长给你指过路了。|相士:\n又见面了。|", sayings());
        assertEquals(2, AppState.recentValues[1]);
    }

    @Test
    public void e_npcMoveTakesTheNpcElsewhere() throws Exception {
        goTo(4, 7);
        talk(UP);
        // After its line the child NPC moves to 3,10, and the talk ends with talkOpen false.
        assertEquals("小童:\n来追我呀!|", sayings());
        assertEquals("3,10", where("小童"));
        assertEquals(Boolean.FALSE, get(map, "talkOpen"));
        // Standing at 3,9 and facing down, the hero reaches the NPC at 3,10 again. This time it
        // moves to 4,6.
        goTo(3, 9);
        talk(DOWN);
        assertEquals("小童:\n被你找到了!|", sayings());
        assertEquals("4,6", where("小童"));
    }

    /**
     * Returns the named NPC's cell as "col,row". An NPC no longer on the grid makes `findByName`
     * give null, and `getPosition()` then throws.
     */
    static String where(String npc) {
        int[] cell = map.getBoard().cellGrid.findByName(npc).getPosition();
        return cell[0] + "," + cell[1];
    }

    @Test
    public void f_changeClampsItsStatsAndDispearRemovesTheNpc() throws Exception {
        // Hp 5 and mp 3 are less than the ghost's change takes, so they clamp at 1 and 0. Energy
        // drops by 1, and crime goes from 2, left by test d, to 3.
        hero().setHp(5);
        hero().setMp(3);
        int energy = hero().getEnergy();
        server.heard.clear();
        goTo(11, 7);
        talk(DOWN);
        assertEquals("幽灵:\n嘿嘿嘿……|幽灵:\n吓到你了吧,我走了。|", sayings());
        assertEquals(1, hero().getHp());
        assertEquals(0, hero().getMp());
        assertEquals(energy - 1, hero().getEnergy());
        assertEquals(3, hero().getCrime());
        assertTrue(waitHeard(1500));
        PropertyTable change = heard(1500);
        // One 1500 carries the four changed stats in fields 11, 12, 10 and 109. Gold did not
        // change, so field 9 is absent and reads as -7.
        assertEquals("1,0," + (energy - 1) + ",3,-7", change.getIntOrZero(11) + "," + change.getIntOrZero(12) + "," + change.getIntOrZero(10) + "," + change.getIntOrZero(109) + "," + change.getInt(9, -7));
        // dispear took the ghost off the grid, so its cell below the hero can now be entered.
        assertNull(map.getBoard().cellGrid.findByName("幽灵"));
        step(DOWN);
        assertCell(11, 8);
    }

    @Test
    public void i_waitResponseShowsItsTextAsksTheServerAndBackGivesUp() throws Exception {
        goTo(12, 5);
        talk(DOWN);
        next();
        // waitResponse opens a TransportScreen that shows its text as the notice and sends a 660
        // with 10 in field 76.
        assertTrue(waitScreen(TransportScreen.class));
        assertEquals("我去禀报,请稍候……", text("notice"));
        assertTrue(waitHeard(660));
        assertEquals(10, heard(660).getIntOrZero(76));
        // GameServer has no case for 660 and never answers it, so only the back key (-2) returns
        // to the map.
        pressUntil(-2, new Check() { public boolean ok() { return screen() == map; } });
        assertTrue(done());
    }

    @Test
    public void j_aTriggerCellRunsItsScriptOnArrival() throws Exception {
        // Hp 1 leaves room for the spring to refill. Stepping left from 2,5 onto the trigger cell
        // runs its script without any talk.
        hero().setHp(1);
        goTo(2, 5);
        step(LEFT);
        assertEquals("一眼清泉,喝一口吗?", said());
        pick(1);
        assertTrue(done());
        assertEquals(hero().getMaxHp(), hero().getHp());
    }
}
