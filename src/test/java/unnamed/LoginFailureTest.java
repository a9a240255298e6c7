/*
 * Drives the running game through failed logins and the main menu's other lines. Name-ascending
 * order is needed because each test starts on the screen the previous one left. A second socket
 * first logs in under the same name with another password, so the game's own login fails. The
 * server is then stopped so the next connection is refused, and the exit line finally stops the
 * canvas loop. Both helpers read the active child of the component panel on screen, which most
 * checks here poll.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginFailureTest {

    static Panel active() {
        // Casts the current screen to ComponentPanel, so it only works while a panel screen is on
        // top.
        return ((ComponentPanel) screen()).activeChild;
    }

    static boolean onMenuLine(String line) {
        // The instanceof test comes first, so the cast only runs on an ItemList, and calling
        // equals on the given line copes with a null selection.
        return active() instanceof ItemList && line.equals(((ItemList) active()).getSelectedValue());
    }

    @Test
    public void a_aWrongPasswordEndsInTheMessageSceneWhoseOkGoesBack() throws Exception {
        start();
        // Another player already owns the name.
        PacketSocket other = new PacketSocket("socket://127.0.0.1:" + server.getPort());
        other.connect();
        byte[] login = PacketBuilder.buildLoginAccount("alice", "1111");
        other.send(login, login.length);
        // The reply is read before closing, so the server holds the name with password "1111"
        // before the game logs in with "2222".
        other.receive();
        other.close();

        openForm("\u9009\u62E9\u5206\u533A");
        command("\u786E\u5B9A");
        assertTrue(waitFor(new Check() { public boolean ok() { return onMenuLine("\u5F00\u59CB\u6E38\u620F"); } }));
        // First with 记住密码 否, then with 是: the form opened again shows the earlier 否, and 是
        // keeps the password for the quick login further on.
        for (int keep = 1; keep >= 0; keep--) {
            openForm("\u8F93\u5165\u5E10\u53F7");
            // The choice group is item 2 of the form; reordering the form's items breaks this
            // cast.
            ChoiceGroup remember = (ChoiceGroup) ((Form) shown()).get(2);
            // On the second pass (keep 0) the reopened form still holds index 1, which the first
            // pass set.
            if (keep == 0) assertEquals(1, remember.getSelectedIndex());
            type("\u6635\u79F0", "alice");
            type("\u5BC6\u7801", "2222");
            remember.setSelectedIndex(keep, true);
            command("\u786E\u5B9A");
            assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof MessageScene; } }));
            // Presses FIRE until the message scene's OK has returned to the login screen with its
            // logged-in menu line selected.
            until(FIRE, new Check() { public boolean ok() { return screen() instanceof LoginScreen2 && onMenuLine("\u5F00\u59CB\u6E38\u620F"); } });
        }
    }

    @Test
    public void b_helpShowsTheHelpThenTheAboutTextThenTheMenu() throws Exception {
        moveTo(UP, onLine("\u6E38\u620F\u8BF4\u660E"));
        until(FIRE, new Check() { public boolean ok() { return active() instanceof PagedText; } });
        Panel help = active();
        // The 30-press bound makes a page that never advances fail the assertion instead of
        // looping forever.
        for (int i = 0; i < 30 && active() == help; i++) press(FIRE);
        assertTrue("the about text follows", active() instanceof PagedText && active() != help);
        for (int i = 0; i < 30 && !(active() instanceof ItemList); i++) press(FIRE);
        assertTrue(onMenuLine("\u6E38\u620F\u8BF4\u660E"));
    }

    @Test
    public void c_aRefusedConnectionEndsInTheMessageScene() throws Exception {
        // With the server stopped the connection is refused, which leads to the message scene.
        server.stop();
        moveTo(DOWN, onLine("\u5F00\u59CB\u6E38\u620F"));
        press(FIRE);
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof MessageScene; } }));
        until(FIRE, new Check() { public boolean ok() { return screen() instanceof LoginScreen2; } });
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        assertTrue(waitFor(new Check() { public boolean ok() { return active() instanceof ItemList; } }));
        moveTo(UP, onLine("\u9000\u51FA\u6E38\u620F"));
        press(FIRE);
        // running is a private field of GameCanvasBase read by reflection; the check passes once
        // the canvas behind the screen's area has stopped.
        final Field running = GameCanvasBase.class.getDeclaredField("running");
        running.setAccessible(true);
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return !running.getBoolean(screen().area); } }));
    }
}
