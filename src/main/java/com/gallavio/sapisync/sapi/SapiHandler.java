package com.gallavio.sapisync.sapi;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.HttpErrorException;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.ServerUrlProvider;
import com.gallavio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The HTTP client of the SAPI calls. A call "name"/"action" goes to
 * {@code <scheme>://<host>:<port>/sapi/<name>?action=<action>&<params>} of the server the
 * ServerUrlProvider names, with the session cookie (JSESSIONID) of the last login. A call made
 * with no session, or refused with 401, logs in once with the provider's basic credentials and is
 * sent again. HTTP errors become IOExceptions: 401 NotAuthorizedCallException, 402
 * PaymentRequiredException, 404/501 NotSupportedCallException, any other HttpErrorException.
 */
public class SapiHandler {

    private static final String TAG_LOG = SapiHandler.class.getSimpleName();

    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 100000;
    private static final int BUFFER_SIZE = 4096;

    /** Session of the last login, shared by all the handlers of the process. */
    private static String sessionId;
    /** Validation key of the last login (also kept in the SapiStore). */
    private static String validationKey;

    private final ServerUrlProvider serverUrlProvider;
    private final CredentialsProvider credentialsProvider;

    private SapiQueryListener listener;
    private volatile HttpURLConnection currentConnection;
    private volatile boolean cancelled;

    /**
     * Receives the progress of the body sent by a query.
     */
    public interface SapiQueryListener {
        void queryStarted(long totalSize);
        void queryProgress(long size);
        void queryEnded();
    }

    /**
     * @param serverUrlProvider gives the server URL (its scheme, host and port are used)
     * @param credentialsProvider the credentials used to log in, or null for calls that need none
     */
    public SapiHandler(ServerUrlProvider serverUrlProvider, CredentialsProvider credentialsProvider) {
        this.serverUrlProvider = serverUrlProvider;
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * Sets the listener told of the progress of the bodies sent, or null.
     */
    public void setSapiRequestListener(SapiQueryListener listener) {
        this.listener = listener;
    }

    /**
     * Sends a call with an optional JSON body and returns the JSON reply (an empty object for an
     * empty reply).
     *
     * @param name the SAPI name, e.g. "label" or "media/picture"
     * @param action the action, e.g. "get"; null sends none
     * @param params "key=value" parameters, or null
     * @param headers additional request headers, or null
     * @param request the JSON body, or null
     * @param requestMethod "GET" or "POST"
     */
    public JSONObject query(String name, String action, Vector<String> params, Hashtable<String, String> headers,
                            JSONObject request, String requestMethod) throws IOException, JSONException {
        byte[] body = request != null ? request.toString().getBytes("UTF-8") : null;
        byte[] reply = call(name, action, params, headers, body, body != null ? "application/json" : null,
                requestMethod);
        return toJSON(reply);
    }

    /**
     * Sends a call with no body and returns the raw reply.
     */
    public byte[] query(String name, String action, String requestMethod) throws IOException, JSONException {
        return query(name, action, null, requestMethod);
    }

    /**
     * Sends a call with parameters and no body and returns the raw reply.
     */
    public byte[] query(String name, String action, Vector<String> params, String requestMethod)
            throws IOException, JSONException {
        return call(name, action, params, null, null, null, requestMethod);
    }

    /**
     * Sends a file as the part {@code fieldName} of a multipart form and returns the JSON reply.
     */
    public JSONObject queryUploadPictureProfile(String name, String action, File file, String fieldName,
                                                String contentType, String requestMethod)
            throws IOException, JSONException {
        String boundary = "----sapi" + System.currentTimeMillis();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        StringBuilder head = new StringBuilder();
        head.append("--").append(boundary).append("\r\n");
        head.append("Content-Disposition: form-data; name=\"").append(fieldName)
            .append("\"; filename=\"").append(file.getName()).append("\"\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n\r\n");
        form.write(head.toString().getBytes("UTF-8"));
        InputStream in = new FileInputStream(file);
        try {
            copy(in, form, -1);
        } finally {
            in.close();
        }
        form.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        byte[] reply = call(name, action, null, null, form.toByteArray(),
                "multipart/form-data; boundary=" + boundary, requestMethod);
        return toJSON(reply);
    }

    /**
     * Sends a body read from a stream (e.g. the content of an item) and returns the JSON reply.
     *
     * @param size the number of bytes to send
     */
    public JSONObject queryUpload(String name, String action, Vector<String> params, Hashtable<String, String> headers,
                                  InputStream content, long size, String contentType)
            throws IOException, JSONException {
        if (sessionId == null && credentialsProvider != null && credentialsProvider.isBasicCredentials()) {
            loginQuietly();
        }
        return toJSON(send(name, action, params, headers, content, size, contentType, "POST", true));
    }

    /**
     * Logs in with the provider's basic credentials and keeps the session it opens.
     *
     * @return the login reply
     */
    public JSONObject login() throws IOException, JSONException {
        if (credentialsProvider == null || credentialsProvider.getBasicCredentials() == null) {
            throw new NotAuthorizedCallException(401, "No credentials to log in");
        }
        BasicCredentials credentials = credentialsProvider.getBasicCredentials();
        String form = "login=" + encode(credentials.getUsername()) + "&password=" + encode(credentials.getPassword());
        return openSession("login", null, form.getBytes("UTF-8"), "application/x-www-form-urlencoded");
    }

    /**
     * Logs in through the call {@code name} with the given parameters (e.g. an OAuth2 key on
     * "login/oauth") and keeps the session it opens.
     *
     * @return the login reply
     */
    public JSONObject login(String name, Vector<String> params) throws IOException, JSONException {
        return openSession(name, params, null, null);
    }

    /**
     * Closes the session on the server and forgets it.
     */
    public void logout() throws IOException {
        try {
            if (sessionId != null) {
                send("login", "logout", null, null, null, 0, null, "POST", true);
            }
        } finally {
            clearSession();
        }
    }

    /**
     * The session id of the last login, or null.
     */
    public static String getSessionId() {
        return sessionId;
    }

    /**
     * The validation key of the last login, or null.
     */
    public static String getValidationKey() {
        if (validationKey == null) {
            try {
                validationKey = SapiStore.getInstance().getValidationKey();
            } catch (Throwable t) {
                Log.error(TAG_LOG, "Cannot read the validation key", t);
            }
        }
        return validationKey;
    }

    /**
     * Stops the call in progress, if any; it ends with an IOException.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection connection = currentConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    // ------------------------------------------------------------------------------ internals

    private JSONObject openSession(String name, Vector<String> params, byte[] body, String contentType)
            throws IOException, JSONException {
        clearSession();
        JSONObject reply = toJSON(call(name, "login", params, null, body, contentType, "POST", false));
        JSONObject data = reply.optJSONObject("data");
        if (data != null) {
            String jsessionid = data.optString("jsessionid", null);
            if (jsessionid != null) {
                sessionId = jsessionid;
            }
            String key = data.optString("validationkey", null);
            if (key != null) {
                validationKey = key;
                try {
                    SapiStore.getInstance().updateValidationKey(key);
                } catch (Throwable t) {
                    Log.error(TAG_LOG, "Cannot store the validation key", t);
                }
            }
        }
        return reply;
    }

    private static void clearSession() {
        sessionId = null;
        validationKey = null;
    }

    private byte[] call(String name, String action, Vector<String> params, Hashtable<String, String> headers,
                        byte[] body, String contentType, String requestMethod) throws IOException {
        return call(name, action, params, headers, body, contentType, requestMethod, true);
    }

    private byte[] call(String name, String action, Vector<String> params, Hashtable<String, String> headers,
                        byte[] body, String contentType, String requestMethod, boolean authenticate)
            throws IOException {
        boolean canLogin = authenticate && credentialsProvider != null && credentialsProvider.isBasicCredentials();
        if (canLogin && sessionId == null) {
            loginQuietly();
        }
        try {
            return sendBytes(name, action, params, headers, body, contentType, requestMethod, authenticate);
        } catch (NotAuthorizedCallException e) {
            if (!canLogin) {
                throw e;
            }
            Log.info(TAG_LOG, "Session refused, logging in again");
            loginQuietly();
            return sendBytes(name, action, params, headers, body, contentType, requestMethod, authenticate);
        }
    }

    private void loginQuietly() throws IOException {
        try {
            login();
        } catch (JSONException e) {
            throw new IOException("Invalid login reply", e);
        }
    }

    private byte[] sendBytes(String name, String action, Vector<String> params, Hashtable<String, String> headers,
                             byte[] body, String contentType, String requestMethod, boolean withSession)
            throws IOException {
        InputStream in = body != null ? new java.io.ByteArrayInputStream(body) : null;
        return send(name, action, params, headers, in, body != null ? body.length : 0, contentType,
                requestMethod, withSession);
    }

    private byte[] send(String name, String action, Vector<String> params, Hashtable<String, String> headers,
                        InputStream body, long size, String contentType, String requestMethod, boolean withSession)
            throws IOException {
        if (cancelled) {
            throw new QueryCancelledException("Query cancelled");
        }
        String url = composeUrl(name, action, params);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, requestMethod + " " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        currentConnection = connection;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(requestMethod != null ? requestMethod : "GET");
            connection.setRequestProperty("Accept", "application/json");
            if (withSession && sessionId != null) {
                connection.setRequestProperty("Cookie", SESSION_COOKIE + "=" + sessionId);
            }
            if (headers != null) {
                for (Enumeration<String> keys = headers.keys(); keys.hasMoreElements(); ) {
                    String key = keys.nextElement();
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(size);
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                SapiQueryListener l = listener;
                if (l != null) {
                    l.queryStarted(size);
                }
                OutputStream out = connection.getOutputStream();
                try {
                    copy(body, out, size);
                } finally {
                    out.close();
                }
                if (l != null) {
                    l.queryEnded();
                }
            }
            int status = connection.getResponseCode();
            readSessionCookie(connection);
            if (status >= 400) {
                throw toHttpError(status, readFully(connection.getErrorStream()));
            }
            if (status >= 300) {
                throw new HttpErrorException(status, "HTTP " + status);
            }
            return readFully(connection.getInputStream());
        } catch (IOException e) {
            if (cancelled) {
                throw new QueryCancelledException("Query cancelled");
            }
            throw e;
        } finally {
            currentConnection = null;
            connection.disconnect();
        }
    }

    private String composeUrl(String name, String action, Vector<String> params) throws IOException {
        String serverUrl = serverUrlProvider != null ? serverUrlProvider.getSyncUrl() : null;
        if (serverUrl == null) {
            throw new IOException("No server url");
        }
        URI uri = URI.create(serverUrl);
        StringBuilder url = new StringBuilder();
        url.append(uri.getScheme()).append("://").append(uri.getRawAuthority()).append("/sapi/").append(name);
        char separator = '?';
        if (action != null) {
            url.append(separator).append("action=").append(encode(action));
            separator = '&';
        }
        if (params != null) {
            for (String param : params) {
                int eq = param.indexOf('=');
                url.append(separator);
                if (eq < 0) {
                    url.append(encode(param));
                } else {
                    url.append(encode(param.substring(0, eq))).append('=').append(encode(param.substring(eq + 1)));
                }
                separator = '&';
            }
        }
        return url.toString();
    }

    private static void readSessionCookie(HttpURLConnection connection) {
        Map<String, List<String>> fields = connection.getHeaderFields();
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            if (field.getKey() == null || !"Set-Cookie".equalsIgnoreCase(field.getKey())) {
                continue;
            }
            for (String cookie : field.getValue()) {
                String pair = cookie.split(";", 2)[0].trim();
                if (pair.startsWith(SESSION_COOKIE + "=")) {
                    sessionId = pair.substring(SESSION_COOKIE.length() + 1);
                }
            }
        }
    }

    private static HttpErrorException toHttpError(int status, byte[] reply) {
        String message = "HTTP " + status;
        if (reply != null && reply.length > 0) {
            try {
                JSONObject error = new JSONObject(new String(reply, "UTF-8")).optJSONObject("error");
                if (error != null && error.optString("message", null) != null) {
                    message = error.optString("message");
                }
            } catch (Exception e) {
                // the reply is not JSON: keep the status line as the message
            }
        }
        switch (status) {
            case 401:
                return new NotAuthorizedCallException(status, message);
            case 402:
                return new PaymentRequiredException(status, message);
            case 404:
            case 501:
                return new NotSupportedCallException(status, message);
            default:
                return new HttpErrorException(status, message);
        }
    }

    private void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long sent = 0;
        int read;
        SapiQueryListener l = size >= 0 ? listener : null;
        while ((size < 0 || sent < size) && (read = in.read(buffer, 0,
                size < 0 ? buffer.length : (int) Math.min(buffer.length, size - sent))) != -1) {
            if (cancelled) {
                throw new QueryCancelledException("Query cancelled");
            }
            out.write(buffer, 0, read);
            sent += read;
            if (l != null) {
                l.queryProgress(sent);
            }
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static JSONObject toJSON(byte[] reply) throws JSONException, IOException {
        if (reply == null || reply.length == 0) {
            return new JSONObject();
        }
        return new JSONObject(new String(reply, "UTF-8"));
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }
}
