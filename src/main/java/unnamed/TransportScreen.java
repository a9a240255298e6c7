package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The transport service of an NPC script, in three forms. Each asks the server to move the player
 * and then waits: the server's 552 (map, sub-map, col, row) makes MapScene close every screen
 * above it, this one included, and queue the transfer. Back gives up waiting. However it is
 * closed, reset completes the script command that opened it (owner.pendingCommand).
 *
 * Fields: 79 map id, 30 sub-map id, 86/87 cell, 76 NPC. "transport m,s" sends 704 {79,30,86,87};
 * "wait_response key,text" shows the text and sends 660 {76 NPC, 160 key}; "trans_list" sends 552
 * {30 current sub-map} and shows the destinations of the 553 reply {23 names, 30 sub-map ids}, a
 * choice then being sent as 704.
 */
public final class TransportScreen extends ComponentPanel {
    private MapScene owner = null;
    private int mode = 0;
    private String text = null;
    private String key = null;
    private int targetMap = 0;
    private int targetSub = 0;
    private PagedText notice = null;
    private ItemList destinations = null;

    /**
     * "trans_list"
     */
    public TransportScreen(MapScene owner) {
        super(5);
        this.owner = owner;
        this.mode = 0;
    }

    /**
     * "wait_response": text is everything after the command word, key its first argument.
     */
    public TransportScreen(MapScene owner, String text, String key) {
        super(5);
        this.owner = owner;
        this.mode = 1;
        this.text = text;
        this.key = key;
    }

    /**
     * "transport map,sub"
     */
    public TransportScreen(MapScene owner, int targetMap, int targetSub) {
        super(5);
        this.owner = owner;
        this.mode = 2;
        this.targetMap = targetMap;
        this.targetSub = targetSub;
    }

    public final void update() {
        int[] cell = this.owner.getPreferences().getPosition();
        if(this.mode == 0) {
            this.showNotice("正在查询,请稍候...");
            this.getNetwork().send(PacketBuilder.buildUseOn(this.owner.getChat().subId));
        } else if(this.mode == 1) {
            // The key itself is not shown, only the text after it.
            String shown = this.text;
            if(this.key != null && this.text.startsWith(this.key + ",")) {
                shown = this.text.substring(this.key.length() + 1);
            }

            this.showNotice(shown);
            this.getNetwork().send(PacketBuilder.buildNpcReply(this.owner.currentNpc == null ? 0 : this.owner.currentNpc.index, this.key));
        } else {
            this.showNotice("正在传送,请稍候...");
            this.getNetwork().send(PacketBuilder.buildShopBuyAt(this.targetMap, this.targetSub, cell[0], cell[1]));
        }
    }

    private void showNotice(String message) {
        this.notice = new PagedText(this.createCenteredBox(140, 80), true, false);
        this.notice.setText(message);
        this.notice.eventCode = 10;
        this.addAndActivate(this.notice);
    }

    public final void onEvent(PropertyTable packet) {
        if(this.mode == 0 && this.destinations == null && packet.getIntOrZero(1) == 553) {
            String[] names = packet.getStringArray(23);
            int[] subs = packet.getIntArray(30);
            if(names == null || subs == null || names.length == 0) {
                this.notice.setText("这里没有可以去的地方。");
                return;
            }

            int width = 0;
            for(int i = 0; i < names.length; i++) {
                width = Math.max(width, Font.getDefaultFont().stringWidth(names[i]));
            }

            this.removeChild(this.notice);
            this.destinations = new ItemList(this.createCenteredBox(Math.max(100, width + 32), 16 + Math.min(names.length, 6) * (Font.getDefaultFont().getHeight() + 1)), new int[]{8, 8, 8, 16}, 1, 20);
            for(int i = 0; i < names.length && i < subs.length; i++) {
                this.destinations.addItem(subs[i], names[i]);
            }

            this.addAndActivate(this.destinations);
        }
    }

    public final void handle(Message message) {
        try {
            switch(message.code) {
            // A destination was confirmed: the sub-map id is the item id, and sub-map ids are
            // map id * 100 + n.
            case 21:
                int[] cell = this.owner.getPreferences().getPosition();
                int sub = this.destinations.getSelectedId();
                this.removeChild(this.destinations);
                this.showNotice("正在传送,请稍候...");
                this.getNetwork().send(PacketBuilder.buildShopBuyAt(sub / 100, sub, cell[0], cell[1]));
                break;
            case 23:
                this.area.removeScreen(this, true);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void reset() {
        this.owner.completeCommand();
    }
}
