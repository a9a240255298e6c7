/*
 * Game canvas that keeps the app's long-lived services in static fields and routes input and
 * network events to the current Screen. The constructor starts the loop thread. initScreens then
 * builds the socket client, the packet dispatcher, the tile model and the GameMap that needs it,
 * opens storage and loads resources before marking the canvas started. Keys and soft commands go
 * to the current screen when it is a Screen. Incoming packets are parsed into a PropertyTable and
 * handed to the dispatcher. Socket failures close the socket and switch to a MessageScene.
 */
package unnamed;

import game.program.SanJie;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvasBase implements CommandListener {

    /**
     * These are static and shared across instances; the null ones are filled by initScreens,
     * initDatabase and selectStage.
     */
    private static SocketClient connection = null;
    private static GameMap session = null;
    private static TileModel protocol = null;
    private static RmsStore database = null;
    private static TileData stateStore = new TileData();
    private static Point eventBus = new Point();
    private static PacketDispatcher messageHandler = null;
    private static HeroSprite stage = null;
    private static SceneCache recordStore = null;
    private static boolean started = false;
    private static Hashtable cache = new Hashtable();
    public static Command selectCommand = new Command("\u9009\u62e9", Command.SCREEN, AppState.previousMode);

    /**
     * Turns soft commands into key flags: the select command sets index 5, any other command sets
     * index 6, and the current Screen then gets onKey(-9).
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            if(command == selectCommand) {
                keyStates[5] = true;
            } else {
                keyStates[6] = true;
            }

            if(currentScreen instanceof Screen && currentScreen != null) {
                ((Screen)currentScreen).onKey(-9);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public MainCanvas(MIDlet midlet) {
        // Soft-key commands are attached only when AppState.soundEnabled is false, the same flag
        // passed as the base class's first argument.
        super(AppState.soundEnabled, false, midlet);
        if(!AppState.soundEnabled) {
            addCommand(selectCommand);
            setCommandListener(this);
        }
        setFps(15);
        // Started last, so the loop thread sees the commands and the frame rate set above.
        Thread t = new Thread(this);
        t.start();
    }

    public final Hashtable getCache() {
        return cache;
    }

    public final SocketClient getConnection() {
        return connection;
    }

    public final void keyPressed(int keyCode) {
        try {
            super.keyPressed(keyCode);
            if(currentScreen instanceof Screen && currentScreen != null) {
                ((Screen)currentScreen).onKey(keyCode);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void keyReleased(int keyCode) {
        try {
            boolean handled = false;
            if(currentScreen instanceof Screen && currentScreen != null) {
                // A release reaches the Screen only when the flag mapped from its game action is
                // set. The MIDP actions UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6, 8) map to
                // indices 0, 2, 3, 1 and 4.
                switch(this.getGameAction(keyCode)) {
                    case -1: handled = keyStates[5]; break;
                    case -2: handled = keyStates[6]; break;
                    case -3: handled = keyStates[7]; break;
                    case -4: handled = keyStates[8]; break;
                    case -5: handled = keyStates[9]; break;
                    case -6: handled = keyStates[10]; break;
                    case 1:  handled = keyStates[0]; break;
                    case 2:  handled = keyStates[2]; break;
                    case 5:  handled = keyStates[3]; break;
                    case 6:  handled = keyStates[1]; break;
                    case 8:  handled = keyStates[4]; break;
                }
            }

            if(handled) {
                ((Screen)currentScreen).onKeyRelease(keyCode);
            }

            // The base class handles the release only after the flags above have been read.
            super.keyReleased(keyCode);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. GameMap takes the TileModel, so protocol is built first, and started is
     * set only after resources load, so isStarted stays false until setup has finished.
     */
    public final void initScreens() {
        connection = new SocketClient(AppState.gameServer, this);
        messageHandler = new PacketDispatcher(this);
        protocol = new TileModel();
        session = new GameMap(protocol, this);
        session.triggers = frameTimer;
        initDatabase();
        GameResources.load();
        started = true;
    }

    public final boolean isStarted() {
        return started;
    }

    /**
     * Picks dialog and stage1 from kind and variant: variant 0 takes the first pair, any other
     * variant the second. Kind 1 with variant 0 gives 26 and 41; a kind outside 0 to 2 leaves both
     * at -1.
     */
    public final void selectStage(int variant, int kind) {

        int dialog = -1;
        int stage1 = -1;

        if(kind == 0) {
            if(variant == 0) { dialog = 27; stage1 = 42; }
            else             { dialog = 30; stage1 = 39; }
        } else if(kind == 1) {
            if(variant == 0) { dialog = 26; stage1 = 41; }
            else             { dialog = 43; stage1 = 47; }
        } else if(kind == 2) {
            if(variant == 0) { dialog = 40; stage1 = 42; }
            else             { dialog = 40; stage1 = 50; }
        }

        stage = new HeroSprite(variant, kind, dialog, stage1);
        stage.path.select(1, 1);
    }

    /**
     * Needs a prior selectStage; with no stage, the first line throws NullPointerException.
     */
    public final void clearStage() {
        stage.items.removeAllElements();
        stage = null;
    }

    public final HeroSprite getStage() {
        return stage;
    }

    public final GameMap getSession() {
        return session;
    }

    /**
     * The store is opened only when AppState.dialogShown is false, but the SceneCache is built on
     * it either way.
     */
    public final void initDatabase() {
        database = new RmsStore("RmsSanJieDB");
        if(!AppState.dialogShown) {
            database.open("RmsSanJieDB");
        }
        recordStore = new SceneCache(database);
    }

    public final RmsStore getDatabase() {
        return database;
    }

    public final SceneCache getRecordStore() {
        return recordStore;
    }

    public final TileData getStateStore() {
        return stateStore;
    }

    public final Point getEventBus() {
        return eventBus;
    }

    /**
     * After a successful switch, the session listener moves to the new screen only if it is a
     * Screen; otherwise the listener stays as it was.
     */
    public final boolean applyPendingSwitch() {
        if(super.applyPendingSwitch()) {
            resetKeyState();
            if(currentScreen != null && currentScreen instanceof Screen) {
                session.listener = currentScreen;
            }
            return true;
        }
        return false;
    }

    public final void run() {
        super.run();
    }

    public final Widget createStartScreen() {
        return new LoginScreen2();
    }

    /**
     * connection is nulled after closing, so a repeat call skips the close. Every exception,
     * including one from destroyApp, is swallowed.
     */
    public final void shutdown(boolean forced) {
        try {
            if(connection != null) {
                connection.close();
                connection = null;
            }
            ((SanJie) midlet).destroyApp(forced);
        } catch(Exception e) {
        }
    }

    /**
     * Exceptions from parsing or dispatch are printed, not rethrown. If dispatch throws, the
     * packet's clear() is skipped.
     */
    public final void onMessage(byte[] data) {
        try {
            PropertyTable packet = new PropertyTable(data);
            messageHandler.handlePacket(packet);
            packet.clear();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The socket is closed before the switch is requested, and the new scene shows the exception's
     * message text.
     */
    public final void onError(Exception e, SocketClient socket) {
        socket.close();
        requestSwitch(new MessageScene(e.getMessage()));
    }

    public final void onTimeout(SocketClient socket) {
        socket.close();
        requestSwitch(new MessageScene("SOCKET_TIMEOUT"));
    }
}
