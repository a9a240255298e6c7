/*
 * Keeps one shared, bounded list of DataItem objects, at most 30, and drops the oldest first when
 * full. selectedId counts the items whose visible flag is set. take sets the flag and raises the
 * count, while add, removeAt and clear lower or reset it, so hasPending reports whether any stored
 * item is still not taken. Methods that change the list lock on it.
 */
package unnamed;

import java.util.Vector;

public final class MessageQueue {
    private static final int MAX_ITEMS = 30;

    /**
     * Eager singleton, created at class load and returned by getInstance.
     */
    private static MessageQueue instance = new MessageQueue();
    public static int idCounter = 0;

    public boolean dirty = false;
    public boolean busy = false;
    public boolean full = false;

    private Vector items = null;
    private int selectedId = 0;

    private MessageQueue() {
        items = new Vector();
        selectedId = 0;
    }

    /**
     * Locks on the class, so two threads never receive the same id; the counter starts at 0 and is
     * separate from the list.
     */
    public static final synchronized int allocateId() {
        return idCounter++;
    }

    public static final MessageQueue getInstance() {
        return instance;
    }

    /**
     * True while fewer items are marked visible than are stored: for example, 30 items with 29
     * visible gives true.
     */
    public final boolean hasPending() {
        if(selectedId < items.size()) {
            return true;
        }
        return false;
    }

    public final void add(DataItem item) {
        if(item == null) {
            return;
        }
        synchronized(items) {
            // At capacity the oldest item goes, and if it was visible the count drops with it. For
            // example, with 30 items, 5 of them visible and the oldest visible, the count is 4
            // after add and the size is still 30.
            if(items.size() >= MAX_ITEMS) {
                DataItem dropped;
                if((dropped = (DataItem)items.elementAt(0)) != null && dropped.visible) {
                    selectedId--;
                }
                items.removeElementAt(0);
                full = true;
            }
            items.addElement(item);
        }
    }

    public final DataItem get(int index) {
        synchronized(items) {
            if(index < items.size()) {
                return (DataItem)items.elementAt(index);
            }
            return null;
        }
    }

    /**
     * Returns the first item with a matching id, or null; later items with the same id are never
     * found.
     */
    public final DataItem findById(int targetId) {
        synchronized(items) {
            for(int i = 0; i < items.size(); i++) {
                DataItem elem;
                // Items are matched by their id.
                if((elem = (DataItem)items.elementAt(i)).id == targetId) {
                    return elem;
                }
            }
            return null;
        }
    }

    public final void clear() {
        synchronized(items) {
            items.removeAllElements();
            selectedId = 0;
        }
    }

    /**
     * Matches by reference through indexOf; an item that is not in the list gives -1, which
     * removeAt ignores.
     */
    public final void remove(DataItem item) {
        synchronized(items) {
            if(item != null) {
                removeAt(indexOf(item));
            }
        }
    }

    public final int indexOf(DataItem item) {
        synchronized(items) {
            for(int i = 0; i < items.size(); i++) {
                if(items.elementAt(i) == item) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Works like findById, but also marks the first match visible and counts it once, so a second
     * take of the same item leaves the count unchanged.
     */
    public final DataItem take(int id) {
        synchronized(items) {
            for(int i = 0; i < items.size(); i++) {
                DataItem elem;
                if((elem = (DataItem)items.elementAt(i)).id == id) {
                    if(!elem.visible) {
                        selectedId++;
                        elem.visible = true;
                    }
                    return elem;
                }
            }
            return null;
        }
    }

    public final void removeAt(int index) {
        synchronized(items) {
            if(index < items.size() && index >= 0) {
                if(((DataItem)items.elementAt(index)).visible) {
                    selectedId--;
                }
                items.removeElementAt(index);
            }
        }
    }

    public final void removeById(int id) {
        remove(findById(id));
    }

    public final int size() {
        return items.size();
    }
}
