package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A map's monster group, stored in TileData under its group id. AvatarSprite and the NPC fight
 * read it; the map decoder fills it.
 */
public final class MonsterData {
    public String name = null;
    public int level = 0;
    // HP at the start of the fight, which is also the monster's max HP.
    public int hp = 0;
    public int attack = 0;
    public int defense = 0;
    public int magic = 0;
    // Experience for a win, before the level-gap scaling.
    public int exp = 0;
    // The monster's innate element, copied into the fight sprite's delay.
    public int element = 0;
    // Base of the monster's turn-order total.
    public int basePower = 0;
    // Bits 1, 2 and 4 pick the AI style; bits 8, 16 and 32 cap the actions at 1, 2 or 3.
    public int aiFlags = 0;
    public int imageId = 0;
    // May hold null entries, which the AI skips.
    public Stat[] skills = null;

    /**
     * Returns null when the picture is missing, so AvatarSprite can fall back to m1.png.
     */
    public final Image getImage() {
        return ImageLoader.getCachedImage("/monster/m" + imageId + ".png");
    }
}
