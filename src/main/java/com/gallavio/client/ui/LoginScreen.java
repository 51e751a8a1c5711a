package com.gallavio.client.ui;

/**
 * The screen logging in with user name and password.
 */
public interface LoginScreen extends Screen {
}
