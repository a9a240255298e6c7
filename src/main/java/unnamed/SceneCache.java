/*
 * Caches up to eight scene payloads in a record store, each keyed by an int and tagged with a flag
 * that saveScene only lets rise. The constructor loads the stored layout or, on first run with
 * enough free space, creates it. saveScene places data in a free, preallocated or evicted slot and
 * keeps three things in step: the in-memory sceneSlots table of {slot, key, flag}, the packed
 * RMS_SCENE_LIST record, and per-slot SCTIME timestamps that drive eviction. getSceneData reads a
 * payload back by key. saveScene, touchScene and setPendingValue are synchronized; the lookups are
 * not.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SceneCache {
	/**
	 * Maps slot number to the same int[3] {slot, key, flag} array that findSceneSlot returns, so
	 * changing that array changes the cached entry.
	 */
	private Hashtable sceneSlots = new Hashtable();
	/**
	 * Maps slot number to a millisecond timestamp string; only slots that have an entry here can
	 * be evicted.
	 */
	private Hashtable sceneTimes = new Hashtable();
	/**
	 * Holds the last flag saved per key, kept in memory only and never loaded from the store.
	 */
	private Hashtable pendingValues = new Hashtable();
	/**
	 * Byte 0 holds the entry count, then one 5-byte entry per slot at offset 1 + slot*5: the slot
	 * byte, the key as a short at +1 and the flag at +3. For slot 2 the entry starts at 11, the
	 * key sits at 12 and the flag at 14; 41 bytes fit 1 + 8*5.
	 */
	private byte[] sceneListData = null;
	/**
	 * Number of SCDATA records preallocated, also persisted as SCPRE; slots below this number can
	 * be written without checking free space.
	 */
	private int sceneCount = 0;
	private RmsStore recordStore = null;
	/**
	 * Set when the list record was loaded or created; stays false when the store lacks 36864 free
	 * bytes.
	 */
	public boolean ready = false;

	public SceneCache(RmsStore recordStore) {
		this.recordStore = recordStore;
		this.loadSceneList();
	}

	private void loadSceneList() {
		try {
			this.sceneCount = this.recordStore.getInt("SCPRE");
			if ((this.sceneListData = this.recordStore.getBytes("RMS_SCENE_LIST")) != null) {
				this.ready = true;
				int count = ByteUtil.readUnsignedByte(this.sceneListData[0]);
				if (count > 0) {
					for (int i = 0; i < count; ++i) {
						int slot = ByteUtil.readUnsignedByte(this.sceneListData[1 + i * 5]);
						int key = ByteUtil.readShort(this.sceneListData, 1 + i * 5 + 1);
						int value = ByteUtil.readShort(this.sceneListData, 1 + i * 5 + 3);
						this.sceneSlots.put(new Integer(slot), new int[]{ slot, key, value });
					}

					for (int i = 0; i < count; ++i) {
						byte[] data;
						// Times are read by list position i and stored under i, with each SCTIME
						// record read as 13 bytes.
						if ((data = this.recordStore.getBytes(new StringBuffer().append("SCTIME").append(i).toString())) != null) {
							String time = ByteUtil.readString(data, 0, 13);
							this.sceneTimes.put(new Integer(i), time);
						}
					}
				}
			} else if (this.recordStore.freeSpace() >= 36864) {
				this.sceneListData = new byte[41];
				this.recordStore.putBytes("RMS_SCENE_LIST", this.sceneListData);
				int i = 0;

				for (; i < 8; ++i) {
					this.recordStore.putBytes(new StringBuffer().append("SCTIME").append(i).toString(), new byte[13]);
				}

				String userName = "";

				for (i = 0; i < 24; ++i) {
					userName = new StringBuffer().append(userName).append(" ").toString();
				}

				this.recordStore.putString("RmsUserName", userName);
				String password = "";

				for (i = 0; i < 18; ++i) {
					password = new StringBuffer().append(password).append(" ").toString();
				}

				this.recordStore.putString("RmsPassword", password);
				this.recordStore.putInt("RmsSaveInfo", 0);
				this.recordStore.putInt("RmsLastMapID", -1);
				this.recordStore.putInt("RmsLastCol", -1);
				this.recordStore.putInt("RmsLastMapRow", -1);
				this.recordStore.putInt("SCPRE", 0);
				this.sceneCount = 0;

				// Preallocates up to three SCDATA records, rechecking free space before each, and
				// counts how many fit so saveScene knows which slots already have storage.
				for (i = 0; i < 3; ++i) {
					if (this.recordStore.freeSpace() >= 12288) {
						this.recordStore.putBytes(new StringBuffer().append("SCDATA").append(i).toString(), new byte[12288]);
						++this.sceneCount;
					}
				}

				this.recordStore.putInt("SCPRE", this.sceneCount);
				this.ready = true;
			} else {
				this.ready = false;
			}

			this.scanTimes();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the record's first short plus 2 bytes, so data saved here must begin with its own
	 * length; a record whose first short is 100 yields a 102-byte array. Returns null when the key
	 * is not cached or the record is missing.
	 */
	public final byte[] getSceneData(int key) {
		int[] slot;
		byte[] data;
		if ((slot = this.findSceneSlot(key)) != null
				&& (data = this.recordStore.getBytes(new StringBuffer().append("SCDATA").append(slot[0]).toString())) != null) {
			byte[] result = new byte[ByteUtil.readShort(data, 0) + 2];
			System.arraycopy(data, 0, result, 0, result.length);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Returns the keys of all cached scenes in Hashtable order, or null rather than an empty array
	 * when nothing is cached.
	 */
	public final int[] getSceneIds() {
		int[] ids = null;
		int index = 0;
		if (this.sceneSlots.size() > 0) {
			ids = new int[this.sceneSlots.size()];
			Enumeration keys = this.sceneSlots.keys();

			while (keys.hasMoreElements()) {
				Integer key = (Integer) keys.nextElement();
				int[] data = (int[]) this.sceneSlots.get(key);
				ids[index++] = data[1];
			}

		}
		return ids;
	}

	public final synchronized void setPendingValue(int key, int value) {
		this.pendingValues.put(new Integer(key), new Integer(value));
	}

	/**
	 * Returns -1 for a key never set, so a stored -1 cannot be told apart from no value.
	 */
	public final int getPendingValue(int key) {
		Integer value;
		return (value = (Integer) this.pendingValues.get(new Integer(key))) != null ? value.intValue() : -1;
	}

	/**
	 * Stamps the key's slot with the current time in both SCTIME and sceneTimes, which makes it
	 * the least likely eviction victim; does nothing if the key is not cached.
	 */
	public final synchronized void touchScene(int key) {
		int[] scene;
		if ((scene = this.findSceneSlot(key)) != null) {
			try {
				String time = String.valueOf(System.currentTimeMillis());
				this.recordStore.putBytes(new StringBuffer().append("SCTIME").append(scene[0]).toString(), time.getBytes());
				this.sceneTimes.put(new Integer(scene[0]), time);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Scans linearly and returns the live table entry whose key matches, or null.
	 */
	public final int[] findSceneSlot(int key) {
		Enumeration keys = this.sceneSlots.keys();

		while (keys.hasMoreElements()) {
			Integer slot = (Integer) keys.nextElement();
			int[] value;
			if ((value = (int[]) this.sceneSlots.get(slot))[1] == key) {
				return value;
			}
		}

		return null;
	}

	/**
	 * Returns false when data is over 12288 bytes, when key is cached with a flag at least as
	 * high, or when the store is full and no slot can be freed. Only a strictly higher flag
	 * replaces an existing scene.
	 */
	public final synchronized boolean saveScene(int key, int flag, byte[] data) {
		this.scanTimes();
		int[] existing = null;
		if (data.length > 12288) {
			return false;
		} else {
			// The payload is zero-padded to the full 12288 bytes, so every SCDATA record keeps the
			// same size.
			byte[] normalized = new byte[12288];
			System.arraycopy(data, 0, normalized, 0, data.length);
			if ((existing = this.findSceneSlot(key)) == null) {
				boolean needEvict = false;
				// A new key takes the next slot number, equal to the current entry count, while
				// fewer than eight are used. It falls to eviction when that slot has no
				// preallocated record and under 12288 bytes are free: with sceneCount 3 and three
				// entries, slot 3 with 5000 free bytes goes to eviction.
				if (this.sceneSlots.size() < 8) {
					int slot = this.sceneSlots.size();
					if (this.recordStore.freeSpace() < 12288 && slot >= this.sceneCount) {
						needEvict = true;
					} else {
						int[] scene = new int[]{ slot, key, flag };
						this.sceneSlots.put(new Integer(slot), scene);
						this.setPendingValue(key, flag);
						// The list record is written before the data record, and touchScene then
						// stamps the slot.
						this.sceneListData[0] = (byte) this.sceneSlots.size();
						this.sceneListData[1 + slot * 5] = (byte) slot;
						byte[] bytes;
						System.arraycopy(bytes = ByteUtil.toShortBytes(key), 0, this.sceneListData, 1 + slot * 5 + 1, bytes.length);
						System.arraycopy(bytes = ByteUtil.toShortBytes(flag), 0, this.sceneListData, 1 + slot * 5 + 3, bytes.length);
						this.recordStore.putBytes("RMS_SCENE_LIST", this.sceneListData);
						this.recordStore.putBytes(new StringBuffer().append("SCDATA").append(slot).toString(), normalized);
						this.touchScene(key);
					}
				} else {
					needEvict = true;
				}

				// No free slot: reuse the one with the oldest timestamp, never slot 1
				if (needEvict && this.sceneTimes.size() > 0) {
					int victim = -1;
					long oldest = -1L;
					Enumeration times = this.sceneTimes.keys();

					while (times.hasMoreElements()) {
						Integer slot = (Integer) times.nextElement();
						String timeText = (String) this.sceneTimes.get(slot);
						if (slot.intValue() == 1) {
							continue;
						}

						if (victim == -1) {
							victim = slot.intValue();
							oldest = Long.parseLong(timeText);
						} else if (Long.parseLong(timeText) < oldest) {
							victim = slot.intValue();
							oldest = Long.parseLong(timeText);
						}
					}

					// The victim keeps its slot number, so the count in byte 0 is left unchanged
					// and only the key and flag bytes are rewritten.
					if (victim >= 0) {
						int[] replacement = new int[]{ victim, key, flag };
						this.sceneSlots.put(new Integer(victim), replacement);
						this.setPendingValue(key, flag);
						byte[] bytes;
						System.arraycopy(bytes = ByteUtil.toShortBytes(key), 0, this.sceneListData, 1 + victim * 5 + 1, bytes.length);
						System.arraycopy(bytes = ByteUtil.toShortBytes(flag), 0, this.sceneListData, 1 + victim * 5 + 3, bytes.length);
						this.recordStore.putBytes("RMS_SCENE_LIST", this.sceneListData);
						this.recordStore.putBytes(new StringBuffer().append("SCDATA").append(victim).toString(), normalized);
						this.touchScene(key);
						needEvict = false;
					}
				}
				// No slot could be freed, so nothing was stored.
				if (needEvict) {
					return false;
				}

			} else {
				// For a key already cached, a flag equal to or below the cached one is rejected. A
				// higher flag updates the live entry, rewrites only the flag bytes at +3 and
				// replaces the whole data record in place.
				if (existing[2] >= flag) {
					return false;
				} else {
					existing[2] = flag;
					this.sceneSlots.put(new Integer(existing[0]), existing);
					this.setPendingValue(key, flag);
					byte[] temp;
					System.arraycopy(temp = ByteUtil.toShortBytes(flag), 0, this.sceneListData, 1 + existing[0] * 5 + 3, temp.length);
					this.recordStore.putBytes("RMS_SCENE_LIST", this.sceneListData);
					this.recordStore.putBytes(new StringBuffer().append("SCDATA").append(existing[0]).toString(), normalized);
					this.touchScene(key);
				}
			}

			this.scanTimes();
			return true;
		}
	}

	// Walks the slot table and looks up each slot's timestamp; keeps no result
	private void scanTimes() {
		String text = null;
		Enumeration slots = this.sceneSlots.keys();

		while (slots.hasMoreElements()) {
			Integer slot = (Integer) slots.nextElement();
			int[] value = (int[]) this.sceneSlots.get(slot);
			text = (String) this.sceneTimes.get(slot);
		}

	}
}
