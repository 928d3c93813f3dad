package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * A save file: one record in a RecordStore, read or written in sequence. The open mode holds bit
 * flags: 1 read (opening fails when the store does not exist), 2 write, 4 create when missing.
 * Written data is buffered and stored into the record by close.
 */
public class Frame {
    private RecordStore store;
    private DataInputStream input;
    private ByteArrayOutputStream buffer;
    private DataOutputStream output;

    /**
     * Opens the store.
     * @param name store name
     * @param mode 1 read, 2 write, 4 create
     * @return whether the store opened
     */
    public boolean openRecord(String name, int mode) {
        try {
            // Without bit 4 a missing store throws, and the method returns false.
            store = RecordStore.openRecordStore(name, (mode & 4) != 0);
            if ((mode & 1) != 0) {
                // Only record 1 is used. An empty store reads as no data, so the first read throws
                // EOFException.
                byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : new byte[0];
                input = new DataInputStream(new ByteArrayInputStream(data));
            }
            if ((mode & 2) != 0) {
                buffer = new ByteArrayOutputStream();
                output = new DataOutputStream(buffer);
            }
            return true;
        } catch (Exception e) {
            // A null store makes close skip the store.
            store = null;
            return false;
        }
    }

    /** Whether the store exists. */
    public boolean hasRecord(String name, int mode) {
        // With bit 2 in mode, close would store the empty buffer as the record, so only read or
        // create bits belong here.
        boolean found = openRecord(name, mode);
        close();
        return found;
    }

    /** Stores what was written into the record and closes the store. */
    public void close() {
        try {
            if (store != null) {
                if (output != null) {
                    byte[] data = buffer.toByteArray();
                    // The store holds a single record: record 1 is replaced, or added when the
                    // store is empty.
                    if (store.getNumRecords() > 0) {
                        store.setRecord(1, data, 0, data.length);
                    } else {
                        store.addRecord(data, 0, data.length);
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when storing failed, so the object can open a store again.
        store = null;
        input = null;
        output = null;
        buffer = null;
    }

    /** Deletes the store; a missing store is ignored. */
    public static void deleteRecord(String name) {
        try {
            // Deleting fails while the store is still open; that failure is ignored like a missing
            // store.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public void writeByte(int value) throws IOException {
        // The write methods work only after opening with bit 2, and the read methods only after
        // bit 1; otherwise the stream is null.
        output.writeByte(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        output.writeBoolean(value);
    }

    public void writeShort(int value) throws IOException {
        output.writeShort(value);
    }

    public void writeInt(int value) throws IOException {
        output.writeInt(value);
    }

    public void writeLong(long value) throws IOException {
        output.writeLong(value);
    }

    public void writeString(String value) throws IOException {
        // writeUTF throws when the encoded string exceeds 65535 bytes.
        output.writeUTF(value);
    }

    public byte readByte() throws IOException {
        return input.readByte();
    }

    public boolean readBoolean() throws IOException {
        return input.readBoolean();
    }

    public short readShort() throws IOException {
        return input.readShort();
    }

    public int readInt() throws IOException {
        return input.readInt();
    }

    public String readString() throws IOException {
        return input.readUTF();
    }
}
