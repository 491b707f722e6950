package app.backup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base interface for a single message record in a backup.
 */
public interface MessageRecord {

    /**
     * Factory that creates {@link MessageRecord} instances from JSON objects,
     * based on the JSON type field.
     */
    class RecordFactory {

        /**
         * Parse a JSON object into the appropriate {@link MessageRecord} subclass.
         *
         * @param object the JSON representation
         * @return the parsed message record, or null for an unsupported type
         * @throws JSONException if the object cannot be parsed
         */
        public static MessageRecord parse(JSONObject object) throws JSONException {
            // A missing or non-integer type counts as 2. Any other value returns null, so callers
            // must handle null.
            int type;
            try {
                type = object.getInt("type");
            } catch (JSONException e) {
                // a missing or invalid type is treated as type 2
                type = 2;
            }
            if (type != 2) {
                return null;
            }
            return new SmsMessage2(object);
        }
    }
}
