package unnamed;

/**
 * The fixed start of every packet. PacketWriter copies templateBytes and then overwrites bytes 4
 * to 7, so the magic that PacketSocket checks is at most the first 4 bytes.
 */
public final class PacketTemplate {
    public static final byte[] magic = {'S', 'J', 1, 4};
    public static final int magicLength = 4;
    public static final byte[] templateBytes = {'S', 'J', 1, 4, 0, 0, 0, 0};
    public static final int templateLength = 8;

    private PacketTemplate() {
    }
}
