/*
 * Global mutable settings and session values, held as static fields that any class can read or
 * write without a reference. The map download screen uses them to share load state: it sets stage,
 * progress and counter while a map loads, resizes infoBar to fit the map name, and reads
 * displayType and config when it places that bar. Nothing here is synchronized, so the download
 * screen's load thread and the painting code share these fields without locking.
 */
package unnamed;

public final class AppState {
    public static boolean soundEnabled = true;
    public static boolean debugMode = false;
    public static int currentMode = 1;
    public static int previousMode = 1;
    public static int modeCount = 2;
    public static int modeMax = 3;
    public static int displayType = 0;
    /**
     * Left null; the download screen reads its width whenever displayType is 2 or 3, so it must be
     * set before a map loads in those display types.
     */
    public static Rect config = null;
    public static boolean paused = false;
    public static boolean running = true;
    public static boolean finished = false;
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int clearKey = -8;
    public static boolean visible = true;
    public static boolean loading = false;
    public static boolean saving = false;
    public static boolean active = true;
    public static boolean blocked = false;
    public static boolean mapReady = false;
    public static boolean dialogShown = false;
    public static String userName = "";
    public static String serverUrl = "";
    // The game server the client first connects to; the descriptor's Server property overrides it.
    public static String gameServer = "socket://203.0.113.10:8821";
    public static String token = "";
    public static int screenWidth = 176;
    public static int screenHeight = 204;

    /**
     * The download screen sets this to 4 while a map is loading and to 1 when loading ends,
     * whether it worked or failed; its input handler closes the screen once it sees 1.
     */
    public static int stage = 0;
    /**
     * Load progress in percent, from 0 to 100. It is drawn as a bar and as a number, and both the
     * paint code and the load thread write it.
     */
    public static int progress = 0;
    /**
     * Box for the map name in the top-right corner; its width is 0 after a failed load.
     */
    public static Rect infoBar = new Rect();
    public static int[] recentIds = new int[100];
    public static int[] recentValues = new int[100];
    public static int counter = 0;
    public static int scriptResult = 0;
    public static int counterC = 0;

    public static String serverHost = "";
    public static String userId = "";
    public static String sessionKey = "";
    public static int lastIndex = -1;
    public static int selectedIndex = -1;
    public static int cursor = 0;
    public static String defaultName = "Unknow";
    public static int retries = 0;
    public static String lastError = null;
    public static int maxItems = 100;
    public static int pageIndex = 0;
    public static int pageCount = 0;
    public static int scrollOffset = 0;
    public static String pendingAction = null;
    public static int timeout;
}
