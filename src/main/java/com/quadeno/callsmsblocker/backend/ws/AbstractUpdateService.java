/*
 * Runs one HTTP POST update cycle for a subclass. update asks prepareInfo for a URL and form
 * parameters, posts them with a request for JSON, and on status 200 stores the whole body in
 * jsonResult and hands that same object to onSuccess. A null from prepareInfo skips the request
 * entirely. Exceptions from encoding, executing, reading or onSuccess go to onFailure, which logs
 * by default, and any response body is released in the finally block. Timeouts fall back to
 * ten-second defaults until they are set to a positive value.
 */
package com.quadeno.callsmsblocker.backend.ws;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AbstractUpdateService<T extends UpdateInfo> {
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    public static final int DEFAULT_SOCKET_TIMEOUT = 10000;

    /**
     * Zero or a negative value means the matching DEFAULT constant is used instead; see the
     * getters below.
     */
    protected int socketTimeOut = 0;
    protected int connectionTimeOut = 0;
    /**
     * One client per service instance, reused by every call to update on that instance.
     */
    protected HttpClient httpClient = new DefaultHttpClient();

    public int getConnectionTimeOut() {
        return connectionTimeOut > 0 ? connectionTimeOut : DEFAULT_CONNECTION_TIMEOUT;
    }

    public int getSocketTimeOut() {
        return socketTimeOut > 0 ? socketTimeOut : DEFAULT_SOCKET_TIMEOUT;
    }

    /**
     * Called only after a 200 response, with jsonResult already holding the body; anything it
     * throws is caught in update and passed to onFailure.
     */
    public abstract void onSuccess(T resultInfo);
    /**
     * Returning null makes update return at once without sending anything.
     */
    public abstract T prepareInfo();

    public void onFailure(final Exception e) {
        Log.e(this.getClass().getSimpleName(), e.toString());
    }

    public void setConnectionTimeOut(int connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    public void setSocketTimeOut(int socketTimeOut) {
        this.socketTimeOut = socketTimeOut;
    }

    public void update() {
        T info = prepareInfo();

        if (info == null) {
            return;
        }

        HttpParams httpParameters = new BasicHttpParams();

        HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeOut());
        HttpConnectionParams.setConnectionTimeout(httpParameters, getConnectionTimeOut());

        HttpPost post = new HttpPost(info.url);
        post.setParams(httpParameters);

        post.setHeader("Accept", "application/json");

        HttpResponse response = null;
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(info.params);
            post.setEntity(entity);

            response = httpClient.execute(post);

            // Any other status ends the call quietly: neither onSuccess nor onFailure runs.
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream is = response.getEntity().getContent();
                ByteArrayOutputStream result = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];
                int len = is.read(buf);

                // read returns -1 at end of stream. The whole body is decoded once at the end
                // with the platform default charset.
                while (len > 0) {
                    result.write(buf, 0, len);
                    len = is.read(buf);
                }

                info.jsonResult = result.toString();
                onSuccess(info);
            }
        } catch (Exception e) {
            onFailure(e);
        } finally {
            // Consuming the entity releases the client's connection; an IOException here is
            // ignored so it cannot replace the outcome already reported.
            if (response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
