package com.gallavio.platform;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.util.List;

/**
 * An HTTP request and its response: open it on a URL, set the method and headers, execute it
 * with its body, then read the response. Cookies are kept across the connections of the app.
 */
public interface HttpConnectionAdapter {

    void open(String url) throws IOException;

    /**
     * @param method GET (default), POST, PUT, DELETE...
     */
    void setRequestMethod(String method) throws IOException;

    void setRequestHeader(String name, String value) throws IOException;

    /**
     * Sends the request.
     *
     * @param body the request body, or null
     * @param length the body length in bytes
     */
    void execute(InputStream body, long length) throws IOException;

    int getResponseCode() throws IOException;

    /**
     * @return the response body length, or -1 if unknown
     */
    long getResponseLength() throws IOException;

    InputStream openInputStream() throws IOException;

    /**
     * @return the cookies received so far
     */
    List<HttpCookie> getCookies();

    /**
     * Forgets all the cookies.
     */
    void resetCookies();
}
