/*
 * Holds a list of Panel children, draws the visible ones in list order and sends each key to one
 * child. An active child takes every key and is driven through render each frame. Otherwise the
 * focused child gets the keys, and direction flags move focus between children whose isDone() is
 * true. Releasing FIRE on a focused child whose isFinished() is true makes it active. Each child's
 * frame must equal its list index, and moveFocus depends on that.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ComponentPanel extends Screen {
    public ObjectList children2 = new ObjectList();
    public Panel focusedChild = null;
    public Panel activeChild = null;
    public boolean dismissRequested = false;

    public ComponentPanel(int id) {
        super(id);
    }

    /**
     * Children are drawn after the screen itself and in list order, so a later-added child covers
     * an earlier one where they overlap.
     */
    public void paint(Graphics g) {
        super.paint(g);
        Sprite3 child = null;
        for (int i = 0; i < children2.size; i++) {
            child = (Sprite3) children2.get(i);
            if (child.visible) {
                child.draw(g);
            }
        }
    }

    /**
     * Input moves from the focused child to p, but focusedChild is not changed; p must not be
     * null, because activate is called on it.
     */
    public final void activateChild(Panel p) {
        activeChild = p;
        activeChild.activate();
    }

    public final void addChild(Panel p) {
        // frame is the child's index in children2, which moveFocus uses; removeChild renumbers.
        p.frame = children2.size;
        p.content = this;
        children2.add(p);
    }

    public final void addAndActivate(Panel p) {
        addChild(p);
        activateChild(p);
    }

    public final void removeChild(Panel p) {
        // When this is the only child, both roles are cleared without a focus scan.
        if (children2.size == 1) {
            activeChild = null;
            focusedChild = null;
        } else if (p == activeChild) {
            deactivateChild(false);
        } else if (p == focusedChild) {
            moveFocus(1);
        }
        children2.removeObject(p);
        // The children after p move down one place.
        for (int i = 0; i < children2.size; i++) {
            ((Panel) children2.get(i)).frame = i;
        }
    }

    public void onKey(int key) {
        if (activeChild != null) {
            activeChild.onKey(key);
            return;
        }
        if (focusedChild != null) {
            focusedChild.onKey(key);
        }
    }

    public void onKeyRelease(int key) {
        if (activeChild != null) {
            activeChild.onKeyRelease(key);
            return;
        }
        if (focusedChild != null) {
            // A FIRE release on a finished focused child activates it and is not passed on to that
            // child; any other release goes to the focused child.
            if (focusedChild.isFinished()) {
                int ga = area.getGameAction(key);
                if (ga == Canvas.FIRE) {
                    activeChild = focusedChild;
                    activeChild.activate();
                    return;
                }
            }
            focusedChild.onKeyRelease(key);
        }
    }

    /**
     * Passing true makes the former active child the focused one, and passing false steps focus
     * forward from the current focusedChild; with no active child nothing happens.
     */
    public final void deactivateChild(boolean keepFocus) {
        if (activeChild != null) {
            activeChild.deactivate();
            if (keepFocus) {
                focusedChild = activeChild;
            } else {
                moveFocus(1);
            }
            activeChild = null;
        }
    }

    public void update() {
    }

    public void handleInput(boolean[] keys, Graphics g) {
        if (handleInput(keys)) {
            return;
        }
        if (routeInput(keys, g)) {
            return;
        }
    }

    /**
     * keyPressed sets index 6 for game action -2, which getGameAction gives to the right soft key
     * when AppState.currentMode is 1 and to the left one otherwise.
     */
    public boolean handleInput(boolean[] keys) {
        // soft key 6 closes this panel
        if (keys[6]) {
            dismissRequested = true;
            // The flags are cleared first so that the still-set index 6 does not close the next
            // current screen on the following frame.
            area.resetKeyState();
            area.removeScreen(this, true);
            return true;
        }
        return false;
    }

    public final boolean routeInput(boolean[] keys, Graphics g) {
        if (activeChild != null) {
            activeChild.render(keys, g);
            return true;
        }
        if (focusedChild != null) {
            int dir = 0;
            // up/left move focus back, down/right move it forward
            if (keys[0] || keys[2]) {
                dir = -1;
            } else if (keys[1] || keys[3]) {
                dir = 1;
            }
            if (Math.abs(dir) == 1) {
                // moveFocus clears the key flags, so a held direction moves focus once per press
                // rather than once per frame.
                moveFocus(dir);
                return true;
            }
        }
        return false;
    }

    /**
     * Focus steps by dir from the focused frame, wrapping past either end, to the first child
     * whose isDone() is true. With four children, frame 3 focused and dir 1, the scan goes to 0,
     * and to 1 if child 0 is not done. With nothing focused, focus goes to the lowest done child,
     * or stays null.
     */
    private void moveFocus(int dir) {
        int newFrame;
        if (dir == 0) return;
        area.resetKeyState();
        newFrame = 0;
        if (focusedChild != null) {
            newFrame = focusedChild.frame;
            for (int i = 0; i <= children2.size; i++) {
                newFrame += dir;
                if (newFrame < 0) {
                    newFrame = children2.size - 1;
                } else if (newFrame > children2.size - 1) {
                    newFrame = 0;
                }
                if (((Panel) children2.get(newFrame)).isDone()) {
                    break;
                }
            }
            if (newFrame != focusedChild.frame) {
                focusedChild = (Panel) children2.get(newFrame);
            }
        } else {
            for (int i = 0; i < children2.size; i++) {
                focusedChild = (Panel) children2.get(i);
                if (focusedChild.isDone()) {
                    break;
                }
                focusedChild = null;
            }
        }
    }

    public void handle(Message msg) {
    }

    public void reset() {
    }
}
