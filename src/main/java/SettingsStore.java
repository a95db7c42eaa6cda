/*
 * Keeps five boolean settings in memory, starting from fixed defaults, and saves them to the
 * "saveSettings" record store as a single record with one byte per flag, 1 for true and 0 for
 * false.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
    private Vector values;
    private RecordStore store;
    private String storeName;
    private final boolean[] defaults = new boolean[] { false, true, true,
            false, false };

    public SettingsStore() {
        this.storeName = "saveSettings";
        this.values = new Vector(5, 3);

        for (byte i = 0; i < 5; i++) {
            this.addFlag(this.defaults[i]);
        }

    }

    /**
     * Returns false instead of throwing when pos is out of range.
     */
    public final boolean getFlag(byte pos) {
        try {
            return ((Boolean) this.values.elementAt(pos)).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike getFlag, a pos beyond the list throws ArrayIndexOutOfBoundsException.
     */
    public final void setFlag(byte pos, boolean value) {
        this.values.setElementAt(new Boolean(value), pos);
    }

    public final void addFlag(boolean value) {
        this.values.addElement(new Boolean(value));
    }

    public final void save() {
        this.write();
    }

    private void write() {
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
            if (this.store.getNumRecords() == 0) {
                // The first save creates the record, which gets ID 1 in a new store; later saves
                // overwrite record 1.
                this.store.addRecord(this.toBytes(), 0, this.values.size());
            } else {
                this.store.setRecord(1, this.toBytes(), 0, this.values.size());
            }
            this.store.closeRecordStore();
        } catch (Exception e) {
            // Errors are swallowed here; closing is still attempted and its own failure ignored,
            // so a failed save leaves no sign.
            try {
                this.store.closeRecordStore();
            } catch (Exception ex) {
            }
        }

    }

    private byte[] toBytes() {
        byte[] bytes = new byte[this.values.size()];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (((Boolean) this.values.elementAt(i))
                    .booleanValue() ? 1 : 0);
        }

        return bytes;
    }
}
