package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Reads a map file into the session's TileData, return Point and GameMap. The same blob comes from
 * the jar (/scene/sc<mapId>.dat) and from the server (701 field 80), and SceneCache stores it as
 * it is, so it must start with its payload length.
 *
 * <pre>
 * All numbers are big-endian. u8/s8: one byte unsigned/signed; u16/s16: two bytes
 * unsigned/signed; str: u16 byte count, then that many UTF-8 bytes. Grids are row by row
 * (row 0 left to right, then row 1, ...), cols*rows entries.
 *
 * blob (at most 12288 bytes in all):
 *   u16 length                  bytes of payload that follow
 *   payload:
 *     u8  subMapCount
 *     subMapCount times:
 *       u16 subId               mapId*100 + n (map 3 holds 301, 302, ...)
 *       u16 bodyLength          bytes of the body below, so other sub-maps can be skipped
 *       body:
 *         str name              the map name in the info bar; must not be blank
 *         u8  mapType           3 = PK map (a lost fight costs EXP); 2 or less: no attacking players
 *         u8  escapeExit        after fleeing a fight: 0 nothing, 1 stay here,
 *         u8  defeatExit        2 the return point, 3 map 1 / sub 101; defeatExit after a loss
 *         u8  travelFlag        0 = teleport cards cannot be used here
 *         u8  startCol          where the player arrives without a given cell
 *         u8  startRow
 *         u16 returnMapId       the return point (exit 2): Point.x
 *         u16 returnSubId       Point.y
 *         str tileSheet         resource path of the tile image, e.g. "/scene/t1.png"; "" = none
 *         u8  cellWidth         pixels
 *         u8  cellHeight
 *         u8  cols
 *         u8  rows
 *         u8  ground[cols*rows] tile number; n draws sheet tile n-1, 0 = no floor (blocked)
 *         u8  flags[cols*rows]  1 walkable, 0 blocked (walking into it looks for someone to
 *                               talk to: a counter between the player and an NPC)
 *         s8  zones[cols*rows]  encounter zone key, -64..63
 *         u8  encounterCount
 *           s8 zone, u16 groupId, u8 chance   chance in percent; one zone's chances add up to
 *                                             100 or less
 *         u8  monsterCount
 *           u16 groupId, str name, u16 level, u16 hp, u16 attack, u16 defense, u16 magic,
 *           u16 exp, u8 element, u16 basePower, u8 aiFlags, u16 imageId (/monster/m<id>.png),
 *           u8 skillCount, then per skill:
 *             str name, u8 type, s16 value, s16 extra, u8 animId, u16 power, u8 attacking (0/1)
 *         u8  decorationCount
 *           str image, u8 col, u8 row, s16 offsetX, s16 offsetY, s8 footWidth, s8 footHeight
 *                                             drawn at the cell's pixel plus the offset; the
 *                                             footprint may be negative (it then runs left/up)
 *         u8  npcCount
 *           str name, u8 index, str image, u8 col, u8 row, str script
 *                                             index is also the shop level of "trade"
 *         u8  triggerCount
 *           u8 col, u8 row, str script       run when the player arrives on the cell; one
 *                                             trigger per cell
 * A script is commands separated by ';' (e.g. "echo Welcome;transfer 2,201,5,7").
 * </pre>
 */
public final class MapDecoder {
    private byte[] data = null;
    private int offset = 0;

    /**
     * Empties the three targets, then fills them with sub-map subId. False when the blob does not
     * hold it or cannot be read; the targets are then left empty.
     */
    public final boolean load(int subId, byte[] data, TileData info, Point returnPoint, GameMap map) {
        info.clear();
        returnPoint.reset();
        map.reset();
        AppState.progress = 40;
        try {
            this.data = data;
            offset = 0;
            int end = 2 + u16();
            if (end > data.length)
                return false;
            int count = u8();
            boolean found = false;
            for (int i = 0; i < count && !found; i++) {
                int id = u16();
                int length = u16();
                if (id == subId)
                    found = true;
                else
                    offset += length;
            }
            if (!found || offset >= end)
                return false;
            AppState.progress = 50;

            info.name = str();
            info.mapId = subId / 100;
            info.subId = subId;
            info.mapType = u8();
            info.escapeExit = u8();
            info.defeatExit = u8();
            info.travelFlag = u8();
            info.startCol = u8();
            info.startRow = u8();
            returnPoint.x = u16();
            returnPoint.y = u16();

            String sheet = str();
            int cellWidth = u8();
            int cellHeight = u8();
            int cols = u8();
            int rows = u8();
            int[][] ground = new int[rows][cols];
            int[][] flags = new int[rows][cols];
            int[][] zones = new int[rows][cols];
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    ground[r][c] = u8();
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    flags[r][c] = u8();
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    zones[r][c] = s8();
            // The ground layer is both what is drawn and what MoveChecker reads; the zone grid is
            // never drawn.
            map.tileModel.renderer = new MapRenderer(ground, map.sprites,
                    sheet.length() > 0 ? ImageLoader.getOrLoadImage(sheet) : null, cellWidth, cellHeight);
            map.tileModel.tiles = map.tileModel.renderer;
            map.tileModel.grid = new MapRenderer(zones, null, null, cellWidth, cellHeight);
            map.resize();
            map.fillFlags(flags);
            AppState.progress = 60;

            int n = u8();
            for (int i = 0; i < n; i++) {
                int zone = s8();
                int group = u16();
                info.addTile(zone, group, u8());
            }
            n = u8();
            for (int i = 0; i < n; i++) {
                int group = u16();
                info.putEntry(group, readMonster());
            }
            AppState.progress = 70;

            // An image that cannot be loaded leaves its decoration or NPC out (ImageLoader has
            // printed the path); both sprite classes are sized from their image.
            n = u8();
            for (int i = 0; i < n; i++) {
                Image image = ImageLoader.getOrLoadImage(str());
                int col = u8();
                int row = u8();
                int offsetX = s16();
                int offsetY = s16();
                int footWidth = s8();
                int footHeight = s8();
                if (image != null)
                    map.addActor(new SpriteImage(image, col, row, offsetX, offsetY, footWidth, footHeight));
            }
            n = u8();
            for (int i = 0; i < n; i++) {
                String name = str();
                int index = u8();
                Image image = ImageLoader.getOrLoadImage(str());
                int col = u8();
                int row = u8();
                String script = str();
                if (image != null)
                    map.cellGrid.placeObject(new PartedImage(name, index, image, script), col, row);
            }
            AppState.progress = 80;

            // Each trigger gets its own queue id: MessageQueue2 keeps one queue per id. Empty
            // commands (a trailing ';') are dropped.
            n = u8();
            for (int i = 0; i < n; i++) {
                EventDispatcher block = new EventDispatcher(u8(), u8());
                CommandQueue queue = new CommandQueue(GameResources.nextId());
                String[] commands = ByteUtil.split(str(), ';');
                for (int j = 0; j < commands.length; j++)
                    if (commands[j].trim().length() > 0)
                        queue.addText(commands[j].trim());
                block.addListener(queue);
                map.addBlock(block);
            }
            AppState.progress = 85;
            return true;
        } catch (Exception e) {
            // A short or damaged blob reads past its end.
            e.printStackTrace();
            info.clear();
            returnPoint.reset();
            map.reset();
            return false;
        } finally {
            this.data = null;
        }
    }

    /**
     * Puts the hero on the cell and scrolls the map so the hero is at the screen centre.
     */
    public final void placePlayer(HeroSprite hero, int col, int row, GameMap map) {
        map.cellGrid.placeObject(hero, col, row);
        map.centerOn(hero.getX() + hero.getWidth() / 2, hero.getY() + hero.getHeight() / 2);
    }

    private MonsterData readMonster() {
        MonsterData monster = new MonsterData();
        monster.name = str();
        monster.level = u16();
        monster.hp = u16();
        monster.attack = u16();
        monster.defense = u16();
        monster.magic = u16();
        monster.exp = u16();
        monster.element = u8();
        monster.basePower = u16();
        monster.aiFlags = u8();
        monster.imageId = u16();
        monster.skills = new Stat[u8()];
        for (int i = 0; i < monster.skills.length; i++) {
            Stat skill = new Stat();
            skill.name = str();
            skill.type = u8();
            skill.value = s16();
            skill.extra = s16();
            skill.animId = u8();
            skill.power = u16();
            skill.attacking = u8() != 0;
            monster.skills[i] = skill;
        }
        return monster;
    }

    private int u8() {
        return ByteUtil.readUnsignedByte(data[offset++]);
    }

    private int s8() {
        return data[offset++];
    }

    private int u16() {
        int value = ByteUtil.readUnsignedShort(data, offset);
        offset += 2;
        return value;
    }

    private int s16() {
        int value = ByteUtil.readShort(data, offset);
        offset += 2;
        return value;
    }

    private String str() {
        int length = u16();
        String value = ByteUtil.readUtf8(data, offset, length);
        offset += length;
        return value;
    }
}
