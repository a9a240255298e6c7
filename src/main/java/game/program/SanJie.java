/*
 * Entry point of the MIDlet. The constructor copies optional application properties into AppState
 * fields, then starts a LoadingTask on its own thread and shows it. When the app is resumed,
 * startApp either shows the loader again or returns to the game canvas. Before returning to the
 * canvas, it first lets the text form named by AppState.retries save its input. pauseApp and
 * destroyApp clear the canvas key state, and destroyApp also shuts the canvas down.
 */
package game.program;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MapScene;
import unnamed.PlayerScreen;
import unnamed.MainCanvas;
import unnamed.LoadingTask;
import unnamed.MenuScreen;
import unnamed.AppState;

public class SanJie extends MIDlet {

    /**
     * Shared by every screen through getDisplay(). PlayerScreen uses it to switch between its
     * LCDUI Forms and the canvas.
     */
    private static Display display = null;
    /**
     * Static so that startApp can find the running canvas again after a pause. While it is null or
     * not started, resuming only shows the loader.
     */
    public static MainCanvas game = null;
    public LoadingTask loader = null;


    public SanJie(){
        display = null;
        game = null;
        loader = null;
        // Assigned only after the fields are cleared, so the Display is always the one for this
        // MIDlet instance.
        SanJie.display = Display.getDisplay(this);
        AppState.lastError = getAppProperty("MJS-User-ID");
        // The Edition property becomes the last part of the version string: Edition "2" gives
        // "1.4.2", and a missing property gives "1.4.0".
        if(getAppProperty("Edition")!=null)
            AppState.userName = new StringBuffer().append("1.4.").append(getAppProperty("Edition")).toString();
        else
            AppState.userName = "1.4.0";
        // Each of these properties overwrites its AppState field only when present, so an absent
        // property leaves whatever value AppState already holds.
        if(getAppProperty("Mobile")!=null)
            AppState.serverUrl = getAppProperty("Mobile");
        if(getAppProperty("PT")!=null)
            AppState.token = getAppProperty("PT");
        if(getAppProperty("Server")!=null)
            AppState.gameServer = getAppProperty("Server");
        // The loader runs on its own thread and is also set as the current Displayable, so the
        // loading screen can paint while it works.
        loader = new LoadingTask(SanJie.display, this);
        Thread thread = new Thread(loader);
        thread.start();
        SanJie.display.setCurrent(loader);
    }

    public static final Display getDisplay() {
        return SanJie.display;
    }

    public final void startApp() {
        try {
            // An existing canvas alone is not enough: the canvas must also report that it has
            // started before the app goes back to it.
            if (SanJie.game != null && SanJie.game.isStarted()){
                // A value of 0 means no text form was open at pause, so the canvas is shown
                // directly.
                if (AppState.retries == 0) SanJie.display.setCurrent(SanJie. game);
                else{
                    // a text form was showing when the app was paused: keep its input and go back to the canvas
                    try{
                        // The codes are set by the forms themselves, for example 3 to 6 by
                        // PlayerScreen's openSearchForm and openMessageForm. Codes 3 and 4 both
                        // save screen 301, because the search form and the letter form belong to
                        // the same screen. Code 7 calls onHide on map screen 3 instead of saving
                        // text.
                        switch(AppState.retries){
                            case 1:
                                ((MenuScreen)SanJie.game.findScreenById(304)).saveInputs();
                                break;
    
                            case 2:
                                ((MenuScreen)SanJie.game.findScreenById(303)).saveInputs();
                                break;
    
                            case 3:
                                ((PlayerScreen)SanJie.game.findScreenById(301)).saveInputs();
                                break;
    
                            case 4:
                                ((PlayerScreen)SanJie.game.findScreenById(301)).saveInputs();
                                break;
    
                            case 5:
                                ((PlayerScreen)SanJie.game.findScreenById(300)).saveInputs();
                                break;
    
                            case 6:
                                ((PlayerScreen)SanJie.game.findScreenById(310)).saveInputs();
                                break;
    
                            case 7:
                                ((MapScene)SanJie.game.findScreenById(3)).onHide();
                                break;
    
                            case 8:
                                ((MenuScreen)SanJie.game.findScreenById(501)).saveInputs();
                                break;
                             }
                    } catch(Exception _ex) { }
                    // Cleared after the save attempt, even when the cast or lookup threw, so that
                    // the next resume goes straight to the canvas.
                    AppState.retries = 0;
                    SanJie.display.setCurrent(SanJie.game);
                }
                // Keys held when the app was paused would otherwise still count as pressed after
                // returning.
                SanJie.game.resetKeyState();
                // The loader is no longer needed once the game canvas is running.
                loader = null;
            } else {
                // Also covers a resume while loading is still in progress, because the loader is
                // shown again.
                SanJie.display.setCurrent(loader);
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void pauseApp(){
        // The key state is cleared after notifyPaused, and only when a canvas exists.
        notifyPaused();
        if (SanJie.game != null) SanJie.game.resetKeyState();
    }

    public final void destroyApp(boolean unconditional){
        try{
            // The display is cleared and notifyDestroyed is called after shutdown. Any exception
            // stops the remaining steps silently.
            if (SanJie.game != null) SanJie.game.shutdown();
            SanJie.display.setCurrent(null);
            notifyDestroyed();
        } catch(Exception localException){ }
    }
}
