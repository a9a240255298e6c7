/* Part of the stand-in game server (GameServer): the maps it serves and the client ships. */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The maps, written in the blob layout documented at the top of unnamed.MapDecoder.
 * Maps 2 and 3 ship with the client as /scene/sc2.dat and sc3.dat (main writes them); maps 1
 * and 10 are downloaded, so GameServer sends blob(1) and blob(10) in 701. Map 1 ships too, as
 * sc1.dat: the client falls back to it for a map id out of range.
 *
 * Terrain is drawn as text, one string per row: '#' no floor (ground 0, flag 0), 'W' wall (wall
 * tile, flag 0), '~' pond (ground 0 but flag 1: blocks without a bump), '.' floor, 'G' grass in
 * zone 1, 'g' grass in zone 2. The sheet /scene/t1.png holds grass, floor and wall as tiles 1-3.
 */
public final class MapData {
    // Sent as 707 field 174; the client keeps a cached map only while its version is not lower.
    public static final int VERSION = 1;

    private static final String SHEET = "/scene/t1.png";
    private static final String NPC = "/npc/n1.png", NPC2 = "/npc/n2.png";

    /** The whole blob [u16 length][payload] of a map, or null for a map that does not exist. */
    public static byte[] blob(int mapId) {
        switch (mapId) {
        case 1: return pack(sub101());
        case 2: return pack(sub201());
        case 3: return pack(sub301());
        case 10: return pack(sub1001());
        default: return null;
        }
    }

    /** Writes the client's bundled maps, sc1.dat to sc3.dat, into the folder args[0]. */
    public static void main(String[] args) throws IOException {
        for (int mapId = 1; mapId <= 3; mapId++) {
            FileOutputStream out = new FileOutputStream(new File(args[0], "sc" + mapId + ".dat"));
            out.write(blob(mapId));
            out.close();
        }
    }

    // The start map: the village with every NPC command, the encounters and the exits.
    private static Sub sub201() {
        Sub s = new Sub(201, "新手村", 1, 1, 3, 1, 6, 5, 2, 201,
                "##############",
                "#...W........#",
                "#WWWW........#",
                "#............#",
                "#............#",
                "#............#",
                "#.......~.WW.#",
                "#............#",
                "#............#",
                "#.......gggg.#",
                "#.......ggggG#",
                "##############");
        // Zone 1 is one corner cell that always fights, so a test can count on it.
        s.encounter(1, 1, 100).encounter(2, 1, 20);
        s.monster(1, "山狼", 1, 30, 8, 2, 2, 10, 0, 5, 1 | 16,
                skill("撕咬", 1, 0, 0, 0, 3, true), skill("缩身", 4, 3, 0, 0, 2, false));
        s.monster(2, "石魔", 3, 60, 12, 5, 4, 25, 0, 8, 1 | 8, skill("落石", 3, 5, 0, 16, 4, true));
        s.decoration("/scene/d1.png", 10, 6, 0, -24, 1, 1);
        // Script rules the client imposes: transfer, npc_move and dispear drop the speaker, so no
        // echo follows them; transfer to another map drops the rest of the script, so it is never
        // inside an if. A screen a command opens lets the script go on when it closes.
        // Index 1 is also the merchant's shop level; he stands behind the counter row.
        s.npc("商人", 1, NPC2, 2, 1, "echo 看看我的卡片吧。;trade;echo 欢迎再来。");
        s.npc("仓管", 2, NPC, 6, 1, "echo 东西可以寄存在我这里。;open_storage;echo 慢走。");
        s.npc("炼卡师", 3, NPC, 8, 1, "echo 我能把卡片合成更强的卡片。;compound;echo 下次再来。");
        s.npc("船夫", 4, NPC2, 10, 2, "echo 上船吧,送你去山谷。;transfer 3,301");
        s.npc("村长", 5, NPC2, 4, 4, "echo 欢迎来到新手村。;choice 2,问路|告辞,有什么要帮忙的吗?;"
                + "if result = 1;echo 东北角通往山谷,西南角通往荒原,南边的门通往轮回台。;set temp1,1;"
                + "else;echo 一路小心。;endif");
        s.npc("医师", 6, NPC, 9, 4, "echo 我来为你疗伤。;recover;choice 2,捐10两|不捐,可愿捐些香火钱?;"
                + "if result = 1;if gold > 9;change ,,-10,,;echo 多谢。;else;echo 你的钱不够。;endif;endif");
        s.npc("驿夫", 7, NPC, 11, 4, "choice 3,去山谷|去荒原|别处,要去哪里?;if result = 1;transport 3,301;endif;"
                + "if result = 2;transport 10,1001;endif;if result = 3;trans_list;endif");
        s.npc("说书人", 8, NPC2, 2, 6, "echo 茶馆里正热闹。;chat 茶馆,teahouse;echo 听得如何?");
        // The child runs to the south edge and back; temp2 remembers where it is.
        s.npc("小童", 9, NPC, 4, 6, "if temp2 = 0;echo 来追我呀!;set temp2,1;npc_move 3,10;"
                + "else;echo 被你找到了!;set temp2,0;npc_move 4,6;endif");
        s.npc("守卫", 10, NPC2, 12, 6, "echo 前面是禁地。;wait_response gate,我去禀报,请稍候……");
        s.npc("相士", 11, NPC, 2, 8, "if sex = 0;echo 这位公子,;else;echo 这位姑娘,;endif;"
                + "if tribe = 0;echo 你是人族。;endif;if level < 10;echo 你尚是新手。;endif;"
                + "if crime > 0;echo 你身上有罪孽。;endif;if hp < 20;echo 你受伤了。;endif;"
                + "if mp <> 0;echo 你法力尚存。;endif;if packet in 1;echo 你带着一张好卡。;endif;"
                + "if temp1 = 1;echo 村长给你指过路了。;endif;"
                + "if rmstemp1 > 0;echo 又见面了。;else;echo 初次见面。;endif;set rmstemp1,++");
        s.npc("武师", 12, NPC2, 6, 8, "choice 2,应战|算了,敢和我的石魔打一场吗?;if result = 1;fight 2;"
                + "if result = 1;echo 好身手!赏你20两。;change ,,20,,;else;echo 再练练吧。;endif;endif");
        s.npc("幽灵", 13, NPC, 11, 8, "echo 嘿嘿嘿……;change -10,-5,,-1,1;echo 吓到你了吧,我走了。;dispear");
        // Triggers have no speaker, so they use choice but never echo.
        s.trigger(1, 5, "choice 2,喝|不喝,一眼清泉,喝一口吗?;if result = 1;recover;endif");
        s.trigger(12, 1, "transfer 3,301,2,5");
        s.trigger(1, 10, "transfer 10,1001,2,1");
        s.trigger(6, 10, "transfer 1,101,3,5");
        return s;
    }

    private static Sub sub301() {
        Sub s = new Sub(301, "山谷", 1, 1, 2, 1, 2, 5, 2, 201,
                "############",
                "#...gggg...#",
                "#...gggg.W.#",
                "#..........#",
                "#.gg....gg.#",
                "#........gg#",
                "#.gg.......#",
                "#.gg..WW...#",
                "#......W.gg#",
                "#.gggg...gg#",
                "#.gggg.....#",
                "############");
        s.encounter(2, 3, 25);
        s.monster(3, "山魈", 2, 45, 10, 3, 6, 16, 0, 6, 2 | 16,
                skill("抓挠", 1, 0, 0, 0, 3, true), skill("怪叫", 7, 30, 1, 0, 2, false));
        s.npc("隐士", 1, NPC, 7, 5, "echo 山谷里常有山魈出没,小心。");
        s.trigger(1, 5, "transfer 2,201,11,1");
        return s;
    }

    // Map 1: where a lost fight on the start map ends (its defeat exit 3).
    private static Sub sub101() {
        Sub s = new Sub(101, "轮回台", 1, 1, 1, 0, 3, 3, 2, 201,
                "########",
                "#......#",
                "#......#",
                "#......#",
                "#......#",
                "#......#",
                "#......#",
                "########");
        s.npc("孟婆", 1, NPC2, 3, 1, "echo 又回来了?歇一歇吧。;recover");
        s.trigger(3, 6, "transfer 2,201");
        return s;
    }

    // Map 10: a downloaded PK map (type 3).
    private static Sub sub1001() {
        Sub s = new Sub(1001, "荒原", 3, 1, 3, 1, 2, 1, 2, 201,
                "############",
                "#..........#",
                "#.gggggggg.#",
                "#.gggggggg.#",
                "#.gg....gg.#",
                "#.gg.WW.gg.#",
                "#.gg....gg.#",
                "#.gggggggg.#",
                "#..........#",
                "############");
        s.encounter(2, 4, 30);
        s.monster(4, "荒原狼", 4, 80, 15, 6, 4, 40, 0, 10, 1 | 16,
                skill("扑咬", 2, 4, 0, 0, 4, true), skill("嚎叫", 8, 30, 0, 0, 2, false));
        s.npc("游侠", 1, NPC, 10, 1, "echo 这里是荒原,可以和别的玩家比武。");
        s.trigger(1, 1, "transfer 2,201,2,10");
        return s;
    }

    /** One monster skill: the fields of unnamed.Stat in blob order. */
    private static byte[] skill(String name, int type, int value, int extra, int animId, int power, boolean attacking) {
        Out o = new Out();
        o.str(name);
        o.u8(type);
        o.u16(value);
        o.u16(extra);
        o.u8(animId);
        o.u16(power);
        o.u8(attacking ? 1 : 0);
        return o.toByteArray();
    }

    /** [u16 length][u8 count][sub-maps]. */
    private static byte[] pack(Sub... subs) {
        Out payload = new Out();
        payload.u8(subs.length);
        for (Sub s : subs) {
            byte[] body = s.body();
            payload.u16(s.id);
            payload.u16(body.length);
            payload.write(body, 0, body.length);
        }
        Out blob = new Out();
        blob.u16(payload.size());
        blob.write(payload.toByteArray(), 0, payload.size());
        return blob.toByteArray();
    }

    /** A sub-map: the fixed head and grids, then the five counted lists in blob order. */
    private static final class Sub {
        final int id;
        final Out head = new Out();
        // encounters, monsters, decorations, NPCs, triggers
        final Out[] lists = {new Out(), new Out(), new Out(), new Out(), new Out()};
        final int[] counts = new int[5];

        Sub(int id, String name, int mapType, int escapeExit, int defeatExit, int travelFlag,
                int startCol, int startRow, int returnMap, int returnSub, String... rows) {
            this.id = id;
            head.str(name);
            head.u8(mapType);
            head.u8(escapeExit);
            head.u8(defeatExit);
            head.u8(travelFlag);
            head.u8(startCol);
            head.u8(startRow);
            head.u16(returnMap);
            head.u16(returnSub);
            head.str(SHEET);
            head.u8(24);
            head.u8(24);
            head.u8(rows[0].length());
            head.u8(rows.length);
            // ground, flags, zones: each grid row by row
            for (int layer = 0; layer < 3; layer++)
                for (String row : rows)
                    for (char c : row.toCharArray())
                        head.u8(cell(c)[layer]);
        }

        private static int[] cell(char c) {
            switch (c) {
            case '#': return new int[]{0, 0, 0};
            case 'W': return new int[]{3, 0, 0};
            case '~': return new int[]{0, 1, 0};
            case '.': return new int[]{2, 1, 0};
            case 'G': return new int[]{1, 1, 1};
            case 'g': return new int[]{1, 1, 2};
            default: throw new IllegalArgumentException("map cell " + c);
            }
        }

        private Out add(int list) {
            counts[list]++;
            return lists[list];
        }

        Sub encounter(int zone, int group, int chance) {
            Out o = add(0);
            o.u8(zone);
            o.u16(group);
            o.u8(chance);
            return this;
        }

        Sub monster(int group, String name, int level, int hp, int attack, int defense, int magic, int exp,
                int element, int basePower, int aiFlags, byte[]... skills) {
            Out o = add(1);
            o.u16(group);
            o.str(name);
            for (int v : new int[]{level, hp, attack, defense, magic, exp})
                o.u16(v);
            o.u8(element);
            o.u16(basePower);
            o.u8(aiFlags);
            o.u16(1); // imageId: /monster/m1.png is the one monster picture
            o.u8(skills.length);
            for (byte[] skill : skills)
                o.write(skill, 0, skill.length);
            return this;
        }

        Sub decoration(String image, int col, int row, int offsetX, int offsetY, int footWidth, int footHeight) {
            Out o = add(2);
            o.str(image);
            o.u8(col);
            o.u8(row);
            o.u16(offsetX);
            o.u16(offsetY);
            o.u8(footWidth);
            o.u8(footHeight);
            return this;
        }

        Sub npc(String name, int index, String image, int col, int row, String script) {
            Out o = add(3);
            o.str(name);
            o.u8(index);
            o.str(image);
            o.u8(col);
            o.u8(row);
            o.str(script);
            return this;
        }

        Sub trigger(int col, int row, String script) {
            Out o = add(4);
            o.u8(col);
            o.u8(row);
            o.str(script);
            return this;
        }

        byte[] body() {
            Out o = new Out();
            o.write(head.toByteArray(), 0, head.size());
            for (int i = 0; i < 5; i++) {
                o.u8(counts[i]);
                o.write(lists[i].toByteArray(), 0, lists[i].size());
            }
            return o.toByteArray();
        }
    }

    /** Big-endian writer; u8/u16 also take negative values as their two's complement. */
    private static final class Out extends ByteArrayOutputStream {
        void u8(int v) {
            write(v & 0xFF);
        }

        void u16(int v) {
            write((v >> 8) & 0xFF);
            write(v & 0xFF);
        }

        void str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            u16(b.length);
            write(b, 0, b.length);
        }
    }
}
