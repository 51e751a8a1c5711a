/*
 * Connects an external service account for the app and sends its token to the server. The screen
 * controller registers this activity and calls startAuthentication, which picks a native sign-in
 * for Facebook (when the service has an api key), Dropbox and Gmail, or else loads the service's
 * auth URL in a WebView. Native results come back through onActivityResult (Facebook, Gmail) or
 * onResume (Dropbox), and an AsyncTask posts token and account name through
 * ExternalServiceHandler, then reports to the WebAuthenticationListener. The web path first logs
 * in to the sync server on a background thread, sets its session id as a cookie, then loads the
 * page and watches page URLs for the outcome. The listener and service set in startAuthentication
 * are shared by every path, and a static dialog id keeps a single progress dialog across
 * recreation.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceAuthenticatorScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.ServiceAuthenticatorScreen;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.AndroidDialogManager;
import com.gallavio.platform.font.FontUtils;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class AndroidServiceAuthenticatorScreen extends BasicFragmentActivity implements ServiceAuthenticatorScreen {

    private static final String TAG_LOG = AndroidServiceAuthenticatorScreen.class.getSimpleName();

    /**
     * Extra keys read from the result intent of an RC_FACEBOOK_SIGN_IN request in
     * onActivityResult; SUCCESS and USERCANCELED are booleans, the others strings, and EXPIRATION
     * must parse as a long for FacebookUpdateServiceAuthorization.
     */
    public static final String SUCCESS = "success";
    public static final String USERCANCELED = "usercanceled";
    public static final String SERVICENAME = "servicename";
    public static final String ACCOUNTNAME = "accountname";
    public static final String TOKEN = "token";
    public static final String EXPIRATION = "expirationtime";
    public static final String API_KEY = "apikey";
    /**
     * Bundle key under which the Dropbox in-progress flag is saved, so a recreated activity still
     * knows which onResume to skip.
     */
    private static final String DROPBOX_AUTH_IN_PROGRESS = "dropbox_auth_in_progress";

    /**
     * Id of the progress dialog shown through DisplayManager, -1 meaning none is shown. Being
     * static, it survives activity recreation so a new instance can still dismiss the dialog;
     * onDestroy resets it only when the activity is finishing.
     */
    private static int pDialogId = -1;

    /**
     * Request codes matched in onActivityResult; RC_GMAIL_SIGN_IN is the one this class passes to
     * startActivityForResult.
     */
    private static final int RC_FACEBOOK_SIGN_IN = 9001;
    private static final int RC_GMAIL_SIGN_IN = 9002;

    public final String GMAIL_AUTHENTICATION_SCOPE =
            "https://www.googleapis.com/auth/gmail.readonly";

    private WebView webView;

    /**
     * Non-null once web authorization has started; onResume uses this to leave the native Dropbox
     * handling out when the web flow is running.
     */
    private AuthWebViewClient webViewClient;

    /**
     * Created only by the native Facebook flow; while set, onActivityResult forwards every result
     * to it.
     */
    private CallbackManager callbackManager;

    /**
     * Set just before the Dropbox OAuth activity is launched. The first onResume that sees it true
     * only clears it; the next onResume is treated as the return from Dropbox and checks for a
     * token.
     */
    private boolean dropboxAuthenticationInProgress = false;

    private Controller controller;
    private Localization localization;

    private ServiceAuthenticatorScreenController screenController;

    private DisplayManager displayManager;

    private Configuration configuration;

    /**
     * Both set by startAuthentication and read by all flows; service stays null until then, which
     * onResume and onBackPressed check.
     */
    private ServiceAuthenticatorScreenController.WebAuthenticationListener listener = null;

    private Service service = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }
        // Window features have to be requested before setContentView, so this comes first.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        configuration = controller.getConfiguration();
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
        setContentView(R.layout.actserviceauthenticator);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        webView = (WebView) findViewById(R.id.serviceauthenticator_weburl);
        // The sign-in page runs with JavaScript, but cannot open popups or extra windows and its
        // form data is not saved.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);
        // setLayerType exists only from API 11, so the software layer is applied only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The screen registers itself before initScreen; initScreen gets true only on a first
        // creation, when there is no saved state, and false after a recreation.
        screenController = controller.getServiceAuthenticatorScreenController();
        screenController.setScreen(this);
        screenController.initScreen(savedInstanceState == null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //Restore status for dropbox
        dropboxAuthenticationInProgress = savedInstanceState.getBoolean(DROPBOX_AUTH_IN_PROGRESS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Save status for dropbox
        outState.putBoolean(DROPBOX_AUTH_IN_PROGRESS, dropboxAuthenticationInProgress);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_AUTHENTICATOR_SCREEN_ID;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy, and the field is nulled so a late
        // loadUrl finds nothing to load into.
        destroyWebView();
        super.onDestroy();
        if (isFinishing()) {
            // The id outlives only a recreation; a screen opened later starts without a dialog.
            pDialogId = -1;
        }
        // The screen controller is told last, after the WebView and dialog id are handled.
        if (screenController != null) {
            screenController.onScreenDestroyed();
        }
    }

    private void destroyWebView() {
        if(webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void startAuthentication(Service service, ServiceAuthenticatorScreenController.WebAuthenticationListener listener) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting authentication for: " + service.getServiceName());
        }
        this.listener = listener;
        this.service = service;
        // Names are compared exactly, so "Facebook" with a capital F goes to web authorization.
        // Facebook needs a non-null api key to go native; Dropbox and Gmail go native here and
        // fall back to the web themselves when their key is missing.
        if ("facebook".equals(service.getServiceName()) && service.getApikey() != null) {
            performNativeFacebookAuth();
        } else if ("dropbox".equals(service.getServiceName())) {
            performNativeDropboxAuth();
        } else if ("gmail".equals(service.getServiceName())) {
            performNativeGmailAuth(service);
        } else {
            performWebAuthorization();
        }
    }

    private void performNativeFacebookAuth() {
        // A new callback manager is made on each call and registered with the LoginManager
        // singleton; the login result reaches it only because onActivityResult forwards results to
        // callbackManager.
        callbackManager = CallbackManager.Factory.create();
        List < String > permissionNeeds = Arrays.asList("user_photos", "user_videos");
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback < LoginResult > () {@Override
            public void onSuccess(LoginResult loginResult) {
                //Get facebook username
                AccessToken accessToken = loginResult.getAccessToken();
                // The login token alone is not sent; a Graph request first fetches the user's name
                // to use as account name.
                performUsernameRequestAndHandle(accessToken);
            }

            private void performUsernameRequestAndHandle(final AccessToken accessToken) {
                // The "me" request asks only for id and name; onCompleted runs when the response
                // arrives and starts the upload task with the token.
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback(){@Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                String name = computeFacebookDisplayName(object);
                                // Argument order must match params[0..3] in
                                // FacebookUpdateServiceAuthorization: token, account name, expiry
                                // in epoch milliseconds as a string, service name.
                                new FacebookUpdateServiceAuthorization(listener).execute(
                                        accessToken.getToken(),
                                        name,
                                        String.valueOf(accessToken.getExpires().getTime()),
                                        "facebook"
                                );
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            private String computeFacebookDisplayName(JSONObject object) {
                // Starts from the configured username; if object is null or has no "name",
                // getString throws, the exception is caught and that username is returned.
                String name = Controller.getInstance().getConfiguration().getUsername();
                try {
                    name = object.getString("name");
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Failed json parsing in facebook login");
                }
                return name;
            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login closes the screen directly.
                finish();
            }

            @Override
            public void onError(FacebookException exception) {
                // Every Facebook SDK error is reported with the same fixed message.
                listener.onAuthError("login error");
            }
        });
        // Opens the Facebook login UI; its outcome reaches the callback registered above.
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
    }

    private void performNativeDropboxAuth() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Performing native Dropbox authorization");
        }
        // Without an app key in resources, Dropbox is authorized through the web page instead.
        String appKey = getString(R.string.db_app_key);
        if (StringUtil.isNotNullNorEmpty(appKey)) {
            // Set before launching so the onResume right after is skipped and only the return from
            // Dropbox is handled.
            dropboxAuthenticationInProgress = true;
            Auth.startOAuth2Authentication(this, appKey);
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find app key/secret pair. " +
                        "Performing web authorization");
            }
            performWebAuthorization();
        }
    }

    private void performNativeGmailAuth(Service service) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Performing native gmail authorization");
        }
        // The service's api key is handed to the Google sign-in intent; a null or empty key falls
        // back to web authorization.
        final String apiKey = service.getApikey();

        if (StringUtil.isNotNullNorEmpty(apiKey)) {
            String title = localization.getLanguage("service_authenticatorgmail_title");
            String text = localization.getLanguage("service_authenticatorgmail_text");
            // Replaces the ${APP_NAME} placeholder with the localized app name in the explanation
            // text.
            text = StringUtil.replaceAll(text, "${APP_NAME}",
                    localization.getLanguage("app_name"));

            // Inflated with no parent because the view becomes the content of the dialog below.
            View view = getLayoutInflater().inflate(R.layout.actserviceauthenticatorgmail, null);
            TextView textView = (TextView) view.findViewById(R.id.service_authenticatorGmail_text);
            textView.setText(text);
            SignInButton b = (SignInButton) view.findViewById(R.id.service_authenticatorGmail_button);
            b.setSize(SignInButton.SIZE_WIDE);

            //Create alert dialog
            final AlertDialog alertDialog = new AndroidDialogManager().
                    showAlertDialog(AndroidServiceAuthenticatorScreen.this, title, view,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The runnable handed to the dialog manager reports "login
                                    // cancelled" to the listener, when one is set.
                                    if (listener != null) {
                                        listener.onAuthError("login cancelled");
                                    }
                                }
                            });

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sign-in result comes back to onActivityResult under RC_GMAIL_SIGN_IN;
                    // the dialog is dismissed only after the intent is launched.
                    Intent signInIntent = GmailSignInUtils.createSignInIntent(apiKey, getApplicationContext(), AndroidServiceAuthenticatorScreen.this);
                    startActivityForResult(signInIntent, RC_GMAIL_SIGN_IN);
                    alertDialog.dismiss();
                }
            });

        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find apiKey. Performing web authorization");
            }
            performWebAuthorization();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the native Dropbox sign-in returns here; the web sign-in reports through its page
        if (service != null && "dropbox".equals(service.getServiceName()) && webViewClient == null) {
            // The first resume after the launch only clears the flag; the next one is the return
            // from the Dropbox app.
            if (dropboxAuthenticationInProgress) {
                dropboxAuthenticationInProgress = false;
            } else {
                // A token means Dropbox sign-in finished, so it is uploaded; no token means the
                // user left it, and the screen is hidden.
                if (Auth.getOAuth2Token() != null) {
                    new DropboxUpdateServiceAuthorization(listener).execute();
                } else {
                    displayManager.hideScreen(this);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //Apply the custom font to the toolbar title
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        FontUtils.setToolbarCustomFont(toolbar, this);
    }

    private void performWebAuthorization() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Performing web authorization for: " + service.getServiceName());
        }
        // All cookies are cleared first so no earlier session reaches the sign-in page; AuthThead
        // then sets only the sync-server session cookie, so the clearing has to come before the
        // thread starts.
        String authUrl = service.getAuthUrl();
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        // The client gets the listener, the URL and the customization's SSL-skip setting; keeping
        // it in the field also tells onResume the web flow is in use.
        webViewClient =
                new AuthWebViewClient(listener, authUrl,
                        controller.getCustomization().isSslCertificateSkipped());
        // setSavePassword is only called up to API 18.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setSavePassword(false);
        }
        webView.setWebViewClient(webViewClient);
        // A separate thread is used because it logs in to the sync server over the network before
        // the page is loaded.
        new AuthThead(webViewClient.getAuthUrl()).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //FB Callback
        if (callbackManager != null) {
            // Every result is forwarded first, whatever the request code, so the Facebook SDK sees
            // its own results.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        try {
            // A cancelled result for any request code is reported as "login cancelled".
            if (resultCode == RESULT_CANCELED) {
                //The login was canceled
                if (listener != null) {
                    listener.onAuthError("login cancelled");
                }
            } else {
                if (requestCode == RC_FACEBOOK_SIGN_IN) {
                    /**
                     * The token returned by the native facebook login is sent to the server here.
                     */
                    if (data != null
                            && data.getExtras() != null) {
                        boolean userCanceled = false;

                        // A missing USERCANCELED extra counts as not cancelled.
                        if (data.getExtras().containsKey(USERCANCELED)) {
                            userCanceled = data.getExtras().getBoolean(USERCANCELED, false);
                        }

                        // Upload happens only when SUCCESS is true and the user did not cancel.
                        if (data.getExtras().getBoolean(SUCCESS, false) && !userCanceled) {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Success, starting upload task: "
                                        + data.getExtras().getString(SERVICENAME));
                            }
                            String accountname;
                            // A missing or null account name falls back to the configured
                            // username.
                            if (data.getExtras().containsKey(ACCOUNTNAME)
                                    && data.getExtras().getString(ACCOUNTNAME) != null) {
                                accountname = data.getExtras().getString(ACCOUNTNAME);
                            } else {
                                //Fall back to the configured username
                                AppInitializer appInitializer =
                                        AppInitializer.i(getApplicationContext());
                                Controller controller = appInitializer.getController();
                                Configuration configuration = controller.getConfiguration();
                                accountname = configuration.getUsername();
                            }
                            new FacebookUpdateServiceAuthorization(listener).execute(
                                    data.getExtras().getString(TOKEN),
                                    accountname,
                                    data.getExtras().getString(EXPIRATION),
                                    data.getExtras().getString(SERVICENAME));

                        } else if (userCanceled) {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "User canceled authorization");
                            }
                            finish();
                        } else {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Failure on native authorization reverting to web auth");
                            }
                            // A result that neither succeeded nor was cancelled falls back to web
                            // authorization for the same service.
                            performWebAuthorization();
                        }
                    } else {
                        // A result with no intent or no extras is reported as an error.
                        if (listener != null) {
                            listener.onAuthError("login Error");
                        }
                    }
                } else if (requestCode == RC_GMAIL_SIGN_IN) {
                    // Written out in full because Auth in this class refers to the Dropbox class.
                    GoogleSignInResult result = com.google.android.gms.auth.api.Auth.
                            GoogleSignInApi.getSignInResultFromIntent(data);

                    if (result != null
                            && result.getSignInAccount() != null) {
                        // Only a result carrying a signed-in account is uploaded; anything else is
                        // an error.
                        new GmailUpdateServiceAuthorization(result.getSignInAccount(), listener).execute();
                    } else {
                        if (listener != null) {
                            listener.onAuthError("login Error");
                        }
                    }
                }
            }
        } finally {
            // In finally so super always gets the result, even when a branch above throws.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadUrl(final String authUrl) {
        // AuthThead calls this from a background thread, and the WebView must be used on the UI
        // thread; by the time the runnable runs, the WebView may already have been destroyed and
        // nulled, so it is checked there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webView != null) {
                    webView.loadUrl(authUrl);
                }
            }
        });
    }

    private void showProgressDialog() {
        // Only one dialog is shown at a time: a second call while the id is set does nothing.
        if (pDialogId == -1) {
            String message = localization.getLanguage("message_please_wait");
            // The runnable given with the dialog hides this screen.
            pDialogId = displayManager.showProgressDialog(this, message, new Runnable() {
                @Override
                public void run() {
                    displayManager.hideScreen(AndroidServiceAuthenticatorScreen.this);
                }
            });
        }
    }

    private void hideProgressDialog() {
        // Clears the id so the next showProgressDialog can open a new dialog.
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(this, pDialogId);
            pDialogId = -1;
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first; the cancellation message then replaces ${SERVICE} with the service's
        // display name, for example "Dropbox".
        super.onBackPressed();
        if (service != null) {
            String serviceName = service.getDisplayName();
            String message = localization.getLanguage("connection_external_service_cancelled");
            message = StringUtil.replaceAll(message, "${SERVICE}", serviceName);
            displayManager.showMessage(this, message);
        }
    }

    /**
     * Watches the sign-in page's URLs and turns them into listener calls, showing the progress
     * dialog while pages load.
     */
    private class AuthWebViewClient extends TweakedWebViewClient {

        private final String TAG_LOG = AuthWebViewClient.class.getSimpleName();

        private ServiceAuthenticatorScreenController.WebAuthenticationListener listener;
        private String authUrl;

        public AuthWebViewClient(ServiceAuthenticatorScreenController.WebAuthenticationListener listener, String authUrl, boolean ignoreSslErrors) {
            super(ignoreSslErrors);
            this.listener = listener;
            this.authUrl = authUrl;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onReceivedError: " + errorCode + " " + description);
            }
            // Every load error is passed on with the WebView's description as the message.
            if (listener != null) {
                listener.onAuthError(description);
            }
        }

        /**
         * This will intercept all the URLs loaded into the web view and will monitor the status
         * of the authentication.
         * If "landing_error" is found in the url then an error occurred: the listener is
         * notified of the error and the web view is destroyed.
         * When "landing_success" is found in the url then everything is ok: the listener is
         * notified of the completion and the web view is destroyed.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onPageStarted: " + url);
            }
            // Success is checked first, so a URL containing both markers counts as success.
            if (url.contains("landing_success")) {
                // Login succeded
                if (listener != null) {
                    listener.onAuthComplete();
                }
                // Loading is stopped and the WebView destroyed, so no further page events follow.
                view.stopLoading();
                destroyWebView();
            } else if (url.contains("landing_error")) {
                //handling login error
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Authentication failed!");
                }
                if (listener != null) {
                    listener.onAuthError("Authentication failed");
                }
                view.stopLoading();
                destroyWebView();
            } else {
                // Any other URL shows the progress dialog; onPageFinished hides it again.
                showProgressDialog();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onPageFinished: " + url);
            }
            // Runs for every finished page, so the dialog disappears once a page is ready.
            hideProgressDialog();
        }

        public String getAuthUrl() {
            return authUrl;
        }
    }

    private class AuthThead extends Thread {

        private String authUrl;

        public AuthThead(String authUrl) {
            this.authUrl = authUrl;
        }

        @Override
        public void run() {
            // The dialog stays up through the network login and the page load; onPageFinished
            // hides it.
            showProgressDialog();
            // Before loading the authentication page we try to get a session id from the
            // sync server and set it as a cookie for the server host.
            SapiSyncHandler sapi = new SapiSyncHandler(configuration);
            try {
                sapi.login();
                //If no session id is available, logout and login again to get a valid one
                String lastJSessionId = sapi.getLastUsedJSessionId();
                // Only one retry: if the second login still yields no id, the cookie is built with
                // it anyway.
                if (lastJSessionId == null) {
                    sapi.logout();
                    sapi.login();
                    lastJSessionId = sapi.getLastUsedJSessionId();
                }
                // The cookie is set on the host taken from the sync URL, with the protocol
                // removed.
                String serverUrl = configuration.getSyncUrl();
                String protocol = StringUtil.getProtocolFromUrl(serverUrl);
                String host = StringUtil.extractAddressFromUrl(serverUrl, protocol);
                StringBuffer cookie = new StringBuffer();
                // The cookie value has the form JSESSIONID=<id>.
                cookie.append("JSESSIONID=").append(lastJSessionId);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Updating cookie for host: " + host);
                }
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(host, cookie.toString());
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to update cookie", ex);
            }
            // Runs after both success and failure, so the sign-in page is always requested.
            loadUrl(authUrl);
        }
    }

    /**
     * GMAIL
     */
    class GmailUpdateServiceAuthorization extends AsyncTask<Void, Void, Throwable> {

        /**
         * Sends the Google account's server auth code and display name to the server, then reports
         * to the listener on the UI thread.
         */
        private final GoogleSignInAccount googleSignInAccount;
        private final ExternalServiceHandler handler;
        private final ServiceAuthenticatorScreenController.WebAuthenticationListener listener;

        public GmailUpdateServiceAuthorization(GoogleSignInAccount googleSignInAccount,
                                               ServiceAuthenticatorScreenController.WebAuthenticationListener listener) {
            this.googleSignInAccount = googleSignInAccount;
            this.listener = listener;
            // Each upload task builds its own handler and executor.
            this.handler = new ExternalServiceHandler(controller, new TaskExecutor(), -1, 7);
        }

        @Override
        protected Throwable doInBackground(Void... param) {
            // Any Throwable is caught and returned, so onPostExecute sees either null or the
            // failure.
            Throwable t = null;
            try {
                // The server auth code, not an access token, is sent as the token.
                String token = googleSignInAccount.getServerAuthCode();
                String account = googleSignInAccount.getDisplayName();
                com.gallavio.org.json.me.JSONObject data = new com.gallavio.org.json.me.JSONObject();
                data.put("token", token);
                data.put("accountname", account);
                data.put("servicename", "gmail");
                handler.updateServiceToken(data);
            } catch (Throwable e) {
                t = e;
                Log.error(TAG_LOG, "An error occurred when trying to send authentication data", t);
            }
            return t;
        }

        @Override
        protected void onPostExecute(Throwable t) {
            // With no listener the outcome is dropped.
            if (listener != null) {
                if (t == null) {
                    listener.onAuthComplete();
                } else {
                    listener.onAuthError(t.getMessage());
                }
            }
        }
    }

    /**
     * DROPBOX
     */
    class DropboxUpdateServiceAuthorization extends AsyncTask<Void, Void, Throwable> {

        /**
         * Reads the Dropbox token saved by the sign-in, looks up the account name with the Dropbox
         * API and sends both to the server.
         */
        private final ExternalServiceHandler handler;
        private final ServiceAuthenticatorScreenController.WebAuthenticationListener listener;

        public DropboxUpdateServiceAuthorization(ServiceAuthenticatorScreenController.WebAuthenticationListener listener) {
            this.listener = listener;
            this.handler = new ExternalServiceHandler(controller, new TaskExecutor(), -1, 7);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shown here is hidden in onPostExecute whatever the outcome.
            showProgressDialog();

        }

        @Override
        protected Throwable doInBackground(Void... param) {
            Throwable t = null;
            try {
                // The client identifies itself with the app name and uses OkHttp3 for requests.
                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(getString(R.string.app_name))
                        .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                        .build();
                DbxClientV2 dropboxAPIv2 = new DbxClientV2(requestConfig, Auth.getOAuth2Token());
                String token = Auth.getOAuth2Token();
                // The account name is the display name of the signed-in Dropbox user, fetched over
                // the network.
                String account = dropboxAPIv2.users().getCurrentAccount().getName().getDisplayName();
                com.gallavio.org.json.me.JSONObject data = new com.gallavio.org.json.me.JSONObject();
                data.put("token", token);
                data.put("accountname", account);
                data.put("servicename", "dropbox");
                handler.updateServiceToken(data);
            } catch (Throwable e) {
                t = e;
                Log.error(TAG_LOG, "An error occurred when trying to send authentication data", t);
            }
            return t;
        }

        @Override
        protected void onPostExecute(Throwable t) {
            // Hidden before the listener is called, so the dialog never outlives the result.
            hideProgressDialog();
            if (listener != null) {
                if (t == null) {
                    listener.onAuthComplete();
                } else {
                    listener.onAuthError(t.getMessage());
                }
            }
        }
    }

    /**
     * FACEBOOK
     */
    class FacebookUpdateServiceAuthorization extends AsyncTask<String, Void, Exception> {
        /**
         * Sends a Facebook token with its expiry to the server; both the native result and the SDK
         * callback feed it with the same four string arguments.
         */
        private ExternalServiceHandler handler = null;
        private ServiceAuthenticatorScreenController.WebAuthenticationListener listener = null;

        public FacebookUpdateServiceAuthorization(
                ServiceAuthenticatorScreenController.WebAuthenticationListener listener) {
            this.listener = listener;
            handler = new ExternalServiceHandler(controller, new TaskExecutor(), -1, 7);
        }

        @Override
        protected Exception doInBackground(String... params) {
            com.gallavio.org.json.me.JSONObject data = new com.gallavio.org.json.me.JSONObject();
            try {
                data.put("token", params[0]);
                data.put("accountname", params[1]);
                // The expiry string is parsed to a Long; a null or non-numeric value, for example
                // "abc", throws NumberFormatException, which is caught below and returned as the
                // error.
                data.put("expiretime", Long.valueOf(params[2]));
                data.put("servicename", params[3]);
                handler.updateServiceToken(data);
            } catch (Exception e) {
                Log.error(TAG_LOG, "An error occurred when trying to send authentication data", e);
                // The exception is returned, not thrown, so onPostExecute can report its message.
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception exp) {
            // null means the upload succeeded; any exception is passed on as its message.
            if (listener != null) {
                if (exp == null) {
                    listener.onAuthComplete();
                } else {
                    listener.onAuthError(exp.getMessage());
                }
            }
        }
    }
}
