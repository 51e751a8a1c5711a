package com.gallavio.sync;

/**
 * Settings a sync session runs with: the server URL, the user's name and password, the client
 * nonce of the last session (kept by the configuration across runs) and the user agent.
 */
public class SyncConfig {

    public String syncUrl;
    public String userName;
    public String password;
    public String clientNonce;
    public String userAgent;
}
