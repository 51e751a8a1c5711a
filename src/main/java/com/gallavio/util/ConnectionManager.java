package com.gallavio.util;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;

import java.io.IOException;

/**
 * Opens the HTTP connections of the app, through the factory set at start-up if any.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    private HttpConnectionFactory httpConnectionFactory;

    /**
     * Opens HTTP connections configured for the app (headers, timeouts...).
     */
    public interface HttpConnectionFactory {
        HttpConnectionAdapter openHttpConnection(String url) throws IOException;
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public void setHttpConnectionFactory(HttpConnectionFactory factory) {
        this.httpConnectionFactory = factory;
    }

    /**
     * @return a connection opened on the URL
     */
    public HttpConnectionAdapter openHttpConnection(String url) throws IOException {
        if (httpConnectionFactory != null) {
            return httpConnectionFactory.openHttpConnection(url);
        }
        HttpConnectionAdapter conn = PlatformFactory.createHttpConnectionAdapter();
        conn.open(url);
        return conn;
    }
}
