/*
 * A plain stand-in for the game's server, which is not part of this code. It speaks the client's
 * packet format and answers each request from the request itself and a state held in memory only
 * (accounts, heroes, bags, warehouse, friends, who is connected), so the client can be played and
 * tested locally. Nothing is saved or secured, and every rule is the simplest that fills a reply.
 */
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

import unnamed.PacketTemplate;
import unnamed.PropertyTable;

public final class GameServer {
    private static final boolean VERBOSE = Boolean.getBoolean("stub.verbose");
    // Sent as 3007 field 161: the crime level at which PK cannot be switched off.
    private static final int CRIME_LIMIT = 100;
    // 1554 starts the first turn on the fighters' sprites, which FightScreen's loader thread builds
    // only after it has sent 1550 (and the defender's screen a frame after 1550 opens it); an
    // immediate 1554 would find them missing.
    private static final int PVP_START_DELAY_MS = 1500;

    private final int requestedPort;
    private ServerSocket listener;
    private Thread acceptor;
    private final Vector<Client> clients = new Vector<Client>();
    private final Hashtable<String, Hero> accounts = new Hashtable<String, Hero>();
    private final Hashtable<String, Client> online = new Hashtable<String, Client>();
    private final Hashtable<String, Vector<Client>> rooms = new Hashtable<String, Vector<Client>>();
    private final Timer timer = new Timer(true);
    private final Random random = new Random();
    // Every request in the order handled, so a test can see what a client really wrote.
    public final Vector<PropertyTable> heard = new Vector<PropertyTable>();

    public GameServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8821);
        server.start();
        System.out.println("Stand-in game server on 127.0.0.1:" + server.getPort());
        server.acceptor.join();
    }

    /** Listens on 127.0.0.1; port 0 picks a free port (see getPort). */
    public synchronized void start() throws IOException {
        listener = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread("stub-accept") {
            public void run() {
                try {
                    while (true) {
                        Client c = new Client(listener.accept());
                        synchronized (GameServer.this) { // handlers iterate clients under this lock
                            clients.add(c);
                        }
                        Thread t = new Thread(c, "stub-client");
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException closed) {
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void stop() {
        timer.cancel();
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        for (Object c : clients.toArray()) ((Client) c).close();
    }

    // ---------------------------------------------------------------------------------------
    // State

    static final class Hero {
        String name, password, note = "";
        int sex, tribe, level = 1, exp, gold = 500, energy = 100, maxEnergy = 100, hp = 100, maxHp = 100,
            mp = 50, maxMp = 50, power = 12, defense = 8, wisdom = 10, crime, pk, trade = 1, groupChat = 1,
            cardSwap = 1, secret, wins, losses, sub = 201;
        final TreeMap<Integer, Integer> bag = new TreeMap<Integer, Integer>(), store = new TreeMap<Integer, Integer>(),
            vars = new TreeMap<Integer, Integer>();
        final Vector<String> friends = new Vector<String>(), letters = new Vector<String>();

        Hero(String name, String password, int sex, int tribe) {
            this.name = name;
            this.password = password;
            this.sex = sex;
            this.tribe = tribe;
            bag.put(1, 1);
            bag.put(2, 2);
            bag.put(3, 3);
        }

        int maxExp() {
            return level * 100;
        }
    }

    final class Client implements Runnable {
        final Socket socket;
        OutputStream out;
        Hero hero;
        String room;
        Client tradeFrom, exchangeFrom; // who asked this player, waiting for 4010 / 4514
        Trade trade;
        int tradeSide;
        Fight fight;
        int fightSide;
        int drop = -1; // card promised by the last 1001, paid out on a won 1002
        int seenOn; // the sub-map this player last entered (4600), where others see it; 0 none

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    byte[] head = new byte[7];
                    in.readFully(head);
                    for (int i = 0; i < PacketTemplate.magicLength; i++) {
                        if (head[i] != PacketTemplate.magic[i]) throw new IOException("bad magic");
                    }
                    int length = ((head[5] & 255) << 8) | (head[6] & 255);
                    if (length < 1) throw new IOException("empty packet");
                    byte[] packet = new byte[7 + length];
                    System.arraycopy(head, 0, packet, 0, 7);
                    in.readFully(packet, 7, length);
                    PropertyTable p = new PropertyTable(packet);
                    synchronized (GameServer.this) {
                        try {
                            handle(this, p);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException ended) {
            } finally {
                synchronized (GameServer.this) {
                    drop(this);
                }
                close();
            }
        }

        void send(Out packet) {
            if (VERBOSE) System.out.println("stub <- " + (hero == null ? "?" : hero.name) + " " + packet.msg);
            byte[] b = packet.bytes();
            synchronized (this) {
                try {
                    out.write(b);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static final class Trade {
        final Client[] c;
        final int[] money = new int[2];
        final int[][] ids = {new int[0], new int[0]};
        final boolean[] ok = new boolean[2];

        Trade(Client a, Client b) {
            c = new Client[]{a, b};
            a.trade = b.trade = this;
            a.tradeSide = 0;
            b.tradeSide = 1;
        }
    }

    static final class Fight {
        final Client[] side;
        final int[] hp = new int[2], mp = new int[2], stun = new int[2], poison = new int[2],
            poisonDamage = new int[2], guard = new int[2];
        final boolean[] broken = new boolean[2], in = new boolean[2];
        final int[][] moves = new int[2][];
        boolean over;

        Fight(Client attacker, Client target) {
            side = new Client[]{attacker, target};
            for (int s = 0; s < 2; s++) {
                side[s].fight = this;
                side[s].fightSide = s;
                hp[s] = Math.max(1, side[s].hero.hp);
                mp[s] = side[s].hero.mp;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Cards: per id its name, text and record values indexed by GraphicsUtil.parseRecord's tag
    // (0 category, 3 cost, 4 power, 5 defense bonus, 6 price, 7 element, 9/10 hp/mp restore,
    // 11 consumable, 12 level, 13/14 attack/magic bonus, 18 poison damage, 19 animation,
    // 20 flags, 21/22 stun chance/turns, 23 poison chance, 24 break chance).

    private static final String[] CARD_NAME = new String[13], CARD_TEXT = new String[13];
    private static final int[][] CARD = new int[13][];
    private static final int[] BARE_HAND = new int[26], FLEE = new int[26];
    // Two different card ids, smaller first, and the card they fuse into.
    private static final int[][] FUSION = {{1, 2, 8}, {2, 6, 9}};

    private static void card(int id, String name, String text, int... tagValue) {
        CARD_NAME[id] = name;
        CARD_TEXT[id] = text;
        CARD[id] = new int[26];
        for (int i = 0; i < tagValue.length; i += 2) CARD[id][tagValue[i]] = tagValue[i + 1];
    }

    static {
        card(1, "火球术", "召唤烈火灼烧敌人。", 0, 2, 3, 5, 4, 5, 6, 40, 7, 4, 12, 1, 14, 20, 19, 10, 20, 2);
        card(2, "金刚剑", "以剑气斩击敌人。", 0, 2, 3, 3, 4, 4, 6, 30, 7, 1, 12, 1, 13, 15, 20, 2);
        card(3, "回春丹", "恢复60点气血和20点念力。", 0, 3, 4, 1, 6, 20, 9, 60, 10, 20, 11, 1, 12, 1, 20, 1);
        card(4, "定身符", "有一半机会定住对手两回合。", 0, 2, 3, 8, 4, 6, 6, 60, 11, 1, 12, 1, 20, 4, 21, 50, 22, 2);
        card(5, "毒雾术", "使对手中毒三回合。", 0, 2, 3, 6, 4, 5, 6, 50, 7, 5, 12, 1, 18, 8, 20, 64, 23, 60);
        card(6, "护体术", "提高防御,抵挡下一次攻击。", 0, 2, 3, 4, 4, 3, 5, 15, 6, 35, 7, 5, 12, 1, 20, 2);
        card(7, "破甲符", "使对手的防御失效。", 0, 2, 3, 5, 4, 5, 6, 45, 11, 1, 12, 1, 20, 512, 24, 60);
        card(8, "三昧真火", "火球术与金刚剑融合而成。", 0, 2, 3, 10, 4, 8, 6, 150, 7, 4, 12, 5, 14, 45, 19, 10, 20, 2);
        card(9, "玄冰剑", "金刚剑与护体术融合而成。", 0, 2, 3, 8, 4, 7, 6, 120, 7, 3, 12, 5, 13, 35, 19, 7, 20, 2);
        // Cards for the bag's 使用 (BagScene reads flags 8 teleport, 4 raise, 1 restore).
        card(10, "回城符", "把你送回轮回台。", 0, 1, 4, 1, 6, 50, 11, 1, 12, 1, 20, 8);
        card(11, "大力丸", "永久提高力量和防御。", 0, 1, 3, 30, 4, 1, 5, 1, 6, 80, 11, 1, 12, 1, 13, 2, 20, 4);
        card(12, "仙丹", "五级以上方可服用。", 0, 3, 4, 1, 6, 100, 9, 200, 11, 1, 12, 5, 20, 1);
        FLEE[20] = 128; // the client's built-in cards: 254 bare-hand attack (flags 0), 255 flee
    }

    private static int[] card(int id) {
        return id == 254 ? BARE_HAND : id == 255 ? FLEE : id > 0 && id < CARD.length ? CARD[id] : null;
    }

    /** One card record as GraphicsUtil.parseRecord reads it; strings in the platform charset, as
     *  ByteUtil.readString decodes them (client and stand-in run on the same JVM default). */
    static byte[] record(int id, int count) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(255);
        o.write(id);
        for (int tag = 1; tag <= 2; tag++) {
            byte[] s = (tag == 1 ? CARD_NAME[id] : CARD_TEXT[id]).getBytes();
            o.write(tag);
            o.write(s.length >> 8);
            o.write(s.length);
            o.write(s, 0, s.length);
        }
        o.write(8);
        o.write(count);
        int[] c = CARD[id];
        for (int tag = 0; tag < 26; tag++) {
            if (c[tag] == 0 || tag == 1 || tag == 2 || tag == 8) continue;
            o.write(tag);
            boolean oneByte = tag == 0 || tag == 3 || tag == 7 || tag == 11 || tag == 12 || tag == 19 || tag >= 21;
            if (!oneByte) o.write(c[tag] >> 8);
            o.write(c[tag]);
        }
        return o.toByteArray();
    }

    private static byte[][] records(Map<Integer, Integer> bag) {
        byte[][] r = new byte[bag.size()][];
        int i = 0;
        for (Map.Entry<Integer, Integer> e : bag.entrySet()) r[i++] = record(e.getKey(), e.getValue());
        return r;
    }

    private static int count(Map<Integer, Integer> bag, int id) {
        Integer n = bag.get(id);
        return n == null ? 0 : n;
    }

    private static void add(Map<Integer, Integer> bag, int id, int n) {
        int c = count(bag, id) + n;
        if (c > 0) bag.put(id, c);
        else bag.remove(id);
    }

    /** Cards of this id that still fit a bag of 10 stacks of 9 (HeroSprite.addItem's limits). */
    private static int room(Map<Integer, Integer> bag, int id) {
        int stacks = 0;
        for (Map.Entry<Integer, Integer> e : bag.entrySet()) if (e.getKey() != id) stacks += (e.getValue() + 8) / 9;
        return Math.max(0, (10 - stacks) * 9 - count(bag, id));
    }

    private static TreeMap<Integer, Integer> tally(int[] ids) {
        TreeMap<Integer, Integer> t = new TreeMap<Integer, Integer>();
        for (int id : ids) add(t, id, 1);
        return t;
    }

    // ---------------------------------------------------------------------------------------
    // Maps: sub-map names and start cells, read from MapData's blobs (MapDecoder's layout).

    /** {subId, name, startCol, startRow} of every sub-map of a map; empty for an unknown map. */
    private static Vector<Object[]> subMaps(int mapId) {
        Vector<Object[]> v = new Vector<Object[]>();
        byte[] b = MapData.blob(mapId);
        if (b == null) return v;
        int p = 3;
        for (int n = b[2] & 255; n > 0; n--) {
            int bodyLength = u16(b, p + 2), q = p + 4, nameLength = u16(b, q);
            String name = new String(b, q + 2, nameLength, StandardCharsets.UTF_8);
            q += 2 + nameLength + 4; // mapType, escapeExit, defeatExit, travelFlag
            v.add(new Object[]{u16(b, p), name, b[q] & 255, b[q + 1] & 255});
            p += 4 + bodyLength;
        }
        return v;
    }

    private static Object[] subMap(int sub) {
        for (Object[] s : subMaps(sub / 100)) if ((Integer) s[0] == sub) return s;
        return null;
    }

    private static int u16(byte[] b, int p) {
        return ((b[p] & 255) << 8) | (b[p + 1] & 255);
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private void handle(Client c, PropertyTable p) {
        int msg = p.getIntOrZero(1);
        Hero me = c.hero;
        heard.add(p);
        if (VERBOSE) System.out.println("stub -> " + (me == null ? "?" : me.name) + " " + msg);
        // Everything but the login steps needs a hero; a request before 3007 is dropped.
        if (me == null && msg != 3 && msg != 3000 && msg != 3002 && msg != 3005 && msg != 200 && msg != 2) return;
        switch (msg) {
        // --- connection and account ---
        case 3:
            c.send(new Out(100));
            break;
        case 2:
            c.close();
            break;
        case 3000:
            c.send(new Out(3001).sa(167, new String[]{"127.0.0.1"}).ia(168, new int[]{getPort()})
                .sa(169, new String[]{"本地"}).sa(170, new String[]{"一区"}).ia(171, new int[]{1}));
            break;
        case 3002:
            if (login(c, p, 3003) != null) {
                c.send(new Out(3004).ia(172, new int[]{1}).sa(169, new String[]{"本地"})
                    .sa(170, new String[]{"一服"}).ia(171, new int[]{1}));
            }
            break;
        case 3005: {
            Hero h = login(c, p, 3006);
            if (h == null) break;
            Client old = online.get(h.name);
            if (old != null && old != c) old.close(); // a new login replaces a stale connection
            c.hero = h;
            online.put(h.name, c);
            c.send(heroPacket(h, p.getIntArray(215)));
            break;
        }
        case 200: {
            String name = p.getString(4);
            if (name == null || name.trim().length() == 0 || accounts.containsKey(name)) {
                c.send(new Out(202).s(96, "该昵称已被使用,请换一个。"));
                break;
            }
            accounts.put(name, new Hero(name, str(p.getString(5)), p.getIntOrZero(21) & 1, Math.min(2, p.getIntOrZero(6))));
            c.send(new Out(201));
            break;
        }

        // --- map and hero state ---
        case 706:
            c.send(new Out(707).i(79, p.getIntOrZero(79)).i(174, MapData.VERSION));
            break;
        case 700: {
            int mapId = p.getIntOrZero(79);
            byte[] blob = mapId == 1 || mapId >= 10 ? MapData.blob(mapId) : null;
            if (blob != null) c.send(new Out(701).i(79, mapId).b(80, blob));
            break;
        }
        case 4600: // others on the sub-map see the player appear at its start cell, and it sees them
            me.sub = p.getInt(30, me.sub);
            leaveSub(c);
            c.seenOn = me.sub;
            for (Client o : online.values()) {
                if (o != c && o.seenOn == c.seenOn) {
                    o.send(appears(c));
                    c.send(appears(o));
                }
            }
            break;
        case 704: {
            Object[] s = subMap(p.getIntOrZero(30));
            if (s == null) break; // an unknown destination: the client's back key gives up
            me.sub = (Integer) s[0];
            c.send(new Out(552).i(79, me.sub / 100).i(30, me.sub).i(86, (Integer) s[2]).i(87, (Integer) s[3]));
            break;
        }
        case 552: { // TransportScreen's "trans_list": every other known sub-map, answered as 553
            Vector<String> names = new Vector<String>();
            Vector<Integer> subs = new Vector<Integer>();
            for (int mapId = 1; mapId <= 20; mapId++) {
                for (Object[] s : subMaps(mapId)) {
                    if ((Integer) s[0] != me.sub) {
                        names.add((String) s[1]);
                        subs.add((Integer) s[0]);
                    }
                }
            }
            c.send(new Out(553).sa(23, names.toArray(new String[0])).ia(30, ints(subs)));
            break;
        }
        case 1500: // absolute values of the stats a script changed; absent fields are unchanged
            me.hp = p.getInt(11, me.hp);
            me.mp = p.getInt(12, me.mp);
            me.gold = p.getInt(9, me.gold);
            me.energy = p.getInt(10, me.energy);
            me.crime = p.getInt(109, me.crime);
            break;
        case 1600:
            me.vars.put(p.getIntOrZero(151), (int) (short) p.getIntOrZero(152));
            break;
        case 1502:
            me.pk = p.getIntOrZero(110);
            break;
        case 1504:
            me.groupChat = p.getIntOrZero(163);
            break;
        case 4006:
            me.trade = p.getIntOrZero(182);
            break;
        case 4516:
            me.cardSwap = p.getIntOrZero(212);
            break;
        case 511: // cards thrown away from the bag
            add(me.bag, p.getIntOrZero(27), -p.getIntOrZero(75));
            break;
        case 512: // one consumable card used
            add(me.bag, p.getIntOrZero(27), -1);
            break;

        // --- fights ---
        case 1000: {
            // Money grows with the monster group and the hero's level; one fight in three also
            // drops a shop card, whose id is the result code the client sends back in 1002.
            // 0xFFFF is the client's own "no server result" marker, so no drop dialog is shown.
            c.drop = random.nextInt(3) == 0 ? 1 + random.nextInt(7) : -1;
            c.send(new Out(1001).i(99, p.getIntOrZero(99)).i(9, 5 * Math.max(1, p.getIntOrZero(103)) + me.level)
                .i(102, c.drop > 0 ? c.drop : 0xFFFF));
            break;
        }
        case 1002: {
            me.hp = Math.max(1, p.getInt(11, me.hp));
            me.mp = Math.max(0, p.getInt(12, me.mp));
            me.exp = Math.max(0, p.getInt(10, me.exp));
            me.gold = Math.max(0, p.getInt(9, me.gold));
            me.crime = p.getInt(109, me.crime);
            int outcome = p.getIntOrZero(121);
            if (outcome > 1) me.sub = p.getInt(30, me.sub);
            levelUp(c);
            // FightScreen waits for 1003 exactly when it won and its 1001 carried a result code.
            if (outcome == 1 && c.drop > 0 && p.getIntOrZero(102) == c.drop) {
                boolean fits = room(me.bag, c.drop) > 0;
                if (fits) add(me.bag, c.drop, 1);
                c.send(new Out(1003).s(31, fits ? "敌人掉落了一张" + CARD_NAME[c.drop] + ",已收入行囊。"
                    : "敌人掉落了一张" + CARD_NAME[c.drop] + ",可惜行囊已满。"));
            }
            c.drop = -1;
            break;
        }
        case 1550: {
            Client t = online.get(str(p.getString(4)));
            if (t == null || t == c || t.fight != null || c.fight != null) {
                c.send(new Out(1556).s(96, t == null ? "对方不在游戏中。" : "对方正在战斗中。"));
                break;
            }
            final Fight f = new Fight(c, t);
            t.send(new Out(1550).s(4, me.name).i(119, p.getIntOrZero(119)).i(86, p.getIntOrZero(86)).i(87, p.getIntOrZero(87)));
            timer.schedule(new TimerTask() {
                public void run() {
                    synchronized (GameServer.this) {
                        for (int s = 0; s < 2 && !f.over; s++) {
                            Hero o = f.side[1 - s].hero;
                            f.side[s].send(new Out(1554).i(6, o.tribe).i(21, o.sex).i(11, f.hp[1 - s]).i(16, o.maxHp));
                        }
                    }
                }
            }, PVP_START_DELAY_MS);
            break;
        }
        case 1557: {
            Fight f = c.fight;
            if (f == null) break;
            int[] ids = p.getIntArray(74);
            f.moves[c.fightSide] = ids == null ? new int[0] : ids;
            f.in[c.fightSide] = true;
            if (f.in[0] && f.in[1]) round(f);
            break;
        }

        // --- chat and other players ---
        case 2000: {
            leaveRoom(c);
            c.room = str(p.getString(153));
            Vector<Client> r = rooms.get(c.room);
            if (r == null) rooms.put(c.room, r = new Vector<Client>());
            r.add(c);
            break;
        }
        case 2003:
            leaveRoom(c);
            break;
        case 2007: {
            Vector<Client> r = c.room == null ? new Vector<Client>() : rooms.get(c.room);
            c.send(new Out(2008).sa(23, names(r)).i(157, r.size()));
            break;
        }
        case 2009: { // the speaker's client shows its own line as "name:text", so only the others get it
            Vector<Client> r = c.room == null ? null : rooms.get(c.room);
            if (r == null) break;
            for (Client o : r) {
                if (o != c) o.send(new Out(2006).s(154, me.name + ":" + p.getString(154)).i(156, 0).i(157, r.size()));
            }
            break;
        }
        case 2010: // a shout scrolls only for players whose group-chat switch (1504) is on
            for (Client o : online.values()) if (o.hero.groupChat != 0) o.send(new Out(2011).s(203, me.name + ":" + p.getString(31)).i(204, 3));
            break;
        case 550:
        case 450: {
            // 550: everyone else on the requested sub-map; 450: everyone else whose name holds the text.
            if (msg == 550) me.sub = p.getInt(30, me.sub);
            Vector<Client> found = new Vector<Client>();
            for (Client o : online.values()) {
                if (o != c && (msg == 550 ? o.hero.sub == me.sub : o.hero.name.indexOf(str(p.getString(4))) >= 0)) found.add(o);
            }
            int[] tribe = new int[found.size()], pk = new int[found.size()], state = new int[found.size()];
            for (int i = 0; i < found.size(); i++) {
                Hero h = found.get(i).hero;
                tribe[i] = h.tribe;
                pk[i] = h.pk;
                // row colour: 3 blue fighting, 2 red over the crime limit, 1 yellow some crime, 0 white
                state[i] = found.get(i).fight != null ? 3 : h.crime >= CRIME_LIMIT ? 2 : h.crime > 0 ? 1 : 0;
            }
            c.send(new Out(msg + 1).sa(23, names(found)).ia(122, tribe).ia(125, pk).ia(134, state));
            break;
        }
        case 452: {
            Client o = online.get(str(p.getString(4)));
            if (o == null) {
                c.send(new Out(454).s(4, p.getString(4)));
                break;
            }
            Hero h = o.hero;
            Object[] where = subMap(h.sub);
            c.send(new Out(453).s(4, h.name).i(6, h.tribe).i(21, h.sex).i(7, h.level).i(109, h.crime)
                .i(127, h.hp * 100 / Math.max(1, h.maxHp)).s(126, where == null ? String.valueOf(h.sub) : (String) where[1])
                .i(110, h.pk).i(143, h.bag.size()).i(146, CARD.length - 1).i(144, h.wins).i(145, h.losses));
            break;
        }
        case 600: {
            Client o = online.get(str(p.getString(4)));
            if (o == null) break; // the client has already said the letter went out
            o.hero.letters.add(me.name + ":" + p.getString(31));
            if (o.hero.letters.size() > 10) o.hero.letters.remove(0);
            o.send(new Out(600).s(4, me.name).s(31, p.getString(31)));
            break;
        }

        // --- trade between two players ---
        case 4000: {
            Client b = online.get(str(p.getString(176)));
            String why = b == null ? "对方不在游戏中。" : b == c ? "不能和自己交易。" : b.hero.trade == 0 ? "对方不接受交易。"
                : b.trade != null || b.fight != null || b.tradeFrom != null ? "对方正忙,请稍后再试。" : null;
            if (why != null) {
                c.send(new Out(4001).i(177, 0).s(178, why));
                break;
            }
            b.tradeFrom = c;
            b.send(new Out(4000).s(175, me.name).s(176, b.hero.name).i(86, p.getIntOrZero(86)).i(87, p.getIntOrZero(87)));
            break;
        }
        case 4010: {
            Client a = c.tradeFrom;
            c.tradeFrom = null;
            if (a == null || a.hero == null || a.trade != null) break;
            int answer = p.getIntOrZero(177);
            if (answer == 1) {
                new Trade(a, c);
                a.send(new Out(4001).i(177, 1));
                c.send(new Out(4001).i(177, 1));
            } else {
                a.send(new Out(4001).i(177, 0).s(178, me.name + (answer == 2 ? "正忙,请稍后再试。" : "拒绝了您的交易请求。")));
            }
            break;
        }
        case 4002: {
            Trade t = c.trade;
            if (t == null) break;
            int s = c.tradeSide;
            t.money[s] = p.getIntOrZero(179);
            t.ids[s] = p.getIntArray(185) == null ? new int[0] : p.getIntArray(185);
            t.ok[0] = t.ok[1] = false; // changed terms cancel both confirmations, as on the client
            String[] names = new String[t.ids[s].length];
            for (int i = 0; i < names.length; i++) names[i] = card(t.ids[s][i]) == null ? "?" : CARD_NAME[t.ids[s][i]];
            t.c[1 - s].send(new Out(4002).i(179, t.money[s]).ia(185, t.ids[s]).sa(26, names));
            break;
        }
        case 4004: {
            Trade t = c.trade;
            if (t == null) break;
            t.ok[c.tradeSide] = true;
            if (t.ok[1 - c.tradeSide]) settle(t);
            else t.c[1 - c.tradeSide].send(new Out(4004).s(175, me.name)); // the partner's markReady
            break;
        }
        case 4003: {
            Trade t = c.trade;
            if (t != null) {
                t.c[1 - c.tradeSide].send(new Out(4008).s(178, me.name + "取消了交易。"));
                t.c[0].trade = t.c[1].trade = null;
            }
            for (Client o : clients) if (o.tradeFrom == c) o.tradeFrom = null;
            break;
        }

        // --- friends and name-card exchange ---
        case 4510: {
            int[] on = new int[me.friends.size()];
            for (int i = 0; i < on.length; i++) on[i] = online.containsKey(me.friends.get(i)) ? 1 : 0;
            c.send(new Out(4501).sa(192, me.friends.toArray(new String[0])).ia(214, on));
            break;
        }
        case 4508:
            me.note = str(p.getString(195));
            me.secret = p.getIntOrZero(196);
            break;
        case 4500: {
            StringBuffer log = new StringBuffer();
            for (String line : me.letters) log.append(line).append('\n');
            c.send(new Out(4511).s(197, log.length() == 0 ? "暂无聊天记录。" : log.toString()));
            break;
        }
        case 4502: {
            Hero h = accounts.get(str(p.getString(4)));
            c.send(new Out(4503).s(193, h == null ? "查无此人。" : "姓名: " + h.name + "\n等级: " + h.level + "\n留言: "
                + (h.note.length() == 0 ? "无" : h.note) + "\n" + (online.containsKey(h.name) ? "在线" : "离线")));
            break;
        }
        case 4506:
            me.friends.remove(str(p.getString(4)));
            break;
        case 4512: {
            Client b = online.get(str(p.getString(202)));
            String why = b == null ? "对方不在游戏中。" : b == c ? "不能和自己交换名片。" : b.hero.cardSwap == 0 ? "对方不接受交换名片。"
                : me.friends.contains(b.hero.name) ? "你们已经是好友了。" : b.exchangeFrom != null ? "对方正忙,请稍后再试。" : null;
            if (why != null) {
                c.send(new Out(4515).s(200, why));
                break;
            }
            b.exchangeFrom = c;
            b.send(new Out(4512).s(4, me.name).s(202, b.hero.name));
            break;
        }
        case 4514: {
            Client a = c.exchangeFrom;
            c.exchangeFrom = null;
            if (a == null || a.hero == null) break; // e.g. the decline CardScreen sends on leaving
            int answer = p.getIntOrZero(198);
            if (answer == 1) {
                if (!a.hero.friends.contains(me.name)) a.hero.friends.add(me.name);
                if (!me.friends.contains(a.hero.name)) me.friends.add(a.hero.name);
                a.send(new Out(4515).s(200, me.name + "同意交换名片,你们已成为好友。"));
                c.send(new Out(4515).s(200, "你与" + a.hero.name + "已成为好友。"));
            } else {
                a.send(new Out(4515).s(200, me.name + (answer == 2 ? "正忙,请稍后再试。" : "拒绝了交换名片。")));
                if (answer == 0) c.send(new Out(4515).s(200, "你拒绝了" + a.hero.name + "的名片。"));
            }
            break;
        }

        // --- NPC shop, warehouse, fusion: each request gets exactly one reply, since these
        // screens take the next packet after their request as its answer ---
        case 650: {
            Vector<Integer> stock = new Vector<Integer>();
            for (int id = 1; id < CARD.length; id++) if (CARD[id][12] <= p.getIntOrZero(76) + 1) stock.add(id);
            int[] ids = ints(stock), prices = new int[ids.length];
            String[] names = new String[ids.length], texts = new String[ids.length], ranks = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                names[i] = CARD_NAME[ids[i]];
                texts[i] = CARD_TEXT[ids[i]];
                ranks[i] = CARD[ids[i]][12] + "级";
                prices[i] = CARD[ids[i]][6];
            }
            c.send(new Out(651).ia(25, ids).sa(26, names).sa(77, texts).sa(93, ranks).ia(91, prices));
            break;
        }
        case 851: {
            int id = p.getIntOrZero(27), n = p.getIntOrZero(75);
            String text;
            if (card(id) == null || id >= 254 || n < 1) text = "小贩:没有这种卡片。";
            else if (me.gold < n * CARD[id][6]) text = "小贩:您的银子不够。";
            else if (room(me.bag, id) < n) text = "小贩:您的行囊放不下这么多卡片了。";
            else {
                me.gold -= n * CARD[id][6];
                add(me.bag, id, n);
                text = "小贩:这是您的" + n + "张" + CARD_NAME[id] + ",共" + n * CARD[id][6] + "两银子。";
            }
            c.send(new Out(852).s(104, text));
            break;
        }
        case 850: {
            int id = p.getIntOrZero(27), n = Math.min(count(me.bag, id), p.getIntOrZero(75));
            if (n > 0) { // sold at a quarter of the shop price, as the client's text counts it
                add(me.bag, id, -n);
                me.gold += n * (CARD[id][6] / 4);
            }
            c.send(new Out(853).i(27, id).i(75, n));
            break;
        }
        case 513: {
            int id = p.getIntOrZero(27), n = Math.min(count(me.bag, id), p.getIntOrZero(75));
            add(me.bag, id, -n);
            add(me.store, id, n);
            c.send(new Out(516).i(75, n));
            break;
        }
        case 515: {
            int[] ids = ints(me.store.keySet()), counts = ints(me.store.values());
            String[] names = new String[ids.length], infos = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                names[i] = CARD_NAME[ids[i]];
                infos[i] = CARD_NAME[ids[i]] + ":" + CARD_TEXT[ids[i]];
            }
            c.send(new Out(517).ia(25, ids).sa(26, names).ia(90, counts).sa(77, infos));
            break;
        }
        case 514: {
            int id = p.getIntOrZero(27);
            int n = Math.min(Math.min(count(me.store, id), p.getIntOrZero(75)), room(me.bag, id));
            add(me.store, id, -n);
            add(me.bag, id, n);
            c.send(new Out(518).i(75, n));
            break;
        }
        case 900: {
            int a = Math.min(p.getIntOrZero(97), p.getIntOrZero(98)), b = Math.max(p.getIntOrZero(97), p.getIntOrZero(98));
            int made = 0;
            for (int[] f : FUSION) if (f[0] == a && f[1] == b) made = f[2];
            String text;
            if (count(me.bag, a) < 1 || count(me.bag, b) < 1) text = "你没有这两张卡片。";
            else if (made == 0) text = "这两张卡片无法融合。";
            else {
                add(me.bag, a, -1);
                add(me.bag, b, -1);
                add(me.bag, made, 1);
                text = CARD_NAME[a] + "与" + CARD_NAME[b] + "融合成了" + CARD_NAME[made] + "!";
            }
            c.send(new Out(903).s(137, text));
            break;
        }
        default:
            break;
        }
    }

    /** First login under a name creates the account and its hero; later ones must match it. */
    private Hero login(Client c, PropertyTable p, int refusal) {
        String name = p.getString(4), password = str(p.getString(5));
        if (name == null || name.trim().length() == 0) {
            c.send(new Out(refusal).s(96, "请输入昵称。"));
            return null;
        }
        Hero h = accounts.get(name);
        if (h == null) accounts.put(name, h = new Hero(name, password, 0, 0));
        else if (!h.password.equals(password)) {
            c.send(new Out(refusal).s(96, "密码错误,无法登录。"));
            return null;
        }
        return h;
    }

    /** The 3007 hero data, in the fields LoginScreen2 reads. */
    private Out heroPacket(Hero h, int[] cachedMaps) {
        Out o = new Out(3007).i(21, h.sex).i(6, h.tribe).i(30, h.sub).s(4, h.name).i(7, h.level).i(8, h.exp)
            .i(9, h.gold).i(10, h.energy).i(22, h.maxExp()).i(11, h.hp).i(12, h.mp).i(13, h.power).i(14, h.defense)
            .i(15, h.wisdom).i(16, h.maxHp).i(17, h.maxMp).i(109, h.crime).i(201, h.maxEnergy).i(110, h.pk)
            .i(182, h.trade).i(163, h.groupChat).i(212, h.cardSwap).i(161, CRIME_LIMIT).i(144, h.wins)
            .i(145, h.losses).s(195, h.note).i(196, h.secret).ba(95, records(h.bag))
            .ia(149, ints(h.vars.keySet())).ia(150, ints(h.vars.values()));
        // The current version of each downloaded map the client says it has cached (215 of 3005).
        Vector<Integer> maps = new Vector<Integer>();
        if (cachedMaps != null) for (int id : cachedMaps) if (MapData.blob(id) != null) maps.add(id);
        int[] versions = new int[maps.size()];
        java.util.Arrays.fill(versions, MapData.VERSION);
        return o.ia(215, ints(maps)).ia(216, versions);
    }

    private void levelUp(Client c) {
        Hero h = c.hero;
        boolean up = false;
        while (h.exp >= h.maxExp()) {
            h.level++;
            h.maxHp += 20;
            h.maxMp += 10;
            h.power += 3;
            h.defense += 2;
            h.wisdom += 3;
            up = true;
        }
        if (up) { // the client refills hp and mp, empties energy and keeps its EXP at the level-up
            h.hp = h.maxHp;
            h.mp = h.maxMp;
            h.energy = 0;
            c.send(new Out(1004).i(7, h.level).i(16, h.maxHp).i(17, h.maxMp).i(13, h.power).i(14, h.defense)
                .i(15, h.wisdom).i(22, h.maxExp()));
        }
    }

    /**
     * One PvP round from both sides' cards. The lighter hand (sum of card power) acts first, as in
     * the client's NPC fights. Poison ticks first; an attack does max(1, power + attack bonus, or
     * wisdom + magic bonus, minus the target's defense + guard, or 0 when broken); chances are
     * rolled here and sent as "landed". A fight ends at 0 HP (the loser's lowest card id goes to
     * the winner) or on a landed escape.
     */
    @SuppressWarnings("unchecked")
    private void round(Fight f) {
        f.in[0] = f.in[1] = false;
        for (int s = 0; s < 2; s++) {
            if (f.poison[s] > 0) {
                f.hp[s] = Math.max(0, f.hp[s] - f.poisonDamage[s]);
                f.poison[s]--;
            }
        }
        int[] weight = new int[2];
        for (int s = 0; s < 2; s++) for (int id : f.moves[s]) if (card(id) != null) weight[s] += card(id)[4];
        int first = weight[0] <= weight[1] ? 0 : 1;
        ByteArrayOutputStream[] acts = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        int[] n = new int[2];
        TreeMap<Integer, Integer>[] used = new TreeMap[]{new TreeMap<Integer, Integer>(), new TreeMap<Integer, Integer>()};
        boolean fled = false;
        for (int k = 0; k < 2; k++) {
            int s = k == 0 ? first : 1 - first, o = 1 - s;
            Hero h = f.side[s].hero, target = f.side[o].hero;
            boolean stunned = f.stun[s] > 0;
            if (stunned) f.stun[s]--;
            for (int id : stunned ? new int[0] : f.moves[s]) {
                if (fled || f.hp[0] <= 0 || f.hp[1] <= 0) break;
                int[] cd = card(id);
                if (cd == null || (id < 254 && count(h.bag, id) == 0)) continue;
                int landed = 0, value = 0, flags = cd[20];
                f.mp[s] = Math.max(0, f.mp[s] - cd[3]);
                if (cd[11] == 1) add(h.bag, id, -1);
                if (flags == 0 || (flags & 2) != 0 && (cd[13] > 0 || cd[14] > 0)) {
                    int attack = cd[14] > 0 ? h.wisdom + cd[14] : h.power + cd[13];
                    value = Math.max(1, attack - (f.broken[o] ? 0 : target.defense + f.guard[o]));
                    f.hp[o] = Math.max(0, f.hp[o] - value);
                    f.guard[o] = 0;
                    f.broken[o] = false;
                }
                if ((flags & 1) != 0) {
                    f.hp[s] = Math.min(h.maxHp, f.hp[s] + cd[9]);
                    f.mp[s] = Math.min(h.maxMp, f.mp[s] + cd[10]);
                }
                if ((flags & 2) != 0 && cd[5] > 0) f.guard[s] = cd[5];
                if ((flags & 4) != 0 && (landed = roll(cd[21])) == 1) f.stun[o] = cd[22];
                if ((flags & 8) != 0) f.poison[s] = 0;
                if ((flags & 64) != 0 && (landed = roll(cd[23])) == 1) {
                    f.poison[o] = 3;
                    f.poisonDamage[o] = cd[18];
                }
                if ((flags & 512) != 0 && (landed = roll(cd[24])) == 1) f.broken[o] = true;
                if ((flags & 128) != 0 && (landed = roll(50)) == 1) fled = true;
                acts[s].write(id);
                acts[s].write(landed);
                acts[s].write(value >> 8);
                acts[s].write(value);
                n[s]++;
                if (id < 254) used[s].put(id, 1);
            }
        }
        boolean over = f.hp[0] <= 0 || f.hp[1] <= 0;
        int winner = f.hp[0] > 0 ? 0 : 1, drop = -1;
        if (over) {
            Hero loser = f.side[1 - winner].hero;
            if (!loser.bag.isEmpty()) {
                drop = loser.bag.firstKey();
                add(loser.bag, drop, -1);
                add(f.side[winner].hero.bag, drop, 1);
            }
        }
        for (int s = 0; s < 2; s++) {
            int o = 1 - s;
            // FightScreen reads: who acts first (1 = this player), then this player's actions, then
            // the opponent's, each (card id, landed, s16 value).
            ByteArrayOutputStream script = new ByteArrayOutputStream();
            script.write(first == s ? 1 : 0);
            script.write(n[s]);
            script.write(acts[s].toByteArray(), 0, acts[s].size());
            script.write(n[o]);
            script.write(acts[o].toByteArray(), 0, acts[o].size());
            Out out = new Out(1558).ba(95, records(used[o])).b(118, script.toByteArray()).i(121, over ? (s == winner ? 1 : 2) : 0);
            if (over) {
                out.i(109, f.side[s].hero.crime).i(11, 1);
                if (drop > 0) {
                    out.i(27, drop);
                    if (s == winner) out.b(106, record(drop, 1));
                }
            }
            f.side[s].send(out);
        }
        if (over || fled) endFight(f, over ? winner : -1);
    }

    private int roll(int chance) {
        return random.nextInt(100) < chance ? 1 : 0;
    }

    private void endFight(Fight f, int winner) {
        f.over = true;
        for (int s = 0; s < 2; s++) {
            Hero h = f.side[s].hero;
            if (h != null) {
                h.hp = Math.max(1, f.hp[s]);
                h.mp = f.mp[s];
                if (winner == s) h.wins++;
                else if (winner >= 0) h.losses++;
            }
            f.side[s].fight = null;
        }
    }

    /** Both sides confirmed (4004): swap money and cards, or refuse both when one cannot pay. */
    @SuppressWarnings("unchecked")
    private void settle(Trade t) {
        Hero[] h = {t.c[0].hero, t.c[1].hero};
        String why = null;
        for (int s = 0; s < 2; s++) {
            if (h[s].gold < t.money[s]) why = h[s].name + "的银子不够。";
            for (Map.Entry<Integer, Integer> e : tally(t.ids[s]).entrySet()) {
                if (count(h[s].bag, e.getKey()) < e.getValue()) why = h[s].name + "的卡片不够。";
            }
        }
        t.c[0].trade = t.c[1].trade = null;
        if (why != null) {
            for (Client c : t.c) c.send(new Out(4005).i(177, 0).s(178, "交易失败:" + why));
            return;
        }
        TreeMap<Integer, Integer>[] given = new TreeMap[]{tally(t.ids[0]), tally(t.ids[1])};
        TreeMap<Integer, Integer>[] before = new TreeMap[]{new TreeMap<Integer, Integer>(h[0].bag), new TreeMap<Integer, Integer>(h[1].bag)};
        int[] money = {h[0].gold - t.money[0] + t.money[1], h[1].gold - t.money[1] + t.money[0]};
        for (int s = 0; s < 2; s++) {
            h[s].gold = money[s];
            for (Map.Entry<Integer, Integer> e : given[s].entrySet()) {
                add(h[s].bag, e.getKey(), -e.getValue());
                add(h[1 - s].bag, e.getKey(), e.getValue());
            }
        }
        for (int s = 0; s < 2; s++) {
            // TradeScreen first puts its offered cards back in the bag, then adds the deltas 183/184
            // (unsigned bytes) to cards it holds, then adds or overwrites from the records 95. So a
            // card id this player held gets its net change as a delta; a new one comes as a record.
            TreeMap<Integer, Integer> ids = new TreeMap<Integer, Integer>(given[0]);
            ids.putAll(given[1]);
            Vector<Integer> deltaIds = new Vector<Integer>(), deltas = new Vector<Integer>();
            Vector<byte[]> recs = new Vector<byte[]>();
            for (int id : ids.keySet()) {
                int net = count(given[1 - s], id) - count(given[s], id);
                if (count(before[s], id) > 0) {
                    if (net != 0) {
                        deltaIds.add(id);
                        deltas.add(net & 255);
                    }
                } else if (net > 0) recs.add(record(id, net));
            }
            t.c[s].send(new Out(4005).i(177, 1).i(9, money[s]).s(181, "交易成功!").ba(95, recs.toArray(new byte[0][]))
                .ia(183, ints(deltaIds)).ia(184, ints(deltas)));
        }
    }

    private void leaveRoom(Client c) {
        if (c.room != null && rooms.get(c.room) != null) rooms.get(c.room).remove(c);
        c.room = null;
    }

    /** A connection ended: the partners of its trade, exchange and fight are told or released. */
    private void drop(Client c) {
        clients.remove(c);
        leaveRoom(c);
        for (Client o : clients) {
            if (o.tradeFrom == c) o.tradeFrom = null;
            if (o.exchangeFrom == c) o.exchangeFrom = null;
        }
        String name = c.hero == null ? "对方" : c.hero.name;
        if (c.trade != null) {
            Trade t = c.trade;
            t.c[1 - c.tradeSide].send(new Out(4008).s(178, name + "离开了游戏,交易取消。"));
            t.c[0].trade = t.c[1].trade = null;
        }
        if (c.fight != null) {
            Fight f = c.fight;
            endFight(f, -1);
            f.side[1 - c.fightSide].send(new Out(1556).s(96, name + "离开了战斗。"));
        }
        if (c.hero != null && online.get(c.hero.name) == c) {
            leaveSub(c);
            online.remove(c.hero.name);
        }
    }

    /** 404: another player is on the sub-map, at the cell given (its start cell: moves are not sent). */
    private Out appears(Client o) {
        Hero h = o.hero;
        Object[] s = subMap(o.seenOn);
        int status = o.fight != null ? 3 : h.crime >= CRIME_LIMIT ? 2 : h.crime > 0 ? 1 : 0; // as in 451
        return new Out(404).s(4, h.name).i(21, h.sex).i(6, h.tribe).i(7, h.level).i(134, status).i(30, o.seenOn)
            .i(86, s == null ? 0 : (Integer) s[2]).i(87, s == null ? 0 : (Integer) s[3]);
    }

    /** 405 to the others on the sub-map the player leaves. */
    private void leaveSub(Client c) {
        for (Client o : online.values()) {
            if (o != c && c.seenOn != 0 && o.seenOn == c.seenOn) o.send(new Out(405).s(4, c.hero.name).i(30, c.seenOn));
        }
        c.seenOn = 0;
    }

    private static String[] names(Vector<Client> list) {
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++) s[i] = list.get(i).hero.name;
        return s;
    }

    private static int[] ints(java.util.Collection<Integer> values) {
        int[] a = new int[values.size()];
        int i = 0;
        for (int v : values) a[i++] = v;
        return a;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    // ---------------------------------------------------------------------------------------

    /**
     * One packet in the client's layout (PacketWriter, PropertyTable): magic, 1, u16 length of
     * the rest, u8 entry count, then entries of u16 key, u8 type, payload. Key 1 is the message
     * number. Ints go out as type 2, strings as UTF-8 (8, 18), int arrays as s32 (15), byte
     * arrays with a u16 length (6, 16).
     */
    public static final class Out {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private int count;
        final int msg;

        public Out(int msg) {
            this.msg = msg;
            key(1, 4);
            u16(msg);
        }

        private void key(int key, int type) {
            count++;
            u16(key);
            body.write(type);
        }

        private void u16(int v) {
            body.write(v >> 8);
            body.write(v);
        }

        private void s32(int v) {
            for (int shift = 24; shift >= 0; shift -= 8) body.write(v >> shift);
        }

        private void raw(byte[] b) {
            u16(b.length);
            body.write(b, 0, b.length);
        }

        public Out i(int key, int v) {
            key(key, 2);
            s32(v);
            return this;
        }

        Out s(int key, String v) {
            if (v != null) {
                key(key, 8);
                raw(v.getBytes(StandardCharsets.UTF_8));
            }
            return this;
        }

        public Out b(int key, byte[] v) {
            key(key, 6);
            raw(v);
            return this;
        }

        Out ia(int key, int[] v) {
            key(key, 15);
            u16(v.length);
            for (int x : v) s32(x);
            return this;
        }

        Out sa(int key, String[] v) {
            key(key, 18);
            u16(v.length);
            for (String x : v) raw(x.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        public Out ba(int key, byte[][] v) {
            key(key, 16);
            u16(v.length);
            for (byte[] x : v) raw(x);
            return this;
        }

        public byte[] bytes() {
            byte[] b = body.toByteArray();
            byte[] p = new byte[8 + b.length];
            System.arraycopy(PacketTemplate.magic, 0, p, 0, PacketTemplate.magicLength);
            p[4] = 1;
            p[5] = (byte) ((b.length + 1) >> 8);
            p[6] = (byte) (b.length + 1);
            p[7] = (byte) count;
            System.arraycopy(b, 0, p, 8, b.length);
            return p;
        }
    }
}
