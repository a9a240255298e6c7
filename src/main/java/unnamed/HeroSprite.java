/*
 * Represents the player's hero on the tile map: it loads a body sheet and an overlay image chosen
 * by hero type and role, bobs them one pixel up and down over each draw cycle, and turns key flags
 * into one-tile moves. It also keeps the hero's bag, a Vector of up to 10 Card stacks of at most
 * 9, whose slot field must equal its index, plus itemIndex, which keeps the last card of each id
 * that ran out so copyItem can still make a copy. Numeric stats go in through
 * GraphicsUtil.unmaskValue and come out through unmaskValueAlt, so the private stat fields are
 * only meaningful through their getters.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's hero sprite and its item slots.
 */
public final class HeroSprite extends MovingSprite {
    /**
     * Overlay drawn over the body each frame; it stays null when heroType is not 0, 1 or 2.
     */
    private Image image = null;
    public int role = 0;
    public String playerName = null;
    public int heroType = 0;
    public boolean flag = false;
    public boolean hidden = false;
    public boolean disabled = false;
    public String title = null;
    public String description = null;
    public int maxLevel = 0;
    public int price = 0;
    public int weight = 0;

    public String label = null;
    public int rank = 0;
    public boolean ready = false;

    // Player settings from login 3007 (fields 182, 163 and 212), switched in ToggleScreen.
    public boolean acceptTrades = false;
    public boolean autoReceiveChat = false;
    public boolean acceptCardSwap = false;
    // Guild (3007 field 140; the guild title is title), PvP wins and losses (144/145), and the
    // business-card note and phone-privacy flag (195/196) that CardScreen shows and sends in 4508.
    public String guild = null;
    public int wins = 0;
    public int losses = 0;
    public String note = "";
    public int secret = 0;
    // +20 % fight EXP (FightScreen).
    public boolean expBonus = false;
    // 3007 field 189, stored by login.
    public int mapLevel = 0;

    /**
     * Counts draw calls; tick % 6 selects the bob phase, and drawY is the overlay's y for the
     * current call.
     */
    private int tick = 0;
    private int drawY = 0;
    /**
     * The four tables below are indexed by heroType * 2 + role, so they cover heroType 0 to 2 and
     * role 0 to 1; heroType 1 with role 1 reads index 3, giving bob height 6, image x offset 3 and
     * sprite offsets -12 and -38.
     */
    private int[] bobHeights = {6, 6, 6, 6, 11, 11};
    private int[] imageOffsetsX = {-10, -5, -10, 3, 0, 0};
    private int[] offsetXs = {2, -4, 0, -12, -8, -9};
    private int[] offsetYs = {-30, -28, -32, -38, -28, -35};

    private int level = 0;
    private int exp = 0;
    private int hp = 0;
    private int maxHp = 0;
    private int mp = 0;
    private int maxMp = 0;
    private int gold = 0;
    private int energy = 0;
    private int crime = 0;
    /**
     * baseX, baseY and baseZ hold power, defense and wisdom (see setPower, setDefense and
     * setWisdom); getTotalX to getTotalZ add bonusX to bonusZ to them.
     */
    private int baseX = 0;
    private int baseY = 0;
    private int baseZ = 0;
    private int bonusX = 0;
    private int bonusY = 0;
    private int bonusZ = 0;
    // The experience the next level needs and the energy cap: login's fields 22 and 201.
    private int maxExp = 0;
    private int maxEnergy = 0;

    /**
     * Items held by this hero, one stack of at most 9 per slot.
     */
    public Vector items = new Vector();

    /**
     * Items whose stack ran out<br>
     * Key = item id (String) Value = Card
     */
    public Hashtable itemIndex = new Hashtable();

    public HeroSprite(int role, int heroType, int frameWidth, int frameHeight) {
        // The sheet path uses the same heroType * 2 + role index, so heroType 2 with role 0 loads
        // /role/hero4.png.
        super("Hero", ImageLoader.getCachedImage(new StringBuffer().append("/role/hero").append(heroType * 2 + role).append(".png").toString()), frameWidth, frameHeight);
        if (heroType == 0)
            this.image = ImageLoader.getCachedImage("/role/yun.png");
        else if (heroType == 1)
            this.image = ImageLoader.getCachedImage("/role/cloud.png");
        else if (heroType == 2) {
            this.image = ImageLoader.getCachedImage("/role/fire.png");
        }
        this.role = role;
        this.heroType = heroType;
        busy = true;

        this.path.mode = 1;
        // Only the step size depends on mapReady; directions 1, 3, 7 and 5 map to frames 0 to 3
        // either way. With integer division, speedUnit 1 gives 8 with mapReady and 4 without.
        if (AppState.mapReady) {
            // speedUnit 3 gives 24 here, while the else branch gives 3 * 9 / 2 = 13.
            this.path.stepSize = (MoveConfig.speedUnit * 8);
            this.path.setFrames(1, 1, new int[]{0});
            this.path.setFrames(1, 2, new int[]{0});
            this.path.setFrames(3, 1, new int[]{1});
            this.path.setFrames(3, 2, new int[]{1});
            this.path.setFrames(7, 1, new int[]{2});
            this.path.setFrames(7, 2, new int[]{2});
            this.path.setFrames(5, 1, new int[]{3});
            this.path.setFrames(5, 2, new int[]{3});
        } else {
            this.path.stepSize = (MoveConfig.speedUnit * 9 / 2);
            this.path.setFrames(1, 1, new int[]{0});
            this.path.setFrames(1, 2, new int[]{0});
            this.path.setFrames(3, 1, new int[]{1});
            this.path.setFrames(3, 2, new int[]{1});
            this.path.setFrames(7, 1, new int[]{2});
            this.path.setFrames(7, 2, new int[]{2});
            this.path.setFrames(5, 1, new int[]{3});
            this.path.setFrames(5, 2, new int[]{3});
        }
        // Runs only after role and heroType are stored, since updateFrame reads both.
        updateFrame();
    }

    /**
     * Copies the per-hero sprite offsets; call it again if role or heroType change after
     * construction, since nothing else here refreshes offsetX and offsetY.
     */
    public final void updateFrame() {
        this.offsetX = this.offsetXs[(this.heroType * 2 + this.role)];
        this.offsetY = this.offsetYs[(this.heroType * 2 + this.role)];
    }

    public final void draw(Graphics g) {
        this.tick += 1;
        // Resets the clip to the whole screen so a clip left by earlier drawing cannot cut off the
        // hero or its overlay.
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);

        // Six draws make one bob cycle, two per case: the sprite moves -1, -1, 0, 0, +1, +1 and so
        // ends where it started. drawY uses y from before the move: with y 100, height 40 and bob
        // height 6, phase 0 gives 100 + 40 - 6 - 1 = 133.
        switch (this.tick % 6) {
            case 0:
            case 1:
                this.drawY = getY() + getHeight() - this.bobHeights[(this.heroType * 2 + this.role)] - 1;
                move(0, -1);
                break;
            case 2:
            case 3:
                this.drawY = getY() + getHeight() - this.bobHeights[(this.heroType * 2 + this.role)];
                move(0, 0);
                break;
            case 4:
            case 5:
                this.drawY = (getY() + getHeight() - this.bobHeights[(this.heroType * 2 + this.role)] + 1);
                move(0, 1);
        }
        super.paint(g);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawY is the overlay's top edge.
        g.drawImage(this.image, getX() + this.imageOffsetsX[(this.heroType * 2 + this.role)], this.drawY, 20);
    }

    /**
     * After a move finishes the path goes to mode 2; stopMove puts it back to mode 1, the mode the
     * constructor starts with.
     */
    public final void finishMove() {
        super.finishMove();
        this.path.setMode(2);
    }

    public final void stopMove() {
        super.stopMove();
        // The tile map gets message (-1, 1, this) before the mode goes back to 1.
        tileMap.handle(new Message(-1, 1, this));
        this.path.setMode(1);
    }

    public final void handleKeys(boolean[] keys) {
        // No new step is taken while the path is still busy with the last one.
        if (this.path.busy)
            return;
        int[] pos = getPosition();

        // Only one key acts per call, checked in the order 2, 3, 0, 1; keys 2 and 3 change the
        // column (pos[0]) by -1 and +1, keys 0 and 1 change the row by -1 and +1. The direction is
        // set before tryMove, so by the constructor's frame table key 2 faces frame 1 and key 0
        // faces frame 3.
        if (keys[2]) {
            this.path.setDirection(3);
            tryMove(pos[0] - 1, pos[1]);
        } else if (keys[3]) {
            this.path.setDirection(7);
            tryMove(pos[0] + 1, pos[1]);
        } else if (keys[0]) {
            this.path.setDirection(5);
            tryMove(pos[0], pos[1] - 1);
        } else if (keys[1]) {
            this.path.setDirection(1);
            tryMove(pos[0], pos[1] + 1);
        }
    }

    public final Card getItem(int slot) {
        // Java monitors are reentrant, so the other item methods can call getItem while already
        // holding this lock.
        synchronized (this.items) {
            if ((slot < 0) || (slot >= this.items.size()))
                return null;
            return (Card) this.items.elementAt(slot);
        }
    }

    /**
     * @param paramInt item id
     * @return locate the first <code>Item</code> with specified id
     */
    public final Card findItem(int paramInt) {
        synchronized (this.items) {
            Card localItem = null;
            // Scans from slot 0 and returns the first stack with the id, so when an id has several
            // stacks the lowest slot is found.
            for (int i = 0; i < this.items.size(); i++) {
                localItem = getItem(i);
                if (localItem.id == paramInt)
                    return localItem;
            }
            return null;
        }
    }

    /**
     * @param paramInt item id
     * @return -1 -- no such thing
     *         otherwise -- the slot
     */
    public final int indexOfItem(int paramInt) {
        synchronized (this.items) {
            Card localItem = null;
            // Returns the Vector index, which equals the Card's slot only while changeItemCount
            // keeps slot numbers in step.
            for (int i = 0; i < this.items.size(); i++) {
                localItem = getItem(i);
                if (localItem.id == paramInt)
                    return i;
            }
            return -1;
        }
    }

    /**
     * @param paramInt1 item id
     * @param paramInt2 change of the count
     * @return residual number
     */
    public final int useItem(int paramInt1, int paramInt2) {
        Card localItem;
        // Goes through the stack's slot field, so slot must equal the stack's index; returns 0
        // when no stack with this id is held. findItem and changeItemCount each take the lock on
        // their own, not once for both.
        if ((localItem = findItem(paramInt1)) != null)
            return changeItemCount(localItem.slot, paramInt2);
        return 0;
    }

    /**
     * @param paramInt1 slot
     * @param paramInt2 change of the count
     * @return residual number
     */
    public final int changeItemCount(int paramInt1, int paramInt2) {
        synchronized (this.items) {
            Card localItem;
            if ((localItem = getItem(paramInt1)) != null) {
                // Example: a stack of 7 with change +5 becomes 12, is cut to 9 below, and 9 is
                // returned, so the extra 3 are lost; a stack of 2 with change -3 drops to -1 and
                // is removed.
                localItem.count += paramInt2;
                if (localItem.count <= 0) {
                    // Each later stack's slot is lowered by one before the removal so slot keeps
                    // matching the index.
                    if (paramInt1 < this.items.size() - 1) {
                        for (int i = paramInt1 + 1; i < this.items.size(); i++) {
                            ((Card) this.items.elementAt(i)).slot -= 1;
                        }
                    }
                    this.items.removeElementAt(paramInt1);
                    // The removed card is kept in itemIndex with its count set to 1, keyed by its
                    // id as a String, for copyItem.
                    localItem.count = 1;
                    this.itemIndex.put(String.valueOf(localItem.id), localItem);
                    return 0;
                }
                if (localItem.count > 9)
                    localItem.count = 9;
            }
            // Returns 0 when the slot is out of range.
            return localItem != null ? localItem.count : 0;
        }
    }

    /**
     * @param paramItem
     * @return 0 or residual number
     */
    public final int addItem(Card paramItem) {
        if (paramItem == null)
            return 0;
        synchronized (this.items) {
            Card localItem = null;
            for (int i = 0; i < this.items.size(); i++) {
                localItem = (Card) this.items.elementAt(i);
                // The first pass tops up existing stacks of the same id that hold fewer than 9,
                // and paramItem.count keeps what is still left to place; the count > 0 test stops
                // further merging once it reaches 0. Example: a stack of 7 and an incoming 5 give
                // a full stack of 9 and 3 left over.
                if ((localItem.id == paramItem.id) && (paramItem.count > 0) && (localItem.count < 9)) {
                    localItem.count += paramItem.count;
                    if (localItem.count > 9) {
                        paramItem.count = (localItem.count - 9);
                        localItem.count = 9;
                    } else {
                        paramItem.count = 0;
                    }
                }
            }
            // A card merged away completely is not stored; its count is now 0.
            if (paramItem.count == 0)
                return 0;
            // The bag holds at most 10 slots. A remainder of 9 or less is stored as the passed
            // Card itself, so the caller's object becomes the stack, while larger remainders are
            // split off as copies of 9. Example: 23 of a new id with 8 slots used adds 9 at slot 8
            // and 9 at slot 9, then returns the 5 that did not fit.
            while ((this.items.size() < 10) && (paramItem.count > 0)) {
                if (paramItem.count <= 9) {
                    paramItem.slot = this.items.size();
                    this.items.addElement(paramItem);
                    return 0;
                }
                Card localItem1 = paramItem.copy();
                localItem1.count = 9;
                localItem1.slot = this.items.size();
                this.items.addElement(localItem1);
                paramItem.count -= 9;
            }
            return paramItem.count;
        }
    }

    /**
     * Sorts the items by id and merges their stacks.
     */
    public final void compactItems() {
        // Insertion sort by id. Everything is then re-added through addItem, which merges
        // stacks of the same id and renumbers slots from 0.
        if (this.items.size() == 0)
            return;
        synchronized (this.items) {
            Vector localVector = new Vector();

            for (int i = 0; i < this.items.size(); i++) {
                if (localVector.size() != 0) {
                    boolean bool = false;
                    for (int j = 0; j < localVector.size(); j++) {
                        // Inserting before the first id that is greater or equal keeps the list in
                        // ascending order and puts equal ids next to each other.
                        if (getItem(i).id <= ((Card) localVector.elementAt(j)).id) {
                            localVector.insertElementAt(getItem(i), j);
                            bool = true;
                            break;
                        }
                    }
                    if (!bool)
                        localVector.addElement(getItem(i));
                } else {
                    localVector.addElement(getItem(i));
                }
            }
            // The bag is emptied first so addItem renumbers from slot 0; each re-added card adds
            // at most one stack, so all of them fit within the 10 slots again.
            this.items.removeAllElements();
            for (int i = 0; i < localVector.size(); i++) {
                addItem((Card) localVector.elementAt(i));
            }
            localVector.removeAllElements();
        }
    }

    /**
     * @param id item id
     * @return copy of the item with that id, or null
     */
    public final Card copyItem(int id) {
        Card card;
        // A held stack is preferred; if none is held, the card saved in itemIndex when its last
        // stack ran out is used instead. Returns null when the id is in neither place.
        if ((card = findItem(id)) == null)
            card = (Card) this.itemIndex.get(String.valueOf(id));
        if (card != null)
            return card.copy();
        return null;
    }

    public final void setLevel(int value) {
        // Each stat is stored as GraphicsUtil.unmaskValue of the given value and read back through
        // unmaskValueAlt, and every setter and getter below uses the same pair, so read and set
        // these fields only through the methods that apply both steps.
        this.level = GraphicsUtil.unmaskValue(value);
    }

    public final int getLevel() {
        return GraphicsUtil.unmaskValueAlt(this.level);
    }

    public final void setExp(int value) {
        this.exp = GraphicsUtil.unmaskValue(value);
    }

    public final int getExp() {
        return GraphicsUtil.unmaskValueAlt(this.exp);
    }

    public final void setHp(int value) {
        this.hp = GraphicsUtil.unmaskValue(value);
    }

    public final int getHp() {
        return GraphicsUtil.unmaskValueAlt(this.hp);
    }

    public final void setMaxHp(int value) {
        this.maxHp = GraphicsUtil.unmaskValue(value);
    }

    public final int getMaxHp() {
        return GraphicsUtil.unmaskValueAlt(this.maxHp);
    }

    public final void setMp(int value) {
        this.mp = GraphicsUtil.unmaskValue(value);
    }

    public final int getMp() {
        return GraphicsUtil.unmaskValueAlt(this.mp);
    }

    public final void setMaxMp(int value) {
        this.maxMp = GraphicsUtil.unmaskValue(value);
    }

    public final int getMaxMp() {
        return GraphicsUtil.unmaskValueAlt(this.maxMp);
    }

    public final void setGold(int value) {
        this.gold = GraphicsUtil.unmaskValue(value);
    }

    public final int getGold() {
        return GraphicsUtil.unmaskValueAlt(this.gold);
    }

    public final void setEnergy(int value) {
        this.energy = GraphicsUtil.unmaskValue(value);
    }

    public final int getEnergy() {
        return GraphicsUtil.unmaskValueAlt(this.energy);
    }

    public final void setCrime(int value) {
        this.crime = GraphicsUtil.unmaskValue(value);
    }

    public final int getCrime() {
        return GraphicsUtil.unmaskValueAlt(this.crime);
    }

    public final void setPower(int paramInt) {
        this.baseX = GraphicsUtil.unmaskValue(paramInt);
    }

    public final int getPower() {
        return GraphicsUtil.unmaskValueAlt(this.baseX);
    }

    public final void setDefense(int paramInt) {
        this.baseY = GraphicsUtil.unmaskValue(paramInt);
    }

    public final int getDefense() {
        return GraphicsUtil.unmaskValueAlt(this.baseY);
    }

    public final void setWisdom(int paramInt) {
        this.baseZ = GraphicsUtil.unmaskValue(paramInt);
    }

    public final int getWisdom() {
        return GraphicsUtil.unmaskValueAlt(this.baseZ);
    }

    public final void setMaxExp(int paramInt) {
        this.maxExp = GraphicsUtil.unmaskValue(paramInt);
    }

    public final int getMaxExp() {
        return GraphicsUtil.unmaskValueAlt(this.maxExp);
    }

    public final void setMaxEnergy(int paramInt) {
        this.maxEnergy = GraphicsUtil.unmaskValue(paramInt);
    }

    public final int getMaxEnergy() {
        return GraphicsUtil.unmaskValueAlt(this.maxEnergy);
    }

    public final void setBonusX(int paramInt) {
        this.bonusX = GraphicsUtil.unmaskValue(paramInt);
    }

    public final int getBonusX() {
        return GraphicsUtil.unmaskValueAlt(this.bonusX);
    }

    public final void setBonusY(int paramInt) {
        this.bonusY = GraphicsUtil.unmaskValue(paramInt);
    }

    public final int getBonusY() {
        return GraphicsUtil.unmaskValueAlt(this.bonusY);
    }

    public final void setBonusZ(int paramInt) {
        this.bonusZ = GraphicsUtil.unmaskValue(paramInt);
    }

    public final int getBonusZ() {
        return GraphicsUtil.unmaskValueAlt(this.bonusZ);
    }

    public final int getTotalX() {
        // Example: power 30 and bonusX 5 give 35; both values are unmasked by their getters before
        // they are added.
        return getPower() + getBonusX();
    }

    public final int getTotalY() {
        return getDefense() + getBonusY();
    }

    public final int getTotalZ() {
        return getWisdom() + getBonusZ();
    }
}
