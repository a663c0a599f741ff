/**
 * The game's records by number, kept in one javax.microedition.rms record store.
 */
public class RecordStore {
    private javax.microedition.rms.RecordStore store;

    /**
     * Opens the record store of that name, creating it when it does not exist.
     */
    public RecordStore(String name) {
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            store = null;
        }
    }

    /**
     * Returns the bytes of record id, or null when it does not exist.
     */
    public byte[] read(int id) {
        try {
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the bytes as record id, first adding empty records up to it.
     */
    public void write(int id, byte[] data) {
        try {
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        }
    }
}
