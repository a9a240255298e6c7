/*
 * Builds the client's outgoing byte messages, one static method per message. Every method makes a
 * fresh PacketWriter, writes a short under key 1 with a value fixed for that method, then writes
 * its arguments under further numeric keys and returns writer.toByteArray(). The methods share no
 * state except AppState. The three login builders read its defaultName, userName, token, serverUrl
 * and lastError, and buildLoginAccount and buildLoginWithToken also write userId and sessionKey
 * back into it. Optional parts are left out entirely rather than written with a placeholder value.
 */
package unnamed;

public final class PacketBuilder {
	/**
	 * Writes only key 1 with value 3 and nothing else. buildStop, buildLogout, buildCancelAction,
	 * buildLeaveRoom, buildKeepAlive and buildClaimReward have the same single-write shape, each
	 * with its own key-1 value.
	 */
	public static final byte[] buildPing() {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 3);
		return writer.toByteArray();
	}

	/**
	 * x is written under key 86 and y under 87, a pair many builders below reuse for their last
	 * two ints. buildWalkTo writes the same two keys and differs only in its key-1 value, 456
	 * instead of 404.
	 */
	public static final byte[] buildMoveTo(int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 404);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	public static final byte[] buildStop() {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 405);
		return writer.toByteArray();
	}

	public static final byte[] buildWalkTo(int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 456);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	public static final byte[] buildLogout() {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 2);
		return writer.toByteArray();
	}

	/**
	 * userId goes through writeUtf8String but sessionKey through writeString, so the two strings
	 * use different writer calls. Then come mapId under 21, mapCol under 6, the AppState fields
	 * and the fixed string literal under 162. Unlike the other two login builders, this one leaves
	 * AppState.userId and sessionKey untouched.
	 */
	public static final byte[] buildLogin(String userId, String sessionKey, int mapId, int mapCol) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 200);
		writer.writeUtf8String(4, userId);
		writer.writeString(5, sessionKey);
		writer.writeByte(21, mapId);
		writer.writeByte(6, mapCol);
		writer.writeUtf8String(138, AppState.defaultName);
		writer.writeUtf8String(139, AppState.userName);
		writer.writeUtf8String(162, "1.4.0.036");
		writer.writeUtf8String(190, AppState.token);
		writer.writeUtf8String(191, AppState.serverUrl);
		// Key 159 is written only when AppState.lastError is set; a null leaves the key out rather
		// than writing an empty string.
		if (AppState.lastError != null) {
			writer.writeUtf8String(159, AppState.lastError);
		}

		return writer.toByteArray();
	}

	public static final byte[] buildTargetAt(String target, int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 450);
		writer.writeUtf8String(4, target);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	/**
	 * itemType is written as a short under 30, while targetType, x and y use writeByte. Key 30
	 * also carries qty in buildShopBuyAt, itemId in buildUseOn, a1 in buildAssignSkill, h in
	 * buildGroupUpdate and level in buildSetLevel.
	 */
	public static final byte[] buildUseItemAt(int itemType, int targetType, int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 550);
		writer.writeShort(30, itemType);
		writer.writeByte(128, targetType);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	public static final byte[] buildDropAt(int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 500);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	public static final byte[] buildPickUpAt(int type, int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 502);
		writer.writeByte(27, type);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	public static final byte[] buildSelectSlot(int slot) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 504);
		writer.writeByte(27, slot);
		return writer.toByteArray();
	}

	public static final byte[] buildLetter(String recipient, String text, int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 600);
		writer.writeUtf8String(4, recipient);
		writer.writeUtf8String(31, text);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	/**
	 * Writes a and b under keys 27 and 75, the same layout as buildCraftAt and buildRepairAt, then
	 * c and d as the 86/87 pair. buildCastSpellAt drops key 75 and sends its b and c as the pair
	 * instead.
	 */
	public static final byte[] buildCastSpell(int a, int b, int c, int d) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 511);
		writer.writeByte(27, a);
		writer.writeByte(75, b);
		writer.writeByte(86, c);
		writer.writeByte(87, d);
		return writer.toByteArray();
	}

	public static final byte[] buildCastSpellAt(int a, int b, int c) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 512);
		writer.writeByte(27, a);
		writer.writeByte(86, b);
		writer.writeByte(87, c);
		return writer.toByteArray();
	}

	public static final byte[] buildNpcTalk(int npcId) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 650);
		writer.writeShort(76, npcId);
		return writer.toByteArray();
	}

	/**
	 * buildRequestMapData and buildRequestMapSize both send mapId as a short under 79 and differ
	 * only in key-1 value, 700 versus 706; buildShopBuyAt also uses key 79, for itemId.
	 */
	public static final byte[] buildRequestMapData(int mapId) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 700);
		writer.writeShort(79, mapId);
		return writer.toByteArray();
	}

	public static final byte[] buildShopSell(int itemId) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 702);
		writer.writeShort(76, itemId);
		return writer.toByteArray();
	}

	/**
	 * a goes under key 76, the same key buildNpcTalk and buildShopSell use for their ids, and the
	 * text under 160.
	 */
	public static final byte[] buildNpcReply(int a, String text) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 660);
		writer.writeShort(76, a);
		writer.writeUtf8String(160, text);
		return writer.toByteArray();
	}

	public static final byte[] buildBuyCards(int cardId, int count) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 851);
		writer.writeByte(27, cardId);
		writer.writeByte(75, count);
		return writer.toByteArray();
	}

	/**
	 * Adds price as a short under 37 after the same 27/75 pair as buildBuyCards; the key-1 values
	 * are 850 here and 851 for buying.
	 */
	public static final byte[] buildSellCards(int cardId, int count, int price) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 850);
		writer.writeByte(27, cardId);
		writer.writeByte(75, count);
		writer.writeShort(37, price);
		return writer.toByteArray();
	}

	public static final byte[] buildShopBuyAt(int itemId, int qty, int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 704);
		writer.writeShort(79, itemId);
		writer.writeShort(30, qty);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	public static final byte[] buildUseOn(int itemId) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 552);
		writer.writeShort(30, itemId);
		return writer.toByteArray();
	}

	public static final byte[] buildCancelAction() {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 515);
		return writer.toByteArray();
	}

	public static final byte[] buildCraftAt(int a, int b) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 513);
		writer.writeByte(27, a);
		writer.writeByte(75, b);
		return writer.toByteArray();
	}

	public static final byte[] buildRepairAt(int a, int b) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 514);
		writer.writeByte(27, a);
		writer.writeByte(75, b);
		return writer.toByteArray();
	}

	public static final byte[] buildFuseCards(int firstCardId, int secondCardId) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 900);
		writer.writeByte(97, firstCardId);
		writer.writeByte(98, secondCardId);
		return writer.toByteArray();
	}

	/**
	 * buildTargetAt, buildWhisperTo and buildRenameTo share one layout, the name under key 4 plus
	 * the 86/87 pair; only their key-1 values 450, 452 and 1552 differ.
	 */
	public static final byte[] buildWhisperTo(String name, int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 452);
		writer.writeUtf8String(4, name);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	/**
	 * n, a1 and a2 are written as shorts under 99, 30 and 103 in that order, followed by x and y
	 * as the usual 86/87 pair.
	 */
	public static final byte[] buildAssignSkill(int n, int a1, int a2, int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 1000);
		writer.writeShort(99, n);
		writer.writeShort(30, a1);
		writer.writeShort(103, a2);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	/**
	 * Always writes a and b as shorts under 11 and 12, c as an int under 10, d as an int under 9,
	 * e under 102 and g under 121; h and f are optional. The write order differs from the
	 * parameter order: g is written before f, and f ends the message.
	 */
	public static final byte[] buildGroupUpdate(int a, int b, int c, int d, int e, int f, int g, int h) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 1002);
		writer.writeShort(11, a);
		writer.writeShort(12, b);
		writer.writeInt(10, c);
		writer.writeInt(9, d);
		writer.writeShort(102, e);
		writer.writeByte(121, g);
		// h is written only when g exceeds 1. With g = 1, key 30 is absent and h is ignored; with
		// g = 2, h follows under key 30.
		if (g > 1) {
			writer.writeShort(30, h);
		}

		// A negative f means not given; f = 0 is still written under key 109.
		if (f >= 0) {
			writer.writeShort(109, f);
		}

		return writer.toByteArray();
	}

	/**
	 * Every field is optional, and a negative argument leaves its key out. For example, (5, -1,
	 * -1, -1, -1) yields only key 1 and key 11 holding 5. hp goes under key 9 and mp under 10, the
	 * same keys where buildGroupUpdate writes d and c.
	 */
	public static final byte[] buildPartialUpdate(int x, int y, int hp, int mp, int pct) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 1500);
		if (x >= 0) {
			writer.writeShort(11, x);
		}

		if (y >= 0) {
			writer.writeShort(12, y);
		}

		if (hp >= 0) {
			writer.writeInt(9, hp);
		}

		if (mp >= 0) {
			writer.writeInt(10, mp);
		}

		if (pct >= 0) {
			writer.writeShort(109, pct);
		}

		return writer.toByteArray();
	}

	public static final byte[] buildSendItemMail(String target, int type, int a, int b) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 1550);
		writer.writeUtf8String(4, target);
		writer.writeByte(119, type);
		writer.writeByte(86, a);
		writer.writeByte(87, b);
		return writer.toByteArray();
	}

	public static final byte[] buildRenameTo(String newName, int a, int b) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 1552);
		writer.writeUtf8String(4, newName);
		writer.writeByte(86, a);
		writer.writeByte(87, b);
		return writer.toByteArray();
	}

	public static final byte[] buildSendMail(String target, int a, int b, int c) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 1553);
		writer.writeUtf8String(4, target);
		writer.writeByte(114, a);
		writer.writeByte(86, b);
		writer.writeByte(87, c);
		return writer.toByteArray();
	}

	/**
	 * values is written as one int array under key 74 only when non-null; an empty array is still
	 * passed to writeIntArray.
	 */
	public static final byte[] buildSetHotbar(int n, int page, int[] values) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 1557);
		writer.writeShort(116, n);
		writer.writeByte(117, page);
		if (values != null) {
			writer.writeIntArray(74, values);
		}

		return writer.toByteArray();
	}

	/**
	 * target and value go under keys 86 and 87, the keys other builders use for x and y.
	 */
	public static final byte[] buildSlotChange(int slot, int target, int value) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 1502);
		writer.writeByte(110, slot);
		writer.writeByte(86, target);
		writer.writeByte(87, value);
		return writer.toByteArray();
	}

	public static final byte[] buildChannelJoin(String name) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 2000);
		writer.writeUtf8String(153, name);
		return writer.toByteArray();
	}

	public static final byte[] buildLeaveRoom() {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 2003);
		return writer.toByteArray();
	}

	public static final byte[] buildChatMessage(String text) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 2009);
		writer.writeUtf8String(154, text);
		return writer.toByteArray();
	}

	public static final byte[] buildRequestAck(int a) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 2007);
		writer.writeShort(158, a);
		return writer.toByteArray();
	}

	public static final byte[] buildSetGuildRank(int type, int value) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 1600);
		writer.writeByte(151, type);
		writer.writeShort(152, value);
		return writer.toByteArray();
	}

	/**
	 * Unlike buildWhisperTo and buildTargetAt, this builder puts the name under key 31, the key
	 * buildLetter uses for its text, not under key 4.
	 */
	public static final byte[] buildGuildInvite(String name, int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 2010);
		writer.writeUtf8String(31, name);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	public static final byte[] buildPetCommand(int type, int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 1504);
		writer.writeByte(163, type);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	public static final byte[] buildKeepAlive() {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 3000);
		return writer.toByteArray();
	}

	/**
	 * Sends the same AppState block as buildLogin but without the map keys 21 and 6.
	 */
	public static final byte[] buildLoginAccount(String userId, String sessionKey) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 3002);
		writer.writeUtf8String(4, userId);
		writer.writeString(5, sessionKey);
		writer.writeUtf8String(138, AppState.defaultName);
		writer.writeUtf8String(139, AppState.userName);
		writer.writeUtf8String(162, "1.4.0.036");
		writer.writeUtf8String(190, AppState.token);
		writer.writeUtf8String(191, AppState.serverUrl);
		if (AppState.lastError != null) {
			writer.writeUtf8String(159, AppState.lastError);
		}

		// AppState is updated whenever the array is built, whether or not the caller goes on to
		// send it.
		AppState.userId = userId;
		AppState.sessionKey = sessionKey;
		return writer.toByteArray();
	}

	/**
	 * token takes the sessionKey position under key 5 and is what gets stored into
	 * AppState.sessionKey; mode goes under key 173. AppState.token, written under key 190, is a
	 * separate value from this token argument.
	 */
	public static final byte[] buildLoginWithToken(String userId, String token, int mode, byte[] cookie, int[] extra) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 3005);
		writer.writeUtf8String(4, userId);
		writer.writeString(5, token);
		writer.writeByte(173, mode);
		writer.writeUtf8String(138, AppState.defaultName);
		writer.writeUtf8String(139, AppState.userName);
		writer.writeUtf8String(162, "1.4.0.036");
		writer.writeUtf8String(190, AppState.token);
		writer.writeUtf8String(191, AppState.serverUrl);
		// Optional parts are appended in a fixed order: cookie bytes under 188, then lastError
		// under 159, then extra as a short array under 215. Each one that is null is skipped.
		if (cookie != null) {
			writer.writeBytes(188, cookie);
		}

		if (AppState.lastError != null) {
			writer.writeUtf8String(159, AppState.lastError);
		}

		if (extra != null) {
			writer.writeShortArray(215, extra);
		}

		AppState.userId = userId;
		AppState.sessionKey = token;
		return writer.toByteArray();
	}

	public static final byte[] buildRequestMapSize(int mapId) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 706);
		writer.writeShort(79, mapId);
		return writer.toByteArray();
	}

	public static final byte[] buildSetMode(int mode) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4006);
		writer.writeByte(182, mode);
		return writer.toByteArray();
	}

	public static final byte[] buildSetNotice(String name, String desc, int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4000);
		writer.writeUtf8String(175, name);
		writer.writeUtf8String(176, desc);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	/**
	 * slot is an int under key 179 and the array goes under key 185. buildSetTwoSlots reuses both
	 * keys and adds side2 under 187 and values2 under 186.
	 */
	public static final byte[] buildSetSlots(int slot, int[] slots) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4002);
		writer.writeInt(179, slot);
		if (slots != null) {
			writer.writeIntArray(185, slots);
		}

		return writer.toByteArray();
	}

	public static final byte[] buildSetTwoSlots(int side1, int side2, int[] values1, int[] values2) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4004);
		writer.writeInt(179, side1);
		writer.writeInt(187, side2);
		if (values1 != null) {
			writer.writeIntArray(185, values1);
		}

		if (values2 != null) {
			writer.writeIntArray(186, values2);
		}

		return writer.toByteArray();
	}

	public static final byte[] buildClaimReward() {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4003);
		return writer.toByteArray();
	}

	public static final byte[] buildUseObject(int a, int b, int c) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4010);
		writer.writeByte(177, a);
		writer.writeByte(86, b);
		writer.writeByte(87, c);
		return writer.toByteArray();
	}

	/**
	 * buildSearchName, buildFetchProfile, buildOpenWindow, buildCloseWindow and buildSelectName
	 * each write only the name under key 4 and differ solely in their key-1 values 4500, 4510,
	 * 4502, 4506 and 4504.
	 */
	public static final byte[] buildSearchName(String name) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4500);
		writer.writeUtf8String(4, name);
		return writer.toByteArray();
	}

	public static final byte[] buildSetStringInt(String text, int value) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4508);
		writer.writeUtf8String(195, text);
		writer.writeByte(196, value);
		return writer.toByteArray();
	}

	public static final byte[] buildFetchProfile(String name) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4510);
		writer.writeUtf8String(4, name);
		return writer.toByteArray();
	}

	public static final byte[] buildOpenWindow(String name) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4502);
		writer.writeUtf8String(4, name);
		return writer.toByteArray();
	}

	public static final byte[] buildCloseWindow(String name) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4506);
		writer.writeUtf8String(4, name);
		return writer.toByteArray();
	}

	public static final byte[] buildSelectName(String name) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4504);
		writer.writeUtf8String(4, name);
		return writer.toByteArray();
	}

	/**
	 * userId goes under key 4 like the name-based builders, userName under 202, then the 86/87
	 * pair.
	 */
	public static final byte[] buildSendChat(String userId, String userName, int x, int y) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4512);
		writer.writeUtf8String(4, userId);
		writer.writeUtf8String(202, userName);
		writer.writeByte(86, x);
		writer.writeByte(87, y);
		return writer.toByteArray();
	}

	public static final byte[] buildSetRank(int rank) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4514);
		writer.writeByte(198, rank);
		return writer.toByteArray();
	}

	/**
	 * level is a short under key 30, the key that carries item ids and quantities elsewhere, so
	 * only the key-1 value 4600 sets this message apart from those.
	 */
	public static final byte[] buildSetLevel(int level) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4600);
		writer.writeShort(30, level);
		return writer.toByteArray();
	}

	public static final byte[] buildSetBlock(int block) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4602);
		writer.writeShort(205, block);
		return writer.toByteArray();
	}

	/**
	 * channelId is written through writeByte under key 212, after the key-1 value 4516.
	 */
	public static final byte[] buildSetChannel(int channelId) {
		PacketWriter writer = new PacketWriter();
		writer.writeShort(1, 4516);
		writer.writeByte(212, channelId);
		return writer.toByteArray();
	}
}
