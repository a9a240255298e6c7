/*
 * Mutable record of display fields whose id is drawn from MessageQueue.allocateId() at
 * construction.
 */
package unnamed;

public final class DataItem {

    public String title;
    public String note;
    public String subtitle;
    public String iconPath;
    public int level;
    public int count;
    public boolean visible;
    public int id = MessageQueue.allocateId();
}
