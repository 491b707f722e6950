/*
 * Gives SMS code access to a multi-SIM device's per-subscription telephony and SMS managers
 * through reflection. The static block looks up both manager singletons once per class load. If
 * that fails, the fields stay null, and later calls catch the resulting exception and return
 * false, -1 or 0, except sendMultipartMessage, which rethrows. The constructor finds the
 * provider's subscription column and builds the projection around it. isSimReady works only when
 * isMultiSimEnabled passes, and that needs both the platform flag and a known column.
 */
package app.telephony;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.prefs.PrefUtils;
import telephony.SmsContract;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Helper for multi-SIM devices that expose android.telephony.MSimTelephonyManager
 * and android.telephony.MSimSmsManager, accessed through reflection.
 */
class MultiSimSupport extends SimHelperBase {

    private static Method telephonyManagerGetDefault;
    private static Object telephonyManager;
    private static Method smsManagerGetDefault;
    private static Object smsManager;
    static{
        try {
            Class<?> telephonyManagerClass = Class.forName("android.telephony.MSimTelephonyManager");
            telephonyManagerGetDefault = telephonyManagerClass.getDeclaredMethod("getDefault");
            telephonyManagerGetDefault.setAccessible(true);
            // getDefault is static, so it is invoked with a null receiver.
            telephonyManager = telephonyManagerGetDefault.invoke(null);
            Class<?> smsManagerClass = Class.forName("android.telephony.MSimSmsManager");
            smsManagerGetDefault = smsManagerClass.getDeclaredMethod("getDefault");
            smsManagerGetDefault.setAccessible(true);
            smsManager = smsManagerGetDefault.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Context context;

    private final String[] projection;
    private final String subIdColumn;

    public MultiSimSupport(Context context) {
        // Must be assigned before getSimColumn runs on the next line, because getSimColumn passes
        // this context to hasColumn.
        this.context = context;
        subIdColumn = getSimColumn();
        // The preference flag limits the diagnostic to one report, even across later
        // constructions, until the flag is cleared.
        if (TextUtils.isEmpty(subIdColumn) && !PrefUtils.getBoolean(context, "PREF_REPORTED_SIM_SLOT_COL", false)) {
            SimDiagnostics.report(context, "Null simslot provider column");
            PrefUtils.putBoolean(context, "PREF_REPORTED_SIM_SLOT_COL", true);
        }
        // The last entry is whatever getSimColumn returned, so the projection has twelve entries
        // either way.
        projection = new String[]{
                "_id",
                "thread_id",
                "address",
                "body",
                "date",
                "date_sent",
                "read",
                "type",
                "status",
                "locked",
                "error_code",
                subIdColumn
        };
    }

    @Override
    public Uri queryMessages(ContentResolver cr, Uri uri, String columnId, String columnThreadId, String columnAddress, Long threadId, boolean dualSim, boolean hasColSimSlot, long date, int sim) {
        // The row is inserted first, and then its subscription column is set to sim through the
        // row URI returned by the insert.
        Uri sent = SmsContract.insertMessage(cr, uri, columnId, columnThreadId, columnAddress, threadId, dualSim, hasColSimSlot, date);
        ContentValues values = new ContentValues();
        values.put(subIdColumn, sim);
        cr.update(sent, values, null, null);
        return sent;
    }

    @Override
    public String[] getProjection() {
        return projection;
    }

    @Override
    public int getSimIdFromCursor(Cursor cursor) {
        try {
            // Any exception here, such as a column the cursor lacks, yields -1 instead of a SIM
            // id.
            return cursor.getInt(cursor.getColumnIndex(subIdColumn));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public String getSimColumn() {
        // Only "sub_id" is recognised; otherwise null is returned, and isMultiSimEnabled then
        // reports false.
        if (hasColumn(context, "sub_id")) {
            return "sub_id";
        }
        return null;
    }

    @Override
    public int getSlotFromIntent(Intent intent) {
        try {
            // Returns 0, the first slot, when the intent carries no "subscription" extra.
            return intent.getIntExtra("subscription", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int toSubIndex2(int i) {
        return toSubIndex(i);
    }

    @Override
    public int toSlotIndex2(int i) {
        return toSlotIndex(i);
    }

    @Override
    public boolean hasDualSim() {
        // Only slots 0 and 1 are checked, so dual SIM means both of them count as ready.
        return isSimReady(0) && isSimReady(1);
    }

    @Override
    public boolean isSimReady(int i) {
        if (isMultiSimEnabled())
            return isSimStateReady(i);
        return false;
    }

    @Override
    public boolean isMultiSimEnabled() {
        try {
            Method m = telephonyManager.getClass().getDeclaredMethod("isMultiSimEnabled");
            boolean simEnabled = (boolean) m.invoke(telephonyManager);
            // For example, the platform can report true, but with no "sub_id" column the result is
            // still false.
            return simEnabled && !TextUtils.isEmpty(subIdColumn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void sendMultipartMessage(String destinationAddress, String serviceCenterAddress, ArrayList<String> parts,
                                     ArrayList<PendingIntent> sentIntents,
                                     ArrayList<PendingIntent> deliveryIntents, int sim) {
        try {
            Class<?> multiSimSmsClass = smsManager.getClass();
            // getDeclaredMethod needs exact parameter types, so the SIM argument must be looked up
            // as int.class, not Integer.
            Method m = multiSimSmsClass.getDeclaredMethod("sendMultipartTextMessage",
                    String.class,
                    String.class,
                    ArrayList.class,
                    ArrayList.class,
                    ArrayList.class,
                    int.class
            );
            m.invoke(smsManager, destinationAddress, serviceCenterAddress, parts, sentIntents, deliveryIntents, sim);
        } catch (Exception e) {
            // Unlike the other reflective calls, a send failure is rethrown, so callers learn that
            // nothing was sent.
            throw new RuntimeException("Multi-SIM send failed", e);
        }
    }

    public boolean isSimStateReady(int i) {
        try {
            // The slot index is passed as a boxed int to the device's getSimState(int).
            Method m = telephonyManager.getClass().getDeclaredMethod("getSimState", int.class);
            int state = (int) m.invoke(telephonyManager, new Object[]{i});
            // Locked SIMs (network, PIN or PUK) count as ready here, along with SIM_STATE_READY.
            // Absent or unknown states do not.
            return state == TelephonyManager.SIM_STATE_READY ||
                    state == TelephonyManager.SIM_STATE_NETWORK_LOCKED ||
                    state == TelephonyManager.SIM_STATE_PIN_REQUIRED ||
                    state == TelephonyManager.SIM_STATE_PUK_REQUIRED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
