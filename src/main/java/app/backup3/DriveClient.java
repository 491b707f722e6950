/*
 * Sends authenticated requests to the Drive v2 REST API for one account, to download, delete,
 * create and overwrite files. Each request first calls authenticate, which fetches an OAuth token
 * for the drive.appdata scope through GoogleAuthUtil and reuses it until timeoutMs has passed.
 * DriveBackupStore reads and clears the authenticated flag to force a new token. A download takes
 * two requests, first the file metadata for its downloadUrl and then that address. Failing
 * statuses go to HttpUtil.throwError, and IO and JSON errors are wrapped in BackupException.
 */
package app.backup3;

import android.content.Context;

import app.util.HttpUtil;
import app.util.HttpUtil.RequestHandler.AuthRequestHandler;
import com.google.android.gms.auth.GoogleAuthUtil;
import app.backup.client.BackupException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DriveClient {
    /**
     * 600000 ms is ten minutes. The same value serves as the timeout for the GET and DELETE
     * requests and as the token lifetime in authenticate.
     */
    public static int timeoutMs = 600000;
    String authToken;
    /**
     * With -1 the first age check always finds an expired token, and authenticated being false
     * already forces a fetch.
     */
    private long authTime = -1;
    /**
     * Package-visible so DriveBackupStore can clear it after a refused token, making the next call
     * fetch a new one.
     */
    boolean authenticated = false;
    final Context context;
    final String accountName;

    DriveClient(Context context, String authInfo) {
        this.context = context;
        this.authenticated = false;
        // The one-argument decode uses the platform default charset.
        this.accountName = URLDecoder.decode(authInfo);
    }

    /**
     * Both 200 and 204 count as success.
     */
    void deleteFile(String fileId) throws BackupException {
        try {
            authenticate();
            HttpResponse response = HttpUtil.delete(DriveUrls.fileUrl(this.context, fileId), new AuthRequestHandler(this.authToken), timeoutMs);
            if (!(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT)) {
                HttpUtil.throwError(response);
            }
        } catch (IOException e) {
            throw new BackupException(e);
        }
    }

    /**
     * Returns the open response body, which the caller must close, as DriveBackupStore does with
     * IoUtils.closeQuietly.
     */
    InputStream downloadFile(String fileId) throws BackupException {
        try {
            HttpResponse response;
            authenticate();
            response = HttpUtil.get(getDownloadUrl(fileId), new AuthRequestHandler(this.authToken), timeoutMs);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                HttpUtil.throwError(response);
                return null;
            }
            return response.getEntity().getContent();
        } catch (IOException e) {
            throw new BackupException(e);
        }
    }

    /**
     * Requests only the downloadUrl and exportLinks fields but reads only downloadUrl. If it is
     * absent, getString throws JSONException, which is wrapped in BackupException.
     */
    String getDownloadUrl(String fileId) throws BackupException {
        try {
            HttpResponse response;
            String url;
            authenticate();
            response = HttpUtil.get(DriveUrls.fileUrl(this.context, fileId) + "?fields=downloadUrl%2CexportLinks", new AuthRequestHandler(this.authToken), timeoutMs);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                HttpUtil.throwError(response);
                return null;
            }
            url = new JSONObject(HttpUtil.readBody(response)).getString("downloadUrl");
            return url;
        } catch (IOException e) {
            throw new BackupException(e);
        } catch (JSONException e2) {
            throw new BackupException(e2);
        }
    }

    // Fetches a new token when none is held or the last one is older than timeoutMs
    void authenticate() throws IOException {
        // A token obtained at time t and checked at t + 600001 ms is refetched. At exactly t +
        // 600000 it is kept, because the comparison is strict.
        if (System.currentTimeMillis() - this.authTime > ((long) timeoutMs)) {
            this.authenticated = false;
        }
        if (!this.authenticated) {
            try {
                this.authToken = GoogleAuthUtil.getToken(this.context, this.accountName, "oauth2:https://www.googleapis.com/auth/drive.appdata", null);
                this.authenticated = true;
                this.authTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                this.authenticated = false;
                throw new IOException("Authentication failed: " + e.getMessage());
            }
        }
    }

    /**
     * Replaces the content of an existing file with a PUT to its upload URL. The metadata part is
     * an empty JSON object, so the title and parents are sent unchanged.
     */
    void uploadFile(String fileId, String content) throws BackupException {
        try {
            authenticate();
            MultipartEntity multipartEntity = new MultipartEntity();
            multipartEntity.addPart("File-info", new StringBody(new JSONObject().toString(), "application/json", Charset.forName("UTF-8")));
            multipartEntity.addPart("File-content", new StringBody(content, Charset.forName("UTF-8")));
            HttpPut httpPut = new HttpPut(DriveUrls.uploadUrl(this.context, fileId));
            httpPut.setEntity(multipartEntity);
            new AuthRequestHandler(this.authToken).apply(httpPut);
            HttpResponse response = HttpUtil.execute(httpPut, -1);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                HttpUtil.throwError(response);
            }
        } catch (IOException e2) {
            throw new BackupException(e2);
        }
    }

    /**
     * Creates a text/plain file with the given title under a single parent id, which the store
     * always passes as appdata. It returns the response unread, so the caller can take the new
     * file's metadata JSON from its body.
     */
    HttpResponse createFile(String title, String content, String parentId) throws BackupException {
        JSONObject metadata;
        try {
            authenticate();
            metadata = new JSONObject();
            metadata.accumulate("title", title);
            metadata.accumulate("mimeType", "text/plain");
            JSONArray parents = new JSONArray();
            JSONObject parent = new JSONObject();
            parent.accumulate("id", parentId);
            parents.put(parent);
            metadata.accumulate("parents", parents);
            MultipartEntity multipartEntity = new MultipartEntity();
            multipartEntity.addPart("File-info", new StringBody(metadata.toString(), "application/json", Charset.forName("UTF-8")));
            multipartEntity.addPart("File-content", new StringBody(content, Charset.forName("UTF-8")));
            HttpPost httpPost = new HttpPost(DriveUrls.baseUrl(this.context) + "/upload/drive/v2/files?uploadType=multipart");
            httpPost.setEntity(multipartEntity);
            new AuthRequestHandler(this.authToken).apply(httpPost);
            HttpResponse response = HttpUtil.execute(httpPost, -1);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                HttpUtil.throwError(response);
            }
            return response;
        } catch (IOException e) {
            throw new BackupException(e);
        } catch (JSONException e2) {
            throw new BackupException(e2);
        }
    }
}
