/*
 * Shows a web page whose URL, title and completion marker come from the starting intent's extras.
 * Cookies are wiped on start and JavaScript is enabled. The custom WebViewClient handles load
 * errors by showing a try-again dialog and swapping in a blank page. When a finished page's URL
 * contains the marker, it closes the screen and returns that page's title as RESULT_TITLE. The
 * chrome client drives the progress bar. The up button closes with RESULT_OK and no title, while
 * back walks the WebView history first.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.WebViewScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Screen that shows a web page.
 *
 */
public class AndroidWebViewScreen extends BasicFragmentActivity implements WebViewScreen {

    private static final String TAG_LOG = AndroidWebViewScreen.class.getSimpleName();

    private WebView webView;
    private ProgressBar loadingProgressBar;
    /**
     * Used to show the error dialog and to hide this screen when it closes.
     */
    private AndroidDisplayManager displayManager;
    private Localization localization;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        /*
         * Initializing the application
         */
        AppInitializer initializer = AppInitializer.i(this);
        Controller controller = initializer.getController();
        displayManager = (AndroidDisplayManager)controller.getDisplayManager();
        localization = controller.getLocalization();

        setContentView(R.layout.actwebview);
        loadingProgressBar = (ProgressBar) findViewById(R.id.actwebview_progressbar);

        webView = (WebView) findViewById(R.id.actwebview_webview);
        // JavaScript is enabled for every page shown here.
        webView.getSettings().setJavaScriptEnabled(true);

        // Sets up the cookie sync manager on the application context before the cookie manager is
        // used.
        CookieSyncManager.createInstance(getApplicationContext());

        CookieManager cookieManager = CookieManager.getInstance();
        // Clears all stored cookies, so each page opened here starts without cookies left over
        // from earlier use.
        cookieManager.removeAllCookie();

        // Kept as a local so the completion marker from the extras can be given to it below.
        CustomWebViewClient customWebViewClient = new CustomWebViewClient();
        CustomWebChromeClient customWebChromeClient = new CustomWebChromeClient();

        webView.setWebViewClient(customWebViewClient);
        webView.setWebChromeClient(customWebChromeClient);

        // Disable password saving on API level 18 and lower
        int deviceSdkLevel = Build.VERSION.SDK_INT;
        if(deviceSdkLevel <= 18) {
            webView.getSettings().setSavePassword(false);
        }
        
        // Enable up navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Every extra is optional. Without PARAM_URL nothing is loaded. PARAM_CALLBACK is set
        // before the URL loads, so the first finished page is already checked against it.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {

            if(bundle.containsKey("PARAM_TITLE")) {
                String title = bundle.getString("PARAM_TITLE");
                getSupportActionBar().setTitle(title);    
            }

            if(bundle.containsKey("PARAM_CALLBACK")) {
                String navigationCompleteCallback = bundle.getString("PARAM_CALLBACK");
                customWebViewClient.setNavigationCompletedString(navigationCompleteCallback);
            }

            if(bundle.containsKey("PARAM_URL")) {
                String url = bundle.getString("PARAM_URL");
                loadUrl(url);
            }
        }
    }

    private void loadUrl(final String url) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "loadUrl: " + url);
        }

        // The null check matters because destroyWebView clears the field, and a retry from the
        // dialog can arrive afterwards.
        if (webView != null) {
            // Loading is posted to the view's queue. The URL is always loaded anew: after "try
            // again" the WebView reports this URL for the blank page below, and a reload would
            // only reload that page.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WEB_VIEW_SCREEN_ID;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes through close(), which sets RESULT_OK with no title. This differs from
                // back, which walks the page history first.
                close();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    @Override
    public void onDestroy() {

        // The WebView is torn down before the superclass destroy runs.
        destroyWebView();
        super.onDestroy();
    }

    /**
     * We explicitly destroy the WebView to free resources.
     */
    private void destroyWebView() {
        if (webView != null) {
            //Explicitly clean / destroy the webview or memory leaks will occur
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            // Clearing the field makes loadUrl and onBackPressed skip the destroyed view.
            webView = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onSaveInstanceState");
        }
        // Stores the WebView's history in the bundle. onRestoreInstanceState puts it back after
        // onCreate has started loading PARAM_URL again.
        webView.saveState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onRestoreInstanceState");
        }
        webView.restoreState(savedInstanceState);
    }


    /**
     * "Try again" reloads the failing URL. "Cancel" finishes the activity directly, without
     * setResult, so no RESULT_OK is returned on that path.
     */
    private void tryAgainDialog(final String urlToLoad, int errorCode) {
        String msg;
        if (isNetworkError(errorCode)) {
            msg = localization.getLanguage("webview_error_message_network");
        } else {
            msg = localization.getLanguage("webview_error_message_generic");
        }

        final String loc_yes = localization.getLanguage("webview_error_button_try_again");

        final String loc_exit = localization.getLanguage("webview_error_button_cancel");

        final Runnable yesAction = new Runnable() {
            public void run() {
                AndroidWebViewScreen.this.loadUrl(urlToLoad);
            }
        };

        final Runnable noAction = new Runnable() {
            public void run() {
                AndroidWebViewScreen.this.finish();
            }
        };

        displayManager.askGeneralTwoAnswersQuestion(this, msg, yesAction, loc_yes, noAction, loc_exit, 0L);
    }

    /**
     * Tells whether a WebViewClient error code is network related.
     */
    private boolean isNetworkError(int errorCode) {

        // Five error codes count as network errors and get the network message. For example,
        // ERROR_HOST_LOOKUP gives the network text, while ERROR_FILE_NOT_FOUND gives the generic
        // one.
        return (errorCode == WebViewClient.ERROR_TIMEOUT
                || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                || errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_IO);
    }

    /**
     * Called when the back button was pressed
     */
    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. It leaves the screen only when there is no earlier
        // page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void close() {
        close(null);
    }

    /**
     * Finish current task by setting up an activity result filled with a specific title.
     * Then the title data will be used to perform auto-login.
     */
    private void close(String title) {
        // The result is always RESULT_OK. RESULT_TITLE is added only when a title is given, so
        // closing from the up button returns no title.
        Intent resultIntent = new Intent();
        if (title != null) {
            resultIntent.putExtra("RESULT_TITLE", title);
        }
        setResult(Activity.RESULT_OK, resultIntent);
        // The screen closes through the display manager rather than a direct finish call.
        displayManager.hideScreen(AndroidWebViewScreen.this);
    }

    private class CustomWebViewClient extends TweakedWebViewClient {

        private final String TAG_LOG = CustomWebViewClient.class.getSimpleName();

        /**
         * A substring checked against each finished URL. When it is null or empty, pages never
         * close the screen.
         */
        private String callback;

        public void setNavigationCompletedString(String navigationCompletedString) {
            this.callback = navigationCompletedString;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onReceivedError: " + errorCode + " " + description);
            }

            // The dialog is shown first. The failing page is then replaced, so the broken content
            // is not left visible behind the dialog.
            tryAgainDialog(failingUrl, errorCode);

            // Replace the failing page with an empty one
            String customErrorPageHtml ="<html></html>";
            // The failing URL is passed as both the base URL and the history URL of the blank
            // page.
            view.loadDataWithBaseURL(failingUrl, customErrorPageHtml, "text/html", null, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onPageFinished: " + url);
            }

            // Check if we have to close this screen.
            if (StringUtil.isNotNullNorEmpty(callback) &&
                        url.contains(callback)) {

                AndroidWebViewScreen.this.close(view.getTitle());
            }
        }

        /**
         * Resend the form data without asking the user
         */
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // A form resubmission is resent at once, without asking the user.
            resend.sendToTarget();
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // Progress runs from 0 to 100. The bar hides only at exactly 100 and shows again when
            // a new load reports less.
            loadingProgressBar.setProgress(progress);

            if (progress == 100) {
                loadingProgressBar.setVisibility(View.GONE);
            } else {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
