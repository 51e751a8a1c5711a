package com.gallavio.client.ui;

/**
 * The introduction slides shown at the first start.
 */
public interface IntroScreen extends Screen {
}
