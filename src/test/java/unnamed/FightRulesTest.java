package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.FightSteps.*;

import game.program.SanJie;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the client computes itself (gaps/3-fight Q2), on fights the map starts for monsters
// put in its table, stepped frame by frame while the canvas waits.
public class FightRulesTest {
    static MapScene map;
    static final boolean[] NO_KEYS = new boolean[11];
    static Graphics g;

    @BeforeClass
    public static void enter() throws Exception {
        map = login("ruler");
        // 1001 promises no drop, so the fight sends its own 1002
        stubRandom(new Random() { public int nextInt(int bound) { return bound - 1; } });
        g = Image.createImage(240, 320).getGraphics();
        // a lost or fled fight stays on the map; the exits are FightTest's
        map.getChat().escapeExit = 0;
        map.getChat().defeatExit = 0;
    }

    @After
    public void leave() throws Exception {
        synchronized (SanJie.game.screens) {
            // reset() has run when the fight closed itself
            if (fight != null && fight.playerPile != null) SanJie.game.removeScreen(fight, true);
        }
        fight = null;
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() == map; } }));
    }

    // A Random that returns the given values from nextInt(), then 1: the AI's one-of-one picks
    // stay 0, and the effects' particles (which draw until a direction is not 0) still move.
    static Random rolls(final int... values) {
        return new Random() {
            int next;
            public int nextInt() { return next < values.length ? values[next++] : 1; }
        };
    }

    static Stat skill(int type, int value, int extra, int power, boolean attacking) {
        Stat s = new Stat();
        s.name = "s" + type;
        s.type = type;
        s.value = value;
        s.extra = extra;
        s.power = power;
        s.attacking = attacking;
        return s;
    }

    static MonsterData monster(int hp, int attack, int defense, int magic, int element, int basePower, int aiFlags, Stat... skills) {
        MonsterData m = new MonsterData();
        m.name = "m";
        m.level = 1;
        m.hp = hp;
        m.attack = attack;
        m.defense = defense;
        m.magic = magic;
        m.element = element;
        m.basePower = basePower;
        m.aiFlags = aiFlags;
        m.imageId = 1;
        m.skills = skills;
        return m;
    }

    static Card card(int id, int flags) {
        Card c = new Card();
        c.id = id;
        c.name = "c" + id;
        c.flags = flags;
        c.category = 2;
        c.slot = 50 + id;
        return c;
    }

    // The hero's stats for the next fight; HP and MP are read when it starts.
    static void stats(int power, int defense, int wisdom, int hp, int mp) {
        HeroSprite h = hero();
        h.setPower(power);
        h.setDefense(defense);
        h.setWisdom(wisdom);
        h.setMaxHp(hp);
        h.setHp(hp);
        h.setMaxMp(mp);
        h.setMp(mp);
    }

    // The map starts the fight as for an encounter, and the fight is then taken off the canvas
    // so that only frames() runs it; the rolls are 1 until a test says otherwise.
    static FightScreen begin(MonsterData m) throws Exception {
        map.getChat().putEntry(90, m);
        map.startFight(90);
        fight = fight();
        synchronized (SanJie.game.screens) {
            SanJie.game.screens.removeObject(fight);
            SanJie.game.selectScreen(map);
            fight.random = rolls();
            map.random = rolls();
        }
        return fight;
    }

    // Frames as the canvas runs them, until the check holds (at most 600).
    static void frames(Check until) throws Exception {
        synchronized (SanJie.game.screens) {
            for (int i = 0; i < 600 && !until.ok(); i++) {
                fight.paint(g);
                fight.handleInput(NO_KEYS, g);
            }
        }
    }

    // One round with these cards chosen, played until the next choice or the fight's end.
    static void play(Card... cards) throws Exception {
        synchronized (SanJie.game.screens) {
            fight.playerPile.pending.removeAllElements();
            for (int i = 0; i < cards.length; i++) fight.playerPile.pending.addElement(cards[i]);
            call(fight, "finishTurn");
            frames(new Check() { public boolean ok() throws Exception {
                return fight.activeSide != null || (Integer) get(fight, "escapeTimer") > 0 || phase() == 0 && fight.actionState == 0;
            } });
        }
    }

    // Frames until the result tip shows (HP and MP are written back with it).
    static String result() throws Exception {
        frames(new Check() { public boolean ok() { return fight.activeChild instanceof PagedText; } });
        return text((PagedText) fight.activeChild);
    }

    static int enemyHp() {
        return fight.enemyPile.getFlags();
    }

    static int heroHp() {
        return fight.playerPile.getFlags();
    }

    static Object invoke(String method, Class[] types, Object... args) throws Exception {
        Method m = FightScreen.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(fight, args);
    }

    @Test
    public void turnOrderWeighsCardPowerAgainstTheMonsterFreshEachTurn() throws Exception {
        stats(10, 10, 10, 500, 50);
        // base 3 plus its one skill's power 2
        begin(monster(500, 0, 0, 0, 0, 3, 1 | 8, skill(1, 0, 0, 2, true)));
        Card five = card(1, 0);
        five.power = 5;
        play(five);
        assertSame("5 <= 3 + 2: the player first", fight.playerPile, get(fight, "playerSide"));
        play(five);
        assertSame("the sum starts from 0 each turn", fight.playerPile, get(fight, "playerSide"));
        Card six = card(2, 0);
        six.power = 6;
        play(six);
        assertSame(fight.enemyPile, get(fight, "playerSide"));
    }

    @Test
    public void monsterAiPicksCountStyleAndDistinctSupportSkills() throws Exception {
        stats(10, 10, 10, 500, 50);
        Stat bite = skill(1, 0, 0, 0, true), bolt = skill(3, 0, 0, 0, true);
        Stat guard = skill(4, 1, 0, 0, false), mirror = skill(6, 1, 0, 0, false);
        MonsterData m = monster(500, 0, 0, 0, 0, 0, 1 | 32, bite, null, bolt, guard, mirror);
        begin(m);
        Method deal = FightScreen.class.getDeclaredMethod("dealCards");
        deal.setAccessible(true);
        synchronized (SanJie.game.screens) {
            // style 1, cap 3: count 2+1; 4 of 10 takes the magic skill; then two distinct supports
            fight.random = rolls(2, 4, 0, 1, 0);
            deal.invoke(fight);
            assertArrayEquals(new Object[]{bolt, mirror, guard}, fight.enemyPile.pending.toArray());
            // style 2 (the lowest style bit wins over 4), cap 2: the same 4 of 10 takes the hit
            fight.enemyPile.pending.removeAllElements();
            m.aiFlags = 2 | 4 | 16;
            fight.random = rolls(0, 4, 0);
            deal.invoke(fight);
            assertArrayEquals(new Object[]{bite}, fight.enemyPile.pending.toArray());
            // style 4: with supports, a coin of 1 takes a support and keeps looking for the attack
            fight.enemyPile.pending.removeAllElements();
            m.aiFlags = 4 | 16;
            fight.random = rolls(1, 1, 1, 0, 1);
            deal.invoke(fight);
            assertArrayEquals(new Object[]{mirror, bolt}, fight.enemyPile.pending.toArray());
            // no cap bit: one action; no skills at all: none
            fight.enemyPile.pending.removeAllElements();
            m.aiFlags = 1;
            fight.random = rolls(5, 0, 0);
            deal.invoke(fight);
            assertEquals(1, fight.enemyPile.pending.size());
            fight.enemyPile.pending.removeAllElements();
            m.skills = new Stat[0];
            deal.invoke(fight);
            assertEquals(0, fight.enemyPile.pending.size());
        }
    }

    @Test
    public void hitsSubtractDefenseScaleByElementAndHonourBrokenDefenseOnTheSideHit() throws Exception {
        // power 20, defense 10, wisdom 30 against defense 5, attack 30, magic 40, fire (4)
        stats(20, 10, 30, 1000, 50);
        Stat hit = skill(1, 0, 0, 0, true);
        MonsterData m = monster(1000, 30, 5, 40, 4, 100, 1 | 8, hit);
        begin(m);
        Card bare = card(1, 0);
        play(bare);
        assertEquals(1000 - 15, enemyHp());
        assertEquals(1000 - 20, heroHp());
        // broken defense on both sides: each hit lands whole and mends the break it used
        fight.enemyPile.effects.addElement(new Integer(6));
        fight.playerPile.effects.addElement(new Integer(6));
        play(bare);
        assertEquals(985 - 20, enemyHp());
        assertEquals(980 - 30, heroHp());
        assertFalse(fight.enemyPile.effects.contains(new Integer(6)));
        assertFalse(fight.playerPile.effects.contains(new Integer(6)));
        // the monster's own break does not lower the player's defense
        fight.enemyPile.effects.addElement(new Integer(6));
        play();
        assertEquals(950 - 20, heroHp());
        // a water skill against fire: +25 (the roll after the AI's two is 0); the monster's skill
        // adds its value
        fight.random = rolls(0, 0, 0);
        Card water = card(2, 2);
        water.attackBonus = 10;
        water.element = 3;
        m.skills = new Stat[]{skill(2, 5, 0, 0, true)};
        fight.enemyPile.effects.removeAllElements();
        play(water);
        assertEquals(965 - (20 + 10 - 5) * 125 / 100, enemyHp());
        assertEquals(930 - 25, heroHp());
        // magic from wisdom; the monster's magic against a metal guard element: fire beats metal
        Card spell = card(3, 2);
        spell.magicBonus = 10;
        m.skills = new Stat[]{skill(3, 5, 0, 0, true)};
        fight.playerPile.delay = 1;
        fight.random = rolls(0, 0, 0);
        int before = enemyHp();
        play(spell);
        assertEquals(before - 35, enemyHp());
        assertEquals(905 - 35 * 125 / 100, heroHp());
        // never below 1
        m.defense = 50;
        before = enemyHp();
        play(bare);
        assertEquals(before - 1, enemyHp());
    }

    @Test
    public void elementBonusFollowsTheCycleWithItsRandomSpread() throws Exception {
        stats(10, 10, 10, 500, 50);
        begin(monster(500, 0, 0, 0, 0, 0, 0));
        Class[] ints = {int.class, int.class};
        synchronized (SanJie.game.screens) {
            fight.random = rolls(5, -5, 5, -5, 5, -5, 0, 0, 0, 0, 0, 0, 0, 0);
            assertEquals(-15, invoke("getElementBonus", ints, 2, 2));
            assertEquals(-15, invoke("getElementBonus", ints, 2, 2));
            // water beats fire: 25 +- 5; fire against water the other way round
            assertEquals(30, invoke("getElementBonus", ints, 3, 4));
            assertEquals(20, invoke("getElementBonus", ints, 3, 4));
            assertEquals(-20, invoke("getElementBonus", ints, 4, 3));
            assertEquals(-30, invoke("getElementBonus", ints, 4, 3));
            // fire > metal > wood > earth > water, each the other way round too
            int[][] cycle = {{4, 1}, {1, 2}, {2, 5}, {5, 3}};
            for (int i = 0; i < cycle.length; i++) {
                assertEquals(25, invoke("getElementBonus", ints, cycle[i][0], cycle[i][1]));
                assertEquals(-25, invoke("getElementBonus", ints, cycle[i][1], cycle[i][0]));
            }
            // no element, a pair outside the cycle, and the other elements 6-10
            assertEquals(0, invoke("getElementBonus", ints, 0, 4));
            assertEquals(0, invoke("getElementBonus", ints, 4, 0));
            assertEquals(0, invoke("getElementBonus", ints, 1, 3));
            assertEquals(0, invoke("getElementBonus", ints, 6, 7));
        }
    }

    @Test
    public void chanceRollsPassOnZeroToTheChance() throws Exception {
        stats(10, 10, 10, 500, 50);
        MonsterData m = monster(500, 0, 0, 0, 0, 100, 1 | 8, skill(5, 40, 3, 0, false));
        begin(m);
        Card stun = card(1, 4), poison = card(2, 64), smash = card(3, 512);
        stun.stunChance = 30;
        stun.stunTurns = 1;
        poison.poisonChance = 20;
        poison.poisonDamage = 2;
        smash.breakChance = 10;
        // rolls of chance + 1 miss (abs of the remainder: -131 is 31), the chance itself lands
        map.random = rolls(-131, 21, 11, 41);
        play(stun, poison, smash);
        assertEquals(0, fight.enemyPile.effects.size());
        assertEquals(0, fight.playerPile.effects.size());
        map.random = rolls(30, 20, 10, 40);
        play(stun, poison, smash);
        assertTrue(fight.enemyPile.effects.contains(new Integer(5)));
        assertTrue(fight.enemyPile.effects.contains(new Integer(4)));
        assertEquals(3, fight.enemyPile.poisonTurns);
        // break is used up by no hit here; the stunned monster skipped its poison
        assertTrue(fight.enemyPile.effects.contains(new Integer(6)));
        assertEquals(0, fight.playerPile.effects.size());
        // the monster's own rolls, with no attacking skill: 3 actions of which the first is
        // empty, then stun (type 7) and break (type 8), then poison (type 5) and stun
        fight.enemyPile.effects.removeAllElements();
        fight.enemyPile.stunTurns = 0;
        fight.enemyPile.poisonTurns = 0;
        m.aiFlags = 1 | 32;
        m.skills = new Stat[]{skill(5, 40, 3, 0, false), skill(7, 50, 2, 0, false), skill(8, 60, 0, 0, false)};
        fight.random = rolls(2, 1, 1);
        map.random = rolls(51, 61);
        play();
        assertEquals(0, fight.playerPile.effects.size());
        fight.random = rolls(2, 1, 1);
        map.random = rolls(50, 60);
        play();
        assertEquals(2, fight.playerPile.stunTurns);
        assertTrue(fight.playerPile.effects.contains(new Integer(5)));
        assertTrue(fight.playerPile.effects.contains(new Integer(6)));
        fight.random = rolls(2, 0, 0);
        map.random = rolls(40);
        play();
        assertTrue(fight.playerPile.effects.contains(new Integer(4)));
        assertEquals(3, fight.playerPile.poisonDamage);
    }

    @Test
    public void poisonTicksOncePerRoundEvenWhenTheStunnedMonsterActsFirst() throws Exception {
        stats(10, 10, 10, 500, 50);
        // the monster's bite does 1
        begin(monster(500, 0, 0, 0, 0, 0, 1 | 8, skill(1, 0, 0, 0, true)));
        synchronized (SanJie.game.screens) {
            fight.enemyPile.effects.addElement(new Integer(4));
            fight.enemyPile.effects.addElement(new Integer(5));
            fight.enemyPile.poisonTurns = 3;
            fight.enemyPile.poisonDamage = 4;
            fight.enemyPile.stunTurns = 1;
            fight.playerPile.effects.addElement(new Integer(4));
            fight.playerPile.poisonTurns = 3;
            fight.playerPile.poisonDamage = 2;
        }
        // a harmless card heavier than the monster, so the stunned monster acts first
        Card heavy = card(1, 256);
        heavy.power = 5;
        play(heavy);
        assertEquals(496, enemyHp());
        assertEquals(498, heroHp());
        assertFalse("the stun ends at 0", fight.enemyPile.effects.contains(new Integer(5)));
        play(heavy);
        play(heavy);
        assertEquals(488, enemyHp());
        assertEquals(498 - 2 * (2 + 1), heroHp());
        assertFalse(fight.enemyPile.effects.contains(new Integer(4)));
        assertFalse(fight.playerPile.effects.contains(new Integer(4)));
        play(heavy);
        assertEquals(488, enemyHp());
        leave();
        // both poisoned to death at the start of a round: the monster is checked first, a win
        begin(monster(3, 0, 0, 0, 0, 0, 0));
        fight.enemyPile.poisonTurns = 3;
        fight.enemyPile.poisonDamage = 5;
        fight.playerPile.setFlags(2);
        fight.playerPile.poisonTurns = 3;
        fight.playerPile.poisonDamage = 5;
        play();
        assertEquals(0, enemyHp());
        assertSame(fight.playerPile, fight.activeSide);
    }

    @Test
    public void fightSpritesComeFromTheTribesSheetAndAMissingMonsterPictureFromM1() throws Exception {
        stats(10, 10, 10, 500, 50);
        HeroSprite h = hero();
        int tribe = h.heroType, sex = h.role;
        h.heroType = 2;
        h.role = 1;
        try {
            MonsterData m = monster(500, 0, 0, 0, 0, 0, 0);
            m.imageId = 7;
            begin(m);
            // hero5.png is 40 x 200, a quarter of it in the fight; m1.png is 40 x 40
            assertEquals(40, fight.playerPile.width);
            assertEquals(50, fight.playerPile.height);
            assertEquals(40, fight.enemyPile.width);
            assertEquals(40, fight.enemyPile.height);
        } finally {
            h.heroType = tribe;
            h.role = sex;
        }
    }

    @Test
    public void stunSkipsTheStunnedSidesTurnsThenClearsItsMark() throws Exception {
        stats(10, 10, 10, 500, 50);
        begin(monster(500, 15, 0, 0, 0, 100, 1 | 8, skill(1, 0, 0, 0, true)));
        // the player's stun lands for 2 turns on the monster, which acts second and skips both
        Card stun = card(1, 4);
        stun.stunChance = 50;
        stun.stunTurns = 2;
        map.random = rolls(0);
        play(stun);
        assertEquals(500, heroHp());
        play();
        assertEquals(500, heroHp());
        assertFalse(fight.enemyPile.effects.contains(new Integer(5)));
        play();
        assertEquals(495, heroHp());
        // a stunned player sits out: 30 frames of the notice, then the round plays without him
        synchronized (SanJie.game.screens) {
            fight.playerPile.stunTurns = 1;
            fight.playerPile.effects.addElement(new Integer(5));
            frames(new Check() { public boolean ok() throws Exception { return (Integer) get(fight, "paralyzedTimer") > 0; } });
            assertEquals(0, fight.playerPile.stunTurns);
            frames(new Check() { public boolean ok() throws Exception { return phase() != 0; } });
            frames(new Check() { public boolean ok() throws Exception { return phase() == 0 && fight.actionState == 0; } });
        }
        assertEquals(490, heroHp());
        assertEquals(500, enemyHp());
        assertFalse("cleared at the next choice", fight.playerPile.effects.contains(new Integer(5)));
    }

    @Test
    public void guardWardAndReflectEachTakeOneHit() throws Exception {
        stats(20, 10, 10, 500, 50);
        Stat bite = skill(1, 0, 0, 0, true);
        MonsterData m = monster(500, 30, 5, 0, 4, 0, 1 | 16, bite, skill(4, 10, 0, 0, false));
        begin(m);
        // the monster (power 0) acts first, bites for 20 and guards: 10 off the player's hit, once
        Card bare = card(1, 0);
        bare.power = 1;
        fight.random = rolls(1, 0, 0);
        play(bare);
        assertEquals(500 - (20 - 15), enemyHp());
        assertEquals(0, fight.enemyPile.maxHitPoints);
        assertFalse(fight.enemyPile.effects.contains(new Integer(2)));
        // the player's guard (defense 8, wood) takes 8 off the bite and then is gone, element too
        Card guard = card(2, 2);
        guard.defenseBonus = 8;
        guard.element = 2;
        m.skills = new Stat[]{bite};
        play(guard);
        play();
        assertEquals(480 - (30 - 18) - (30 - 10), heroHp());
        assertEquals(0, fight.playerPile.delay);
        assertFalse(fight.playerPile.effects.contains(new Integer(2)));
        // a fire ward cancels the fire monster's bite, once
        Card ward = card(3, 32);
        ward.shieldValue = 4;
        int hp = heroHp();
        play(ward);
        play();
        assertEquals(hp - 20, heroHp());
        assertFalse(fight.playerPile.effects.contains(new Integer(3)));
        // reflect 50: the bite of 20 still lands and sends 10 back, once
        Card mirror = card(4, 16);
        mirror.boostValue = 50;
        hp = heroHp();
        int foe = enemyHp();
        play(mirror);
        assertEquals(hp - 20, heroHp());
        assertEquals(foe - 10, enemyHp());
        assertEquals(0, fight.playerPile.level);
        play();
        assertEquals(foe - 10, enemyHp());
        // the monster's reflect (type 6) does the same to the player's hit
        m.skills = new Stat[]{bite, skill(6, 50, 0, 0, false)};
        fight.random = rolls(1, 0, 0);
        foe = enemyHp();
        hp = heroHp();
        play(bare);
        assertEquals(foe - 15, enemyHp());
        assertEquals(hp - 20 - 7, heroHp());
    }

    @Test
    public void restoreIsCappedAndMpIsPaidButNeverBelowZero() throws Exception {
        stats(10, 10, 10, 100, 50);
        begin(monster(500, 0, 0, 0, 0, 100, 0));
        synchronized (SanJie.game.screens) {
            fight.playerPile.setFlags(70);
            fight.playerPile.setState(20);
        }
        Card elixir = card(1, 1);
        elixir.hpRestore = 50;
        elixir.mpRestore = 10;
        elixir.cost = 5;
        play(elixir);
        assertEquals(100, heroHp());
        assertEquals(25, fight.playerPile.getState());
        elixir.mpRestore = 40;
        play(elixir);
        assertEquals(50, fight.playerPile.getState());
        Card dear = card(2, 256);
        dear.cost = 80;
        play(dear);
        assertEquals(0, fight.playerPile.getState());
    }

    @Test
    public void escapeOddsByLevelBracketAndGapWithAFloorOf10() throws Exception {
        stats(10, 10, 10, 500, 50);
        MonsterData m = monster(500, 0, 0, 0, 0, 100, 0);
        Card flee = null;
        int[][] cases = {
            // hero level, monster level, last failing roll: ratio = gap + bracket bonus
            {15, 18, 53}, {5, 5, 71}, {25, 20, 51}, {35, 35, 36}, {45, 80, 11},
        };
        for (int i = 0; i < cases.length; i++) {
            hero().setLevel(cases[i][0]);
            m.level = cases[i][1];
            begin(m);
            flee = (Card) get(fight, "escapeCard");
            fight.random = rolls(cases[i][2]);
            play(flee);
            assertFalse("fails at " + cases[i][2], (Boolean) get(fight, "escapeSuccess"));
            frames(new Check() { public boolean ok() throws Exception { return (Integer) get(fight, "escapeTimer") == 0; } });
            fight.random = rolls(-(cases[i][2] - 1));
            play(flee);
            assertTrue("passes at " + (cases[i][2] - 1), (Boolean) get(fight, "escapeSuccess"));
            leave();
        }
        // an escape card from the bag always works
        begin(m);
        Card smoke = card(5, 128);
        fight.random = rolls(99);
        play(smoke);
        assertTrue((Boolean) get(fight, "escapeSuccess"));
    }

    @Test
    public void winExpScalesWithTheLevelGapAndKarmaFallsWithTheMonstersLevel() throws Exception {
        stats(50, 10, 10, 500, 50);
        HeroSprite h = hero();
        // hero level 10 against monsters worth 10 exp at these levels
        int[][] gaps = {{5, 8}, {7, 8}, {4, 5}, {12, 10}, {13, 11}, {16, 12}};
        MonsterData m = monster(1, 0, 0, 0, 0, 100, 0);
        m.exp = 10;
        for (int i = 0; i < gaps.length; i++) {
            h.setLevel(10);
            h.setExp(0);
            m.level = gaps[i][0];
            begin(m);
            play(card(1, 0));
            assertSame(fight.playerPile, fight.activeSide);
            String tip = result();
            assertTrue(tip, tip.startsWith("\u6218\u6597\u80DC\u5229!\n\u83B7\u5F97 " + gaps[i][1] + " \u70B9\u7ECF\u9A8C\n"));
            assertEquals(gaps[i][1], h.getExp());
            leave();
        }
        // the double card pays twice the base whatever the gap, and the bonus adds a fifth
        h.setExp(0);
        h.expBonus = true;
        m.level = 4;
        begin(m);
        play(card(2, 256), card(1, 0));
        result();
        h.expBonus = false;
        assertEquals(24, h.getExp());
        leave();
        // karma falls by 1 and a tenth of the monster's level, not below 0
        m.level = 25;
        int[][] karma = {{10, 7}, {2, 0}};
        for (int i = 0; i < karma.length; i++) {
            h.setCrime(karma[i][0]);
            begin(m);
            play(card(1, 0));
            result();
            assertEquals(karma[i][1], h.getCrime());
            leave();
        }
    }

    @Test
    public void aLossCostsATwentiethOfTheLevelsExpAtMostWhatIsThere() throws Exception {
        stats(10, 10, 10, 500, 50);
        HeroSprite h = hero();
        h.setMaxExp(400);
        MonsterData m = monster(500, 50, 0, 0, 0, 0, 1 | 8, skill(1, 0, 0, 0, true));
        int[][] cases = {{50, 30}, {5, 0}};
        for (int i = 0; i < cases.length; i++) {
            h.setExp(cases[i][0]);
            begin(m);
            fight.playerPile.setFlags(1);
            fight.playerPile.setState(7);
            play();
            assertSame(fight.enemyPile, fight.activeSide);
            assertEquals("\u4F60\u5931\u8840\u8FC7\u591A,\u4F53\u529B\u4E0D\u652F,\u6655\u5012\u5728\u5730\u3002", result());
            assertEquals(cases[i][1], h.getExp());
            // HP goes back as at least 1, MP as it was
            assertEquals(1, h.getHp());
            assertEquals(7, h.getMp());
            // the record under the battle id: exp before, group, exp lost
            assertArrayEquals(new int[]{cases[i][0], 90, cases[i][1] - cases[i][0]}, (int[]) fight.getSettings().get(new Integer(fight.battleId)));
            leave();
        }
        // a player fight costs exp only on a type-3 map: a twentieth over the crime limit, else a
        // fortieth; and it counts a loss
        int[][] pvp = {{3, AppState.maxItems, 380}, {3, 0, 390}, {1, 0, 400}};
        for (int i = 0; i < pvp.length; i++) {
            h.setExp(400);
            h.setCrime(pvp[i][1]);
            map.getChat().mapType = pvp[i][0];
            int losses = h.losses;
            begin(m);
            fight.fightKind = 2;
            set(fight, "enemyName", "x");
            fight.activeSide = fight.enemyPile;
            result();
            assertEquals(pvp[i][2], h.getExp());
            assertEquals(losses + 1, h.losses);
            leave();
        }
        map.getChat().mapType = 1;
        h.setCrime(0);
    }

    // A packet as the stand-in writes it: key/value pairs of ints, byte strings and lists of them.
    static PropertyTable packet(int msg, Object... pairs) throws Exception {
        stub.GameServer.Out out = new stub.GameServer.Out(msg);
        for (int i = 0; i < pairs.length; i += 2) {
            int key = (Integer) pairs[i];
            Object v = pairs[i + 1];
            if (v instanceof Integer) out.i(key, (Integer) v);
            else if (v instanceof byte[]) out.b(key, (byte[]) v);
            else out.ba(key, (byte[][]) v);
        }
        return new PropertyTable(out.bytes());
    }

    // A player fight as the attacked side, taken off the canvas, with the opponent's 1554 given.
    static void attackedBy(String name) throws Exception {
        map.triggerFight(false, name);
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception {
            return screen() instanceof FightScreen && (Integer) get(screen(), "introStep") == 3; } }));
        fight = (FightScreen) screen();
        synchronized (SanJie.game.screens) {
            SanJie.game.screens.removeObject(fight);
            SanJie.game.selectScreen(map);
            fight.random = rolls();
            fight.onEvent(packet(1554, 6, 1, 21, 1, 11, 100, 16, 100));
        }
    }

    static void roundFromServer(PropertyTable p) throws Exception {
        synchronized (SanJie.game.screens) {
            fight.onEvent(p);
            frames(new Check() { public boolean ok() throws Exception {
                return fight.activeChild instanceof PagedText || phase() == 0 && fight.actionState == 0; } });
        }
    }

    @Test
    public void playerFightRoundsPlayTheServersScriptAndItsEndPaysTheDrop() throws Exception {
        stats(10, 10, 10, 500, 50);
        HeroSprite h = hero();
        int swords = h.findItem(2).count;
        attackedBy("ghost");
        assertEquals(100, fight.enemyPile.getFlags());
        // the opponent's sprite: tribe 1, sex 1 is hero3.png (43 x 188), its third quarter
        assertEquals(43, fight.enemyPile.width);
        assertEquals(47, fight.enemyPile.height);
        // the opponent acts first with its stun card (record in 95); the player's bare hand hits 7
        byte[] name = "stun".getBytes();
        byte[] stun = new byte[]{(byte) 255, 77, 1, 0, (byte) name.length, name[0], name[1], name[2], name[3], 20, 0, 4, 22, 2};
        roundFromServer(packet(1558, 95, new byte[][]{stun}, 118, new byte[]{0, 1, (byte) 254, 1, 0, 7, 1, 77, 1, 0, 0}, 121, 0));
        assertEquals(93, fight.enemyPile.getFlags());
        assertEquals(500, fight.playerPile.getFlags());
        // landed, on the side acting second: one turn shorter
        assertEquals(1, fight.playerPile.stunTurns);
        assertTrue(fight.playerPile.effects.contains(new Integer(5)));
        // the last round: a win, the drop known only by id (a copy of the player's own), the
        // crime and the HP floor from the server
        fight.playerPile.setFlags(10);
        String tip = null;
        roundFromServer(packet(1558, 118, new byte[]{1, 1, (byte) 254, 1, 0, 93, 0}, 121, 1, 27, 2, 109, 5, 11, 40));
        tip = result();
        assertEquals("\u4F60\u5C06ghost\u6253\u5012\u5728\u5730\u3002\n\u83B7\u5F97 \u91D1\u521A\u5251!", tip);
        assertEquals(swords + 1, h.findItem(2).count);
        assertEquals(5, h.getCrime());
        assertEquals(40, h.getHp());
        leave();
        // a loss with a drop by id takes one of the player's
        attackedBy("ghost");
        roundFromServer(packet(1558, 118, new byte[]{1, 0, 0}, 121, 2, 27, 2, 109, 0, 11, 1));
        assertEquals("\u4F60\u5931\u8840\u8FC7\u591A,\u4F53\u529B\u4E0D\u652F,\u6655\u5012\u5728\u5730\u3002\n\u4E22\u5931 \u91D1\u521A\u5251!", result());
        assertEquals(swords, h.findItem(2).count);
    }

    // The command the last closed fight queued for the map, taken off the queue unrun.
    static String queuedTransfer() throws Exception {
        java.lang.reflect.Field f = MessageQueue2.class.getDeclaredField("queue");
        f.setAccessible(true);
        java.util.Vector queue = (java.util.Vector) f.get(SanJie.game.frameTimer);
        if (queue.isEmpty()) return null;
        CommandQueue last = (CommandQueue) queue.lastElement();
        queue.removeElement(last);
        return last.get(0).text;
    }

    @Test
    public void lossAndEscapeWriteBackAndLeaveByTheMapsExits() throws Exception {
        stats(10, 10, 10, 500, 50);
        MonsterData m = monster(500, 50, 0, 0, 0, 0, 1 | 8, skill(1, 0, 0, 0, true));
        Point back = map.getProfile();
        String[] transfers = {"transfer", "transfer " + back.x + "," + back.y, "transfer 1,101"};
        int[] subs = {map.getChat().subId, back.y, 101};
        for (int exit = 1; exit <= 3; exit++) {
            map.getChat().defeatExit = exit;
            begin(m);
            fight.playerPile.setFlags(1);
            play();
            result();
            // 1002 carries the exit's sub-map
            final int sub = subs[exit - 1];
            assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return (Integer) stubHero("ruler", "sub") == sub; } }));
            synchronized (SanJie.game.screens) {
                SanJie.game.removeScreen(fight, true);
                assertEquals(transfers[exit - 1], queuedTransfer());
            }
            assertEquals(0, AppState.scriptResult);
        }
        map.getChat().defeatExit = 0;
        // an escape leaves by the escape exit; a win by none
        map.getChat().escapeExit = 2;
        begin(m);
        fight.random = rolls(0);
        play((Card) get(fight, "escapeCard"));
        synchronized (SanJie.game.screens) {
            SanJie.game.removeScreen(fight, true);
            assertEquals(transfers[1], queuedTransfer());
        }
        map.getChat().escapeExit = 0;
        m.hp = 1;
        begin(m);
        play(card(1, 0));
        synchronized (SanJie.game.screens) {
            SanJie.game.removeScreen(fight, true);
            assertNull(queuedTransfer());
        }
        assertEquals(1, AppState.scriptResult);
        assertEquals(3, AppState.counterC);
        m.hp = 500;
    }

    @Test
    public void theRecordOfEachFightIsKeptAndSavedOnceThereAreTwo() throws Exception {
        stats(50, 10, 10, 500, 50);
        HeroSprite h = hero();
        h.setLevel(1);
        h.setExp(3);
        MonsterData m = monster(1, 0, 0, 0, 0, 100, 0);
        m.exp = 10;
        begin(m);
        play(card(1, 0));
        result();
        assertArrayEquals(new int[]{3, 90, 10}, (int[]) fight.getSettings().get(new Integer(fight.battleId)));
        leave();
        begin(m);
        play(card(1, 0));
        result();
        // RmsResult: after the 11-byte head and the name, the lowest id's exp, energy and the count
        int count = fight.getSettings().size();
        assertTrue(count > 1);
        byte[] saved = map.getRoster().getBytes("RmsResult");
        assertEquals("ruler", new String(saved, 11, 5, "UTF-8"));
        assertEquals(count, ((saved[24] & 255) << 8) | (saved[25] & 255));
    }

    @Test
    public void theTimerSubmitsTheChosenCardsAtZeroButNotWhileStunned() throws Exception {
        stats(20, 10, 10, 500, 50);
        begin(monster(500, 0, 0, 0, 0, 100, 0));
        synchronized (SanJie.game.screens) {
            fight.playerPile.pending.addElement(card(1, 0));
            set(fight, "turnStartTime", new Long(System.currentTimeMillis() - 31000));
            frames(new Check() { public boolean ok() throws Exception { return phase() != 0; } });
            frames(new Check() { public boolean ok() throws Exception { return phase() == 0 && fight.actionState == 0; } });
        }
        assertEquals(480, enemyHp());
        // stunned: the expired timer waits for the 30 frames of the notice
        synchronized (SanJie.game.screens) {
            fight.playerPile.stunTurns = 1;
            set(fight, "turnStartTime", new Long(System.currentTimeMillis() - 31000));
            for (int i = 0; i < 20; i++) {
                fight.paint(g);
                fight.handleInput(NO_KEYS, g);
            }
            assertEquals(0, phase());
        }
    }

    // A fight left on the canvas, for keys.
    static FightScreen beginOnCanvas(MonsterData m) throws Exception {
        map.getChat().putEntry(90, m);
        map.startFight(90);
        fight = fight();
        synchronized (SanJie.game.screens) {
            fight.random = rolls();
            map.random = rolls();
        }
        return fight;
    }

    static ItemList cardMenu() throws Exception {
        return (ItemList) get(fight, "cardMenu");
    }

    // Moves the card menu to the card in this slot and confirms it.
    static void choose(int slot) throws Exception {
        synchronized (SanJie.game.screens) {
            cardMenu().scrollToKey(slot);
        }
        press(FIRE);
    }

    static void openCards() throws Exception {
        press(RIGHT);
        press(FIRE);
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return fight.activeChild == cardMenu(); } }));
    }

    @Test
    public void theCardMenuKeepsToItsLimitsAndQuickAttackToTheBag() throws Exception {
        stats(10, 10, 10, 500, 20);
        HeroSprite h = hero();
        h.setLevel(1);
        java.util.Vector bag = h.items;
        h.items = new java.util.Vector();
        // the rounds' animations at 60 frames a second instead of 15
        SanJie.game.setFps(60);
        try {
            // by slot: two attacks, three supports (the first one single-use), one above the
            // hero's level, one for the map only, one too dear
            int[] flags = {2, 2, 1, 16, 32, 16, 16, 256};
            for (int i = 0; i < flags.length; i++) {
                Card c = card(10 + i, flags[i]);
                c.count = 1;
                c.cost = i < 2 ? 5 : 3;
                c.level = 1;
                h.addItem(c);
            }
            h.getItem(0).attackBonus = 5;
            h.getItem(1).magicBonus = 5;
            h.getItem(2).consumable = 1;
            h.getItem(5).level = 99;
            h.getItem(6).category = 1;
            h.getItem(7).cost = 40;
            beginOnCanvas(monster(5000, 0, 0, 0, 0, 100, 0));
            // left soft sends what is picked
            openCards();
            choose(0);
            choose(3);
            leftSoft();
            untilChoosing();
            assertEquals(20 - 5 - 3, fight.playerPile.getState());
            // quick attack replays them, unless the MP falls short
            synchronized (SanJie.game.screens) {
                fight.playerPile.setState(7);
            }
            press(FIRE);
            assertEquals("\u5F53\u524D\u5FF5\u529B\u4E0D\u8DB3,\u65E0\u6CD5\u6210\u529F\u65BD\u5C55 c10\u3001c13 !", text((PagedText) fight.activeChild));
            rightSoft();
            assertNull(fight.activeChild);
            assertEquals(0, map.chatMessages.size());
            synchronized (SanJie.game.screens) {
                fight.playerPile.setState(20);
            }
            openCards();
            // not a fight card; above the level: only the toast says why
            choose(6);
            assertEquals("\u975E\u6218\u6597\u7528\u5361", get(fight, "toastText"));
            choose(5);
            assertEquals("\u7B49\u7EA7\u4E0D\u6EE1\u8DB3", get(fight, "toastText"));
            assertEquals(0, fight.playerPile.pending.size());
            // too dear: a tip, after which the menu is listed once and active again
            choose(7);
            assertEquals("\u5FF5\u529B\u4E0D\u8DB3,\u65E0\u6CD5\u4F7F\u7528\u8BE5\u5361\u7247!", closeTip());
            assertSame(cardMenu(), fight.activeChild);
            assertEquals(1, fight.children2.size);
            // two supports before the attack, a third is refused; choosing one again takes it back
            choose(2);
            choose(3);
            choose(4);
            assertEquals("\u4E00\u56DE\u5408\u6700\u591A\u4F7F\u7528\u4E24\u79CD\u8F85\u52A9\u578B\u52A8\u4F5C", closeTip());
            choose(3);
            assertEquals(1, fight.playerPile.pending.size());
            assertEquals(20 - 3, get(fight, "energy"));
            // one attack only
            choose(0);
            choose(1);
            assertEquals("\u4E00\u56DE\u5408\u53EA\u80FD\u4F7F\u7528\u4E00\u79CD\u653B\u51FB\u578B\u52A8\u4F5C", closeTip());
            // the third card sends the turn
            choose(3);
            untilChoosing();
            assertNull(h.findItem(12));
            // right soft drops the picks and closes the menu
            openCards();
            choose(0);
            rightSoft();
            assertNull(fight.activeChild);
            assertEquals(0, fight.playerPile.pending.size());
            // quick attack stops at the used-up card; the tip leads to the card menu
            press(LEFT);
            press(FIRE);
            assertEquals("c12 \u5DF2\u7ECF\u7528\u5B8C!", closeTip());
            assertSame(cardMenu(), fight.activeChild);
        } finally {
            h.items = bag;
            SanJie.game.setFps(15);
        }
    }

    @Test
    public void dismissingTheDropNoticeClosesTheFightWithoutPayingAgain() throws Exception {
        stats(50, 10, 10, 500, 50);
        HeroSprite h = hero();
        MonsterData m = monster(1, 0, 0, 0, 0, 100, 0);
        m.exp = 10;
        beginOnCanvas(m);
        // a drop the stand-in will not answer with its text
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return (Integer) get(fight, "moneyReward") > 0; } }));
        set(fight, "resultCode", new Integer(5));
        int exp = h.getExp();
        press(FIRE);
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return tipOf(screen()) != null; } }));
        // the tip closed from the key thread, and a frame before the drop notice takes the screen
        synchronized (SanJie.game.screens) {
            fight.handle(new Message(20, 0, tipOf(fight)));
            fight.paint(g);
            fight.handleInput(NO_KEYS, g);
        }
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof WaitDialog; } }));
        assertEquals(exp + 10, h.getExp());
        rightSoft();
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() == map; } }));
        assertEquals(exp + 10, h.getExp());
    }
}
