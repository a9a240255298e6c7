package unnamed;

/**
 * The 地图 ("map") line of map menu 2: where the player is. It shows the map name, the sub-map id
 * and the player's cell, and closes on confirm or back. (The NPC shop itself is CardShopScreen,
 * opened by the script command "trade".)
 */
public final class NpcShopScreen extends ComponentPanel {
    private MapScene owner = null;
    private PagedText info = null;

    public NpcShopScreen(MapScene owner) {
        super(7);
        this.owner = owner;
    }

    public final void update() {
        TileData map = this.owner.getChat();
        int[] cell = this.owner.getPreferences().getPosition();
        this.info = new PagedText(this.createCenteredBox(140, 100), true, true);
        this.info.setText("地图: " + map.name + "\n场景: " + map.subId + "\n位置: " + cell[0] + "," + cell[1]);
        this.info.eventCode = 10;
        this.addAndActivate(this.info);
    }

    public final void handle(Message message) {
        // 10 is the page confirmed, 13 is cancel.
        if(message.code == 10 || message.code == 13) {
            this.area.removeScreen(this, true);
        }
    }
}
