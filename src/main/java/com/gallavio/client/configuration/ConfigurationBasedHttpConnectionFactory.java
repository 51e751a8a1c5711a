package com.gallavio.client.configuration;

import com.gallavio.client.customization.Customization;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.StringUtil;

import java.io.IOException;

/**
 * Opens the app's HTTP connections with the user agent of the product and its version, and the id
 * of this device (the header the server's API also receives from the REST client).
 */
public class ConfigurationBasedHttpConnectionFactory implements ConnectionManager.HttpConnectionFactory {

    private static final String HEADER_DEVICE_ID = "X-deviceid";

    private final Configuration configuration;
    private final Customization customization;

    public ConfigurationBasedHttpConnectionFactory(Configuration configuration, Customization customization) {
        this.configuration = configuration;
        this.customization = customization;
    }

    @Override
    public HttpConnectionAdapter openHttpConnection(String url) throws IOException {
        HttpConnectionAdapter connection = PlatformFactory.createHttpConnectionAdapter();
        connection.open(url);
        String userAgent = customization.getUserAgentName();
        if (StringUtil.isNotNullNorEmpty(userAgent)) {
            connection.setRequestHeader("User-Agent", userAgent + " " + customization.getVersion());
        }
        connection.setRequestHeader(HEADER_DEVICE_ID, configuration.getDeviceId());
        return connection;
    }
}
