package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The steps build on each other, as a first run of the game does.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    static String menuLine() {
        return ((ItemList) ((ComponentPanel) screen()).activeChild).getSelectedValue();
    }

    @Test
    public void a_firstRunShowsTheMainMenu() throws Exception {
        start();
        assertTrue(screen() instanceof LoginScreen2);
        assertTrue(waitFor(new Check() { public boolean ok() { return "\u5FEB\u901F\u5F00\u59CB".equals(menuLine()); } }));
    }

    @Test
    public void b_choosingTheAreaSavesItAndShowsTheLoggedInMenu() throws Exception {
        press(DOWN);
        assertEquals("\u9009\u62E9\u5206\u533A", menuLine());
        press(FIRE);
        assertTrue(waitFor(new Check() { public boolean ok() { return shown() instanceof Form; } }));
        command("\u786E\u5B9A");
        // One area in the 3001 list is taken at once.
        assertTrue(waitFor(new Check() { public boolean ok() { return "\u5F00\u59CB\u6E38\u620F".equals(menuLine()); } }));
        assertEquals("127.0.0.1:" + server.getPort(), ((Screen) screen()).getRoster().getString("RmsAreaIP"));
    }

    @Test
    public void c_blankAccountFormIsRefused() throws Exception {
        press(DOWN);
        press(FIRE);
        assertTrue(waitFor(new Check() { public boolean ok() { return shown() instanceof Form; } }));
        type("\u6635\u79F0", "  ");
        type("\u5BC6\u7801", "");
        command("\u786E\u5B9A");
        assertTrue("the form stays", shown() instanceof Form);
    }

    @Test
    public void d_accountFormLogsInToTheMap() throws Exception {
        type("\u6635\u79F0", "tester");
        type("\u5BC6\u7801", "1234");
        command("\u786E\u5B9A");
        assertTrue(waitFor(new Check() { public boolean ok() { return screen() instanceof MapScene; } }));
        HeroSprite hero = ((Screen) screen()).getPreferences();
        assertEquals("tester", hero.name2);
        assertEquals(1, hero.getLevel());
        assertTrue(hero.getMaxHp() > 0 && hero.getHp() == hero.getMaxHp());
        assertEquals("tester", ((Screen) screen()).getRoster().getString("RmsUserName"));
    }
}
