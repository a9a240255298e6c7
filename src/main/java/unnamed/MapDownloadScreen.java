/*
 * Loads a map into the running scene, from the local database or from the server. update checks
 * for a stored copy: a complete one is decoded on a background thread, and otherwise the map data
 * are requested, first asking for the size (packet 707) when there is no record at all. When the
 * data arrive (packet 701), onEvent runs the same decode thread. Progress and completion pass
 * through AppState.progress and AppState.stage; paint draws them, and handleInput closes the
 * screen once stage returns to 1. A failure replaces the screen with a dialog, and reset hands the
 * map back to the scene.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MapDownloadScreen extends Screen {
    /**
     * Compared with field 79 of packets 701 and 707, so replies for other maps are not used as
     * this one.
     */
    private int mapId = -1;
    private int slot = -1;
    /**
     * Requested player cell; -1 (the default) or (0,0) means the map's start cell.
     */
    private int x2 = -1;
    private int y2 = -1;
    /**
     * Becomes true once map data are at hand; after that paint stops deriving progress from
     * network counts and the cancel key no longer works.
     */
    private boolean loadingFinished = false;
    /**
     * Result of a decode thread: true only when decoding and player placement both succeeded.
     */
    private boolean done = false;
    private GameMap loader = null;
    private HeroSprite storage = null;
    private TileData dataSource = null;
    private Point settings = null;
    private byte[] data = null;
    private Rect infoArea = null;
    private String message = "本地图暂未开放,敬请期待.";
    /**
     * Expected byte count of the map, taken from the database or from field 174 of packet 707; it
     * is stored along with downloaded data.
     */
    private int size;
    /**
     * True when the data come from the server; this picks the label text and whether the data are
     * saved or only touched in the database.
     */
    private boolean downloading = false;
    private MapScene mapInfo = null;
    private String progressText = null;
    private int textWidth = 0;

    public MapDownloadScreen(int mapId, int slot) {
        super(6);
        this.mapId = mapId;
        this.slot = slot;
    }

    public MapDownloadScreen(int mapId, int slot, int x, int y) {
        this(mapId, slot);
        this.x2 = x;
        this.y2 = y;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        GraphicsUtil.drawFrame(g, infoArea);
        int total = getNetwork().getSentCount();
        int remaining = getNetwork().getReceivedCount();
        // While transferring, the first half of the bar follows the network progress
        if (!loadingFinished) {
            if (total == 0) {
                AppState.progress = 0;
            } else if (total >= remaining && remaining > 0) {
                AppState.progress = (total - remaining) * 50 / total;
            }
        }

        GraphicsUtil.drawProgressBar(g, 10, infoArea.y + 56, 156, AppState.progress);
        setClip(g);
        g.setColor(255, 255, 255);
        this.progressText = String.valueOf(AppState.progress);
        // The label is measured so that the number, and then "%", can be drawn directly after it
        // on the same baseline.
        if (downloading) {
            textWidth = Font.getDefaultFont().stringWidth("地图档案下载中...");
            g.drawString("地图档案下载中...", 10, infoArea.y + 56 - 2, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            textWidth = Font.getDefaultFont().stringWidth("地图档案载入中...");
            g.drawString("地图档案载入中...", 10, infoArea.y + 56 - 2, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.drawString(progressText, 10 + textWidth, infoArea.y + 56 - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("%", 10 + textWidth + Font.getDefaultFont().stringWidth(progressText), infoArea.y + 56 - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void update() {
        // Screen id 3 is taken to be the map scene; it stays disabled until reset re-enables it.
        mapInfo = (MapScene) area.findScreenById(3);
        mapInfo.enabled = false;
        setMapReady(false);
        AppState.stage = 4;
        AppState.progress = 0;
        // A 90-pixel-high box along the bottom of the area; paint places the bar and text relative
        // to its top.
        infoArea = createBoxAt(area.getHeight() - 90, area.getWidth(), 90);

        int[] mapStats;
        // With no local record, only the size is requested; the reply arrives as packet 707 in
        // onEvent, which then requests the data.
        if ((mapStats = getDatabase().findSceneSlot(mapId)) == null) {
            getNetwork().send(PacketBuilder.buildRequestMapSize(mapId));
            return;
        }

        this.size = getDatabase().getPendingValue(mapId);
        // A complete local copy is decoded directly, otherwise it is requested from the server
        if (mapStats[2] >= size) {
            downloading = false;
            loadingFinished = true;
            data = getDatabase().getSceneData(mapId);
            (new Thread() {
                public final void run() {
                    if (data == null) {
                        done = false;
                    } else {
                        mapInfo.initScene();
                        dataSource = getChat();
                        settings = getProfile();
                        loader = getBoard();
                        ((HeroSprite) getPreferences()).path.moveTo(-1, -1);
                        MapDecoder parser;
                        if ((parser = new MapDecoder()).load(slot, data, dataSource, settings, loader)) {
                            storage = getPreferences();
                            if (storage == null) {
                                done = false;
                            } else {
                                AppState.progress = 90;
                                // Example: (5, 0) places the player at column 5, row 0, while (0,
                                // 0) or any negative coordinate uses the map's start cell.
                                if (x2 >= 0 && y2 >= 0) {
                                    if (x2 == 0 && y2 == 0) {
                                        parser.placePlayer(storage, dataSource.startCol, dataSource.startRow, loader);
                                    } else {
                                        parser.placePlayer(storage, x2, y2, loader);
                                    }
                                } else {
                                    parser.placePlayer(storage, dataSource.startCol, dataSource.startRow, loader);
                                }

                                AppState.progress = 95;
                                done = true;
                            }
                        } else {
                            done = false;
                        }
                    }

                    // A decoded map whose name is null or blank counts as a failure, just like a
                    // failed decode.
                    if (!done || dataSource.name == null || dataSource.name.trim().equals("")) {
                        AppState.stage = 1;
                        AppState.infoBar.width = 0;
                        showError();
                        setMapReady(false);
                    } else {
                        // Example: a name 40 pixels wide on a 176-pixel area gives width 50 and x
                        // 125, so 1 pixel is left at the right edge.
                        AppState.infoBar.width = Font.getDefaultFont().stringWidth(dataSource.name) + 10;
                        AppState.infoBar.x = area.getWidth() - AppState.infoBar.width - 1;
                        AppState.infoBar.y = 1;
                        AppState.infoBar.height = Font.getDefaultFont().getHeight() + 8;
                        // In display types 2 and 3 the bar moves left by config's width, which is
                        // why config must be non-null then.
                        if (AppState.displayType == 2 || AppState.displayType == 3) {
                            AppState.infoBar.x -= AppState.config.width;
                        }

                        // Downloaded data are stored with their size so that a later update finds
                        // a complete copy; a local copy is only touched.
                        if (downloading) {
                            getDatabase().saveScene(mapId, size, data);
                        } else {
                            getDatabase().touchScene(mapId);
                        }

                        getNetwork().send(PacketBuilder.buildSetLevel(dataSource.subId));
                        // Stage 1 lets handleInput close this screen, and clearing data releases
                        // the map bytes.
                        AppState.progress = 100;
                        AppState.stage = 1;
                        AppState.counter = 0;
                        data = null;
                        setMapReady(true);
                    }
                }
            }).start();
        } else {
            // A stored copy smaller than size is not used; the full data are requested and arrive
            // as packet 701.
            downloading = true;
            getNetwork().send(PacketBuilder.buildRequestMapData(mapId));
        }
    }

    public final void handleInput(boolean[] keyState, Graphics g) {
        // The key at index 6 cancels only before data are at hand; once decoding has started, the
        // screen waits for stage 1.
        if (keyState[6] && !loadingFinished) {
            AppState.stage = 1;
            area.resetKeyState();
            area.removeScreen(this, true);
        } else {
            if (AppState.stage == 1) {
                area.resetKeyState();
                area.removeScreen(this, true);
            }

        }
    }

    /**
     * mapInfo is set in update, so this must not be called before update has run.
     */
    private void setMapReady(boolean ready) {
        mapInfo.mapReady = ready;
    }

    public final void handle(Message msg) {
    }

    public final void onEvent(PropertyTable fields) {
        area.resetKeyState();
        // Field 1 holds the packet code; codes other than 701 and 707 are ignored.
        int packetCode = fields.getIntOrZero(1);
        switch (packetCode) {
            case 701:
                // Set before the map id is checked, so even a reply for another map turns off
                // cancelling before the error dialog replaces the screen.
                loadingFinished = true;
                if (fields.getIntOrZero(79) == mapId) {
                    data = fields.getBytes(80);
                    (new Thread() {
                        public final void run() {
                            if (data == null) {
                                done = false;
                            } else {
                                mapInfo.initScene();
                                dataSource = getChat();
                                settings = getProfile();
                                loader = getBoard();
                                ((HeroSprite) getPreferences()).path.moveTo(-1, -1);
                                MapDecoder parser;
                                if ((parser = new MapDecoder()).load(slot, data, dataSource, settings, loader)) {
                                    storage = getPreferences();
                                    if (storage == null) {
                                        done = false;
                                    } else {
                                        AppState.progress = 90;
                                        if (x2 >= 0 && y2 >= 0) {
                                            if (x2 == 0 && y2 == 0) {
                                                parser.placePlayer(storage, dataSource.startCol, dataSource.startRow, loader);
                                            } else {
                                                parser.placePlayer(storage, x2, y2, loader);
                                            }
                                        } else {
                                            parser.placePlayer(storage, dataSource.startCol, dataSource.startRow, loader);
                                        }

                                        AppState.progress = 95;
                                        done = true;
                                    }
                                } else {
                                    done = false;
                                }
                            }

                            if (!done || dataSource.name == null || dataSource.name.trim().equals("")) {
                                AppState.stage = 1;
                                AppState.infoBar.width = 0;
                                showError();
                                setMapReady(false);
                            } else {
                                AppState.infoBar.width = Font.getDefaultFont().stringWidth(dataSource.name) + 10;
                                AppState.infoBar.x = area.getWidth() - AppState.infoBar.width - 1;
                                AppState.infoBar.y = 1;
                                AppState.infoBar.height = Font.getDefaultFont().getHeight() + 8;
                                if (AppState.displayType == 2 || AppState.displayType == 3) {
                                    AppState.infoBar.x -= AppState.config.width;
                                }

                                if (downloading) {
                                    getDatabase().saveScene(mapId, size, data);
                                } else {
                                    getDatabase().touchScene(mapId);
                                }

                                getNetwork().send(PacketBuilder.buildSetLevel(dataSource.subId));
                                AppState.progress = 100;
                                AppState.stage = 1;
                                AppState.counter = 0;
                                data = null;
                                setMapReady(true);
                            }
                        }
                    }).start();

                } else {
                    showError();
                }

                break;
            case 707:
                if (fields.getIntOrZero(79) == mapId) {
                    // Size reply: store the expected size, then request the data. The case falls
                    // into an empty default, which has no effect.
                    size = fields.getIntOrZero(174);
                    downloading = true;
                    getNetwork().send(PacketBuilder.buildRequestMapData(mapId));
                }
            default:
        }
    }

    /**
     * This screen is removed first, then the dialog replaces it, centered in a 140 by 80 box.
     */
    private void showError() {
        area.resetKeyState();
        area.removeScreen(this, true);
        area.replaceScreen(new Dialog(createCenteredBox(140, 80), message));
    }

    public final void reset() {
        // Hands the map's events back to the scene and shows it again. The session map is taken
        // from getBoard(), because loader is set only by the load thread and is still null when
        // the download is cancelled.
        getBoard().listener = mapInfo;
        mapInfo.completeCommand();
        mapInfo.enabled = true;
    }
}
