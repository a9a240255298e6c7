package unnamed;

/**
 * Hands each received packet to every screen listed on the canvas, topmost first: a screen waits
 * for its reply while its own wait dialog is on top, and the map handles server events under
 * whatever screens cover it. Each screen's onEvent picks the message numbers (field 1) it knows.
 */
public final class PacketDispatcher {
    private GameCanvasBase canvas;

    public PacketDispatcher(GameCanvasBase canvas) {
        this.canvas = canvas;
    }

    public final void handlePacket(PropertyTable packet) {
        Object[] targets;
        // Only the snapshot is taken under the lock: handlers add and remove screens and switch
        // the display, and holding the list across them would block the paint thread.
        synchronized (canvas.screens) {
            targets = new Object[canvas.screens.size];
            for (int i = 0; i < targets.length; i++) {
                targets[i] = canvas.screens.get(targets.length - 1 - i);
            }
        }
        for (int i = 0; i < targets.length; i++) {
            // A screen closed by an earlier handler of this packet does not get it.
            if (targets[i] instanceof Screen && canvas.screens.indexOf(targets[i]) >= 0) {
                try {
                    ((Screen) targets[i]).onEvent(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
