/*
 * Stores user-added wallpapers in the "wallpaper" table of wallpaper.db through
 * AbstractDataHandler. Each operation opens the database, runs one statement on mDatabase and
 * closes it in finally. Exceptions turn into an empty list or -1. Only background and local are
 * persisted; the database assigns _id.
 */
package data.theme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quadeno.callsmsblocker.db.AbstractDataHandler;
import com.quadeno.callsmsblocker.db.SQLiteQuery;
import com.quadeno.callsmsblocker.db.external.SupportBackupDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class WallpaperDataHandler extends AbstractDataHandler<Wallpaper> {

    public WallpaperDataHandler(Context context) {
        super(context, new WallpaperDatabaseHelper(context.getApplicationContext()));
    }


    /**
     * The id is left out, so an insert gets a new AUTOINCREMENT _id and an update leaves it
     * unchanged.
     */
    private static ContentValues toContentValues(Wallpaper wallpaper) {
        ContentValues values = new ContentValues();
        values.put("background", wallpaper.getBackground());
        values.put("local", wallpaper.getLocal());
        return values;
    }

    /**
     * Goes through delete, so it returns the number of rows removed, or -1 on error.
     */
    public int deleteById(int id) {

        return delete("_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns null for any query; loadAll is the only reader that returns data.
     */
    @Override
    public List<Wallpaper> execute(SQLiteQuery query) {
        return null;
    }

    /**
     * @return all wallpapers, newest first
     */
    public List<Wallpaper> loadAll() {
        List<Wallpaper> list = new ArrayList<>();
        Cursor resultCursor = null;
        try {
            open(0);
            resultCursor = mDatabase.query("wallpaper",
                    new String[]{"_id", "background", "local"},
                    null,
                    null,
                    null,
                    null,
                    "  _id DESC ");
            // An empty table and a failed query both yield an empty list, never null.
            if (resultCursor != null && resultCursor.getCount() > 0) {
                while (resultCursor.moveToNext()) {
                    Wallpaper wallpaper = new Wallpaper();
                    wallpaper.setId(resultCursor.getInt(0));
                    wallpaper.setBackground(resultCursor.getString(1));
                    wallpaper.setLocal(resultCursor.getInt(2));
                    list.add(wallpaper);
                }
            }
        } catch (Exception e) {
        } finally {
            if (resultCursor != null) {
                resultCursor.close();
            }
            // Closes only when open succeeded, so a failure inside open does not lead to a second
            // failure in close.
            if (isOpen()) {
                close();
            }
        }
        return list;
    }

    @Override
    public long insert(Wallpaper object) {
        try {
            this.open(1);
            return this.mDatabase.insert("wallpaper", null,
                    toContentValues(object));
        } catch (Exception e) {
        } finally {
            if (this.isOpen())
                this.close();
        }
        return -1;
    }

    @Override
    public int delete(String whereClause, String[] whereArgs) {
        try {
            this.open(1);
            return this.mDatabase.delete("wallpaper", whereClause, whereArgs);
        } catch (Exception e) {
            Log.e("LabanSMS WallaperDataHandler", e.toString());
        } finally {
            if (this.isOpen())
                this.close();
        }
        return -1;
    }

    @Override
    public int update(Wallpaper object, String whereClause, String[] whereArgs) {
        try {
            this.open(1);
            return this.mDatabase.update("wallpaper",
                    toContentValues(object), whereClause, whereArgs);
        } catch (Exception e) {
        } finally {
            if (this.isOpen())
                this.close();
        }
        return -1;
    }


    /**
     * getDatabaseName returns the same name that is passed to super, so both report one file.
     */
    public static class WallpaperDatabaseHelper extends SupportBackupDatabaseHelper {

        public WallpaperDatabaseHelper(Context context) {
            super(context, "wallpaper.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder dbQuery = new StringBuilder();
            dbQuery.append("CREATE TABLE IF NOT EXISTS ").append("wallpaper").append(" (")
                    .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append("background").append(" TEXT, ")
                    .append("local").append(" INTEGER) ");
            db.execSQL(dbQuery.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        }


        @Override
        public String getDatabaseName() {
            return "wallpaper.db";
        }
    }
}
