/*
 * Holds one backup's index row: the file path plus the name, time, kind and counts inherited from
 * BackupItem, converted to and from BackupSchema's columns.
 */
package app.backup4;

import android.content.ContentValues;
import android.database.Cursor;

import app.backup.BackupItem;
import app.backup.BackupStore;

public class BackupRecord extends BackupItem {
   protected SmsBackupStorage storage;
   protected final String path;

   public BackupRecord(String path) {
      this.path = path;
   }

   public static BackupRecord fromCursor(Cursor cursor) {
      // Indexes follow BackupSchema.COLUMNS: 0 is _id and is skipped, 1 _path, 2 _device, 3 _time,
      // 4 _size, 5 _message, 6 _private_number.
      BackupRecord record = new BackupRecord(cursor.getString(1));
      record.time = cursor.getLong(3);
      record.kind = cursor.getInt(4);
      record.name = cursor.getString(2);
      record.messageCount = cursor.getInt(5);
      record.privateCount = cursor.getInt(6);
      return record;
   }

   @Override
   public BackupStore getStore() {
      return this.storage;
   }

   public ContentValues toContentValues() {
      ContentValues values = new ContentValues();
      values.put("_path", this.path);
      values.put("_device", this.name);
      values.put("_time", this.time);
      // kind is stored in _size; SmsBackupStorage.create fills it with the file's byte length.
      values.put("_size", this.kind);
      values.put("_message", this.messageCount);
      values.put("_private_number", this.privateCount);
      return values;
   }
}
