/*
 * Runs each request synchronously on one static OkHttpClient and reads the whole response into
 * memory, so the later reads need no open connection. A static cookie list backs both the client's
 * cookie jar and the getCookies/resetCookies view, so cookies carry over between instances; access
 * to it synchronizes on the list itself. The calls go in order: open a URL, optionally set the
 * method and headers, then execute, then read the code, length and body. Reading before a
 * successful execute throws IOException.
 */
package com.gallavio.platform.net;

import android.content.Context;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * An {@link HttpConnectionAdapter} on OkHttp. All the adapters share one client, so they share
 * its connections and cookies. The response body is read whole when the request is executed,
 * so nothing is left open.
 */
public class OkHttpConnectionAdapter implements HttpConnectionAdapter {

    private static final String TAG_LOG = OkHttpConnectionAdapter.class.getSimpleName();

    /**
     * Every access holds the list's own lock; removeCookie is only called while that lock is
     * already held.
     */
    private static final List<Cookie> cookies = new ArrayList<Cookie>();

    /**
     * Starts at NONE, the library default, so nothing is logged until toggleNetworkLogging is
     * called.
     */
    private static final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        public void log(String message) {
            Log.debug(TAG_LOG, message);
        }
    });

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .cookieJar(new CookieJar() {
                public void saveFromResponse(HttpUrl url, List<Cookie> received) {
                    synchronized (cookies) {
                        for (Cookie cookie : received) {
                            // Any stored cookie with the same name, domain and path is dropped
                            // first, so a new value replaces the old one and an expired cookie
                            // just deletes it.
                            removeCookie(cookie.name(), cookie.domain(), cookie.path());
                            if (cookie.expiresAt() > System.currentTimeMillis()) {
                                cookies.add(cookie);
                            }
                        }
                    }
                }

                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> result = new ArrayList<Cookie>();
                    synchronized (cookies) {
                        for (Cookie cookie : cookies) {
                            // Expired cookies are skipped here but stay in the list until they are
                            // replaced or reset.
                            if (cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) {
                                result.add(cookie);
                            }
                        }
                    }
                    return result;
                }
            })
            .addInterceptor(logging)
            .build();

    /**
     * Reused by every call on this instance, so headers set earlier persist into later requests.
     */
    private final Request.Builder request = new Request.Builder();
    private String method = "GET";
    private String contentType;
    /**
     * Stays -1 until execute succeeds; checkExecuted tests responseBody being null, not this
     * value.
     */
    private int responseCode = -1;
    private byte[] responseBody;

    /**
     * @param context the app context
     */
    public OkHttpConnectionAdapter(Context context) {
    }

    /**
     * Switches the logging of the HTTP traffic on or off.
     *
     * @return true if the logging is now on
     */
    public static boolean toggleNetworkLogging() {
        // Only NONE counts as off; any other level is switched to NONE.
        boolean on = logging.getLevel() == HttpLoggingInterceptor.Level.NONE;
        logging.setLevel(on ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        return on;
    }

    private static void removeCookie(String name, String domain, String path) {
        Iterator<Cookie> it = cookies.iterator();
        while (it.hasNext()) {
            Cookie c = it.next();
            if (c.name().equals(name) && c.domain().equals(domain) && c.path().equals(path)) {
                it.remove();
            }
        }
    }

    public void open(String url) throws IOException {
        try {
            request.url(url);
        } catch (IllegalArgumentException e) {
            // OkHttp rejects malformed URLs with IllegalArgumentException, which is rewrapped so
            // callers get the interface's IOException.
            throw new IOException("Invalid URL: " + url);
        }
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    public void setRequestHeader(String name, String value) {
        if ("Content-Type".equalsIgnoreCase(name)) {
            // Remembered so that execute can give the body the same MediaType, since OkHttp takes
            // the body's content type from the RequestBody.
            contentType = value;
        }
        request.header(name, value);
    }

    public void execute(final InputStream body, final long length) throws IOException {
        RequestBody requestBody = null;
        // MediaType.parse returns null for a value it cannot parse, which leaves the body untyped.
        final MediaType mediaType = contentType != null ? MediaType.parse(contentType) : null;
        if (body != null) {
            requestBody = new RequestBody() {
                public MediaType contentType() {
                    return mediaType;
                }

                public long contentLength() {
                    // Sent as the Content-Length, so it must equal the number of bytes the stream
                    // yields.
                    return length;
                }

                public void writeTo(BufferedSink sink) throws IOException {
                    Source source = Okio.source(body);
                    try {
                        sink.writeAll(source);
                    } finally {
                        // Closing the Okio source also closes the caller's InputStream.
                        source.close();
                    }
                }
            };
        } else if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
            // OkHttp requires a body for methods such as POST or PUT and refuses one for GET or
            // HEAD, so an empty body fills in when the caller gives none.
            requestBody = RequestBody.create(mediaType, new byte[0]);
        }
        request.method(method.toUpperCase(), requestBody);
        // Blocks the calling thread until the response arrives.
        Response response = client.newCall(request.build()).execute();
        try {
            responseCode = response.code();
            // The whole body is held in memory, so a large download takes its full size in RAM.
            responseBody = response.body() != null ? response.body().bytes() : new byte[0];
        } finally {
            // Closed even if reading fails, which releases the connection.
            response.close();
        }
    }

    public int getResponseCode() throws IOException {
        checkExecuted();
        return responseCode;
    }

    /**
     * @return the length of the response body, which is read whole by execute
     */
    public long getResponseLength() throws IOException {
        checkExecuted();
        return responseBody.length;
    }

    public InputStream openInputStream() throws IOException {
        checkExecuted();
        // Builds a new stream on each call, so the body can be read more than once.
        return new ByteArrayInputStream(responseBody);
    }

    private void checkExecuted() throws IOException {
        if (responseBody == null) {
            throw new IOException("Request not executed");
        }
    }

    public List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        synchronized (cookies) {
            for (Cookie cookie : cookies) {
                // Copies only the name, value, domain, path and secure flag; the expiry and
                // httpOnly are not carried over.
                HttpCookie httpCookie = new HttpCookie(cookie.name(), cookie.value());
                httpCookie.setDomain(cookie.domain());
                httpCookie.setPath(cookie.path());
                httpCookie.setSecure(cookie.secure());
                result.add(httpCookie);
            }
        }
        return result;
    }

    public void resetCookies() {
        synchronized (cookies) {
            cookies.clear();
        }
    }
}
