package unnamed;

import java.util.Vector;

/**
 * Big-endian readers and writers for the packet and record layouts that PacketWriter and
 * PropertyTable use.
 */
public final class ByteUtil {
    private ByteUtil() {
    }

    public static final int readUnsignedByte(byte b) {
        return b & 0xFF;
    }

    // Signed, as PropertyTable's type 1 and the card record's two-byte fields expect.
    public static final int readShort(byte[] data, int offset) {
        return (short) readUnsignedShort(data, offset);
    }

    public static final int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static final int readInt(byte[] data, int offset) {
        return (readUnsignedShort(data, offset) << 16) | readUnsignedShort(data, offset + 2);
    }

    // The platform charset, the inverse of PacketWriter.writeString's getBytes().
    public static final String readString(byte[] data, int offset, int length) {
        return new String(data, offset, length);
    }

    public static final String readUtf8(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (Exception e) {
            return readString(data, offset, length);
        }
    }

    // One character per byte.
    public static final String readAscii(byte[] data, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (data[offset + i] & 0xFF);
        }
        return new String(chars);
    }

    public static final byte[] toShortBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static final byte[] toIntBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Every field between separators, empty ones kept: a script's empty argument means "the
     * current one" ("transfer ,,5,9" gives "transfer ", "", "5", "9" before the command word is
     * split off). Null gives null.
     */
    public static final String[] split(String text, char separator) {
        if (text == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
