/*
 * A FIFO of CommandQueue handlers, drained by at most one item per processQueue call into
 * listener, together with a registry of handlers keyed by their type. processQueue does nothing
 * until listener is set. The handler at the front gives its next item only when its last item is
 * null or visible; once it has no more items, it is reset and removed.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageQueue2 {
    public PacketListener listener = null;
    private Vector queue = new Vector();
    private Hashtable registry = new Hashtable();

    public final void register(CommandQueue handler) {
        if (handler == null) {
            return;
        }
        // A second handler with the same type replaces the first.
        registry.put(new Integer(handler.type), handler);
    }

    public final void unregister(CommandQueue handler) {
        registry.remove(new Integer(handler.type));
    }

    public final void enqueue(CommandQueue handler) {
        if (handler != null) {
            queue.addElement(handler);
        }
    }

    public final void clearQueue() {
        queue.removeAllElements();
    }

    public final int size() {
        return queue.size();
    }

    public final void processQueue() {
        if (listener == null) {
            return;
        }
        if (queue.size() > 0) {
            CommandQueue currentHandler;
            if ((currentHandler = (CommandQueue) queue.elementAt(0)).hasNext()) {
                // A front handler whose last item is not visible holds up every handler behind it.
                if (currentHandler.last() == null || currentHandler.last().visible) {
                    listener.onPacket(currentHandler.next());
                    return;
                }
            } else {
                currentHandler.reset();
                queue.removeElement(currentHandler);
            }
        }
    }

    public final void clearAll() {
        queue.removeAllElements();
        registry.clear();
    }
}
