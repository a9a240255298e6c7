package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.Test;

public class StoreFullTest {

    @Test
    public void tooLittleStorageShowsTheNoticeInsteadOfTheMenus() throws Exception {
        // The store is then never opened, so the scene cache finds no room.
        AppState.dialogShown = true;
        start();
        assertTrue(waitFor(new Check() { public boolean ok() { return ((ComponentPanel) screen()).activeChild instanceof PagedText; } }));
        assertEquals(80, ((PagedText) ((ComponentPanel) screen()).activeChild).eventCode);
    }
}
