package com.gallavio.client.ui;

/**
 * A screen showing a web page.
 */
public interface WebViewScreen extends Screen {
}
