package com.gallavio.client.controller;

/**
 * Thrown when the version of the server's API is not known, so a feature depending on it cannot
 * be decided.
 */
public class UnknownSapiVersionException extends Exception {

    public UnknownSapiVersionException(String message) {
        super(message);
    }
}
