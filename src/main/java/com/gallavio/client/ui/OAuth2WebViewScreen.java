package com.gallavio.client.ui;

/**
 * The UI of the oAuth2WebViewScreenController
 */
public interface OAuth2WebViewScreen extends Screen {

    void setWebViewVisibility(boolean visibility);
    void clearWebViewContent();
    /**
     * Loads url in the web view. showButtons decides whether the screen's buttons are shown during
     * the flow.
     */
    void startOAuth2WebView(final String url, final boolean showButtons);
    void showProgressDialog();
    void hideProgressDialog();
    void tryAgainDialog(String message);

}
