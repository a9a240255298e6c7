/*
 * Decodes a keyed binary record in the layout PacketWriter produces into a Hashtable of Integer
 * keys and typed values. The constructor parses once: parseEntries reads the entry count from byte
 * 7, then walks the entries from offset 8. Each entry is a two-byte key, a one-byte type code and
 * a payload, and a reader is called for each type. The typed getters look up a key and return the
 * value only if it has the expected Java type, otherwise null or a default.
 */
package unnamed;

import java.util.Hashtable;

public final class PropertyTable {
    private byte[] data = null;
    private Hashtable table = new Hashtable();
    /**
     * Byte length of the last array entry read. The array readers set it so parseEntries can step
     * past the entry, and it is only valid right after such a call.
     */
    private int entryWidth = 0;

    /**
     * A null source leaves the table empty, so every getter returns null or its default.
     */
    public PropertyTable(byte[] src) {
        if(src != null) {
            data = src;
            parseEntries();
        }
    }

    private void parseEntries() {
        int count = ByteUtil.readUnsignedByte(data[7]);
        int pos = 8;
        for(int i = 0; i < count; i++) {
            // The read position is advanced by hand after every field, so a wrong width here would
            // shift every later entry.
            int key = ByteUtil.readUnsignedShort(data, pos);
            pos += 2;
            int type = ByteUtil.readUnsignedByte(data[pos]);
            pos++;
            switch(type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    put(new Integer(key), readInt(type, pos));
                    // Scalars take 1, 2 or 4 bytes: types 0 and 3 take one byte, types 1 and 4
                    // take two, and types 2 and 5 take four.
                    switch(type) {
                        case 0:
                        case 3:
                            pos++;
                            break;
                        case 1:
                        case 4:
                            pos += 2;
                            break;
                        case 2:
                        case 5:
                            pos += 4;
                            break;
                    }
                    break;
                case 6:
                    put(new Integer(key), readBytes(type, pos));
                    // Length-prefixed entries skip the two-byte length plus the bytes it counts,
                    // so a length of 5 moves pos by 7.
                    pos += ByteUtil.readUnsignedShort(data, pos) + 2;
                    break;
                case 7:
                case 8:
                case 9:
                    put(new Integer(key), readString(type, pos));
                    pos += ByteUtil.readUnsignedShort(data, pos) + 2;
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    put(new Integer(key), readIntArray(type, pos));
                    // The array readers report their size through entryWidth rather than a return
                    // value, so this step must follow the read immediately.
                    pos += entryWidth;
                    break;
                case 16:
                    put(new Integer(key), readByteArrays(pos));
                    pos += entryWidth;
                    break;
                case 17:
                case 18:
                case 19:
                    put(new Integer(key), readStringArray(type, pos));
                    pos += entryWidth;
                    break;
            }
        }
    }

    /**
     * Null results are not stored, so such a key reads as absent; a repeated key replaces the
     * earlier value.
     */
    private void put(Integer key, Object value) {
        if(value != null) {
            table.put(key, value);
        }
    }

    private String readString(int type, int offset) {
        int len = ByteUtil.readUnsignedShort(data, offset);
        switch(type) {
            case 7:
                return ByteUtil.readString(data, offset + 2, len);
            case 8:
                return ByteUtil.readUtf8(data, offset + 2, len);
            case 9:
                return ByteUtil.readAscii(data, offset + 2, len);
        }
        return null;
    }

    private Integer readInt(int type, int offset) {
        int result = 0;
        // A plain byte read sign-extends, so 0xFF gives -1 for type 0, while type 3 passes the
        // byte through readUnsignedByte. Types 2 and 5 both use readInt and give the same value.
        switch(type) {
            case 0:
                result = data[offset];
                break;
            case 1:
                result = ByteUtil.readShort(data, offset);
                break;
            case 2:
                result = ByteUtil.readInt(data, offset);
                break;
            case 3:
                result = ByteUtil.readUnsignedByte(data[offset]);
                break;
            case 4:
                result = ByteUtil.readUnsignedShort(data, offset);
                break;
            case 5:
                result = ByteUtil.readInt(data, offset);
                break;
            default:
                return null;
        }
        return new Integer(result);
    }

    private byte[] readBytes(int type, int offset) {
        byte[] result;
        if(type == 6) {
            int len = ByteUtil.readUnsignedShort(data, offset);
            result = new byte[len];
            System.arraycopy(data, offset + 2, result, 0, len);
            return result;
        }
        return null;
    }

    public final String getString(int key) {
        Object value;
        if((value = table.get(new Integer(key))) == null) {
            return null;
        }
        if(value instanceof String) {
            return (String)value;
        }
        return null;
    }

    /**
     * def comes back both when the key is missing and when it holds a non-Integer, such as a
     * String.
     */
    public final int getInt(int key, int def) {
        Object value;
        if((value = table.get(new Integer(key))) == null) {
            return def;
        }
        if(value instanceof Integer) {
            return ((Integer)value).intValue();
        }
        return def;
    }

    public final int getIntOrZero(int key) {
        return getInt(key, 0);
    }

    /**
     * Returns the stored array itself, not a copy, so later calls see any change made to it.
     */
    public final byte[] getBytes(int key) {
        Object value;
        if((value = table.get(new Integer(key))) == null) {
            return null;
        }
        if(value instanceof byte[]) {
            return (byte[])value;
        }
        return null;
    }

    public final String[] getStringArray(int key) {
        Object value;
        if((value = table.get(new Integer(key))) == null) {
            return null;
        }
        if(value instanceof String[]) {
            return (String[])value;
        }
        return null;
    }

    public final int[] getIntArray(int key) {
        Object value;
        if((value = table.get(new Integer(key))) == null) {
            return null;
        }
        if(value instanceof int[]) {
            return (int[])value;
        }
        return null;
    }

    public final byte[][] getByteArrays(int key) {
        Object value;
        if((value = table.get(new Integer(key))) == null) {
            return (byte[][])null;
        }
        if(value instanceof byte[][]) {
            return (byte[][])value;
        }
        return (byte[][])null;
    }

    /**
     * Starts entryWidth at 2 for the element count, then adds each element's width: type 11 with 3
     * elements reads 2 + 3 * 2 = 8 bytes.
     */
    private int[] readIntArray(int type, int offset) {
        int count = ByteUtil.readUnsignedShort(data, offset);
        int[] result = new int[count];
        entryWidth = 2;
        for(int i = 0; i < count; i++) {
            switch(type) {
                case 10:
                    result[i] = data[offset + entryWidth];
                    entryWidth++;
                    break;
                case 11:
                    result[i] = ByteUtil.readShort(data, offset + entryWidth);
                    entryWidth += 2;
                    break;
                case 12:
                    result[i] = ByteUtil.readInt(data, offset + entryWidth);
                    entryWidth += 4;
                    break;
                case 13:
                    result[i] = ByteUtil.readUnsignedByte(data[offset + entryWidth]);
                    entryWidth++;
                    break;
                case 14:
                    result[i] = ByteUtil.readUnsignedShort(data, offset + entryWidth);
                    entryWidth += 2;
                    break;
                case 15:
                    result[i] = ByteUtil.readInt(data, offset + entryWidth);
                    entryWidth += 4;
                    break;
                default:
                    return null;
            }
        }
        return result;
    }

    /**
     * Each string has its own two-byte length, so strings of 2 and 1 bytes take 2 + (2 + 2) + (2 +
     * 1) = 9 bytes.
     */
    private String[] readStringArray(int type, int offset) {
        int count = ByteUtil.readUnsignedShort(data, offset);
        String[] result = new String[count];
        entryWidth = 2;
        for(int i = 0; i < count; i++) {
            int len = ByteUtil.readUnsignedShort(data, offset + entryWidth);
            entryWidth += 2;
            switch(type) {
                case 17:
                    result[i] = ByteUtil.readString(data, offset + entryWidth, len);
                    break;
                case 18:
                    result[i] = ByteUtil.readUtf8(data, offset + entryWidth, len);
                    break;
                case 19:
                    result[i] = ByteUtil.readAscii(data, offset + entryWidth, len);
                    break;
                default:
                    return null;
            }
            entryWidth += len;
        }
        return result;
    }

    /**
     * Uses the same layout as the string arrays but copies the raw bytes of each element instead
     * of decoding them.
     */
    private byte[][] readByteArrays(int offset) {
        int count = ByteUtil.readUnsignedShort(data, offset);
        byte[][] result = new byte[count][];
        entryWidth = 2;
        for(int i = 0; i < count; i++) {
            int len = ByteUtil.readUnsignedShort(data, offset + entryWidth);
            entryWidth += 2;
            result[i] = new byte[len];
            System.arraycopy(data, offset + entryWidth, result[i], 0, len);
            entryWidth += len;
        }
        return result;
    }

    /**
     * After clear the table is null, so any getter then throws NullPointerException and clear must
     * be the last call. A second clear is harmless.
     */
    public final void clear() {
        if(table != null) {
            table.clear();
            table = null;
        }
        data = null;
    }
}
