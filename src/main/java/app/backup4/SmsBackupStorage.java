/*
 * Implements BackupStore on local files, with each backup written as a JSON document to its own
 * file in the backup directory and given a matching row in BackupDatabase. create writes the file
 * and then inserts the row. list reads rows newest first and keeps those whose file still exists.
 * read parses a file back into a BackupBundle, and delete removes file and row; IO and JSON errors
 * surface as BackupException.
 */
package app.backup4;

import android.content.Context;

import app.util.DeviceUtils;
import app.util.StreamUtils;
import app.util.IoUtils;
import com.quadeno.mms.backup.sms.BackupStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.backup.BackupBundle;
import app.backup.BackupItem;
import app.backup.BackupStore;
import app.backup.client.BackupException;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsBackupStorage implements BackupStore {
   private BackupDatabase backupDatabase;
   private Context context;

   public SmsBackupStorage(Context context) throws IOException {
      this.backupDatabase = BackupDatabase.getInstance(context);
      this.context = context;
   }

   @Override
   public BackupBundle read(BackupItem item) throws BackupException {
      // checkType runs before the cast, so only BackupRecord items reach record.path.
      BackupException.checkType(item, BackupRecord.class);
      BackupRecord record = (BackupRecord)item;
      try {
         String content = StreamUtils.readFileToString(record.path);
         return BackupBundle.fromJson(new JSONObject(content));
      } catch (IOException e) {
         throw new BackupException(e);
      } catch (JSONException e) {
         throw new BackupException(e);
      }
   }

   @Override
   public BackupItem create(BackupBundle bundle) throws BackupException {
      try {
         JSONObject json = bundle.toJson();
         File directory = BackupStorage.getBackupDirectory(this.context);
         // Each file name is made from the millisecond clock, with the .bckup extension.
         File file = new File(directory, "backup_" + System.currentTimeMillis() + ".bckup");
         file.createNewFile();
         FileOutputStream stream = new FileOutputStream(file);
         try {
            stream.write(json.toString().getBytes("UTF-8"));
         } finally {
            IoUtils.closeQuietly(stream);
         }
         BackupRecord record = new BackupRecord(file.getPath());
         // storage is set so that getStore on the returned record answers this store.
         record.storage = this;
         record.setName(DeviceUtils.getDeviceName());
         record.setTime(System.currentTimeMillis());
         // The written file's byte length is stored as kind, which BackupRecord saves in the _size
         // column.
         record.setKind((int)file.length());
         record.updateCounts(bundle);
         // The row is inserted only after the file has been written; if writing throws, no row is
         // added.
         this.backupDatabase.insertRecord(record);
         return record;
      } catch (JSONException e) {
         throw new BackupException(e);
      } catch (IOException e) {
         throw new BackupException(e);
      }
   }

   @Override
   public List<BackupItem> list() {
      List<BackupItem> items = new ArrayList<>();
      Iterator<BackupRecord> iterator = this.backupDatabase.listRecords().iterator();

      while(iterator.hasNext()) {
         BackupRecord record = iterator.next();
         File file = new File(record.path);
         // Rows whose file is gone are left out of the result but stay in the database.
         if(file.exists()) {
            // Records built from cursor rows have no storage until it is set here.
            record.storage = this;
            items.add(record);
         }
      }

      return items;
   }

   @Override
   public void delete(BackupItem... items) throws BackupException {
      int count = items.length;

      for(int index = 0; index < count; ++index) {
         BackupItem item = items[index];
         // Items are handled in array order; if this check throws, the earlier items are already
         // removed.
         BackupException.checkType(item, BackupRecord.class);
         BackupRecord record = (BackupRecord)item;
         (new File(record.path)).delete();
         // Runs whatever File.delete returned, since that result is not checked.
         this.backupDatabase.deleteRecord(record);
      }

   }
}
