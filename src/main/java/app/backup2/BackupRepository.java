/*
 * Keeps backups as separate files in a Dropbox account, plus one index file that lists them as
 * {"backups":[...]}. list() makes sure the index exists, reads it into the cached entries list and
 * sorts it. create() uploads a new bundle file and delete() removes files, and both then rewrite
 * the whole index from that cache through persistIndex. Because create and delete change the
 * cache, they first call list() if it has never been loaded, so the rewritten index keeps the
 * existing records. One instance per process shares the client session and the cache.
 */
package app.backup2;

import android.content.Context;

import app.backup.BackupBundle;
import app.backup.BackupItem;
import app.backup.BackupStore;
import app.backup.client.BackupException;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AppKeyPair;

import app.prefs.PrefUtils;

import app.util.DeviceUtils;
import app.util.IoUtils;
import app.util.StreamUtils;

import com.dropbox.client2.android.AndroidAuthSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupRepository implements BackupStore
{
  /**
   * Process-wide instance; resetInstance clears it so the next getInstance builds a new session.
   */
  private static BackupRepository instance;

  private DropboxAPI<AndroidAuthSession> client;
  private Context context;
  /**
   * Cached index records: null until list() has run, then replaced by every list() call and edited
   * in place by create and delete.
   */
  private List<BackupItem> entries;


  private BackupRepository(Context context)
  {
    AndroidAuthSession session = new AndroidAuthSession(
            new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET"));

    // The token is read from preferences only here, so a token saved later takes effect only after
    // resetInstance.
    String token = PrefUtils.getString(context, "KEY_AUTH_INFO", null);

    session.setOAuth2AccessToken(token);

    this.context = context;
    client = new DropboxAPI<>(session);
  }


  // Creates an empty index file when it is missing or deleted
  private DropboxAPI.Entry fetchBackupFile()
  {
    try
    {
      DropboxAPI.Entry meta = client.metadata("/laban_sms.bckup", -1, null, false, null);

      // A deleted file still returns metadata, so it is turned into an exception whose message the
      // catch block matches, which sends it down the same path as a 404.
      if (meta.deleted)
      {
        throw new RuntimeException("File is deleted");
      }
    }
    catch (Throwable thr)
    {
      // A missing or deleted index leads to uploading an empty JSON object as the index. Other
      // lookup failures return null. If that upload fails too, the error is logged and null is
      // returned.
      boolean missing = thr instanceof DropboxServerException
              && ((DropboxServerException) thr).error == DropboxServerException._404_NOT_FOUND;
      if (!missing && !"File is deleted".equals(thr.getMessage()))
      {
        return null;
      }
      DropboxAPI.Entry entry;
      ByteArrayInputStream in = new ByteArrayInputStream("{}".getBytes());

      try
      {
        // 2 is the byte length of "{}".
        entry = client.putFileOverwrite("/laban_sms.bckup", in, 2, null);
      }
      catch (Throwable thr2)
      {
        thr2.printStackTrace();
        entry = null;
      }

      return entry;
    }

    return null;
  }

  public static void resetInstance()
  {
    instance = null;
  }


  public static BackupRepository getInstance(Context context)
  {
    if (instance == null)
    {
      // Holding the application context keeps the long-lived singleton from retaining an Activity.
      instance = new BackupRepository(context.getApplicationContext());
    }

    return instance;
  }


  @Override
  public BackupBundle read(BackupItem info)
          throws BackupException
  {
    BackupException.checkContext(context);
    // Confirms that the item is a BackupEntry before the cast below.
    BackupException.checkType(info, BackupEntry.class);

    BackupEntry entry = (BackupEntry) info;
    DropboxAPI.DropboxInputStream stream = null;

    try
    {
      stream = client.getFileStream(entry.path, null);

      // The whole file is read into memory and parsed as one JSON object before the bundle is
      // built from it.
      String data = StreamUtils.readStreamToString(stream);

      JSONObject json = new JSONObject(data);

      return BackupBundle.fromJson(json);
    }
    catch (JSONException thr)
    {
      throw new BackupException(thr);
    }
    catch (DropboxException thr)
    {
      throw new BackupException(thr);
    }
    catch (IOException thr)
    {
      throw new BackupException(thr);
    }
    finally
    {
      // Runs on success and on every exception path, so the download stream is released either
      // way.
      IoUtils.closeQuietly(stream);
    }
  }


  @Override
  public BackupItem create(BackupBundle bundle)
          throws BackupException
  {
    BackupException.checkContext(context);

    try
    {
      JSONObject json = bundle.toJson();

      // Each backup gets a name from the current time in milliseconds; for example, 1234 gives
      // /backup_1234.bckup.
      String path = "/backup_" + System.currentTimeMillis() + ".bckup";
      // The upload length is the UTF-8 byte count, not the character count; the two differ once
      // the JSON holds non-ASCII text.
      byte[] largep = json.toString().getBytes("UTF-8");
      InputStream in = new ByteArrayInputStream(largep);

      DropboxAPI.Entry entry = client.putFileOverwrite(path, in, largep.length, null);

      IoUtils.closeQuietly(in);

      // Size and time come from the server's metadata for the uploaded file, while the device name
      // and message counts are filled in locally.
      BackupEntry backupEntry = new BackupEntry(entry);
      backupEntry.owner = this;
      backupEntry.setName(DeviceUtils.getDeviceName());
      backupEntry.updateCounts(bundle);

      // Loads the existing index first, so persistIndex writes it back together with the new
      // record instead of writing only this one.
      if (entries == null)
      {
        list();
      }

      // Appended after the sorted records; the list is sorted again only on the next list().
      entries.add(backupEntry);

      persistIndex();

      return backupEntry;
    }
    catch (JSONException thr)
    {
      throw new BackupException(thr);
    }
    catch (DropboxException thr)
    {
      throw new BackupException(thr);
    }
    catch (IOException thr)
    {
      throw new BackupException(thr);
    }
  }


  @Override
  public List<BackupItem> list()
          throws BackupException
  {
    BackupException.checkContext(context);

    DropboxAPI.DropboxInputStream stream = null;

    try
    {
      // Called for its side effect of creating an empty index when none exists; its return value
      // is not used.
      fetchBackupFile();
      List<BackupItem> loaded = new ArrayList<>();

      stream = client.getFileStream(
              "/laban_sms.bckup", null);

      String data = StreamUtils.readStreamToString(stream);
      JSONObject json = new JSONObject(data);

      // An index without a "backups" key, such as a freshly created "{}", yields an empty list.
      if (json.has("backups"))
      {
        JSONArray array = json.getJSONArray("backups");
        int length = array.length();

        for (int i = 0; i < length; i++)
        {
          BackupEntry item = BackupEntry.fromJson(array.getJSONObject(i));
          item.owner = this;
          loaded.add(item);
        }

        Collections.sort(loaded, new BackupItem.ItemComparator());
      }

      entries = loaded;
      return entries;
    }
    catch (DropboxException thr)
    {
      throw new BackupException(thr);
    }
    catch (IOException thr)
    {
      throw new BackupException(thr);
    }
    catch (JSONException thr)
    {
      throw new BackupException(thr);
    }
    finally
    {
      IoUtils.closeQuietly(stream);
    }
  }

  @Override
  public void delete(BackupItem... args)
          throws BackupException
  {
    BackupException.checkContext(context);

    // As in create, the index must be loaded before records are removed from it and written back.
    if (entries == null)
    {
      list();
    }

    for (BackupItem item : args)
    {
      BackupException.checkType(item, BackupEntry.class);

      BackupEntry entry = (BackupEntry) item;

      // A failed remote delete is only printed, and the record is still dropped from the index.
      try {
        client.delete(entry.path);
      } catch (Throwable error) {
        error.printStackTrace();
      }

      // Matches by path and removes only the first match; an item that is not in the cache removes
      // nothing.
      for (int i = 0; i < entries.size(); i++)
      {
        if (((BackupEntry) entries.get(i)).path.equals(entry.path))
        {
          entries.remove(i);
          break;
        }
      }
    }

    // Written once, after all items are handled, even when args is empty.
    persistIndex();
  }


  /**
   * Overwrites the index with every cached record. Callers make sure entries is loaded first,
   * because the loop needs a non-null list.
   */
  private void persistIndex()
          throws BackupException
  {
    try
    {
      JSONArray array = new JSONArray();

      for (BackupItem item : entries)
      {
        array.put(item.toJson());
      }

      JSONObject data = new JSONObject();
      data.put("backups", array);

      byte[] contents = data.toString().getBytes("UTF-8");
      InputStream in = new ByteArrayInputStream(contents);

      client.putFileOverwrite("/laban_sms.bckup", in, contents.length, null);

      IoUtils.closeQuietly(in);
    }
    catch (UnsupportedEncodingException thr)
    {
      throw new BackupException(thr);
    }
    catch (JSONException thr)
    {
      throw new BackupException(thr);
    }
    catch (DropboxException thr)
    {
      throw new BackupException(thr);
    }
  }
}
