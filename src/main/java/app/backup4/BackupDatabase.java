/*
 * Keeps an index of backup files in an SQLite database named backupDb.db that lives in the backup
 * directory, not in the app's own database folder. When that file is missing, DatabaseHelper
 * builds an empty database under the app's database path and copies it over. Every public call
 * runs ensureDatabase first, so a file deleted between calls is rebuilt before the query.
 * listRecords also writes the newest message-bearing backup time into preferences as a side
 * effect. getInstance shares one instance whose directory is fixed by the first caller.
 */
package app.backup4;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.IoUtils;
import app.prefs.PrefUtils;
import com.quadeno.mms.backup.sms.BackupStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

class BackupDatabase {
   /**
    * Set on the first getInstance call; later calls return it unchanged, whatever context they
    * pass.
    */
   private static BackupDatabase instance;
   private Context context;
   private SQLiteDatabase database;
   private String backupDir;

   public BackupDatabase(Context context, String backupDir) {
      // The application context is kept because this object can sit in the static field, where an
      // activity context would stay referenced.
      this.context = context.getApplicationContext();
      this.backupDir = backupDir;
      this.ensureDatabase();
   }

   public static BackupDatabase getInstance(Context context) throws IOException {
      if(instance == null) {
         instance = new BackupDatabase(context, BackupStorage.getBackupDirectory(context).getPath());
      }

      return instance;
   }

   private void ensureDatabase() {
      File dbFile = new File(this.backupDir, "backupDb.db");
      // Existence is checked on each call, so a rebuild also closes any handle still open on the
      // old file.
      if(!(new File(this.backupDir, "backupDb.db")).exists()) {
         if(this.database != null) {
            this.database.close();
         }

         // The helper creates the database in the app's database folder, and its onCreate adds the
         // table there.
         BackupDatabase.DatabaseHelper helper = new BackupDatabase.DatabaseHelper(this.context);
         this.database = helper.getWritableDatabase();
         // Closing and nulling before the copy means the copied file is complete on disk. It also
         // means the check below reopens the copy in the backup directory, not the helper's file.
         this.database.close();
         this.database = null;
         helper.copyBackupDbFile(this.context, this.backupDir);
      }

      // Once set, database stays open across calls; it is only reopened after a rebuild has
      // cleared it.
      if(this.database == null) {
         // With no read-only flag the file opens read-write. A file left empty by a failed copy
         // gets its table, and older files get the _private_number column here.
         this.database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
         this.database.execSQL(BackupSchema.createTableSql());
         BackupSchema.addPrivateNumberColumn(this.database);
      }

   }

   private void updateLastSyncTime(BackupRecord record) {
      long time = record.getTime();
      // Keeps the preference at the largest time among records with at least one message, and the
      // -1 default lets the first such record win. E.g. stored 1000 and a record at 1500 with 3
      // messages stores 1500; a record at 2000 with 0 messages is ignored.
      if(record.getMessageCount() > 0 && time > PrefUtils.getLong(this.context, "KEY_LAST_SYNC_MESSAGE", -1L)) {
         PrefUtils.putLong(this.context, "KEY_LAST_SYNC_MESSAGE", time);
      }

   }

   public void deleteRecord(BackupRecord record) {
      this.ensureDatabase();
      // _path has no unique constraint, so every row sharing the path is removed.
      this.database.delete("BckUpTbl", "_path=?", new String[]{record.path});
   }

   public List<BackupRecord> listRecords() {
      this.ensureDatabase();
      List<BackupRecord> records = new ArrayList<>();
      // Newest first by _time; an empty table yields an empty list.
      Cursor cursor = this.database.query("BckUpTbl", BackupSchema.COLUMNS, null, null, null, null, "_time DESC");
      if(cursor != null) {
         if(cursor.moveToFirst()) {
            do {
               BackupRecord record = BackupRecord.fromCursor(cursor);
               records.add(record);
               this.updateLastSyncTime(record);
            } while(cursor.moveToNext());
         }
      }

      IoUtils.closeQuietly(cursor);
      return records;
   }

   public void insertRecord(BackupRecord record) {
      this.ensureDatabase();
      // Each call adds a new row, even for a path already indexed.
      this.database.insert("BckUpTbl", null, record.toContentValues());
   }

   private static class DatabaseHelper extends SQLiteOpenHelper {
      public DatabaseHelper(Context context) {
         // The version is 1 and onUpgrade is empty: column changes come through
         // BackupSchema.addPrivateNumberColumn when the copy is opened.
         super(context, "backupDb.db", null, 1);
      }

      // Copies the freshly created database from the app's data folder into the backup folder
      void copyBackupDbFile(Context context, String targetDir) {
         try {
            File directory = new File(targetDir);
            // mkdir creates only the last path level, so a missing parent leaves the directory
            // absent, canWrite false, and the copy skipped.
            if(!directory.exists()) {
               directory.mkdir();
               directory = new File(targetDir);
            }

            if(directory.canWrite()) {
               File source = context.getDatabasePath("backupDb.db");
               File target = new File(directory, "backupDb.db");
               // The target is created before the source check, so an empty file exists in the
               // backup directory even when there is nothing to copy.
               target.createNewFile();
               if(source.exists()) {
                  FileChannel sourceChannel = new FileInputStream(source).getChannel();
                  FileChannel targetChannel = null;
                  try {
                     targetChannel = new FileOutputStream(target).getChannel();
                     // Copies size() bytes starting at position 0, which is the whole source file.
                     targetChannel.transferFrom(sourceChannel, 0L, sourceChannel.size());
                  } finally {
                     IoUtils.closeQuietly(sourceChannel);
                     IoUtils.closeQuietly(targetChannel);
                  }
               }
            }
         } catch (Exception e) {
            // Errors are only printed, so ensureDatabase goes on to open whatever file is in the
            // backup directory.
            e.printStackTrace();
         }
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         db.execSQL(BackupSchema.createTableSql());
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
   }
}
