/*
 * Runs a fixed-rate loop thread that repaints synchronously each pass. paint draws every screen in
 * the stack from bottom to top and passes the keyStates flags to the current screen. It then
 * processes the message queue and shows the buffer, and only then applies queued removals and any
 * pending switch. Key events are turned by getGameAction into eleven boolean flags that screens
 * poll. Changes to the screen list are made under its lock, so they cannot interleave with
 * painting from another thread.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The subclass's constructor starts the loop thread as its last step, so initScreens and
 * createStartScreen never run on a half-built canvas; init runs on that thread before any frame
 * is drawn.
 */
public abstract class GameCanvasBase extends GameCanvas implements Runnable {

    public MIDlet midlet;
    private boolean running = false;
    /**
     * One Hashtable shared by every instance of the class; getRegistry hands out this same table.
     */
    private static Hashtable registry = new Hashtable();
    public ObjectList screens = new ObjectList();
    public Widget currentScreen = null;
    public Widget paintingScreen = null;

    // Pending screen switch
    private boolean switchPending = false;
    private Widget pendingScreen = null;

    // Input state; keyStates flags: 0 up, 1 down, 2 left, 3 right, 4 fire,
    // 5-7 soft keys, 8 '0', 9 '*', 10 '#'
    public boolean[] keyStates = null;
    private int lastKeyStates;
    private int lastGameAction;
    private int lastKeyCode;

    // Message queue processed once per frame
    public MessageQueue2 frameTimer = null;
    /**
     * Target frame length in milliseconds; 30 gives about 33 frames a second, and setFps rewrites
     * it.
     */
    private long frameDelay = 30L;
    /**
     * Set by every removal; flushQueue then runs one gc and yield at the end of the frame and
     * clears the flag.
     */
    private boolean dirty = false;

    // Screens queued for removal
    private Vector pendingRemovals = new Vector();

    /**
     * When true, the next keyPressed is dropped whole, including the GameCanvas call; setSkipKey
     * changes it only while AppState.loading is set.
     */
    private boolean skipKey = false;

    public GameCanvasBase(boolean fullScreen, boolean suppressKeys, MIDlet app) {
        super(suppressKeys);
        midlet = app;
        setFullScreenMode(fullScreen);
        // keyStates and frameTimer are created by init on the loop thread, not in the constructor.
    }

    /**
     * Order matters. frameTimer must exist before applyPendingSwitch binds its listener, keyStates
     * must exist before any screen reads input, and initScreens runs before the start screen is
     * built. Applying the switch here gives the first frame a current screen.
     */
    public final void init() {
        frameTimer = new MessageQueue2();
        keyStates = new boolean[11];
        initScreens();
        requestSwitch(createStartScreen());
        applyPendingSwitch();
    }

    public static final Hashtable getRegistry() {
        return registry;
    }

    /**
     * Only records the screen; paint applies it at the end of the frame. A second request before
     * then replaces the first, and a null screen is ignored.
     */
    public final void requestSwitch(Widget screen) {
        if (screen == null) return;
        switchPending = true;
        pendingScreen = screen;
    }

    /**
     * Makes screen current only if it is already in the list, and returns its index; -1 leaves
     * currentScreen as it was. A null argument clears currentScreen first.
     */
    public final int selectScreen(Widget screen) {
        if (screen == null) {
            currentScreen = null;
        }
        int idx = screens.indexOf(screen);
        if (idx != -1) {
            currentScreen = screen;
        }
        return idx;
    }

    public final int screenCount() {
        return screens.size;
    }

    /**
     * Pushes the screen on top without making it current. update runs under the lock, so it
     * finishes before the screen is first painted. Exceptions are printed and swallowed.
     */
    public final void attachScreen(Widget screen) {
        try {
            if (screen == null) return;
            synchronized (screens) {
                screen.bgMode = screens.add(screen);
                screen.area = this;
                screen.update();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the screen current and pushes it while the screens below are kept, unlike
     * applyPendingSwitch. attachScreen takes the same lock again, which Java monitors allow on one
     * thread.
     */
    public final void replaceScreen(Widget screen) {
        if (screen == null) return;
        resetKeyState();
        synchronized (screens) {
            currentScreen = screen;
            attachScreen(screen);
        }
    }

    /**
     * The removal waits for flushQueue, which runs after paint has finished walking the screen
     * list.
     */
    public final void queueRemoval(Widget screen) {
        if (screen == null) return;
        pendingRemovals.addElement(screen);
    }

    /**
     * currentScreen changes only when the removed screen was current or none was. With [A, B, C]
     * and C current, removing C with fromDestroy true makes B current; with false, no screen is
     * current. The screen is cleared and reset even when it is not in the list, and exceptions are
     * dropped silently.
     */
    public final void removeScreen(Widget screen, boolean fromDestroy) {
        if (screen == null) return;
        try {
            synchronized (screens) {
                boolean wasCurrentContext = (currentScreen == null || screen == currentScreen);
                screen.clearChildren();
                screen.reset();
                int idx = screens.removeObject(screen);
                dirty = true;
                if (idx >= 0 && wasCurrentContext) {
                    if (screenCount() > 0 && fromDestroy) {
                        currentScreen = (Widget) screens.get(screenCount() - 1);
                    } else {
                        currentScreen = null;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same fallback for currentScreen as removeScreen, but finds the screen by index; any
     * exception is swallowed.
     */
    public final void removeScreenAt(int idx, boolean fromDestroy) {
        try {
            synchronized (screens) {
                // Removed under the lock, so a frame being painted never sees the list change.
                Widget toRemove = (Widget) screens.removeAt(idx);
                if (toRemove != null) {
                    dirty = true;
                    if (toRemove == currentScreen) {
                        if (screenCount() > 0 && fromDestroy) {
                            currentScreen = (Widget) screens.get(screenCount() - 1);
                        } else {
                            currentScreen = null;
                        }
                    }
                    toRemove.clearChildren();
                    toRemove.reset();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the first screen whose flags equals id, with the same currentScreen fallback; an id
     * that matches nothing leaves everything unchanged.
     */
    public final void removeScreenById(int id, boolean fromDestroy) {
        Widget toRemove = findScreenById(id);
        try {
            synchronized (screens) {
                if (toRemove != null) {
                    int idx = screens.removeObject(toRemove);
                    dirty = true;
                    if (idx >= 0) {
                        if (toRemove == currentScreen) {
                            if (screenCount() > 0 && fromDestroy) {
                                currentScreen = (Widget) screens.get(screenCount() - 1);
                            } else {
                                currentScreen = null;
                            }
                        }
                        toRemove.clearChildren();
                        toRemove.reset();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public final Widget screenAt(int idx) {
        return (Widget) screens.get(idx);
    }

    /**
     * Scans in stack order, so the bottom-most match wins; null means no screen has that id.
     */
    public final Widget findScreenById(int id) {
        Widget found = null;
        for (int i = 0; i < screens.size; i++) {
            found = (Widget) screens.get(i);
            if (found.flags == id) {
                return found;
            }
        }
        return null;
    }

    public final void bindRenderer(Widget screen) {
        frameTimer.listener = pendingScreen;
    }

    /**
     * Returns true when a switch was applied. Each existing screen is cleared, reset and dropped,
     * and gc and yield run before the new screen becomes the only and current screen. bindRenderer
     * reads pendingScreen, so that field is cleared only afterwards, and it is cleared even when
     * update throws.
     */
    public boolean applyPendingSwitch() {
        if (switchPending && pendingScreen != null) {
            synchronized (screens) {
                if (screens.size > 0) {
                    currentScreen = null;
                    Widget s = null;
                    for (int i = 0; i < screens.size; i++) {
                        s = (Widget) screens.get(i);
                        s.clearChildren();
                        s.reset();
                    }
                    screens.clear();
                    System.gc();
                    Thread.yield();
                }
            }
            try {
                pendingScreen.area = this;
                bindRenderer(pendingScreen);
                currentScreen = pendingScreen;
                screens.add(currentScreen);
                currentScreen.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            pendingScreen = null;
            switchPending = false;
            return true;
        }
        return false;
    }

    /**
     * Unlike removeScreen, this does not clear or reset the queued screens, and afterwards the
     * topmost remaining screen always becomes current.
     */
    private void flushQueue() {
        if (pendingRemovals.size() > 0) {
            try {
                synchronized (screens) {
                    dirty = true;
                    Widget s = null;
                    for (int i = 0; i < pendingRemovals.size(); i++) {
                        s = (Widget) pendingRemovals.elementAt(i);
                        screens.removeObject(s);
                    }
                    if (screens.size > 0) {
                        currentScreen = (Widget) screens.get(screens.size - 1);
                    } else {
                        currentScreen = null;
                    }
                }
            } catch (Exception e) {
            } finally {
                // Emptied in finally so that a removal which throws is not retried on every frame.
                pendingRemovals.removeAllElements();
            }
        }
        if (dirty) {
            dirty = false;
            System.gc();
            Thread.yield();
        }
    }

    /**
     * running is set only after init. Each pass paints synchronously, then sleeps out the rest
     * of frameDelay: a 12 ms frame at 30 ms sleeps 18 ms, and a frame over 30 ms does not sleep.
     */
    public void run() {
        init();
        running = true;
        while (running) {
            try {
                long t = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - t;
                if (elapsed < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (Exception e2) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e3) {
                e3.printStackTrace();
            }
        }
    }

    public final void setFps(int fps) {
        // Uses integer division: 40 gives 25 ms and 60 gives 16 ms, and 0 throws
        // ArithmeticException.
        frameDelay = 1000 / fps;
    }

    public final void paint(Graphics g) {
        // With no screens left a requested switch still has to be applied.
        if (screens.size == 0 && !switchPending) return;
        try {
            synchronized (screens) {
                // Each screen draws into the GameCanvas off-screen buffer from getGraphics. The
                // current screen handles input right after its own drawing, so screens above it
                // still draw over what it adds. A hidden or disabled current screen still receives
                // input.
                for (int i = 0; i < screens.size; i++) {
                    // shutdown clears running, so a frame already in progress stops before drawing
                    // its next screen.
                    if (!running) return;
                    paintingScreen = (Widget) screens.get(i);
                    if (paintingScreen != null) {
                        if (paintingScreen.visible && paintingScreen.enabled) {
                            paintingScreen.render(getGraphics());
                            paintingScreen.paint(getGraphics());
                        }
                        if (currentScreen != null && paintingScreen == currentScreen) {
                            currentScreen.handleInput(keyStates, getGraphics());
                        }
                        paintingScreen = null;
                    }
                }
            }
            frameTimer.processQueue();
            // GameCanvas.paint copies the off-screen buffer to the display; removals and a pending
            // switch take effect only after that, at the frame boundary.
            super.paint(g);
            flushQueue();
            applyPendingSwitch();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Besides clearing the flags, this saves the hardware key bitmask, so getKeyStates returns 0
     * until a key is pressed or released. keyStates is null until init, which is why it is
     * checked.
     */
    public final void resetKeyState() {
        lastGameAction = 0;
        lastKeyCode = 0;
        if (keyStates != null) {
            for (int i = 0; i < 11; i++) {
                keyStates[i] = false;
            }
        }
        lastKeyStates = super.getKeyStates();
    }

    /**
     * Returns 0 while the live bitmask still equals the one saved by resetKeyState, and the live
     * bitmask once it differs.
     */
    public final int getKeyStates() {
        if (lastKeyStates == super.getKeyStates()) return 0;
        return super.getKeyStates();
    }

    public final void setSkipKey(boolean skip) {
        if (AppState.loading) {
            skipKey = skip;
        }
    }

    /**
     * Soft keys and the clear key are matched against lastKeyCode, not the argument, and by
     * absolute value, so either sign of a platform code matches. With currentMode 1 the left soft
     * key gives -1 (flag 5) and the right one -2 (flag 6); any other mode swaps them. 48, 35 and
     * 42 are the MIDP codes for '0', '#' and '*'.
     */
    public final int getGameAction(int keyCode) {
        if (AppState.currentMode == 1) {
            if (Math.abs(lastKeyCode) == Math.abs(AppState.leftSoftKey)) return -1;
            if (Math.abs(lastKeyCode) == Math.abs(AppState.rightSoftKey)) return -2;
        } else {
            if (Math.abs(lastKeyCode) == Math.abs(AppState.rightSoftKey)) return -1;
            if (Math.abs(lastKeyCode) == Math.abs(AppState.leftSoftKey)) return -2;
        }
        if (AppState.debugMode && Math.abs(lastKeyCode) == Math.abs(AppState.clearKey)) return -3;

        switch (keyCode) {
            case 48: return -4; // '0'
            case 35: return -6; // '#'
            case 42: return -5; // '*'
            default: return super.getGameAction(keyCode);
        }
    }

    public void keyPressed(int keyCode) {
        if (skipKey) {
            skipKey = false;
            return;
        }
        super.keyPressed(keyCode);
        // Set before getGameAction so soft keys resolve; keyReleased sets the released code the
        // same way.
        lastKeyCode = keyCode;
        lastGameAction = getGameAction(keyCode);
        // Game actions with no case here, such as GAME_A, set no flag.
        switch (lastGameAction) {
            case Canvas.UP:     keyStates[0] = true; break;
            case Canvas.RIGHT:  keyStates[3] = true; break;
            case Canvas.DOWN:   keyStates[1] = true; break;
            case Canvas.LEFT:   keyStates[2] = true; break;
            case Canvas.FIRE:   keyStates[4] = true; break;
            case -6:            keyStates[10] = true; break;
            case -5:            keyStates[9] = true; break;
            case -1:            keyStates[5] = true; break;
            case -2:            keyStates[6] = true; break;
            case -3:            keyStates[7] = true; break;
            case -4:            keyStates[8] = true; break;
        }
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        lastKeyCode = keyCode;
        lastGameAction = getGameAction(keyCode);
        switch (lastGameAction) {
            case Canvas.UP:     keyStates[0] = false; break;
            case Canvas.RIGHT:  keyStates[3] = false; break;
            case Canvas.DOWN:   keyStates[1] = false; break;
            case Canvas.LEFT:   keyStates[2] = false; break;
            case Canvas.FIRE:   keyStates[4] = false; break;
            case -6:            keyStates[10] = false; break;
            case -5:            keyStates[9] = false; break;
            case -1:            keyStates[5] = false; break;
            case -2:            keyStates[6] = false; break;
            case -3:            keyStates[7] = false; break;
            case -4:            keyStates[8] = false; break;
        }
        // Once lastKeyCode is zeroed, a later getGameAction call made outside a key event no
        // longer matches a soft key through this code.
        lastGameAction = 0;
        lastKeyCode = 0;
        lastKeyStates = 0;
    }

    public final void pointerPressed(int x, int y) {
        new Point2(x, y);
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * Stops the loop after the current pass and resets screens from top to bottom, but leaves them
     * in the list.
     */
    public final void shutdown() {
        try {
            running = false;
            Widget screen = null;
            if (screens.size > 0) {
                for (int i = screens.size - 1; i >= 0; i--) {
                    screen = (Widget) screens.get(i);
                    screen.reset();
                }
            }
            System.gc();
            Thread.yield();
        } catch (Exception e) {
        }
    }

    /**
     * Called from init, before createStartScreen.
     */
    public abstract void initScreens();

    /**
     * requestSwitch ignores a null result, so no start screen is installed.
     */
    public abstract Widget createStartScreen();
}
