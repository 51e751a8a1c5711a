package com.gallavio.client.ui;

/**
 * The screen asking the user's e-mail address.
 */
public interface EmailRequestScreen extends Screen {

    String getEmail();

    void setEmail(String email);
}
