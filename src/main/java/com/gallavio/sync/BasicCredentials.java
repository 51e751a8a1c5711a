/*
 * Holds a user name, password and optional info, built directly or by parsing "username:password"
 * text. Equality and hashing use only the user name and password, so two credentials differing
 * only in info compare equal.
 */
package com.gallavio.sync;

import java.security.InvalidParameterException;

/**
 * A user name and password, with optional extra information about them.
 */
public class BasicCredentials {

    private final String username;
    private final String password;
    private final String info;

    public BasicCredentials(String username, String password, String info) {
        this.username = username;
        this.password = password;
        this.info = info;
    }

    /**
     * Parses "username:password".
     *
     * @throws InvalidParameterException when the text is not in that form
     */
    public static BasicCredentials from(String text) {
        // Null text yields -1, and a colon at index 0 (an empty user name) is also rejected; the
        // split is at the first colon, so "ann:x:y" gives user "ann" and password "x:y".
        int colon = text != null ? text.indexOf(':') : -1;
        if (colon <= 0) {
            throw new InvalidParameterException("Credentials must be username:password");
        }
        return new BasicCredentials(text.substring(0, colon), text.substring(colon + 1), null);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getCredentialsInfo() {
        return info;
    }

    /**
     * Equal when user name and password are.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasicCredentials)) {
            return false;
        }
        BasicCredentials other = (BasicCredentials) o;
        return same(username, other.username) && same(password, other.password);
    }

    @Override
    public int hashCode() {
        // Like equals, this ignores info, so equal credentials always hash alike.
        return (username != null ? username.hashCode() : 0) * 31 + (password != null ? password.hashCode() : 0);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
