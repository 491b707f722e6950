/*
 * Drives the app's server-facing jobs under Robolectric against an AppServer whose base URL setUp
 * writes into the default preferences. Each test prepares preferences, the active network and
 * logged actions, then runs WorkerService or starts screens through AppRunner. It then checks what
 * AppServer recorded (posts, reset codes), what was logged under a service's tag, and what the
 * preferences hold. setUp must run before app code reads the server URL or device id. tearDown
 * stops the server and resets the app so that preferences and queued starts do not reach the next
 * test.
 */
package com.quadeno.mms.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.quadeno.callsmsblocker.GlobalBlacklist;
import com.quadeno.callsmsblocker.GlobalTrustlist;
import com.quadeno.callsmsblocker.backend.ws.GlobalBlacklistUpdateService;
import com.quadeno.callsmsblocker.backend.ws.UpdateInfo;
import com.quadeno.mms.AppRunner;
import com.quadeno.mms.R;
import com.quadeno.mms.ui.PasswordActivity;
import com.quadeno.mms.ui.PrivateBoxSettingActivity;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.custom.UpdateDialogActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import app.logging.ActionLogger;
import app.logging.StatLogger;
import app.prefs.ServerPrefs;
import app.util.Md5Util;
import standin.AppServer;

/**
 * The server jobs against the stand-in server (stubs/standin/AppServer): the worker run that the app
 * starts (blocker sync, log upload), the update check, and the PIN reset by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Set on the shadow TelephonyManager in setUp; the upload test expects it back as the uid of
     * the posted action pair.
     */
    private static final String DEVICE_ID = "356938035643809";
    /**
     * Saved as the recovery address in the PIN tests; AppServer keeps the reset code it issues
     * under this address, which resetCode looks up.
     */
    private static final String EMAIL = "owner@example.com";

    private Application app;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        AppRunner.installSystemStores();
        app = RuntimeEnvironment.getApplication();
        server = new AppServer();
        // commit writes synchronously, so the URL is in place before the first job reads this key.
        prefs().edit().putString(ServerPrefs.KEY_SERVER_BASE_URL, server.baseUrl()).commit();
        // Granted so that the app may read the device id set on the next line.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clears what the test left in the app so the next test starts from a fresh state.
        AppRunner.resetApp();
    }

    @Test
    public void workerRunStartedByTheAppSyncsTheBlockerAndUploadsTheLogs() throws Exception {
        // Registered in an earlier run of the app: the token is only in the preferences.
        prefs().edit().putInt("lbsms-tok", 42).commit();
        // Uploads wait for Wi-Fi (see uploadsWaitForWifiAndRunOnceInSixHours), so the network is
        // set before the run.
        connect(ConnectivityManager.TYPE_WIFI);
        // Two consecutive action codes form one pair in the upload: the first becomes
        // action_code_src and the second action_code_dst, as asserted below.
        ActionLogger.log(app, "10701");
        ActionLogger.log(app, "10704");
        StatLogger.log(app, "1001");

        // The start queued during app start-up; the test runs its Intent by hand instead of
        // letting the service run on its own.
        Intent work = AppRunner.nextStartedService(WorkerService.class);
        assertNotNull("MmsApp starts the worker run", work);
        AppRunner.runIntentService(WorkerService.class, work);

        // The blocker's server is out of reach: both updates were sent and failed into onFailure.
        assertFalse(ShadowLog.getLogsForTag("RegexUpdateService").isEmpty());
        // With a token present, the run gets past registration and sends both updates; their
        // failure shows up only in these log tags.
        assertFalse(ShadowLog.getLogsForTag("GlobalBlacklistUpdateService").isEmpty());

        // post returns the first request recorded to this path and fails the test when there is
        // none.
        Map<String, String> actions = post("/log/sms");
        // The request's data field holds a JSON array as text; only its last element is checked,
        // so entries logged before the test's pair do not matter.
        JSONArray pairs = new JSONArray(actions.get("data"));
        JSONObject last = pairs.getJSONObject(pairs.length() - 1);
        assertEquals("10701", last.getString("action_code_src"));
        assertEquals("10704", last.getString("action_code_dst"));
        assertEquals(DEVICE_ID, last.getString("uid"));
        // The stat log goes to its own path with its own data array; the last entry carries the
        // code logged through StatLogger.
        JSONArray stats = new JSONArray(post("/log/smsstats").get("data"));
        assertEquals("1001", stats.getJSONObject(stats.length() - 1).getString("action"));
    }

    @Test
    public void wifiConnectionStartsTheWorkerRun() {
        // Drains the starts already queued, so the asserts below see only starts caused by the
        // broadcasts.
        while (AppRunner.nextStartedService(WorkerService.class) != null) {
            // The start-up run.
        }
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, networkInfo(ConnectivityManager.TYPE_WIFI, false)));
        // Lets the receiver handle the broadcast on the main looper before the check for a start.
        AppRunner.idle();
        assertNull(AppRunner.nextStartedService(WorkerService.class));

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, networkInfo(ConnectivityManager.TYPE_WIFI, true)));
        AppRunner.idle();
        // Only the connected Wi-Fi state leads to a new WorkerService start.
        assertNotNull(AppRunner.nextStartedService(WorkerService.class));
    }

    @Test
    public void uploadsWaitForWifiAndRunOnceInSixHours() throws Exception {
        ActionLogger.log(app, "10701");
        ActionLogger.log(app, "10704");
        // The same Intent is run three times: on mobile nothing is sent, on Wi-Fi the actions are
        // posted, and right after that no second post follows even with a new action logged.
        Intent work = AppRunner.nextStartedService(WorkerService.class);

        connect(ConnectivityManager.TYPE_MOBILE);
        AppRunner.runIntentService(WorkerService.class, work);
        // No request of any kind reached the server while on mobile data.
        assertEquals(0, server.posts().size());

        connect(ConnectivityManager.TYPE_WIFI);
        AppRunner.runIntentService(WorkerService.class, work);
        assertEquals(1, countPosts("/log/sms"));

        // The new action gives the run something to upload, so a count that stays at one shows the
        // time limit held back the post, not an empty log.
        ActionLogger.log(app, "10702");
        AppRunner.runIntentService(WorkerService.class, work);
        assertEquals(1, countPosts("/log/sms"));
    }

    @Test
    public void withoutATokenTheDeviceRegistersAndTheSyncIsTriedAgainNextRun() {
        connect(ConnectivityManager.TYPE_WIFI);
        Intent work = AppRunner.nextStartedService(WorkerService.class);
        // No lbsms-tok is stored, so the run tries to register first.
        AppRunner.runIntentService(WorkerService.class, work);

        // Registration failed as RegisterService handles it; without a token no update is sent.
        assertFalse(ShadowLog.getLogsForTag("RegisterService").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("RegexUpdateService").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("GlobalBlacklistUpdateService").isEmpty());
        // The blacklist update time stays 0, so nothing records a sync as done and the next run
        // tries again.
        assertEquals(0, prefs().getLong("lbt_blacklist_last_update_ts", 0));

        // Cleared so the next assert sees a RegisterService log from the second run, not the
        // first.
        ShadowLog.clear();
        AppRunner.runIntentService(WorkerService.class, work);
        assertFalse(ShadowLog.getLogsForTag("RegisterService").isEmpty());
    }

    @Test
    public void updateCheckShowsTheDialogOnlyForANewerVersion() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        server.setVersionFile(versionFile(1));
        Activity main = AppRunner.start(MainActivity.class.getName());
        assertEquals(MainActivity.class, main.getClass());
        // The key shows the check's answer was stored, so the check did run.
        assertTrue(AppRunner.waitFor(() -> prefs().contains("latest_update_app_version")));
        // The check's result reaches the screen once its task has finished.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the AsyncTask pool has no running or queued task, then idles the main looper
        // so any posted result has reached the screen before the assert.
        assertTrue(AppRunner.waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()));
        AppRunner.idle();
        // With version 1 served, MainActivity queued no start of UpdateDialogActivity.
        assertNull(nextStartedActivity(main, UpdateDialogActivity.class));

        // A day later, a newer version is out.
        updateScreenADayLater(versionFile(2));
        // The dialog shows the UpdateMsg of the served file.
        assertTrue(AppRunner.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Version 2 is out"));

        // Another day later, another app replaces this one: Yes opens that app's store page.
        Activity replaced = updateScreenADayLater(versionFile(2).replace("com.quadeno.mms", "com.quadeno.sms")
                .replace("\"ReplaceMsg\":\"\"", "\"ReplaceMsg\":\"Moved\""));
        // The served AppId now names another package and ReplaceMsg is non-empty, so Yes leads to
        // that package's market page rather than this app's.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals("market://details?id=com.quadeno.sms", shadowOf(replaced).getNextStartedActivity().getDataString());

        // With no app that opens a store page, Yes still closes the screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric reject starts that no activity resolves, so the
        // market intent cannot open here; the screen must finish anyway.
        Activity bare = updateScreenADayLater(versionFile(2).replace("com.quadeno.mms", "com.quadeno.sms")
                .replace("\"ReplaceMsg\":\"\"", "\"ReplaceMsg\":\"Moved\""));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        AppRunner.idle();
        assertTrue(bare.isFinishing());
    }

    /** Starts the app a day after its last update check, with this version file served; returns the update screen. */
    private Activity updateScreenADayLater(String versionFile) throws Exception {
        // 86400000 ms is 24 hours, so the last check looks a day old and, with RemindDays 1 in the
        // served file, the app checks again.
        prefs().edit().putLong("last_time_check_version", System.currentTimeMillis() - 86400000L).commit();
        server.setVersionFile(versionFile);
        Activity top = AppRunner.start(MainActivity.class.getName());
        // AppRunner.start may already have followed MainActivity to the update screen; otherwise
        // it is looked for among MainActivity's started activities.
        if (top instanceof UpdateDialogActivity) {
            return top;
        }
        // A one-element array lets the lambda hand back the Intent it found, since a local
        // variable captured by a lambda cannot be assigned.
        Intent[] dialog = new Intent[1];
        assertTrue(AppRunner.waitFor(() -> (dialog[0] = nextStartedActivity(top, UpdateDialogActivity.class)) != null));
        // Builds the found Intent into a running activity and follows what it starts, returning
        // the screen on top.
        return AppRunner.follow(Robolectric.buildActivity(UpdateDialogActivity.class, dialog[0]).setup());
    }

    @Test
    public void forgotPinReachesTheServerAndItsNewCodeIsThePin() throws Exception {
        // The stored password is an MD5 hex string, so the test compares hashes rather than
        // digits.
        PasswordActivity.savePassword(app, Md5Util.md5Hex("1234"));
        PrivateBoxSettingActivity.setRecoveringEmailAddress(app, EMAIL);
        ActivityController<PasswordActivity> controller = Robolectric.buildActivity(PasswordActivity.class,
                new Intent(app, PasswordActivity.class)).setup();
        PasswordActivity activity = controller.get();

        activity.findViewById(R.id.btn_forget_password).performClick();
        // Confirms the dialog that the forgot button shows; the request runs in the background,
        // hence the wait below.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // Both parts are needed: the server has issued a code, and the stored hash is no longer
        // that of 1234.
        assertTrue(AppRunner.waitFor(() -> server.resetCode(EMAIL) != null
                && !Md5Util.md5Hex("1234").equals(PasswordActivity.getPassword(app))));

        String code = server.resetCode(EMAIL);
        // The new stored hash is the MD5 of the server's code, so that code now works as the PIN.
        assertEquals(Md5Util.md5Hex(code), PasswordActivity.getPassword(app));
        enter(activity, code);
        assertTrue(activity.isFinishing());
        // Entering the right PIN finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void forgotPinOfflineOrWithTheServerDownKeepsThePin() throws Exception {
        PasswordActivity.savePassword(app, Md5Util.md5Hex("1234"));
        PrivateBoxSettingActivity.setRecoveringEmailAddress(app, EMAIL);
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class,
                new Intent(app, PasswordActivity.class)).setup().get();

        // Offline: the app says so and sends nothing.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees being offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_forget_password).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        AppRunner.idle();
        assertTrue(AppRunner.dialogShows(app.getString(R.string.network_not_available_content)));

        // Online, but the server does not answer.
        connect(ConnectivityManager.TYPE_WIFI);
        // Stopping the server makes the request fail while the network still reports Wi-Fi
        // connected.
        server.stop();
        activity.findViewById(R.id.btn_forget_password).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(AppRunner.waitFor(() -> AppRunner.dialogShows(app.getString(R.string.connect_failed))));

        // No code was issued and the hash of 1234 is unchanged, so the old PIN still opens the
        // screen.
        assertNull(server.resetCode(EMAIL));
        assertEquals(Md5Util.md5Hex("1234"), PasswordActivity.getPassword(app));
        enter(activity, "1234");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void globalListUpdateIsApplied() throws Exception {
        // onSuccess is called directly with a prepared answer, so no network is involved.
        GlobalBlacklistUpdateService service = new GlobalBlacklistUpdateService(app);
        // Entries under wl go to the trust list and under bl to the blacklist; uDt adds and rmDt
        // removes; updateId is stored as last_glpn_updated_id.
        service.onSuccess(answer("{\"updateId\":\"7\","
                + "\"wl\":{\"uDt\":[{\"phoneNumber\":\"0912000111\"}],\"rmDt\":[]},"
                + "\"bl\":{\"uDt\":[{\"phoneNumber\":\"0988777666\",\"cId\":\"Loans\",\"rpc\":\"12\"}],"
                + "\"rmDt\":[]}}"));

        assertTrue(GlobalTrustlist.contains("0912000111"));
        assertTrue(GlobalBlacklist.getInstance(app).isBlocked(app, "0988777666"));
        assertEquals(7, prefs().getInt("last_glpn_updated_id", 0));

        // A later answer removes them; an older update id never moves the stored id back.
        service.onSuccess(answer("{\"updateId\":\"5\","
                + "\"wl\":{\"uDt\":[],\"rmDt\":[{\"phoneNumber\":\"0912000111\"}]},"
                + "\"bl\":{\"uDt\":[],\"rmDt\":[{\"phoneNumber\":\"0988777666\"}]}}"));
        assertFalse(GlobalTrustlist.contains("0912000111"));
        assertFalse(GlobalBlacklist.getInstance(app).isBlocked(app, "0988777666"));
        // The removals with id 5 were applied, yet the stored id stays 7 because 5 is lower.
        assertEquals(7, prefs().getInt("last_glpn_updated_id", 0));

        // An answer that cannot be parsed whole keeps the stored id.
        service.onSuccess(answer("{\"updateId\":\"9\",\"wl\":{\"uDt\":[],\"rmDt\":[]}}"));
        // This answer lacks bl, so id 9 is not stored and 7 remains.
        assertEquals(7, prefs().getInt("last_glpn_updated_id", 0));
    }

    /**
     * The default shared preferences, where setUp put the server URL and where the keys checked by
     * these tests live.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Wraps JSON text as the UpdateInfo that onSuccess takes, with only jsonResult set.
     */
    private static UpdateInfo answer(String json) {
        UpdateInfo info = new UpdateInfo();
        info.jsonResult = json;
        return info;
    }

    /**
     * For versionCode 2 this gives VersionName 2.0 and UpdateMsg "Version 2 is out"; ReplaceMsg is
     * empty so callers can switch on a replacing app by replacing the text "ReplaceMsg":"".
     */
    private static String versionFile(int versionCode) {
        return "{\"AppId\":\"com.quadeno.mms\",\"VersionCode\":" + versionCode + ",\"VersionName\":\"" + versionCode
                + ".0\",\"RemindDays\":1,\"UpdateMsg\":\"Version " + versionCode + " is out\",\"ReplaceMsg\":\"\"}";
    }

    /**
     * The detailed and coarse states agree, both connected or both disconnected; subtype is 0 and
     * the network is marked available.
     */
    private static NetworkInfo networkInfo(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Makes a connected network of this type the one ConnectivityManager reports as active.
     */
    private void connect(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(networkInfo(type, true));
    }

    /**
     * Scans server.posts() in its order, so the first matching request wins; the error lists every
     * post to show what did arrive.
     */
    private Map<String, String> post(String path) {
        for (Map<String, String> post : server.posts()) {
            if (path.equals(post.get("path"))) {
                return post;
            }
        }
        throw new AssertionError("Nothing posted to " + path + ": " + server.posts());
    }

    private int countPosts(String path) {
        int count = 0;
        for (Map<String, String> post : server.posts()) {
            if (path.equals(post.get("path"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Pops started intents one by one until one targets cls; intents before it are consumed and
     * lost, and null means the queue ran out.
     */
    private static Intent nextStartedActivity(Activity activity, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Taps the PIN pad's digits. */
    private static void enter(Activity activity, String pin) {
        // Index equals digit, so '7' - '0' = 7 picks btn7; pin must hold only digits.
        int[] buttons = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
                R.id.btn8, R.id.btn9};
        for (char digit : pin.toCharArray()) {
            View button = activity.findViewById(buttons[digit - '0']);
            button.performClick();
        }
        // Lets the screen handle the last digit before the caller checks whether it finished.
        AppRunner.idle();
    }
}
