package app.backup;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single backup item entry from a backup store.
 */
public abstract class BackupItem {

    /** The kind of this item. */
    protected int kind;

    /** Name/label for this backup entry. */
    protected String name;

    /** Timestamp of this backup entry. */
    protected long time;

    /** Total number of messages in this backup entry. */
    protected int messageCount;

    /** Number of private-conversation identifiers in this backup entry. */
    protected int privateCount;

    /**
     * Return the store this item belongs to.
     * Must be implemented by subclasses.
     */
    public abstract BackupStore getStore();

    /**
     * Serialize this item to a JSON object.
     *
     * @return JSON representation
     */
    public JSONObject toJson() throws JSONException {
        // The base class cannot serialize an entry, so subclasses must override this.
        throw new UnsupportedOperationException();
    }

    public String getName() { return name; }

    public int getMessageCount() { return messageCount; }

    public int getPrivateCount() { return privateCount; }

    public long getTime() { return time; }

    /** Set the name of this backup entry. */
    public void setName(String name) { this.name = name; }

    /** Set the kind of this backup entry. */
    public void setKind(int kind) { this.kind = kind; }

    /** Set the timestamp of this backup entry. */
    public void setTime(long time) { this.time = time; }

    /**
     * Update message and private counts from a backup bundle.
     *
     * @param bundle the bundle to derive counts from
     */
    public void updateCounts(BackupBundle bundle) {
        // These counts are a snapshot of the bundle's list sizes; later changes to the bundle do
        // not update them.
        this.messageCount = bundle.getMessages().size();
        this.privateCount = bundle.getPrivates().size();
    }

    /**
     * Comparator for sorting backup items by descending time (newest first).
     */
    public static class ItemComparator implements Comparator<BackupItem> {
        @Override
        public int compare(BackupItem lhs, BackupItem rhs) {
            // This subtracts lhs from rhs so the later time sorts first. For example, lhs 200 and
            // rhs 100 give -1, which places lhs first.
            return Long.signum(rhs.getTime() - lhs.getTime());
        }
    }
}
