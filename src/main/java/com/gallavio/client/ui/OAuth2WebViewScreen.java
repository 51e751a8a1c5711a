package com.gallavio.client.ui;

/**
 * The UI of the oAuth2WebViewScreenController
 */
public interface OAuth2WebViewScreen extends Screen {

    void setWebViewVisibility(boolean visibility);
    void clearWebViewContent();
    /**
     * Loads url in the web view. ignoreSslErrors decides whether pages whose certificate does not
     * verify keep loading during the flow.
     */
    void startOAuth2WebView(final String url, final boolean ignoreSslErrors);
    void showProgressDialog();
    void hideProgressDialog();
    void tryAgainDialog(String message);

}
