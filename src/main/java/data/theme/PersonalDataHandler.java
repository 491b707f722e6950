/*
 * Persists ConversationSettings rows keyed by address in the "personal" table of personal.db,
 * through one lazily created instance. getInstance opens a writable database once; getSettings,
 * getColor and exists each query by address. save picks insert or update based on exists. Each
 * insert or update converts the object with toContentValues and clears the ContactColors cache
 * afterwards, even when the write fails. Failures are swallowed and come back as null, -1 or
 * false.
 */
package data.theme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.groups.ContactColors;

public class PersonalDataHandler {

    /**
     * Holds the single instance built in getInstance.
     */
    public static PersonalDataHandler instance;
    /**
     * Set by the helper's onCreate only when the database file is first created; the constructor
     * checks it after opening the database.
     */
    private boolean insertOldData;

    private SQLiteDatabase database;

    private PersonalDataHandler(Context context) {
        // getWritableDatabase runs onCreate when the file is new, which is why the insertOldData
        // check must come after this call.
        database = new PersonalDatabaseHelper(context,
                "personal.db",
                null,
                1).getWritableDatabase();
        if (insertOldData) {
            Log.e("PersonalDb", "INSERT OLD DATA");
            insertOldData = false;
        }
    }

    /**
     * Copies every field except the id, so inserts get an AUTOINCREMENT _id. Updates rewrite all
     * the other columns, including threadId and address.
     */
    private static ContentValues toContentValues(ConversationSettings conversationSettings) {
        ContentValues values = new ContentValues();
        values.put("threadId", conversationSettings.getThreadId());
        values.put("address", conversationSettings.getAddress());
        values.put("background", conversationSettings.getBackground());
        values.put("color", conversationSettings.getColor());
        values.put("notification", conversationSettings.getNotification());
        values.put("sound", conversationSettings.getSound());
        values.put("vibrate", conversationSettings.getVibrate());
        values.put("isGroup", conversationSettings.isGroup());
        values.put("local", conversationSettings.getLocal());
        return values;
    }

    /**
     * The outer null check avoids taking the lock on every call, and the inner one stops two
     * racing threads from both constructing an instance. The application context is stored so the
     * long-lived instance does not hold an Activity.
     */
    public static PersonalDataHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (PersonalDataHandler.class) {
                if (instance == null)
                    instance = new PersonalDataHandler(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Runs two queries, exists and then the full select. Returns null when no row matches or any
     * exception occurs. The cursor indexes follow the projection order, for example index 3 is
     * background and index 9 is local.
     */
    public ConversationSettings getSettings(String address) {
        if (exists(address)) {
            Cursor conversationCursor = null;
            try {
                conversationCursor = database
                        .query("personal",
                                new String[]{"_id", "threadId", "address",
                                        "background", "color", "notification", "sound",
                                        "vibrate", "isGroup", "local"},
                                "address=?",
                                new String[]{address},
                                null,
                                null,
                                null);
                if (conversationCursor != null && conversationCursor.getCount() > 0) {
                    // Only the first matching row is used if several rows share the address.
                    conversationCursor.moveToFirst();
                    ConversationSettings setting = new ConversationSettings();
                    // The ConversationSettings setter ignores this value, so the row _id is
                    // dropped.
                    setting.setId(conversationCursor.getInt(0));
                    setting.setThreadId(conversationCursor.getLong(1));
                    setting.setAddress(conversationCursor.getString(2));
                    setting.setBackground(conversationCursor.getString(3));
                    setting.setColor(conversationCursor.getInt(4));
                    setting.setNotification(conversationCursor.getInt(5));
                    setting.setSound(conversationCursor.getString(6));
                    setting.setVibrate(conversationCursor.getInt(7));
                    setting.setGroup(conversationCursor.getInt(8));
                    setting.setLocal(conversationCursor.getInt(9));
                    return setting;
                }
            } catch (Exception ignored) {
            } finally {
                if (conversationCursor != null)
                    conversationCursor.close();
            }
        }
        return null;
    }

    /**
     * Reads only the color column of the first matching row and falls back to -1 when there is no
     * row or on error.
     */
    public int getColor(String address) {
        Cursor conversationCursor = null;
        try {
            conversationCursor = database
                    .query("personal",
                            new String[]{"color"},
                            "address=?",
                            new String[]{address},
                            null,
                            null,
                            null);
            if (conversationCursor != null && conversationCursor.getCount() > 0) {
                conversationCursor.moveToFirst();
                return conversationCursor.getInt(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (conversationCursor != null)
                conversationCursor.close();
        }
        return -1;
    }

    /**
     * An exception is logged and reported as false, so save would then attempt an insert.
     */
    public boolean exists(String address) {
        Cursor conversationCursor = null;
        try {
            conversationCursor = database
                    .query("personal",
                            new String[]{"_id"},
                            "address=?",
                            new String[]{address},
                            null,
                            null,
                            null);
            if (conversationCursor != null && conversationCursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            Log.e("LabanSMS PersonalDataHandler", e.toString());
        } finally {
            if (conversationCursor != null)
                conversationCursor.close();
        }
        return false;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails or throws. The finally block
     * clears the color cache whatever the outcome.
     */
    public long insert(ConversationSettings conversationSettings) {
        try {
            return database.insert("personal", null, toContentValues(conversationSettings));
        } catch (Exception e) {
            return -1;
        } finally {
            ContactColors.clearColorCache();
        }
    }

    /**
     * Works as an upsert by address: it inserts when no row exists, otherwise it rewrites every
     * row with that address. The update count, or -1, is only logged.
     */
    public void save(ConversationSettings conversationSettings) {
        if (!exists(conversationSettings.getAddress())) {
            insert(conversationSettings);
        } else {
            int rs = update(conversationSettings, "  address =?", new String[]{conversationSettings.getAddress()});
            Log.e("result", "" + rs);
        }
    }

    /**
     * where and selectionArgs go straight to SQLiteDatabase.update. Returns the number of rows
     * changed, or -1 on an exception.
     */
    public int update(ConversationSettings conversationSettings, String where, String[] selectionArgs) {
        try {
            return database.update("personal", toContentValues(conversationSettings), where, selectionArgs);
        } catch (Exception e) {
            return -1;
        } finally {
            ContactColors.clearColorCache();
        }
    }

    /**
     * Declared as an inner, non-static class so that onCreate can set the enclosing object's
     * insertOldData flag.
     */
    public class PersonalDatabaseHelper extends SQLiteOpenHelper {

        public PersonalDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            insertOldData = true;
            StringBuilder createTableQuery = new StringBuilder();
            createTableQuery.append("CREATE TABLE IF NOT EXISTS ")
                    .append("personal")
                    .append(" (").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append("threadId").append(" INTEGER, ")
                    .append("address").append(" TEXT, ")
                    .append("background").append(" TEXT, ")
                    .append("color").append(" INTEGER, ")
                    .append("notification").append(" INTEGER, ")
                    .append("sound").append(" TEXT, ")
                    .append("vibrate").append(" INTEGER, ")
                    .append("isGroup").append(" INTEGER, ")
                    .append("local").append(" INTEGER) ");
            // The column names here must match the toContentValues keys and the getSettings
            // projection; renaming one of them means changing all three.
            db.execSQL(createTableQuery.toString());
        }


        /**
         * The constructor always passes version 1, so this method is not invoked for the current
         * schema.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        }


    }
}
