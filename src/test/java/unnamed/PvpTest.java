package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.FightSteps.*;

import game.program.SanJie;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Player fights between the MIDlet's hero and a second player played by a raw client.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PvpTest {
    static MapScene map;

    @Test
    public void a_anAttackFromAnotherPlayerOpensTheFightThroughTheDispatcher() throws Exception {
        map = login("hero");
        Peer raider = new Peer("raider");
        raider.send(PacketBuilder.buildSendItemMail("hero", 3, 1, 1));
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof FightScreen; } }));
        fight = (FightScreen) screen();
        assertEquals(2, fight.fightKind);
        // 1554 gives the attacker's sprite and starts the first turn
        raider.await(1554);
        fight = fight();
        assertEquals(100, fight.enemyPile.getFrame());
        press(FIRE);
        raider.send(PacketBuilder.buildSetHotbar(1, 1, new int[]{254}));
        // 1558: the attacker hits first (equal weights), 12 power against 8 defense each way
        raider.await(1558);
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return phase() == 0 && fight.actionState == 0; } }));
        assertEquals(96, fight.playerPile.getFlags());
        assertEquals(96, fight.enemyPile.getFlags());
        // the attacker leaves: 1556 ends the fight with its text
        raider.close();
        assertEquals("raider\u79BB\u5F00\u4E86\u6218\u6597\u3002", closeTip());
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() == map; } }));
    }

    @Test
    public void b_attackFromThePlayerMenuOnAFightingMap() throws Exception {
        Peer victim = new Peer("victim");
        // the stand-in takes a client's HP from 1002 and its sub-map from 550
        PacketWriter hp = new PacketWriter();
        hp.writeShort(1, 1002);
        hp.writeShort(11, 1);
        victim.send(hp.toByteArray());
        victim.send(PacketBuilder.buildUseItemAt(1001, 0, 0, 0));
        victim.await(551);
        // the west gate of the village leads to the wasteland, map 10 (type 3)
        walk(LEFT, 1);
        walk(DOWN, 5);
        walk(LEFT, 4);
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() == map && map.getChat().subId == 1001 && AppState.stage == 1; } }));
        // the map menu: 区域 lists the players on this sub-map, and 攻击 is open on a type-3 map
        menu(2, 0);
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof PlayerScreen && ((PlayerScreen) screen()).playerList != null; } }));
        final PlayerScreen players = (PlayerScreen) screen();
        assertEquals("victim", players.playerNames[0]);
        // the list answers so fast that the release of the menu's FIRE may already have chosen
        if (players.activeChild == players.playerList) press(FIRE);
        assertTrue(waitFor(new Check() { public boolean ok() { return players.activeChild == players.actionMenu; } }));
        moveTo(DOWN, new Check() { public boolean ok() { return players.actionMenu.getSelectedId() == 3; } });
        until(FIRE, new Check() { public boolean ok() { return screen() != players; } });
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof FightScreen; } }));
        fight = (FightScreen) screen();
        // 1550 went out: the victim is told, and 1554 starts both sides
        assertEquals("hero", victim.await(1550).getString(4));
        victim.await(1554);
        fight = fight();
        int cards = hero().findItem(1).count;
        press(FIRE);
        victim.send(PacketBuilder.buildSetHotbar(1, 1, new int[]{254}));
        // the attacker strikes first and the victim, at 1 HP, falls: its first card drops to the winner
        assertEquals("\u4F60\u5C06victim\u6253\u5012\u5728\u5730\u3002\n\u83B7\u5F97 \u706B\u7403\u672F!", closeTip());
        assertEquals(1, hero().wins);
        assertEquals(cards + 1, hero().findItem(1).count);
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() == map; } }));
    }
}
