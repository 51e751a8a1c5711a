package com.gallavio.client.ui;

/**
 * The screen offering to sign up or to log in.
 */
public interface WelcomeScreen extends Screen {
}
