/*
 * Callback for code that receives a Label from the network layer.
 */
package unnamed;

public interface PacketListener{
    public abstract void onPacket(Label label);
}
