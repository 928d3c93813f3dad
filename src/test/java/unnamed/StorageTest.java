/*
 * Checks record storage, data tables and configuration through Frame, ResourceManager, Database
 * and ConfigReader. Record tests write with mode 6, read with mode 1, and delete a store by name,
 * with RecordStores switched to memory before each test. Table and config tests load resources by
 * path and check lookups by key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The save file, the data tables and the configuration. */
public class StorageTest {

    @Before
    public void setUp() {
        // Runs before every test, so each record test starts from this call.
        RecordStores.useMemory();
    }

    @Test
    public void recordWrittenIsReadBack() throws Exception {
        Frame frame = new Frame();
        Frame.deleteRecord("record100");
        assertTrue(frame.openRecord("record100", 6));
        frame.writeBoolean(true);
        frame.writeString("村庄");
        frame.writeShort(-3);
        frame.writeInt(123456);
        frame.writeByte(7);
        frame.close();

        Frame read = new Frame();
        // Values must be read in the same order and types they were written.
        assertTrue(read.openRecord("record100", 1));
        assertTrue(read.readBoolean());
        assertEquals("村庄", read.readString());
        assertEquals(-3, read.readShort());
        assertEquals(123456, read.readInt());
        assertEquals(7, read.readByte());
        read.close();
    }

    @Test
    public void rewritingReplacesTheRecord() throws Exception {
        Frame frame = new Frame();
        frame.openRecord("rms10", 6);
        frame.writeShort(1);
        frame.close();
        // Deleting between the two writes means the read below must return 2, not 1.
        Frame.deleteRecord("rms10");
        frame.openRecord("rms10", 6);
        frame.writeShort(2);
        frame.close();

        Frame read = new Frame();
        read.openRecord("rms10", 1);
        assertEquals(2, read.readShort());
    }

    @Test
    public void missingStoreIsReported() {
        Frame.deleteRecord("record102");
        // After deletion, both opening and checking the store report false.
        assertFalse(new Frame().openRecord("record102", 1));
        assertFalse(new Frame().hasRecord("record102", 1));
    }

    @Test
    public void tableRowFoundByKey() {
        Database table = ResourceManager.loadDatabase("/gamedb/actor.db");
        String[] row = table.findRow("1");
        assertEquals("1", row[0]);
        assertEquals(7, row.length);
        // Key "1" gives a seven-column row, while a key with no row gives null.
        assertNull(table.findRow("2"));
    }

    @Test
    public void missingTableIsNull() {
        assertNull(ResourceManager.loadDatabase("/gamedb/none.db"));
    }

    @Test
    public void configValueOrDefault() {
        ConfigReader config = ResourceManager.openConfig("/config.ini");
        assertEquals(20, config.getInt("0", 0));
        assertEquals(-5, config.getInt("17", 0));
        // A missing key returns the caller's default.
        assertEquals(-1, config.getInt("absent", -1));
    }
}
