package com.gallavio.sync;

/**
 * Gives the credentials the client logs in with: basic ones (user and password) or OAuth2 ones.
 */
public interface CredentialsProvider {

    boolean isBasicCredentials();

    boolean isOAuth2Credentials();

    /**
     * The kind of credentials, for logging.
     */
    String getCredType();

    /**
     * The basic credentials, or null when there are none.
     */
    BasicCredentials getBasicCredentials();

    /**
     * Replaces the basic credentials (and keeps them).
     */
    void updateBasicCredentials(BasicCredentials credentials);
}
