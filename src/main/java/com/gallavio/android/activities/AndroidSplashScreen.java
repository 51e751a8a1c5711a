/*
 * Shows a splash logo while two threads run in parallel. InitializationThread may load a first-run
 * and login page into a lazily inflated WebView, starts media storage monitors, starts a server
 * capabilities check, refreshes external services and devices, and hands the intent's data URI to
 * the client action manager. SplashScreenTimer waits for a minimum delay or a touch, then for
 * initialization, and calls continueNavigation. When a login URL is set and the credentials check
 * is pending, a lock-guarded handshake with the page result decides whether to show the WebView,
 * move on, or show the loading animation. Worker threads change views only through runOnUiThread.
 */
package com.gallavio.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.android.controller.WebViewVersionChecker;
import com.gallavio.android.controller.WebviewHelper;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaStorageHandler;
import com.gallavio.androidsync.R;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCapsHandler;
import com.gallavio.client.controller.SplashScreenController;
import com.gallavio.client.engine.ClientActionFactory;
import com.gallavio.client.engine.ClientActionHandlerFactory;
import com.gallavio.client.engine.ClientActionUrlManager;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SplashScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Splash screen
 */
public class AndroidSplashScreen extends BasicFragmentActivity implements SplashScreen {

    private final static String TAG_LOG = AndroidSplashScreen.class.getSimpleName();

    /**
     * Display Manager
     */
    private DisplayManager displayManager;

    /**
     * Controller that coordinate the main flow
     */
    private Controller globalController;

    /**
     * Logo of the application
     */
    private View splashLogo;

    /**
     * Loading animation
     */
    private View loadingView;

    /**
     * Webview showing the first run and login page
     */
    private WebView introWebView;

    /**
     * Controller for the splash screen
     */
    private SplashScreenController splashScreenController;

    /**
     * flag indicating whether the splash screen can be dismissed
     */
    private boolean forceDismiss = false;

    /**
     * Handler of new client action URIs
     */
    private ClientActionUrlManager clientActionUrlManager;

    /**
     * If set to true, the intro webview is visible as soon as it is created.
     */
    private boolean hideSplashScreen = false;

    /**
     * Keeps track of whether the screen has been closed with some action like pressing back
     */
    private volatile boolean screenClosed = false;
    
    /**
     * Keeps track of the initialization done by the splash screen thread.
     */
    private volatile boolean initializationCompleted = false;
    
    /**
     * Locks to synchronize the status of the two threads that make up the splash screen, 
     * the one that handles the splash screen animation, and the one that handles the intro
     * screen webview
     */
    private final Object introNavigationReadyLock = new Object();
    /**
     * Guarded by introNavigationReadyLock. splashScreenReady is set when the timer side finishes,
     * introScreenReady when a page loads without error, and introScreenFailed through
     * introNavigationFailed; whichever side arrives second performs the transition.
     */
    private boolean splashScreenReady = false;
    private boolean introScreenReady = false;
    private boolean introScreenFailed = false;

    @Override
    public void onCreate(Bundle icicle) {
		globalController = AppInitializer.i(this).getController();
		super.onCreate(icicle);
        Log.info(TAG_LOG, "onCreate");
        setContentView(R.layout.actsplashscreen);

        // Created before splashScreenInit starts the threads, because goToNextScreen and the
        // JavaScript bridge both call into it.
        splashScreenController = new SplashScreenController(this);
        splashScreenInit();
    }

    /**
     * Initializes the splash screen
     */
    private void splashScreenInit() {
        Log.info(TAG_LOG, "SplashScreen init");
        
        // Must exist before InitializationThread starts, since that thread may pass the intent URI
        // to handleClientAction.
        clientActionUrlManager = new ClientActionUrlManager(new ClientActionFactory(),
                new ClientActionHandlerFactory());
        
        // Launch application
        final Intent intent = getIntent();
        String action = intent.getAction();
        // A launcher MAIN intent reaching an instance that is not the task root means the task
        // already has activities, so this instance finishes without starting either thread.
        if (!isTaskRoot() && action != null
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
            Log.info(TAG_LOG, "Main Activity (splash screen) is not the root. Finishing Main Activity instead of launching.");
            finish();
            return;
        } else {
            if (getIntent() != null) {
                Log.info(TAG_LOG, "splash screen got intent with flag: " + getIntent().getFlags());
            } else {
                Log.info(TAG_LOG, "Splash screen launched with no intent");
            }
            
            splashLogo = findViewById(R.id.splashscreen_logo);
            loadingView = findViewById(R.id.splashscreen_loadingview);
            // When this extra is true, the WebView becomes visible as soon as it is inflated
            // instead of waiting for showIntroWebView.
            hideSplashScreen = intent.getBooleanExtra("hideSplashScreen", false);
            // Both threads start together. The timer only moves on once its minimum delay has
            // passed and initializationCompleted is set.
            InitializationThread t = new InitializationThread();
            t.start();
            // The timer checks its clock every 100 ms, so a 500 ms delay is met on about the fifth
            // tick.
            SplashScreenTimer timer = new SplashScreenTimer(500);
            timer.start();
        }
    }

    /**
     * Initialize the intro webview
     */
    private void initIntroWebView() {
        // The stub replaces itself with the WebView on inflate, which is why getIntroWebView
        // inflates it only while the field is null.
        ViewStub stub = (ViewStub) findViewById(R.id.splashscreen_webview_viewstub);
        introWebView = (WebView) stub.inflate();
        introWebView.setVisibility(hideSplashScreen ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the instance of the intro webview, lazily initializing it.
     */
    private WebView getIntroWebView() {
        // Every caller reaches this inside a runOnUiThread block, so inflation happens on the UI
        // thread.
        if (introWebView == null) {
            initIntroWebView();
        }
        return introWebView;
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Destroying the WebView and clearing the field makes onBackPressed see no WebView
        // afterwards.
        destroyIntroWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Volatile so the timer thread sees it: it ends the timer's wait loop, and
        // continueNavigation returns early once it is set.
        screenClosed = true;
    }

    private void destroyIntroWebView() {
        if (introWebView != null) {
            introWebView.destroy();
            introWebView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While the intro page is shown, Back walks the WebView history and finishes the activity
        // at the first page; otherwise default Back handling applies.
        if (introWebView != null && introWebView.getVisibility() == View.VISIBLE) {
            if (introWebView.canGoBack()) {
                introWebView.goBack();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs come from the application's display manager first; the framework's default is
        // used only when that returns null or no manager exists.
        Dialog dialog = null;
        AndroidDisplayManager displayManager = AppInitializer.i(this).getDisplayManager();
        if (displayManager != null) {
            dialog = displayManager.createDialog(id);
        }
        if (dialog == null) dialog = super.onCreateDialog(id);
        return dialog;
    }

    private void handleClientAction(URI uri) {
        // URIs whose path starts with "/app" are ignored here; for example "/app/open" is skipped
        // while "/share/1" goes to the manager.
        if (!isLegacyClientAction(uri)) {
            clientActionUrlManager.handleNewUri(uri);
        }
    }

    /**
     * Checks whether an uri is a url built with the legacy JavaScript API 'clientActionUrl'
     *
     * @param uri Uri to check
     * @return true is uri is a legacy client action
     */
    private boolean isLegacyClientAction(URI uri) {
        return uri.getPath().startsWith("/app");
    }

    /**
     * Web client of the first run and login page
     */
    private class FirstRunAndLoginWebClient extends TweakedWebViewClient {

        private final String TAG_LOG = FirstRunAndLoginWebClient.class.getSimpleName();

        /**
         * The configured callback URL, compared with each finished page URL after its parameters
         * are removed.
         */
        private String callback;
        /**
         * Set by onReceivedError and read when that load finishes, so an error anywhere in a load
         * turns its page-finished event into the failure path.
         */
        private boolean failed = false;

        public FirstRunAndLoginWebClient (String callback) {
            this.callback = callback;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            failed = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "finished loading page " + url);
            }

            // On failure the error screen opens over this activity and the logo and loading views
            // return; resetting the flag lets a later reload be judged on its own result.
            if (failed) {
                openErrorPage();
                hideIntroWebView();
                failed = false;
            } else {
                // Runs on every successful page finish, so once the timer side is ready each
                // further page load calls showIntroWebView again.
                introNavigationReady();
                if (isCallbackPage(url) && !failed) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "landed in callback page, parsing it to get parameters");
                    }
                    // Calls the "Android" bridge registered in showFirstRunAndLoginView with the
                    // page title and the content attribute of the first element named bws. If no
                    // such element exists, '-1' is sent, so a page titled "X" with no bws element
                    // yields returnValues("X", "-1").
                    view.loadUrl("javascript:window.Android.returnValues(" +
                            "document.getElementsByTagName('title')[0].innerHTML, " +
                            "document.getElementsByName('bws')[0] == null ? '-1' : document.getElementsByName('bws')[0].getAttribute('content')" +
                            ");");
                }
            }
        }

        /**
         * Tells whether the given url, without its parameters, is the callback page.
         */
        private boolean isCallbackPage(String url) {
            String callbackWithoutParams = StringUtil.removeParameters(url);
            // An exact string match, so the configured callback URL must equal the page URL once
            // its parameters are stripped.
            return callbackWithoutParams.equals(callback);
        }
        
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Form data is always re-posted without asking the user.
            resend.sendToTarget();
        }
    }

    /**
     * Receives the values read from the callback page by JavaScript.
     */
    class CredentialsJavascriptInterface {
        /**
         * The annotation exposes this method to page JavaScript on newer API levels. WebView calls
         * it on a background thread, not the UI thread.
         */
        @JavascriptInterface
        public void returnValues(String title, String bwsString) {
            splashScreenController.returnValues(title, bwsString);
        }
    }

    // ------ View interface

    /**
     * Handle the touch event. It is detected at the down event.
     *
     * @param event the motion event
     * @return true if the event has been handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only the down event sets the flag; the timer notices it on its next 100 ms tick and
        // stops waiting out the delay.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {

            forceDismiss = true;
        }

        return super.onTouchEvent(event);
    }

    // ------ SplashScreen interface

    @Override
    public Object getUiScreen() {

        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SPLASH_SCREEN_ID;
    }

    /**
     * Called when the screen must be dismissed, either by a timer, or by an user action. The 
     * action taken depends on the intro webview settings.
     */
    private void continueNavigation() {
        // After onDestroy nothing navigates, so a timer that ends late does not open another
        // screen.
        if(screenClosed) {
            return;
        }
        // This is the same condition InitializationThread uses to decide whether to load the intro
        // page, so the handshake below only runs when a load was attempted.
        if (StringUtil.isNotNullNorEmpty(globalController.getCustomization().getFirstRunAndLoginUrl()) &&
                globalController.getConfiguration().isCredentialsCheckPending()) {
            // Setting splashScreenReady and reading the other flags in one locked block means
            // neither side can miss the other: if the page is already loaded it is shown now, if
            // it failed we move on, otherwise the loading animation covers the wait.
            synchronized (introNavigationReadyLock) {
                splashScreenReady = true;
                if (introScreenReady) {
                    showIntroWebView();
                } else if (introScreenFailed) {
                    goToNextScreen();
                } else {
                    // The loading animation must be shown
                    showLoadingView();
                }
            }
        } else {
            goToNextScreen();
        }
    }

    private void goToNextScreen() {
        // build a map with all the extras in the intent 
        Bundle extras = getIntent().getExtras();
        // Every intent extra is copied under its own key for the next screen; with no extras the
        // map is passed empty.
        Map<String, Object> parameters = new HashMap<String, Object>();
        if(extras != null) {
            Iterator<String> keys = extras.keySet().iterator();
            while(keys.hasNext()) {
                String key = keys.next();
                parameters.put(key, extras.get(key));
            }
        }
        splashScreenController.closeAndOpenNextScreen(parameters);
    }

    private void introNavigationReady() {
        // Called from onPageFinished on the UI thread. If the timer has not finished yet, only the
        // flag is set and continueNavigation shows the WebView later.
        synchronized (introNavigationReadyLock) {
            introScreenReady = true;
            if (splashScreenReady) {
                showIntroWebView();
            }
        }
    }
    
    @Override
    public void introNavigationFailed() {
        // If the timer side is not ready yet, the flag makes continueNavigation go to the next
        // screen once it is.
        synchronized (introNavigationReadyLock) {
            introScreenFailed = true;
            if (splashScreenReady) {
                goToNextScreen();
            }
        }
    }

    private void showLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows intro webview to the user
     */
    private void showIntroWebView() {
        // When currentWebViewHasCTProblem reports true, WebviewHelper.ensureWorkingWebview is
        // invoked instead, the intro page stays hidden and the configuration is not saved.
        if (WebViewVersionChecker.currentWebViewHasCTProblem()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebviewHelper.ensureWorkingWebview(AndroidSplashScreen.this);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    splashLogo.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    getIntroWebView().setVisibility(View.VISIBLE);
                    getIntroWebView().requestFocus();
                }
            });
            // Runs on the calling thread, not inside the runnable, so the save may finish before
            // the views change.
            globalController.getConfiguration().save();
        }
    }

    /**
     * Used after a failed load: the error screen is opened over the activity and the splash views
     * return beneath it.
     */
    private void hideIntroWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splashLogo.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                getIntroWebView().setVisibility(View.GONE);
            }
        });
        globalController.getConfiguration().save();
    }

    private void openErrorPage() {
        globalController.getDisplayManager().showScreenFromParent(Controller.ScreenID.WEBVIEW_ERROR_SCREEN_ID, this, new HashMap<String, Object>());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from the screen identified by WEBVIEW_ERROR_SCREEN_ID, the intro URL is built
        // and loaded again, as InitializationThread does the first time. Exceptions while building
        // the URL are swallowed and nothing is reloaded.
        if (requestCode == Controller.ScreenID.WEBVIEW_ERROR_SCREEN_ID.ordinal()) {
            String url = globalController.getCustomization().getFirstRunAndLoginUrl();
            if (StringUtil.isNotNullNorEmpty(url)) {
                // firstRun is true until the configuration records that the intro was shown, and
                // it is passed to the URL builder.
                boolean firstRun = !globalController.getConfiguration().isIntroAlreadyShown();
                try {
                    String urlWithParameters = StringUtil.getFirstRunAndLoginWebviewUrlWithParameters(url, firstRun);
                    showFirstRunAndLoginView(urlWithParameters);
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Active the start and login webview and display the given uri
     */
    @Override
    public void showFirstRunAndLoginView(final String uri) {
        // Same WebView check as showIntroWebView; when it reports a problem nothing is loaded.
        if (WebViewVersionChecker.currentWebViewHasCTProblem()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebviewHelper.ensureWorkingWebview(AndroidSplashScreen.this);
                }
            });
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "opening first run and login view at " + uri);
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    // A new client is made for each load, so its failure flag starts false and it
                    // compares against the callback URL current at this call.
                    String callbackUrl = globalController.getCustomization().getFirstRunAndLoginCallbackUrl();
                    FirstRunAndLoginWebClient customWebViewClient = new FirstRunAndLoginWebClient(callbackUrl);
                    // JavaScript must be enabled and the "Android" bridge registered before
                    // loading, or the call injected in onPageFinished cannot reach
                    // CredentialsJavascriptInterface.
                    getIntroWebView().getSettings().setJavaScriptEnabled(true);
                    getIntroWebView().addJavascriptInterface(new CredentialsJavascriptInterface(), "Android");
                    getIntroWebView().setWebViewClient(customWebViewClient);
                    // From Honeycomb on, the WebView is drawn with a software layer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getIntroWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    getIntroWebView().loadUrl(uri);
                }
            });
        }
    }

    /**
     * Waits for splash screen delay and initialization to end. When it ends,
     * it continues the navigation.
     */
    private class SplashScreenTimer extends Thread {

        /**
         * Minimum time in milliseconds the logo stays up unless the user touches the screen.
         */
        private final long delayMillis;

        public SplashScreenTimer(long millis) {
            this.delayMillis = millis;
        }

        /**
         * Keep thread waiting until both initialization and delay are satisfied. Then continue
         * the navigation.
         */
        public void run() {
            try {
                long startTime = System.currentTimeMillis();
                while (true) {
                    // Sleeping before each check means the first check happens after 100 ms even
                    // when the delay is zero.
                    Thread.sleep(100);
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if (forceDismiss || elapsedTime >= delayMillis) {
                        // The loading animation appears only if initialization is still running
                        // when the delay ends or the user touches.
                        if (!initializationCompleted) {
                            // If initialization is not complete and the minimum time is elapsed, we render the loading
                            // animation.
                            showLoadingView();
                        }
                        // Also stops when the screen is closed, so the thread does not poll
                        // forever after onDestroy.
                        while (!initializationCompleted && !screenClosed) {
                            // We only cannot proceed if both the initialization and splash screen delay
                            // are satisfied
                            Thread.sleep(100);
                        }
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // Nothing to do
            } finally {
                // In finally, so navigation is attempted even after an interrupt;
                // continueNavigation itself returns early if the screen was closed.
                continueNavigation();
            }
        }
    }

    /**
     * Initializes the intro screen, the media storage monitors, the server capabilities,
     * the external services and the devices related to the current account.
     */
    private class InitializationThread extends Thread {

        /**
         * Runs initialization.
         */
        public void run () {
            String introUrl = globalController.getCustomization().getFirstRunAndLoginUrl();

            // The intro page is loaded only when a login URL is configured and credentials are
            // still pending. URL-building errors are swallowed, so no page load starts in that
            // case.
            if (StringUtil.isNotNullNorEmpty(introUrl) &&
                    globalController.getConfiguration().isCredentialsCheckPending()) {
                boolean firstRun = !globalController.getConfiguration().isIntroAlreadyShown();
                try {
                    String urlWithParameters = StringUtil.getFirstRunAndLoginWebviewUrlWithParameters(introUrl, firstRun);
                    showFirstRunAndLoginView(urlWithParameters);
                } catch (Exception e) {
                    // Do nothing
                }
            }

            // Before API level 23 the application cannot work without a mounted SD card
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    && !PlatformFactory.createFileSystemInfo().isSDCardAvailable()) {
                Log.error(TAG_LOG, "SD Card is not mounted. The application cannot work properly.");

                Localization loc = globalController.getLocalization();
                final String message = loc.getLanguage("message_sd_card_unmounted");
                final String ok   = loc.getLanguage("dialog_ok");

                runOnUiThread(new Runnable() {
                    public void run() {
                        displayManager = globalController.getDisplayManager();
                        displayManager.showOkDialog(AndroidSplashScreen.this,message,ok,new Runnable() {
                            public void run() {
                                finish();
                            }
                        },false);
                    }
                });
            } else {
                // Storage monitors start on their own thread, so initialization does not wait for
                // plugin enumeration.
                new Thread(new Runnable() {
                    public void run() {
                        // Only enabled media plugins that return a storage handler get a monitor
                        // started.
                        Enumeration<SourcePlugin> plugins = globalController.getRefreshablePluginManager().getEnabledAndWorkingSources();
                        while(plugins.hasMoreElements()) {
                            SourcePlugin plugin = plugins.nextElement();
                            if (plugin.isMedia()) {
                                MediaStorageHandler msh = ((MediaSourcePlugin) plugin).getMediaStorageHandler();
                                if (msh != null) {
                                    msh.startFileStorageMonitor();
                                }
                            }
                        }
                    }
                }).start();

                SubscriptionHandler subscriptionHandler = new SubscriptionHandler(globalController.getConfiguration());
                ServerCapsHandler serverCapsHandler = new ServerCapsHandler(globalController, subscriptionHandler);
                serverCapsHandler.startServerCapsCheck(true, true);

                // Do only if credentials have been set
                if(globalController.getConfiguration().isCredentialsCheckPending() == false) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "refresh external services");
                    }
                    ExternalServices externalServices = globalController.getExternalServices();
                    if (externalServices != null) {
                        externalServices.refreshAllServices(null);
                    }
                    Devices devices = globalController.getDevices();
                    if (devices != null) {
                        devices.refreshDevices();
                    }
                }

                // Handle the client actions passed on the intent
                if (getIntent() != null) {
                    Uri uri = getIntent().getData();
                    if (uri != null) {
                        try {
                            // URI.create throws a RuntimeException on malformed syntax, which is
                            // logged here so initialization still completes.
                            handleClientAction(URI.create(uri.toString()));
                        } catch (RuntimeException e) {
                            Log.error(TAG_LOG, "Cannot handle client action uri: " + e);
                        }
                    }
                }
                // Set last, once every step above has run. The field is volatile, so the timer
                // thread sees the write and moves on.
                initializationCompleted = true;
            }
        }
    }
}
