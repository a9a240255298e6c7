package unnamed;

import static org.junit.Assert.*;

import game.program.SanJie;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {

    // Starts the MIDlet the way the README does, without a window, and waits for a screen.
    static MainCanvas start() throws Exception {
        if (SanJie.game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.program.SanJie", "--propertiesjad", "run.jad"});
        }
        for (int i = 0; i < 100 && (SanJie.game == null || SanJie.game.currentScreen == null); i++) {
            Thread.sleep(100);
        }
        return SanJie.game;
    }

    @Test
    public void theMidletStartsToTheLoginScreen() throws Exception {
        MainCanvas canvas = start();
        assertTrue(canvas.isStarted());
        assertTrue(canvas.currentScreen instanceof LoginScreen2);
    }
}
