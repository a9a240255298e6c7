/*
 * Fans a MessageQueue2 out to the CommandQueue entries registered with addListener, in the order
 * they were added. typeId and groupId only label the dispatcher.
 */
package unnamed;

import java.util.Vector;

public final class EventDispatcher{
    public int typeId;
    public int groupId;
    public Vector listeners;

    public EventDispatcher(int typeId, int groupId){
        listeners = new Vector();
        this.typeId = typeId;
        this.groupId = groupId;
    }

    public final void addListener(CommandQueue queue){
        listeners.addElement(queue);
    }

    public final void dispatch(MessageQueue2 message){
        CommandQueue entry = null;
        for (int i = 0; i < listeners.size(); i++){
            // An entry with no listener always receives the message. An entry with a listener
            // receives it only while isEnabled() returns true.
            if ((entry = (CommandQueue)listeners.elementAt(i)).listener == null || entry.listener.isEnabled()) entry.accept(message);
        }
    }
}
