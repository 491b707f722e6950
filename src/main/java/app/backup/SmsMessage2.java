package app.backup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup record representing a single message.
 */
public class SmsMessage2 implements MessageRecord {

    /** The message body/text. */
    protected String body;

    /** Timestamp of the message. */
    protected long time;

    /** Message type. */
    protected int msgType;

    /** The remote phone number for this message. */
    protected String number;

    /** Whether the message has been read. */
    protected boolean read;

    long dbId;

    /** Thread ID this message belongs to. */
    protected long threadId;

    /** SIM slot index. */
    protected int simSlot = 0;

    /** SIM IMSI for multi-SIM devices. */
    protected String simImsi;

    /** Whether the message is locked. */
    protected boolean locked;

    /** Whether the message belongs to a private conversation. */
    protected boolean privateFlag;

    public String getBody() { return body; }
    public int getMsgType() { return msgType; }
    public String getNumber() { return number; }
    public String getSimImsi() { return simImsi; }
    public int getSimSlot() { return simSlot; }
    public long getDbId() { return dbId; }
    public long getThreadId() { return threadId; }
    public long getTime() { return time; }
    public boolean isLocked() { return locked; }
    public boolean isRead() { return read; }

    public void setLocked(boolean locked) { this.locked = locked; }
    public void setPrivate(boolean privateFlag) { this.privateFlag = privateFlag; }
    public void setRead(boolean read) { this.read = read; }

    /** Set the message body/text. */
    public void setBody(String body) { this.body = body; }

    /** Set the message type. */
    public void setMsgType(int msgType) { this.msgType = msgType; }

    /** Set the remote phone number. */
    public void setNumber(String number) { this.number = number; }

    /** Set the SIM slot index. */
    public void setSimSlot(int simSlot) { this.simSlot = simSlot; }

    public void setDbId(long dbId) { this.dbId = dbId; }

    /** Set the thread ID. */
    public void setThreadId(long threadId) { this.threadId = threadId; }

    /** Set the timestamp. */
    public void setTime(long time) { this.time = time; }

    /**
     * Copy constructor. The number and the db id are not copied.
     *
     * @param other the message to copy
     */
    public SmsMessage2(SmsMessage2 other) {
        // number stays null and dbId stays 0, so callers must set them on the copy.
        this.body = other.body;
        this.time = other.time;
        this.msgType = other.msgType;
        this.read = other.read;
        this.threadId = other.threadId;
        this.simSlot = other.simSlot;
        this.simImsi = other.simImsi;
        this.locked = other.locked;
        this.privateFlag = other.privateFlag;
    }

    /** Default constructor. */
    public SmsMessage2() {
        this.simSlot = 0;
        this.threadId = 0L;
    }

    /**
     * Parse a message from JSON.
     *
     * @param object the JSON representation
     * @throws JSONException if parsing fails
     */
    public SmsMessage2(JSONObject object) throws JSONException {
        // number, msgType, time, message and isRead are required, and a missing one throws
        // JSONException. The later keys are optional and keep their defaults when absent.
        this.number = object.getString("number");
        this.msgType = object.getInt("msgType");
        this.time = object.getLong("time");
        this.body = object.getString("message");
        // Any value other than 1 reads as false.
        this.read = (object.getInt("isRead") == 1);
        if (object.has("isPrivate")) {
            this.privateFlag = (object.getInt("isPrivate") == 1);
        }
        if (object.has("simImsi")) {
            this.simImsi = object.getString("simImsi");
        }
        if (object.has("isLocked")) {
            this.locked = (object.getInt("isLocked") == 1);
        }
        if (object.has("simSlot")) {
            this.simSlot = object.getInt("simSlot");
        }
        if (object.has("threadId")) {
            this.threadId = object.getLong("threadId");
        } else {
            this.threadId = 0L;
        }
    }

    /**
     * Serialize this message to JSON.
     *
     * @return JSON representation
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // number and body must be non-null. Putting null removes the key, and the JSON constructor
        // then throws when the result is read back.
        object.put("number", this.number);
        // 2 is the only type RecordFactory.parse accepts; any other value makes parse return null.
        object.put("type", 2);
        object.put("msgType", this.msgType);
        object.put("message", this.body);
        object.put("time", this.time);
        object.put("isRead", this.read ? 1 : 0);
        object.put("simSlot", this.simSlot);
        // A null simImsi leaves the key out, and parsing then leaves the field null.
        object.put("simImsi", this.simImsi);
        object.put("isLocked", this.locked ? 1 : 0);
        object.put("isPrivate", this.privateFlag ? 1 : 0);
        // A threadId of zero or below is left out, and the JSON constructor reads a missing
        // threadId as 0.
        if (this.threadId > 0L) {
            object.put("threadId", this.threadId);
        }
        return object;
    }
}
