/*
 * Installs a proxy as MIDletBridge's MicroEmulator. It hands one shared MemoryRecordStoreManager
 * to every getRecordStoreManager call and answers null to any other method.
 */
package unnamed;

import java.lang.reflect.Proxy;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Gives the MIDP record store API an in-memory store outside the emulator. */
class RecordStores {
    static void useMemory() {
        final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                RecordStores.class.getClassLoader(), new Class[] { MicroEmulator.class },
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? manager : null));
    }
}
