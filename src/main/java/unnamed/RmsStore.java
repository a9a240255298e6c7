/*
 * Keeps recordIds, a key-to-record-id index built by open from each record's leading UTF key, so
 * that reads and writes reach one record directly. A read fetches the record, skips its key and
 * decodes the value with the getter's own type. A write encodes the key and then the value, and
 * write either rewrites the indexed record or adds a new one and indexes it. reload closes and
 * reopens the store under the same name, which rebuilds the index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A key/value store over one MIDP record store: each key is one record, its UTF key followed by
 * the value. Nothing here throws; before open (or after a failed open) reads give their defaults
 * and writes do nothing, so SceneCache can be built on an unopened store.
 */
public final class RmsStore {
    private String name;
    /**
     * Null until open succeeds, and again after a failed open.
     */
    private RecordStore store = null;
    // key (String) -> record id (Integer)
    private Hashtable recordIds = new Hashtable();

    public RmsStore(String name) {
        this.name = name;
    }

    public final void open(String name) {
        this.name = name;
        // Cleared first, so a failed open leaves no ids from an earlier store.
        recordIds.clear();
        try {
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] record = store.getRecord(id);
                if (record != null) {
                    // Only the key is decoded here. For a duplicate key, the record enumerated
                    // last keeps the index entry.
                    recordIds.put(new DataInputStream(new ByteArrayInputStream(record)).readUTF(), new Integer(id));
                }
            }
            records.destroy();
        } catch (Exception e) {
            // Ids indexed before the failure stay in the map, but read checks store first and
            // ignores them.
            store = null;
        }
    }

    public final void reload() {
        try {
            if (store != null) {
                // An error on close is ignored and the store is still reopened.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        open(name);
    }

    public final int freeSpace() {
        try {
            return store == null ? 0 : store.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        }
    }

    // The value's stream, positioned after the key, or null when the key is absent.
    private DataInputStream read(String key) {
        Integer id = (Integer) recordIds.get(key);
        if (store == null || id == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id.intValue())));
            // Skips the key that every record starts with.
            in.readUTF();
            return in;
        } catch (Exception e) {
            return null;
        }
    }

    public final String getString(String key) {
        try {
            DataInputStream in = read(key);
            return in == null ? null : in.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    public final int getInt(String key) {
        return getInt(key, 0);
    }

    public final int getInt(String key, int defaultValue) {
        try {
            DataInputStream in = read(key);
            // The value's type is not recorded, so a key must be read with the getter that matches
            // the put that wrote it.
            return in == null ? defaultValue : in.readInt();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final byte[] getBytes(String key) {
        try {
            DataInputStream in = read(key);
            if (in == null) {
                return null;
            }
            // Everything after the key is the value. For key "a" (2-byte length + 1 byte) in a
            // 10-byte record, this is 7 bytes.
            byte[] value = new byte[in.available()];
            in.readFully(value);
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    public final void putString(String key, String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            // writeUTF throws above 65535 encoded bytes, and that write is silently dropped.
            out.writeUTF(value);
            write(key, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public final void putInt(String key, int value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeInt(value);
            write(key, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public final void putBytes(String key, byte[] value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            // Raw bytes with no length prefix, because getBytes takes the rest of the record.
            out.write(value);
            write(key, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // An existing key's record is rewritten in place, so SceneCache's pre-sized records keep
    // their ids.
    private synchronized void write(String key, byte[] record) throws Exception {
        if (store == null) {
            return;
        }
        Integer id = (Integer) recordIds.get(key);
        if (id != null) {
            store.setRecord(id.intValue(), record, 0, record.length);
        } else {
            // The new id is indexed, so the next put of this key rewrites this record.
            recordIds.put(key, new Integer(store.addRecord(record, 0, record.length)));
        }
    }
}
