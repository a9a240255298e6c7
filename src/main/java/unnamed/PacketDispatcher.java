package unnamed;

/**
 * Hands each received packet to every screen listed on the canvas, topmost first: a screen waits
 * for its reply while its own wait dialog is on top, and the map handles server events under
 * whatever screens cover it. Each screen's onEvent picks the message numbers (field 1) it knows.
 * Requests that other players send through the server arrive unasked; they go to the entry
 * points the map and the trade screen hold for them.
 */
public final class PacketDispatcher {
    private GameCanvasBase canvas;

    public PacketDispatcher(GameCanvasBase canvas) {
        this.canvas = canvas;
    }

    public final void handlePacket(PropertyTable packet) {
        Object[] targets;
        // Only the snapshot is taken under the lock: handlers add and remove screens and switch
        // the display, and holding the list across them would block the paint thread.
        synchronized (canvas.screens) {
            targets = new Object[canvas.screens.size];
            for (int i = 0; i < targets.length; i++) {
                targets[i] = canvas.screens.get(targets.length - 1 - i);
            }
        }
        for (int i = 0; i < targets.length; i++) {
            // A screen closed by an earlier handler of this packet does not get it.
            if (targets[i] instanceof Screen && canvas.screens.indexOf(targets[i]) >= 0) {
                try {
                    ((Screen) targets[i]).onEvent(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            forward(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void forward(PropertyTable packet) {
        MapScene map = (MapScene) canvas.findScreenById(3);
        TradeScreen trade = (TradeScreen) canvas.findScreenById(700);
        switch (packet.getIntOrZero(1)) {
            case 600: // a letter
                DataItem letter = new DataItem();
                letter.title = packet.getString(4);
                letter.note = packet.getString(31);
                MessageQueue.getInstance().add(letter);
                MessageQueue.getInstance().dirty = true;
                break;
            case 4000: // a trade request
                if (map != null) map.showTradeRequest(packet.getString(175));
                break;
            case 4512: // a name-card exchange request
                if (map != null) map.showCardExchangeRequest(packet.getString(4));
                break;
            case 1550: // an attack
                if (map != null) map.triggerFight(false, packet.getString(4));
                break;
            case 4002: // the partner's offer
                if (trade != null) trade.setPartnerOffer(packet.getIntOrZero(179), packet.getStringArray(26), packet.getIntArray(185));
                break;
            case 4004: // the partner confirmed
                if (trade != null) trade.markReady();
                break;
            case 404: // another player is on this sub-map (30), or moved: shown again on its cell
                // Under the screens lock: the paint thread walks the same cells and draw list.
                if (map != null && map.getChat().subId == packet.getIntOrZero(30)) synchronized (canvas.screens) {
                    map.removeSprite("thepasser" + packet.getString(4));
                    map.addEntry(packet.getString(4), packet.getIntOrZero(21), packet.getIntOrZero(6), packet.getIntOrZero(7), 0, packet.getIntOrZero(134), 1, packet.getIntOrZero(86), packet.getIntOrZero(87));
                }
                break;
            case 405: // that player left this sub-map (or the game)
                if (map != null) synchronized (canvas.screens) {
                    map.removeSprite("thepasser" + packet.getString(4));
                }
                break;
        }
    }
}
