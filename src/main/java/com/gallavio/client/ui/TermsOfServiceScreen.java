package com.gallavio.client.ui;

/**
 * The screen showing the terms of service to accept.
 */
public interface TermsOfServiceScreen extends Screen {

    void finish();

    void updateTermsOfUse();

    void reloadWebview();
}
