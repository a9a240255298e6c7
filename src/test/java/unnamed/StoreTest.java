/*
 * Saves a scene through a SceneCache over an RmsStore, reloads the store, and checks with a new
 * cache that the scene and its flag read back. A string setting also survives, while an int that
 * was never written reads as -1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StoreTest {

    @Before
    public void emulator() {
        // RmsStore needs the record store that TestEmulator registers. Installing it again before
        // each test does nothing once it is set.
        TestEmulator.install();
    }

    @Test
    public void sceneSavedInTheStoreReadsBackAfterReload() {
        RmsStore store = new RmsStore("StoreTest");
        store.open("StoreTest");
        SceneCache cache = new SceneCache(store);
        assertTrue(cache.ready);
        byte[] scene = {0, 3, 10, 20, 30};
        assertTrue(cache.saveScene(201, 5, scene));
        // Saving the same id again with the same flag 5 returns false.
        assertFalse("the same flag does not replace it", cache.saveScene(201, 5, scene));
        store.putString("RmsAreaIP", "127.0.0.1:8821");

        store.reload();
        SceneCache again = new SceneCache(store);
        assertArrayEquals(scene, again.getSceneData(201));
        assertEquals(5, again.findSceneSlot(201)[2]);
        assertEquals(-1, store.getInt("RmsLastMapID"));
        assertEquals("127.0.0.1:8821", store.getString("RmsAreaIP"));
    }
}
