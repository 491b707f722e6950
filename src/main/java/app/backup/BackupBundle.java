package app.backup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A complete backup bundle containing messages and private-conversation data.
 */
public class BackupBundle {

    /** Messages in this backup. */
    private List<SmsMessage2> messages = new ArrayList<SmsMessage2>();

    /** Private conversation identifiers in this backup. */
    private List<String> privates = new ArrayList<String>();

    /** Default constructor. */
    public BackupBundle() {
    }

    /**
     * Deserialize a bundle from JSON.
     *
     * @param object the JSON representation
     * @return the parsed bundle
     * @throws JSONException if parsing fails
     */
    public static BackupBundle fromJson(JSONObject object) throws JSONException {
        BackupBundle bundle = new BackupBundle();
        if (object.has("messages")) {
            JSONArray items = object.getJSONArray("messages");
            int len = items.length();
            for (int i = 0; i < len; ++i) {
                JSONObject jsonObject = items.getJSONObject(i);
                // The cast holds because parse builds an SmsMessage2 for type 2 or a missing type.
                bundle.messages.add((SmsMessage2) MessageRecord.RecordFactory.parse(jsonObject));
            }
            // Messages are sorted oldest first, so the stored order does not matter. Equal times
            // keep their stored order because Collections.sort is stable.
            Collections.sort(bundle.messages, new Comparator<SmsMessage2>() {
                @Override public int compare(SmsMessage2 lhs, SmsMessage2 rhs) {
                    return Long.compare(lhs.time, rhs.time);
                }
            });
        }
        // privates are kept in stored order and are not sorted.
        if (object.has("privates")) {
            JSONArray items = object.getJSONArray("privates");
            int len = items.length();
            for (int i = 0; i < len; ++i) {
                bundle.privates.add(items.getString(i));
            }
        }
        return bundle;
    }

    /**
     * Serialize this bundle to JSON.
     *
     * @return JSON representation
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // An empty list leaves its key out entirely, and fromJson reads a missing key as an empty
        // list, so an empty bundle still round-trips.
        if (!this.messages.isEmpty()) {
            JSONArray array = new JSONArray();
            for (SmsMessage2 message : this.messages) {
                array.put(message.toJson());
            }
            object.put("messages", array);
        }
        if (!this.privates.isEmpty()) {
            JSONArray array = new JSONArray();
            for (String address : this.privates) {
                array.put(address);
            }
            object.put("privates", array);
        }
        return object;
    }

    /** Add messages to this bundle. */
    public void addMessages(List<SmsMessage2> messages) { this.messages.addAll(messages); }

    /** Add private identifiers to this bundle. */
    public void addPrivates(List<String> privates) { this.privates.addAll(privates); }

    /** Return all messages. */
    public List<SmsMessage2> getMessages() { return this.messages; }

    /** Return all private identifiers. */
    public List<String> getPrivates() { return this.privates; }
}
