/*
 * Implements MicroEmulator just far enough for MIDP record stores to work in plain JUnit runs.
 * `install` registers one instance with MIDletBridge. Only the record store manager and resource
 * loading do real work; every other method returns null, false or 1, or does nothing.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** Gives the MIDP classes an in-memory record store where no emulator window runs. */
final class TestEmulator implements MicroEmulator {
    private final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();

    static void install() {
        // Only the first call installs, so later tests reuse the same in-memory stores.
        if (MIDletBridge.getMicroEmulator() == null) {
            TestEmulator emulator = new TestEmulator();
            // The memory manager is bound to this emulator before the emulator is made visible
            // through MIDletBridge.
            emulator.stores.init(emulator);
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    public RecordStoreManager getRecordStoreManager() { return stores; }
    public Launcher getLauncher() { return null; }
    public String getAppProperty(String key) { return null; }
    /**
     * Resources load through this class, so a name without a leading '/' is looked up in this
     * class's package.
     */
    public InputStream getResourceAsStream(String name) { return TestEmulator.class.getResourceAsStream(name); }
    public void notifyDestroyed(MIDletContext context) { }
    public void destroyMIDletContext(MIDletContext context) { }
    /**
     * Answers 1 to every permission check.
     */
    public int checkPermission(String permission) { return 1; }
    public boolean platformRequest(String url) { return false; }
}
