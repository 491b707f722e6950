/*
 * Represents one remote backup file as an index record. It is built either from the file metadata
 * returned after an upload or from a JSON object read back from the index, and toJson writes the
 * same keys that fromJson reads. The owning store is not part of the JSON, so whoever creates an
 * entry sets owner afterwards.
 */
package app.backup2;

import app.backup.BackupItem;
import app.backup.BackupStore;

import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.DropboxAPI;

import org.json.JSONException;
import org.json.JSONObject;

class BackupEntry extends BackupItem
{
  protected BackupRepository owner;
  protected String path;


  public BackupEntry(DropboxAPI.Entry entry)
  {
    // The kind field carries the file's byte count, which is written to JSON as "size"; the int
    // cast keeps only the low 32 bits of sizes above Integer.MAX_VALUE.
    setKind((int) entry.bytes);
    // Stored as epoch milliseconds, parsed from the metadata's modified string.
    setTime(RESTUtility.parseDate(entry.modified).getTime());

    this.path = entry.path;
  }


  @Override
  public BackupStore getStore()
  {
    return owner;
  }

  @Override
  public JSONObject toJson()
          throws JSONException
  {
    JSONObject data = new JSONObject();

    data.put("path", this.path);
    data.put("device", this.name);
    data.put("time", this.time);
    data.put("size", this.kind);
    data.put("msg_count", this.messageCount);

    // A zero count is left out, so it reads back as an absent key and fromJson does not touch the
    // field.
    if (privateCount > 0)
      data.put("private_count", privateCount);

    return data;
  }


  static BackupEntry fromJson(JSONObject data)
          throws JSONException
  {
    BackupEntry entry = new BackupEntry();

    entry.path = data.getString("path");
    entry.name = data.getString("device");
    entry.time = data.getLong("time");
    entry.kind = data.getInt("size");
    entry.messageCount = data.getInt("msg_count");

    if (data.has("private_count"))
      entry.privateCount = data.getInt("private_count");

    return entry;
  }


  /**
   * Used only by fromJson, which fills the fields from JSON.
   */
  private BackupEntry()
  {

  }
}
