package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Another player standing on the map, placed by MapScene.addEntry. The image is one frame, the
 * top quarter of that player's hero sheet (GameResources.heroSpriteN).
 */
public final class ListEntry extends MovingSprite {
    // The sprite name carries the "thepasser" prefix: PlayerScreen (player went offline) and
    // FightScreen (player beaten) remove the sprite with MapScene.removeSprite("thepasser"+name).
    public String playerName = null;
    public int sex;
    public int tribe;
    public int level;
    public int playerId;
    public int facing;
    public int status;

    public ListEntry(String name, int sex, Image image, int tribe, int level, int playerId, int facing, int status) {
        super("thepasser" + name, image, image.getWidth(), image.getHeight());
        this.playerName = name;
        this.sex = sex;
        this.tribe = tribe;
        this.level = level;
        this.playerId = playerId;
        this.facing = facing;
        this.status = status;
    }
}
