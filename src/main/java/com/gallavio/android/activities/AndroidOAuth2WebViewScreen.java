/*
 * Runs an OAuth2 sign-in flow inside a WebView and reports each loaded page to an
 * AndroidOAuth2ScreenController, which parses the result and drives the flow. onCreate first
 * checks for an existing native account: if one exists and no credential check is pending, it
 * shows a toast and hides itself before any view is set up. Otherwise it configures the WebView,
 * builds the screen controller and calls initScreen. startOAuth2WebView, part of the
 * OAuth2WebViewScreen interface, clears cookies, installs fresh clients and loads the sign-in URL.
 * A static progress-dialog id and two lifecycle flags decide when the shared display manager may
 * show or dismiss the "please wait" dialog.
 */
package com.gallavio.android.activities;

import android.accounts.Account;
import android.accounts.ActionBarAccountAuthenticatorActivity;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.android.controller.AndroidOAuth2ScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.OAuth2WebViewScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.font.FontUtils;
import com.gallavio.platform.net.AndroidNetworkStatus;
import com.gallavio.util.Log;

/**
 * Activity implementing the OAuth2 Web View screen.
 */
public class AndroidOAuth2WebViewScreen extends ActionBarAccountAuthenticatorActivity implements
        OAuth2WebViewScreen {

    private static final String TAG_LOG = AndroidOAuth2WebViewScreen.class
            .getSimpleName();

    private Controller controller;
    private Localization localization;

    private WebView webView;
    private ProgressBar loadingProgressBar;

    /**
     * Id the display manager returned for the progress dialog now on screen, or -1 when none is
     * shown. Show skips creating a second dialog while an id is set, and hide does nothing while
     * it is -1.
     */
    private static int pDialogId = -1;

    private AndroidDisplayManager displayManager;

    private OAuth2ScreenController screenController;

    private OAuth2WebViewClient oauth2WebViewClient;
    private OAuth2WebChromeClient oauth2WebChromeClient;

    /**
     * URL passed to the most recent onPageStarted, compared with the logged-out URL when the next
     * page starts.
     */
    private String lastUrl;
    /**
     * True from onResumeFragments until onSaveInstanceState; showProgressDialog only creates a
     * dialog while this is true.
     */
    private boolean onResumeFragmentsWasCalled = false;
    /**
     * Records a progress-dialog request made too early, so that onResumeFragments can show it
     * later.
     */
    private boolean isPendingDialogToShow = false ;


    /**
     * Called when the activity starts
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        // Window features must be requested before setContentView below, or the request fails.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        AppInitializer initializer = AppInitializer.i(this);
        controller = initializer.getController();
        displayManager = (AndroidDisplayManager) controller.getDisplayManager();


        localization = controller.getLocalization();

        Account existingAccount = AndroidAccountManager.getNativeAccount(this);

        // Only one account is supported, so an existing account ends the screen unless a
        // credentials check is pending. Returning here leaves the WebView and the screen
        // controller unset.
        if (existingAccount != null &&
                !controller.getConfiguration().isCredentialsCheckPending())
        {
            String accountName = getString(R.string.account_label);
            String notificationMessage = getString(R.string.alert_one_account_supported_1) + " " + accountName + " " + getString(R.string.alert_one_account_supported_2);
            Toast.makeText(this, notificationMessage, Toast.LENGTH_LONG).show();
            displayManager.hideScreen(this);
            return;
        }

        setContentView(R.layout.actoauth2);
		Toolbar mToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(mToolbar);

        loadingProgressBar = (ProgressBar) findViewById(R.id.oauth2_progressbar_Horizontal);

        webView = (WebView) findViewById(R.id.oauth2_webview);
        // The sign-in pages run with JavaScript and DOM storage enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        Resources res = getResources();
        boolean isTablet = res.getBoolean(R.bool.isTablet);

        // On tablets, AndroidUtils turns the default user agent string into a mobile one, so the
        // pages receive a mobile user agent.
        if(isTablet){
            String ua = webView.getSettings().getUserAgentString();
            String mua = AndroidUtils.createMobileUserAgent(ua);
            webView.getSettings().setUserAgentString(mua);
        }


        webView.getSettings().setSupportMultipleWindows(true);

        // The WebView is told not to store passwords or form data typed into the sign-in pages.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, the WebView renders through a software layer instead of a
            // hardware layer.
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        screenController = new AndroidOAuth2ScreenController(
                this,
                controller,
                this.getApplicationContext());


        // During a first onCreate, onResumeFragments has not run yet, so this call only sets
        // isPendingDialogToShow and the dialog appears later. initScreen receives true only for a
        // fresh start, where there is no saved state.
        showProgressDialog();
        screenController.initScreen(savedInstanceState == null);

        // The logs read these two flags as results of the previous session: a 401 forced logout
        // and a 403 disabled user. Each one triggers the matching check on the screen controller.
        if (controller.getConfiguration().getOauth2ForcedToLogout()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG,
                        "Last session encounter an HTTP 401 ERROR, invalid credentials. Forced logout and warning message shown to user.");
            }
            screenController.checkForceLogout();
        }

        if (controller.getConfiguration().getUserDisabledDialog()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG,
                        "Last session encounter an HTTP 403 ERROR, user disabled. Forced logout and dialog shown to user.");
            }
            screenController.checkUserDisabled();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These registrations pair with the removals in onPause, so the display manager tracks
        // this activity only while it is resumed.
        displayManager.addActivityOnStack(this);
        displayManager.addVisibleActivityOnStack(this);

        if (controller.getConfiguration().getOauth2ForcedToLogout()) {
            displayManager.showLastCrouton();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Dialogs may be shown from this point on. Example: onCreate calls showProgressDialog,
        // which finds the flag false and sets the pending flag; here the flag becomes true and the
        // deferred call creates the dialog.
        onResumeFragmentsWasCalled=true;
        if(isPendingDialogToShow){
            showProgressDialog();
            isPendingDialogToShow=false;
        }
    }


    /**
     * The activity is no longer in the foreground
     */
    @Override
    protected void onPause() {
        super.onPause();
        displayManager.removeActivityFromStack(this);
        displayManager.removeVisibleActivityFromStack(this);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // The display manager gets the first chance to build a dialog for the id; a null result
        // falls back to the Activity's default handling.
        Dialog dialog = null;
        if (displayManager != null) {
            dialog = displayManager.createDialog(id);
        }
        // If the dialog was not handled on the display manager.. try the default.
        if (dialog == null) {
            return super.onCreateDialog(id);
        } else {
            return dialog;
        }
    }

    @Override
    public void startOAuth2WebView(final String url, boolean ignoreSslErrors){

        /*
         * Delete all cookies
         */
        CookieSyncManager.createInstance(this.getApplicationContext());
        // Every cookie in the WebView cookie store is removed, so each flow starts without a
        // session from an earlier sign-in.
        CookieManager.getInstance().removeAllCookie();

        // New clients are made on each call, which also resets the client's receivedError flag.
        oauth2WebViewClient = new OAuth2WebViewClient(ignoreSslErrors);
        oauth2WebChromeClient = new OAuth2WebChromeClient();

        // If this method runs on the UI thread, runOnUiThread runs the client setup at once, while
        // the load below is always queued through post, so it comes after the setup.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setWebViewClient(oauth2WebViewClient);
                webView.setWebChromeClient(oauth2WebChromeClient);
            }
        });

        /*
         * Load the given URL
         */
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    @Override
    public Object getUiScreen(){
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId(){
        return Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the superclass teardown, and the field is set to null,
        // so the clear methods skip it afterwards.
        destroyWebView();
        super.onDestroy();
        if (isFinishing()) {
            // The id outlives only a recreation; a screen opened later starts without a dialog.
            pDialogId = -1;
        }
    }

    /**
     * Destroys the current webView if present
     */
    private void destroyWebView() {
        if (webView != null) {
            // Destroy the current webView
            webView.destroy();
            // Set to null to avoid reuse
            webView = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onResumeFragments has to be called again before dialogs can be shown
        onResumeFragmentsWasCalled=false;
        super.onSaveInstanceState(outState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onSaveInstanceState");
        }

        // The WebView's navigation state goes into the same bundle, and onRestoreInstanceState
        // reads it back after recreation.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onRestoreInstanceState");
        }

        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Set custom font in Toolbar
		Toolbar mToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        // The custom font is applied here, after onCreate has installed the toolbar as the action
        // bar.
        FontUtils.setToolbarCustomFont(mToolbar, this);
    }

    // -------------------- Support methods ------------------------

    /*
     * Custom WebView client
     */
    private class OAuth2WebViewClient extends TweakedWebViewClient {

        private final String TAG_LOG = OAuth2WebViewClient.class.getSimpleName();
        /**
         * Set by either error callback and reset by onPageFinished, so the finish that follows an
         * error skips all URL and title parsing.
         */
        private boolean receivedError = false;

        public OAuth2WebViewClient(boolean ignoreSslErrors) {
            super(ignoreSslErrors);
        }

        //API 23 and above
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
            // The API 23 callback fires for subresources too; only main-frame failures raise the
            // dialog.
            if (!req.isForMainFrame()) {
                return;
            }
            int errorCode = rerr.getErrorCode();
            String description = rerr.getDescription().toString();

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onReceivedError: " + errorCode + " "
                        + description);
            }

            receivedError = true;

            AndroidNetworkStatus networkState = new AndroidNetworkStatus();
            // When the host lookup failed and the device has no network, the raw WebView message
            // is replaced by the localized network-failure text.
            if(errorCode== WebViewClient.ERROR_HOST_LOOKUP && networkState.isDisconnected()){
                description = localization.getLanguage("refresh_failed_toast_network");
            }

            tryAgainDialog(description);

            String customErrorPageHtml= "<html></html>";
            // An empty page replaces the WebView's built-in error page behind the dialog.
            view.loadData(customErrorPageHtml, "text/html", null);
        }

        //Below API 23
        @Override
        public void onReceivedError(final WebView view, final int errorCode,
                                    final String description, final String failingUrl) {

            // This older callback has no request object, so every error it reports is handled as a
            // page failure.
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onReceivedError: " + errorCode + " "
                        + description);
            }

            receivedError = true;
            // Handle the error

            AndroidNetworkStatus networkState = new AndroidNetworkStatus();
            String message = description;
            if(errorCode== WebViewClient.ERROR_HOST_LOOKUP && networkState.isDisconnected()){
                message = localization.getLanguage("refresh_failed_toast_network");
            }

            tryAgainDialog(message);

            String customErrorPageHtml= "<html></html>";
            view.loadData(customErrorPageHtml, "text/html", null);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onPageStarted: " + url);
            }
            // When the previous page was the configured logged-out URL, the cache and back history
            // are cleared as the next page starts.
            if(lastUrl != null && lastUrl.equals(controller.getCustomization().getOAuth2LoggedOutUrl())) {
                clearWebViewContent();
            }
            lastUrl = url;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onPageFinished: " + url);
            }
            // After a clean load, the screen controller first tries to parse the page title; only
            // when that returns false is the current URL parsed. The redirect check then runs on
            // the finished URL.
            if(!receivedError){
                if (!screenController.parseParameters(webView.getTitle())) {
                    screenController.parseUrl(webView.getUrl());
                }
                screenController.checkUrlRedirect(url);
            }
            // The flag reset and the dialog hide run after every finish, so an error does not
            // leave the progress dialog showing.
            receivedError = false;
            hideProgressDialog();
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
           // The default client answers a resubmission by sending dontResend; this one always
           // resends the form without asking.
           resend.sendToTarget();
        }
    }


    private class OAuth2WebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress runs from 0 to 100. At 40 the bar shows 40 and stays visible; at 100 it is
            // removed from the layout.
            loadingProgressBar.setProgress(newProgress);
            if(newProgress==100){
                loadingProgressBar.setVisibility(View.GONE);
            } else {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This method shows the progress dialog. This method must not be called if
     * the state of the application is not stable.
     * <p>
     * If the activity is not ready to manage the dialog creation the creation
     * of the dialog is differed.
     */
    @Override
    public void showProgressDialog() {

        // Example: two calls after resume; the first stores the id the display manager returns,
        // and the second sees that id is not -1 and does nothing.
        if (onResumeFragmentsWasCalled) {
            if (pDialogId == -1) {
                String message = localization.getLanguage("message_please_wait");
                pDialogId=displayManager.showProgressDialog(this, message);
            }
        } else {
            isPendingDialogToShow = true;
        }
    }

    /**
     * Hides the progress dialog
     */
    @Override
    public void hideProgressDialog() {
        // Resetting to -1 after dismissal lets the next showProgressDialog create a new dialog.
        if(pDialogId!=-1){
            displayManager.dismissProgressDialog((Activity) this,pDialogId);
            pDialogId=-1;
        }
    }

    @Override
    public void setWebViewVisibility(boolean visibility) {
        // GONE rather than INVISIBLE, so the hidden WebView takes no layout space.
        if (visibility) {
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearWebViewContent() {
        // The cache is cleared before the history; both steps are skipped once the WebView has
        // been destroyed.
        clearWebViewCache();
        clearWebViewHistory();
    }

    private void clearWebViewHistory() {
        if (webView != null) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "clear history");
            }
            webView.clearHistory();
        }
    }

    private void clearWebViewCache() {
        if (webView != null) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "clear cache");
            }
            // Passing true also deletes the cache files on disk, not only the in-memory cache.
            webView.clearCache(true);
        }
    }

    @Override
    public void tryAgainDialog(String message){

        String stringOk = localization.getLanguage("dialog_ok");
        // Pressing OK clears the user-disabled flag, so the 403 check in onCreate will not fire
        // again, and asks the screen controller to restart the flow from the intro.
        displayManager.showOkDialog((Screen) this, message, stringOk,
                new Runnable() {
                    @Override
                    public void run() {
                        controller.getConfiguration().setUserDisabledDialog(false);
                        screenController.destroyWebViewAndRestartFromIntro();
                    }
                },
                false);

        // A WebView hidden with GONE is shown again, so the empty error page sits behind the
        // dialog.
        if(webView != null && webView.getVisibility() == View.GONE) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        // While the WebView has history, back normally goes to the previous page. On the terms and
        // conditions landing page it restarts the flow from the intro instead. With no history,
        // the activity's default back handling runs.
        if (webView.canGoBack()) {
            if (screenController.userIsIntoTermsAndConditionLandingPage(webView.getUrl())) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "T&C webview onBackPressed");
                }
                screenController.destroyWebViewAndRestartFromIntro();
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "random webview onBackPressed");
                }
                webView.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }

}
