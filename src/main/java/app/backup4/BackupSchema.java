/*
 * Defines the backup index table and the column projection used to read it. It also adds
 * _private_number in place to tables created without that column.
 */
package app.backup4;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

final class BackupSchema implements BaseColumns {
   /**
    * Order matters because BackupRecord.fromCursor reads by position; _callLog and _contact exist
    * in the table but are not selected.
    */
   static final String[] COLUMNS = new String[]{"_id", "_path", "_device", "_time", "_size", "_message", "_private_number"};

   static String createTableSql() {
      // IF NOT EXISTS lets ensureDatabase run this on every open without an error when the table
      // is already there.
      return new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append("BckUpTbl").append(" (").append("_id")
            .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append("_path").append(" TEXT, ").append("_device")
            .append(" TEXT, ").append("_time").append(" INTEGER, ").append("_size").append(" INTEGER, ")
            .append("_callLog").append(" INTEGER, ").append("_contact").append(" INTEGER, ").append("_message")
            .append(" INTEGER DEFAULT 0, ").append("_private_number").append(" INTEGER DEFAULT 0").append(")")
            .toString();
   }

   private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
      // Only the cursor's column names are used, so the check also works on an empty table.
      Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
      boolean found = false;
      if(cursor != null) {
         try {
            int columnIndex = cursor.getColumnIndex(column);
            if(columnIndex >= 0) {
               found = true;
            } else {
               found = false;
            }
         } finally {
            cursor.close();
         }

      }

      return found;
   }

   static void addPrivateNumberColumn(SQLiteDatabase db) {
      boolean present = hasColumn(db, "BckUpTbl", "_private_number");
      if(!present) {
         String sql = new StringBuilder().append("ALTER TABLE ").append("BckUpTbl").append(" ADD COLUMN ")
               .append("_private_number").append(" INTEGER").toString();
         // Rows already present get NULL in the new column, since this ALTER has no DEFAULT 0 as a
         // freshly created table does.
         db.execSQL(sql);
      }

   }
}
