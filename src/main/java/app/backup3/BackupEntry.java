/*
 * Holds one backup's record in two JSON forms. The first is the index form read by fromJson and
 * written by toJson. The second is the Drive file metadata read by the public constructor after an
 * upload. The store field links an entry back to the DriveBackupStore that listed or created it,
 * and getStore returns it.
 */
package app.backup3;

import app.backup.BackupItem;
import app.backup.BackupStore;
import app.backup.client.BackupException;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class BackupEntry extends BackupItem {
    protected String fileId;
    protected DriveBackupStore store;

    private BackupEntry() {
    }

    /**
     * Builds an entry from one element of the index's "backups" array. Every key except
     * private_count is required, and a missing one throws JSONException.
     */
    static BackupEntry fromJson(JSONObject json) throws JSONException {
        BackupEntry backupEntry = new BackupEntry();
        backupEntry.fileId = json.getString("id");
        backupEntry.name = json.getString("device");
        backupEntry.time = json.getLong("time");
        // The kind value is stored under the "size" key, and toJson writes it back under the same
        // key, so both sides must change together.
        backupEntry.kind = json.getInt("size");
        backupEntry.messageCount = json.getInt("msg_count");
        if (json.has("private_count")) {
            backupEntry.privateCount = json.getInt("private_count");
        }
        return backupEntry;
    }

    @Override
    public BackupStore getStore() {
        return store;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", fileId);
        json.put("device", name);
        json.put("time", time);
        json.put("size", kind);
        json.put("msg_count", messageCount);
        // A zero count is left out of the index, and fromJson then skips the absent key.
        if (privateCount > 0) {
            json.put("private_count", privateCount);
        }
        return json;
    }

    /**
     * Reads the metadata Drive returns for a newly created file: fileSize becomes the kind through
     * an int cast, and modifiedDate is parsed with DriveUrls.dateFormat into epoch milliseconds.
     * JSON and date errors both surface as BackupException, and the store fills in name and counts
     * afterwards.
     */
    public BackupEntry(JSONObject json) throws BackupException {
        try {
            setKind((int) json.getLong("fileSize"));
            fileId = json.getString("id");
            setTime(DriveUrls.dateFormat.parse(json.getString("modifiedDate")).getTime());
        } catch (JSONException e) {
            throw new BackupException(e);
        } catch (ParseException e2) {
            throw new BackupException(e2);
        }
    }
}
