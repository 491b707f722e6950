/*
 * Keeps a list of backups in a Drive app-data folder through one index file, titled laban.bckup,
 * whose "backups" array describes each backup file. list resolves the index file id from the
 * field, then preferences, then a folder search that creates the file if none exists. It then
 * downloads the index and caches the sorted entries. create and delete load that cache first when
 * it is empty, change the backup files and the cache, then rewrite the whole index with
 * saveBackups. All network calls go through one DriveClient, and getInstance shares one store
 * through a static field until reset drops it.
 */
package app.backup3;

import android.content.Context;
import android.text.TextUtils;

import app.backup.BackupBundle;
import app.backup.BackupItem;
import app.backup.BackupItem.ItemComparator;
import app.backup.BackupStore;
import app.util.DeviceUtils;
import app.util.HttpUtil;
import app.util.HttpUtil.AuthException;
import app.util.HttpUtil.RequestHandler.AuthRequestHandler;
import app.util.IoUtils;
import app.util.StreamUtils;
import app.backup.client.BackupException;
import app.prefs.PrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveBackupStore implements BackupStore {
    /**
     * reset sets this to null, so the next getInstance builds a new store with a fresh DriveClient
     * and token state.
     */
    private static DriveBackupStore instance;
    /**
     * Null until list first succeeds, which is why delete and create call list before touching it.
     */
    private List<BackupItem> backups;
    private Context context;
    private DriveClient driveClient;
    /**
     * Cached here once read from preferences or found on Drive, so later calls skip the lookup.
     */
    private String metadataFileId;

    public DriveBackupStore(Context context) {
        this.context = context;
        this.driveClient = new DriveClient(context, PrefUtils.getString(context, "KEY_AUTH_INFO", null));
    }

    /**
     * Stores already handed out keep working. Only later getInstance calls get a new one, and that
     * one must look up the index id again.
     */
    public static void reset(Context context) {
        instance = null;
        DriveUrls.clearMetadataFileId(context);
    }

    /**
     * Must run before the index is downloaded. The search asks the appdata folder for children
     * titled laban.bckup and returns only their ids. The id found or created is saved to
     * preferences for later stores.
     */
    private void resolveMetadataFile() throws BackupException {
        if (TextUtils.isEmpty(this.metadataFileId)) {
            this.metadataFileId = DriveUrls.getMetadataFileId(this.context);
        }
        if (TextUtils.isEmpty(this.metadataFileId)) {
            try {
                this.driveClient.authenticate();
                HttpResponse response = HttpUtil.get(new StringBuilder(DriveUrls.baseUrl(this.context) + "/drive/v2/files/appdata/children").append("?q=title%3D'laban.bckup'").append("&fields=items(id)").toString(), new AuthRequestHandler(this.driveClient.authToken), DriveClient.timeoutMs);
                if (!(response.getStatusLine().getStatusCode() == 200)) {
                    HttpUtil.throwError(response);
                }
                // If several files share the title, the first one listed is used.
                JSONArray items = new JSONObject(HttpUtil.readBody(response)).getJSONArray("items");
                if (items.length() > 0) {
                    this.metadataFileId = items.getJSONObject(0).getString("id");
                } else {
                    // A new index holds "{}", which list reads as no backups because the "backups"
                    // key is absent.
                    this.metadataFileId = HttpUtil.readJson(this.driveClient.createFile("laban.bckup", "{}", "appdata")).getString("id");
                }
                PrefUtils.putString(this.context, "KEY_METADATA_FILE_ID", this.metadataFileId);
            } catch (IOException e) {
                throw new BackupException(e);
            } catch (JSONException e2) {
                throw new BackupException(e2);
            }
        }
    }

    /**
     * The application context is stored rather than the caller's, since the shared instance
     * outlives any one caller.
     */
    public static DriveBackupStore getInstance(Context context) {
        if (instance == null) {
            instance = new DriveBackupStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Rewrites the whole index from the cached list, in cache order. It takes the id from
     * preferences, so it relies on resolveMetadataFile having stored one earlier.
     */
    private void saveBackups() throws BackupException {
        try {
            JSONArray arr = new JSONArray();
            for (BackupItem item : this.backups) {
                arr.put(item.toJson());
            }
            JSONObject json = new JSONObject();
            json.put("backups", arr);
            this.driveClient.uploadFile(DriveUrls.getMetadataFileId(this.context), json.toString());
        } catch (JSONException e) {
            throw new BackupException(e);
        }
    }

    /**
     * checkType limits reads to entries of this store's type. The backup file is downloaded in
     * full and parsed as a BackupBundle.
     */
    @Override
    public BackupBundle read(BackupItem backupItem) throws BackupException {
        BackupException.checkContext(this.context);
        BackupException.checkType(backupItem, BackupEntry.class);
        BackupEntry backup = (BackupEntry) backupItem;
        try {
            InputStream responseStream = this.driveClient.downloadFile(backup.fileId);
            BackupBundle bundle = BackupBundle.fromJson(new JSONObject(StreamUtils.readStreamToString(responseStream)));
            IoUtils.closeQuietly(responseStream);
            return bundle;
        } catch (JSONException e) {
            throw new BackupException(e);
        } catch (IOException e2) {
            throw new BackupException(e2);
        }
    }

    /**
     * If a held token is refused, the retry calls list again with authenticated false. heldToken
     * is then false on that call, so a second auth failure is thrown instead of retried, and at
     * most one retry happens.
     */
    @Override
    public List<BackupItem> list() throws BackupException {
        BackupException.checkContext(this.context);
        // A refused token is worth one retry only when it was held from an earlier call
        boolean heldToken = this.driveClient.authenticated;
        try {
            resolveMetadataFile();
            // The list is replaced only once the whole index is read, so a failure below keeps it
            // as it was.
            List<BackupItem> loaded = new ArrayList<>();
            InputStream metaStream = this.driveClient.downloadFile(this.metadataFileId);
            String metadataJson = StreamUtils.readStreamToString(metaStream);
            JSONObject metaJson = new JSONObject(metadataJson);
            if (metaJson.has("backups")) {
                JSONArray arr = metaJson.getJSONArray("backups");
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    BackupEntry backup = BackupEntry.fromJson(arr.getJSONObject(i));
                    backup.store = this;
                    loaded.add(backup);
                }
                // Sorted with ItemComparator, and this order is what saveBackups later writes back
                // to the index.
                Collections.sort(loaded, new ItemComparator());
            }
            IoUtils.closeQuietly(metaStream);
            this.backups = loaded;
            return this.backups;
        } catch (BackupException e) {
            // Forget the refused token and the stored metadata file id and look it up again
            if (e.getOriginalCause() instanceof AuthException && heldToken) {
                DriveUrls.clearMetadataFileId(this.context);
                this.metadataFileId = null;
                this.driveClient.authenticated = false;
                return list();
            }
            throw e;
        } catch (JSONException e2) {
            throw new BackupException(e2);
        } catch (IOException e3) {
            throw new BackupException(e3);
        }
    }

    /**
     * A failure to delete a Drive file is only printed. The entry is still removed from the cache
     * and the index. Entries are matched by fileId, and only the first match is removed. The index
     * is rewritten once, after all items.
     */
    @Override
    public void delete(BackupItem... backupItems) throws BackupException {
        BackupException.checkContext(this.context);
        // Loads the full cache so that the saved index keeps entries other than the ones being
        // deleted.
        if (this.backups == null) {
            list();
        }
        for (BackupItem backupItem : backupItems) {
            BackupException.checkType(backupItem, BackupEntry.class);
            BackupEntry backup = (BackupEntry) backupItem;
            try {
                this.driveClient.deleteFile(backup.fileId);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            for (int i = 0; i < this.backups.size(); i++) {
                if (((BackupEntry) this.backups.get(i)).fileId.equals(backup.fileId)) {
                    this.backups.remove(i);
                    break;
                }
            }
        }
        saveBackups();
    }

    /**
     * Uploads the bundle as a new app-data file and builds the entry from the metadata Drive
     * returns. It then sets the device name and counts from the bundle.
     */
    @Override
    public BackupEntry create(BackupBundle bundle) throws BackupException {
        BackupException.checkContext(this.context);
        try {
            JSONObject json = bundle.toJson();
            // A call at 1700000000000 ms names the file backup_1700000000000.bckup.
            HttpResponse response = this.driveClient.createFile("backup_" + System.currentTimeMillis() + ".bckup", json.toString(), "appdata");
            BackupEntry backup = new BackupEntry(HttpUtil.readJson(response));
            backup.store = this;
            backup.setName(DeviceUtils.getDeviceName());
            backup.updateCounts(bundle);
            if (this.backups == null) {
                list();
            }
            // Appended unsorted at the end, so the saved index lists it last until the next list
            // sorts the cache.
            this.backups.add(backup);
            saveBackups();
            return backup;
        } catch (JSONException e2) {
            throw new BackupException(e2);
        }
    }
}
