package com.gallavio.sync;

/**
 * Provides a given pair of basic credentials (e.g. to check them before they are stored).
 */
public class BasicCredentialsProvider implements CredentialsProvider {

    private BasicCredentials credentials;

    public BasicCredentialsProvider(BasicCredentials credentials) {
        this.credentials = credentials;
    }

    public boolean isBasicCredentials() {
        return true;
    }

    public boolean isOAuth2Credentials() {
        return false;
    }

    public String getCredType() {
        return "basic";
    }

    public BasicCredentials getBasicCredentials() {
        return credentials;
    }

    public void updateBasicCredentials(BasicCredentials credentials) {
        this.credentials = credentials;
    }
}
