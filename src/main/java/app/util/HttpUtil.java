package app.util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * HTTP calls over Apache HttpClient 4.5: GET, DELETE and form POST with a per-request timeout,
 * response reading, and the error for a failed status.
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    /** Thrown for a 401 answer: the token sent was refused. */
    public static class AuthException extends IOException {
        public AuthException(String message) {
            super(message);
        }
    }

    /** Prepares a request before it is sent, e.g. adds headers. */
    public interface RequestHandler {
        void apply(HttpRequestBase request);

        /** Sends an OAuth 2 bearer token in the Authorization header. */
        class AuthRequestHandler implements RequestHandler {
            private final String token;

            public AuthRequestHandler(String token) {
                this.token = token;
            }

            @Override
            public void apply(HttpRequestBase request) {
                request.setHeader("Authorization", "Bearer " + token);
            }
        }
    }

    /**
     * Sends the request on a client of its own, as the blocker's services do; a timeout of -1
     * leaves the client's default for connecting and reading.
     */
    public static HttpResponse execute(HttpRequestBase request, int timeoutMs) throws IOException {
        HttpParams params = new BasicHttpParams();
        if (timeoutMs >= 0) {
            HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
            HttpConnectionParams.setSoTimeout(params, timeoutMs);
        }
        DefaultHttpClient client = new DefaultHttpClient(params);
        try {
            HttpResponse response = client.execute(request);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    public static HttpResponse get(String url, RequestHandler handler, int timeoutMs) throws IOException {
        HttpGet request = new HttpGet(url);
        if (handler != null) {
            handler.apply(request);
        }
        return execute(request, timeoutMs);
    }

    public static HttpResponse delete(String url, RequestHandler handler, int timeoutMs) throws IOException {
        HttpDelete request = new HttpDelete(url);
        if (handler != null) {
            handler.apply(request);
        }
        return execute(request, timeoutMs);
    }

    /**
     * Posts the parameters as a UTF-8 form; returns only for a 200 answer and throws otherwise.
     */
    public static HttpResponse post(String url, List<? extends NameValuePair> params, RequestHandler handler,
            int timeoutMs) throws IOException {
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        if (handler != null) {
            handler.apply(request);
        }
        HttpResponse response = execute(request, timeoutMs);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throwError(response);
        }
        return response;
    }

    /** The response body as text (UTF-8 unless the response names its charset). */
    public static String readBody(HttpResponse response) throws IOException {
        if (response.getEntity() == null) {
            return "";
        }
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    /** The response body as a JSON object; a body that cannot be read fails as bad JSON. */
    public static JSONObject readJson(HttpResponse response) throws JSONException {
        try {
            return new JSONObject(readBody(response));
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Throws for an error answer: AuthException for 401, otherwise an IOException with the status
     * line and body.
     */
    public static void throwError(HttpResponse response) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        String body;
        try {
            body = readBody(response);
        } catch (IOException e) {
            body = "";
        }
        String message = response.getStatusLine() + " " + body;
        if (status == HttpStatus.SC_UNAUTHORIZED) {
            throw new AuthException(message);
        }
        throw new IOException(message);
    }
}
