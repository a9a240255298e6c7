/*
 * Builds a binary packet of keyed, typed entries in the layout that PropertyTable parses. The
 * constructor copies a fixed header template and starts entries at offset 8. Each write call grows
 * the buffer first, then appends a two-byte big-endian key, a one-byte type code and the payload.
 * toByteArray then stamps the length and the entry count into the header and returns a trimmed
 * copy.
 */
package unnamed;

public final class PacketWriter {
    private int initialCapacity = 1024;
    private byte[] buffer = null;
    private int pos = 0;
    private int count = 0;

    public PacketWriter() {
        buffer = new byte[initialCapacity];
        for(int i = 0; i < PacketTemplate.templateLength; i++) {
            buffer[i] = PacketTemplate.templateBytes[i];
        }
        buffer[4] = 1;
        pos = 8;
    }

    /**
     * Counts the entry and writes the key's low 16 bits, high byte first, then the type code;
     * callers must have reserved the space through ensureCapacity beforehand.
     */
    private void writeHeader(int key, int type) {
        count++;
        buffer[pos++] = (byte)((key & 0xFF00) >> 8);
        buffer[pos++] = (byte)(key & 0xFF);
        buffer[pos++] = (byte)type;
    }

    /**
     * needed is the payload size, and 3 more bytes cover the header. The buffer grows by 1024
     * bytes, or by required + 1024 when required is larger. At pos 1020 in a 1024-byte buffer,
     * writeInt needs 7 bytes, so the buffer grows to 2048.
     */
    private void ensureCapacity(int needed) {
        int required = 3 + needed;
        if(pos + required > buffer.length) {
            int grow = (required < initialCapacity) ? initialCapacity : (required + initialCapacity);
            byte[] newBuf = new byte[buffer.length + grow];
            System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
            buffer = newBuf;
        }
    }

    public final void writeByte(int key, int value) {
        ensureCapacity(1);
        writeHeader(key, 3);
        buffer[pos++] = (byte)value;
    }

    /**
     * After a two-byte element count, each element keeps only its low 8 bits; PropertyTable reads
     * type 13 back as unsigned bytes.
     */
    public final void writeIntArray(int key, int[] arr) {
        ensureCapacity(arr.length + 2);
        writeHeader(key, 13);
        buffer[pos++] = (byte)((arr.length & 0xFF00) >> 8);
        buffer[pos++] = (byte)(arr.length & 0xFF);
        for(int i = 0; i < arr.length; i++) {
            buffer[pos++] = (byte)arr[i];
        }
    }

    public final void writeShort(int key, int value) {
        ensureCapacity(2);
        writeHeader(key, 4);
        buffer[pos++] = (byte)((value & 0xFF00) >> 8);
        buffer[pos++] = (byte)(value & 0xFF);
    }

    public final void writeShortArray(int key, int[] arr) {
        ensureCapacity(arr.length * 2 + 2);
        writeHeader(key, 14);
        buffer[pos++] = (byte)((arr.length & 0xFF00) >> 8);
        buffer[pos++] = (byte)(arr.length & 0xFF);
        for(int i = 0; i < arr.length; i++) {
            buffer[pos++] = (byte)((arr[i] & 0xFF00) >> 8);
            buffer[pos++] = (byte)(arr[i] & 0xFF);
        }
    }

    public final void writeInt(int key, int value) {
        ensureCapacity(4);
        writeHeader(key, 2);
        buffer[pos++] = (byte)((value & 0xFF000000) >> 24);
        buffer[pos++] = (byte)((value & 0xFF0000) >> 16);
        buffer[pos++] = (byte)((value & 0xFF00) >> 8);
        buffer[pos++] = (byte)(value & 0xFF);
    }

    public final void writeBytes(int key, byte[] arr) {
        if(arr == null) {
            return;
        }
        ensureCapacity(arr.length + 2);
        writeHeader(key, 6);
        buffer[pos++] = (byte)((arr.length & 0xFF00) >> 8);
        buffer[pos++] = (byte)(arr.length & 0xFF);
        for(int i = 0; i < arr.length; i++) {
            buffer[pos++] = arr[i];
        }
    }

    /**
     * Uses the platform default charset. Any exception from getBytes, including one from a null
     * str, skips the entry without writing or counting it.
     */
    public final void writeString(int key, String str) {
        byte[] bytes = null;
        try {
            bytes = str.getBytes();
        } catch(Exception e) {
            return;
        }
        if(bytes == null) {
            return;
        }
        ensureCapacity(bytes.length + 2);
        writeHeader(key, 7);
        buffer[pos++] = (byte)((bytes.length & 0xFF00) >> 8);
        buffer[pos++] = (byte)(bytes.length & 0xFF);
        for(int i = 0; i < bytes.length; i++) {
            buffer[pos++] = bytes[i];
        }
    }

    public final void writeUtf8String(int key, String str) {
        byte[] bytes = null;
        try {
            bytes = str.getBytes("UTF-8");
        } catch(Exception e) {
            return;
        }
        if(bytes == null) {
            return;
        }
        ensureCapacity(bytes.length + 2);
        writeHeader(key, 8);
        buffer[pos++] = (byte)((bytes.length & 0xFF00) >> 8);
        buffer[pos++] = (byte)(bytes.length & 0xFF);
        for(int i = 0; i < bytes.length; i++) {
            buffer[pos++] = bytes[i];
        }
    }

    /**
     * The length covers everything from byte 7 on, which is the count byte plus the entries: one
     * writeByte leaves pos at 12, so the length is 5. The count keeps only its low 8 bits. The
     * writer stays usable and may be called again.
     */
    public final byte[] toByteArray() {
        int dataLen = pos - 7;
        buffer[5] = (byte)((dataLen & 0xFF00) >> 8);
        buffer[6] = (byte)(dataLen & 0xFF);
        buffer[7] = (byte)count;
        byte[] result = new byte[pos];
        System.arraycopy(buffer, 0, result, 0, pos);
        return result;
    }
}
