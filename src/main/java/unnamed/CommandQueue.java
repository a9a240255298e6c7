/*
 * Holds Label items in insertion order with a read cursor: add and addText append, next returns
 * the item at the cursor and advances it, hasNext checks that the cursor is still in range, and
 * last returns the item that next handed out most recently.
 */
package unnamed;

import java.util.Vector;

public final class CommandQueue {
	public int type;
	public AlwaysOn listener = null;
	
	/**
	 * Items are read only through get, so every element must be a Label or the cast in get throws
	 * ClassCastException.
	 */
	private Vector items = new Vector();
	private int cursor;

	public CommandQueue(int type) {
		this.type = type;
	}
	
	public final void add(Label slotLabel) {
		this.items.addElement(slotLabel);
	}
	
	public final void addText(String value) {
		this.add(new Label(value));
	}
	
	/**
	 * Returns null until next has been called once; after next has returned item 0 the cursor is
	 * 1, so this returns item 0 again.
	 */
	public final Label last() {
		if(cursor - 1 < 0) {
			return null;
		}
		return this.get(cursor - 1);
	}
	
	public final Label get(int index) {
		return (Label) items.elementAt(index);
	}

	public final boolean hasNext() {
		if(this.items == null || cursor < 0 || cursor >= this.items.size()) {
			return false;
		}
		return true;
	}
	
	public final Label next() {
		return this.get(cursor++);
	}
	
	/**
	 * Rewinds reading only; the items stay, so the same Labels are read again from the start.
	 */
	public final void reset() {
		cursor = 0;
	}

	public final void accept(MessageQueue2 messageQueue2) {
		messageQueue2.enqueue(this);
	}
}
