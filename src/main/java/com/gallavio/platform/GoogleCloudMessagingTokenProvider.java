package com.gallavio.platform;

import java.io.IOException;

/**
 * Gives the token that identifies the app installation for push messages.
 */
public interface GoogleCloudMessagingTokenProvider {

    /**
     * @return the token, or null if not yet available
     */
    String getToken() throws IOException;
}
