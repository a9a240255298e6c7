/*
 * Builds and runs a three-item exit menu: update fills it only for scene id 206, handle acts on
 * the selected item when a code 31 message arrives, and handleInput closes the scene on key 6.
 * Items 2 and 3 both log out first; they differ only in going to a login screen or shutting the
 * host down.
 */
package unnamed;

public final class ExitMenuScene extends ComponentPanel {
    private int sceneId;
    private Rect menuBox = null;
    private ItemList exitMenu = null;

    public ExitMenuScene(int id) {
        super(id);
        this.sceneId = id;
    }

    public final void update() {
        switch (this.sceneId) {
            case 206:
                this.menuBox = createBoxFromArray(LayoutTable.layoutAg);
                this.exitMenu = new ItemList(this.menuBox, new int[]{8, 8, 8, 16}, 1, 30);
                this.exitMenu.addItem(1, "返回游戏");
                this.exitMenu.addItem(2, "重新登录");
                this.exitMenu.addItem(3, "退出游戏");
                addAndActivate(this.exitMenu);
                break;
        }
    }

    public final void handle(Message message) {
        try {
            switch (message.code) {
                case 31:
                    // The ids 1 to 3 tested here are the ones passed to addItem in update.
                    switch (this.exitMenu.getSelectedId()) {
                        case 1:
                            this.area.removeScreen(this, true);
                            break;
                        case 2:
                            // The logout is sent before close because send only queues the packet
                            // and close waits up to a second for the queue to drain; after close,
                            // send would find no connection and drop the packet.
                            getNetwork().send(PacketBuilder.buildLogout());
                            getNetwork().close();
                            this.area.requestSwitch(new LoginScreen2());
                            break;
                        case 3:
                            getNetwork().send(PacketBuilder.buildLogout());
                            getNetwork().close();
                            getHost().shutdown(true);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception, including one from the network calls, is printed and the remaining
            // steps of that case are skipped.
            e.printStackTrace();
        }
    }

    public final boolean handleInput(boolean[] keys) {
        // Key 6 closes the menu without choosing an item; true is returned only for this key.
        if (keys[6]) {
            this.dismissRequested = true;
            this.area.resetKeyState();
            this.area.removeScreen(this, true);
            return true;
        }
        return false;
    }
}
