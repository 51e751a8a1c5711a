package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OAuth2WebViewScreen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * A controller for the login screen. It opens a webView with the URL for the OAuth2 authentication and manages
 * thereturn by this authentication request.
 */
public class OAuth2ScreenController {

    private OAuth2NonceValidator nonceValidator;

    private OAuth2LogoutTask logoutTask;
    private static final String TAG_LOG = OAuth2ScreenController.class.getSimpleName();

    protected ConnectionManager connectionManager;

    protected OAuth2WebViewScreen oauth2WebViewScreen;

    private TaskListener taskListener;

    protected Controller controller;
    protected Configuration configuration;
    protected Customization customization;
    protected DisplayManager displayManager;
    protected Localization localization;
    protected AuthenticationController authController;

    // This flag is used to prevent a second execution of the requestTokenAndHandleReturnedValue method after a first
    // execution
    private boolean authOngoing = false;

    /**
     * The '=' is part of each pattern, so a token matches only where the name is directly followed
     * by '='.
     */
    private static final String OAUTH2_PARAM_CODE = "code=";
    private static final String OAUTH2_PARAM_ERROR = "error=";
    // String returned when user clicks on deny on welcome page
    private static final String OAUTH2_TERMS_AND_CONDITIONS_REFUSED = "ts_cs_disagreed";
    //String based on landing page
    private static final String OAUTH2_TERMS_AND_CONDITIONS_LANDING_PAGE_REGEXP = ".*?oauth2/OAuth/TermsAndConditions";

    private static final String OAUTH2_PARAM_STATE = "state=";
    private static String state;


    /**
     * Initializes a new OAuth2ScreenController
     * 
     * @param oauth2WebViewScreen the login webView screen
     * @param controller the controller
     */
    public OAuth2ScreenController(OAuth2WebViewScreen oauth2WebViewScreen, Controller controller) {

        this.oauth2WebViewScreen = oauth2WebViewScreen;

        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();

        nonceValidator = new OAuth2NonceValidator (customization);

        setConnectionManager(ConnectionManager.getInstance());
        // The logout task is built from the singleton controller, not from the one passed in.
        setLogoutTask(new OAuth2LogoutTask(Controller.getInstance()));

        setTaskListener(new TaskListener() {
            public void onTaskStarted() {
            }

            public void onTaskCompleted(TaskListener.Result result) {
                invalidateAndStartLogin();
            }

            public void onTaskFailed() {
                invalidateAndStartLogin();
            }
        });
    }

    /**
     * Initializer for the OAuth2 security code validator.
     * It allows to validate a security code coming from server as an additional security hardening.
     * @param nonceValidator the validator to use
     * @return this controller
     */
    public OAuth2ScreenController withNonceValidator(OAuth2NonceValidator nonceValidator) {
        // Null turns off both the nonce parameter and id_token validation, even when customization
        // enables them.
        this.nonceValidator = nonceValidator;
        return this;
    }

    public void setLogoutTask(OAuth2LogoutTask logoutTask) {
        this.logoutTask = logoutTask;
    }

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void invalidateAndStartLogin() {

        // Tokens are cleared and saved before the login page opens.
        invalidateTokens();

        configuration.setForceLogoutWarning(false);
        startOAuth2Authentication();
    }

    /**
     * Called when a screen is initialized. At the very least this method
     * should properly update the view with the data available in the data
     * model. firstStartOfScreen is true only the first time this method is called
     * on this screen.
     *
     * @param firstStartOfScreen
     */
    public void initScreen(boolean firstStartOfScreen) {

        if (firstStartOfScreen) {
            // On a first start with saved tokens, the logout task runs first. The listener then
            // clears the tokens and opens the login page whether the task completes or fails.
            if (isAccessTokenSaved()) {
            logoutTask.initComponents(taskListener);
                logoutTask.start();
            }else{
                startOAuth2Authentication();
            }
        }
    }

    /**
     * This method is used when there is the need to start the authentication process.
     * It asks to the client to open a web view screen loading the authentication URL.
     * If the URL is empty the web view is closed and the intro screen is shown again.
     */
    public void startOAuth2Authentication() {

        // A fresh start accepts a new authorization code even if an earlier exchange set the flag.
        authOngoing = false;

        configuration.setForceLogoutWarning(false);

        String url = createAuthorizationCodeRequestUrl();

        if(Log.isLoggable(Log.TRACE)){
             Log.trace(TAG_LOG, "url to load: " +url);
        }

        // An empty URL leaves nothing to load, so the flow returns to the intro screen.
        if(StringUtil.isNotNullNorEmpty(url)) {
            oauth2WebViewScreen.startOAuth2WebView(url, customization.isSslCertificateSkipped());
        } else {
            destroyWebViewAndRestartFromIntro();
        }
    }

    /**
     * This method compose and return the URL string that has to be loaded to ask for an authorization code.
     * All the parameters of this request are loaded from customization's values.
     * @return the composed Url string.
     */
    public String createAuthorizationCodeRequestUrl() {
        // Range 0 to 99999, stored statically. Each new authorization URL replaces the value that
        // every instance compares against, so only the redirect from the latest page can pass the
        // state check.
        state = String.valueOf(new SecureRandom().nextInt(100000));
        StringBuffer url = new StringBuffer();

        // Customization values are appended without URL encoding, so they must already be encoded.
        url.append(customization.getOAuth2AuthTokenUri());
        url.append("?response_type=code");
        url.append("&client_id=").append(customization.getOAuth2ClientId());
        url.append("&redirect_uri=").append(customization.getOAuth2RedirectUri());
        url.append("&access_type=offline");
        url.append("&scope=").append(customization.getOAuth2Scope());
        url.append("&state=").append(state);
        // Keep this condition identical to the one in requestFailedOrIsInvalid, which validates
        // id_token only when a nonce was requested.
        if(nonceValidator != null && customization.getOAuth2NonceValidationEnabled()) {
            String nonce = nonceValidator.generateNewNonce();
            url.append("&nonce=").append(nonce);
        }
        if (configuration.getDeviceInfo().isTablet()) {
            url.append("&ui=reduced");
        }

        // A separator is added only when it is missing. Example: "prompt=login" becomes
        // "&prompt=login"; an empty string still appends a lone '&'.
        String tail = customization.getOAuth2ExtraParameters();
        if(tail != null) {
            if(!tail.startsWith("&")) {
                url.append('&');
            }
            url.append(customization.getOAuth2ExtraParameters());
        }

        // Compose the authorization request
        return url.toString();
    }

    /**
     * @param urlStr is the url string of the current page of the web view.
     * It should save the authorization code if it is present otherwise check if the user refused to permit to
     * application o an OAuth2 authentication error occurred.
     */
    public boolean parseUrl (String urlStr) {

        boolean codeRetrived = false;
        String parameters;

        try {
            URL url = new URL(urlStr);

            parameters = url.getQuery();
            codeRetrived = parseParameters(parameters);

        } catch (MalformedURLException e) {}

        return codeRetrived;
    }

    /**
     * parseParameters match with the OAuth2 policies.
     * It checks the returned state parameter, then looks for an error or an authorization code.
     */
    public boolean parseParameters(String param){
        boolean returnValue = false;
        // While a code is being exchanged, every callback is ignored and false is returned.
        // startOAuth2Authentication and a finished login clear the flag.
        if(!authOngoing)
        {
            if (param != null){
                int tempParamValueLastChar;
                int tempParamStringLastChar;
                int i;
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG,"The string to parse is: " + param);
                }
                String[] tokenized_param = StringUtil.split(param, "&");
                boolean state_ok = false;
                /**
                 * First of all we have to do a check on the state parameter value returned
                 */
                for(i=0;i<tokenized_param.length;i++){
                    // The state token is found by substring match, and its value is whatever
                    // follows the last "state=" in it. An empty value returns false at once; any
                    // value other than the latest one stops the loop with state_ok still false.
                    if(tokenized_param[i].contains(OAUTH2_PARAM_STATE)){
                        tempParamStringLastChar = tokenized_param[i].lastIndexOf(OAUTH2_PARAM_STATE) + 
                            OAUTH2_PARAM_STATE.length();
                        tempParamValueLastChar = tokenized_param[i].length();
                        int status_length = tempParamValueLastChar - tempParamStringLastChar;
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "The lenght of status is: " + status_length);
                        }
                        if(status_length == 0){
                            if(Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "State param is empty and didn't match, " +
                                        "exit from authentication");
                            }
                            return false;
                        } else {
                            String state_returned = tokenized_param[i].substring(tempParamStringLastChar,
                                tempParamValueLastChar);
                            if(Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "State param returned is: " + state_returned);
                            }
                            if(state_returned.equals(state)){
                                state_ok = true;
                                if(Log.isLoggable(Log.DEBUG)) {
                                    Log.debug(TAG_LOG, "State param match, go on with authentication");
                                }
                            } else {
                                if(Log.isLoggable(Log.DEBUG)) {
                                    Log.debug(TAG_LOG, "State param didn't match, exit from authentication");
                                }
                                returnValue = false;
                                break;
                            }
                        }
                    }
                }
                // Without a matching state, this runs only when the query has no "state=" at all,
                // and then only an error can be acted on, since a code also needs state_ok.
                // Example: "error=access_denied" is handled, but "code=abc" alone returns false.
                if(state_ok || (!param.contains(OAUTH2_PARAM_STATE) && tokenized_param.length > 0)){
                    for(i=0;i<tokenized_param.length;i++){
                        /**
                         * Check if the user refuses the authentication
                         */
                        if (tokenized_param[i].contains(OAUTH2_PARAM_ERROR)){

                            tempParamStringLastChar = tokenized_param[i].lastIndexOf(OAUTH2_PARAM_ERROR)
                                    + OAUTH2_PARAM_ERROR.length();
                            tempParamValueLastChar = tokenized_param[i].length();
                            // The value is the text after the first six characters, so the token
                            // is expected to begin with "error=". Example: "error=ts_cs_disagreed"
                            // yields "ts_cs_disagreed".
                            String error_returned = tokenized_param[i].substring(OAUTH2_PARAM_ERROR.length());
                            if(Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "error onOAuthCallback: " + error_returned);
                            }
                            userRefused(error_returned);
                            returnValue = true;
                            break;
                        }
                        else{
                        /**
                         * Check if the authorization code is returned together with
                         * the matching state and parse to retrieve its value
                         */
                            if (state_ok && tokenized_param[i].contains(OAUTH2_PARAM_CODE)){
                                tempParamStringLastChar = tokenized_param[i].lastIndexOf(OAUTH2_PARAM_CODE)
                                        + OAUTH2_PARAM_CODE.length();
                                tempParamValueLastChar = tokenized_param[i].length();
                                // Example: "code=4/xyz" yields "4/xyz". The first error or code
                                // found wins, and the loop stops there.
                                String code_returned = tokenized_param[i].substring(tempParamStringLastChar);
                                if(Log.isLoggable(Log.DEBUG)) {
                                    Log.debug(TAG_LOG, "auth onOAuthCallback: " + code_returned);
                                }
                                userAuthenticated(code_returned);
                                returnValue = true;
                                break;
                            }
                        }
                    }
                }
            }else {
                Log.debug(TAG_LOG,"Empty string");
            }
        }
        
        return returnValue;
    }

    /**
     * This method set to true the authOngoing variable that
     * prevent that the authentication domes a second time
     * and launch the authentication method in a thread.
     * @param authCode is the code obtained form the browser
     */
    public void userAuthenticated(final String authCode) {
        // Set before the thread starts, so a redirect page reported again during the exchange
        // cannot start a second token request with the same code.
        authOngoing = true;
        Log.trace(TAG_LOG, "userAuthenticated");
        Thread t = new Thread() {
            public void run() {
                requestTokenAndHandleReturnedValue(authCode);
            }
        };
        t.start();
    }

    protected void requestTokenAndHandleReturnedValue(String authCode) {

        // Runs on the worker thread started by userAuthenticated. Null means a network failure or
        // an unparsable response.
        JSONObject jsonToken = requestAccessToken(authCode);

        if ( jsonToken == null) {
            displayManager.showMessage(oauth2WebViewScreen,  localization.getLanguage("status_network_error"));
            // Restarting also clears authOngoing and issues a new state, so a code is accepted
            // again only from the reloaded page.
            startOAuth2Authentication();
        } else {
            if(requestFailedOrIsInvalid(jsonToken)) {
                displayManager.showMessage(oauth2WebViewScreen,  localization.getLanguage("status_network_error"));
                startOAuth2Authentication();
            }else {
                configuration.setOauth2ForcedToLogout(false);
                // The tokens are persisted before login starts.
                saveAccessToken(jsonToken);

                authController = createAuthenticationController();


                authController.login();
                // After the end of the request set again to false the authOngoing flag
                authOngoing = false;
            }
        }
    }

    /**
     * This method is invoked if the user doesn't accept the permissions requested by OAuth2.
     * It perform the retry or the start from the startup screen.
     * @param errorCode is the code returned by the OAuth2 request process.
     */
    public void userRefused(String errorCode) {
    if(Log.isLoggable(Log.TRACE)) {
        Log.trace(TAG_LOG, "userRefused");
    }
        // Refusing the terms sends the user back to the intro; any other error code offers a retry
        // through the dialog.
        if (errorCode.equals(OAUTH2_TERMS_AND_CONDITIONS_REFUSED)) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "User deny the terms and conditions agreement");
            }
            destroyWebViewAndRestartFromIntro();
        } else {
            /*
             * A tryAgain Dialog is shown and, if the user press the "tryAgain" button the authentication process
             * restart.
             */
            oauth2WebViewScreen.tryAgainDialog(errorCode);
        }
    }

    /**
     * This method verify that the page displayed in the URL is the
     * terms and conditions landing page.
     * @param url
     * @return true if there is that URL
     */
    public boolean userIsIntoTermsAndConditionLandingPage(String url) {

        // matches needs the whole URL to fit. Any prefix is allowed, but the URL must end with
        // "oauth2/OAuth/TermsAndConditions", so a query string or a trailing slash fails.
        return url.matches(OAUTH2_TERMS_AND_CONDITIONS_LANDING_PAGE_REGEXP);
    }

    protected AuthenticationController createAuthenticationController() {
        return new AuthenticationController(oauth2WebViewScreen,controller);
    }

    /**
     * This method perform the request of the access and refresh token to the server.
     * It also catch any exception can be thrown and extract from the response the access and refresh token
     * strings that will be used to perform the login operation.
     * @param authCode is the code obtained from the first phase of OAuth2 (web view phase)
     * @return a JSONObject that maps the response from the server and containing both the access and the refresh token,
     * or null in case of problems.
     */
    protected JSONObject requestAccessToken(String authCode) {

        Log.trace(TAG_LOG, "requestAccessToken");

        HttpConnectionAdapter conn;
        InputStream is;
        ByteArrayOutputStream responseOutputStream;
        long resplen;
        int statusCode;

        // Shown for the whole request and hidden once the body has been read or the request fails.
        oauth2WebViewScreen.showProgressDialog();
        try {
            String tokenUrl = customization.getOAuth2AccessTokenUri();
            conn = connectionManager.openHttpConnection(tokenUrl);

            prepareAndExecuteConnection(authCode, conn);
            /*
            * Obtain response information. These information is need to check
            * for possible error returned from the server.
            */
            responseOutputStream = new ByteArrayOutputStream(4096);

            // The status code is only logged. An error body is still parsed and then rejected by
            // requestFailedOrIsInvalid through its "error" key.
            statusCode = conn.getResponseCode();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Response code is: " + statusCode);
            }
            is = conn.openInputStream();
            resplen = conn.getResponseLength();
            // With a known length, reading stops at end of stream or once that many bytes are in.
            // A shorter body is only logged and is still parsed.
            if (resplen > 0) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "response length is known " + resplen);
                }
                // content length known
                byte theChars[] = new byte[1024];
                int actual = 0;
                do {
                    actual = is.read(theChars);
                    resplen -= actual;
                    if (actual != -1) {
                        responseOutputStream.write(theChars, 0, actual);
                    }
                } while ((actual != -1) && (resplen > 0));

                if (resplen > 0) {
                    /*
                    * The server provided a shorter response than the
                    * content-length that was specified. This is an error
                    * condition...
                    */
                    Log.error(TAG_LOG, "Content length mismatch");
                }
            } else if (resplen < 0) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "response length is unknown (probably chunked encoding)");
                }
                /*
                * Content length not know, read to the end of stream.
                * An IOException raised while reading is trapped and logged.
                */
                try {
                    byte theChars[] = new byte[1024];
                    int actual = 0;
                    do {
                        actual = is.read(theChars);
                        if (actual != -1) {
                            responseOutputStream.write(theChars, 0, actual);
                        }
                    } while (actual != -1);

                } catch (IOException ex) {
                    Log.error(TAG_LOG, "The end of the stream was reached with an exception ", ex);
                }
            }
            // A zero length skips both loops, so the empty body fails JSON parsing and null is
            // returned.
            oauth2WebViewScreen.hideProgressDialog();

            String response;
            try {
                // Falls back to the platform default charset only if UTF-8 is rejected.
                response = new String(responseOutputStream.toByteArray(), "UTF-8");
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Cannot convert SAPI response into UTF-8 encoding");
                response = new String(responseOutputStream.toByteArray());
            }
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Response received, length: " + response.length());
            }

            try {
                return new JSONObject(response);
            } catch(JSONException exception) {
                Log.error(TAG_LOG, "Cannot read access token from response: " + response);
                return null;
            }
        } catch (IOException exception) {
            Log.error(TAG_LOG, "Failed to request access token", exception);
            return null;
        } finally {
            oauth2WebViewScreen.hideProgressDialog();
        }
    }

    /**
     * prepares and execute the connection with all the informations required to do the securedAccessTokenRequest that
     * declaring custom parameters of this call like request method content type and lenght.
     * Data passed are used to compose the body of the request.
     * @param authCode
     * @param conn
     * @throws IOException
     */
    protected final void prepareAndExecuteConnection(String authCode, HttpConnectionAdapter conn)
            throws IOException{

        // Client credentials go either in the body or in a Basic Authorization header, never both.
        final boolean authInBody = isAuthInBody();

        byte[] request = composeParameters(authCode, authInBody).getBytes("UTF-8");
        ByteArrayInputStream bis = new ByteArrayInputStream(request);

        StringBuilder authorizationHeader = new StringBuilder();
        authorizationHeader.append(customization.getOAuth2ClientId()).append(":").append(customization.
                getOAuth2ClientSecret());

        StringBuilder authHeader = new StringBuilder();
        // Example: client id "app" and secret "s3" give "app:s3", which is encoded as "YXBwOnMz".
        final String encodedCredentials = new String(Base64.encode(authorizationHeader.toString().getBytes()));
        authHeader.append("Basic ").append(encodedCredentials);

        conn.setRequestMethod("POST");
        conn.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // The length is the UTF-8 byte count of the body, the same value passed to execute.
        conn.setRequestHeader("Content-Length", String.valueOf(request.length));
        if(!authInBody) {
            conn.setRequestHeader("Authorization", authHeader.toString());
        }


        conn.execute(bis, request.length);

        Log.debug(TAG_LOG, "Authorization header sent: " + !authInBody);
    }

    /**
     * This method return a string containing in the correct order the parameters.
     * if the booleand passed says to compose also parameter for authentication it
     * will add them
     * @param authCode
     * @param withAuth
     * @return the request body
     */
    protected String composeParameters(String authCode, boolean withAuth){

        StringBuilder body = new StringBuilder();

        /**
         * Obtained by performing headers and parameter requests and handling the responses as described in
         * Section 4.1.3 (Access Token Request). The authorization code MUST NOT be used more than once.
         * If an authorization code is used more than once, the server MUST deny the request and SHOULD
         * revoke (when possible) all tokens previously issued based on that authorization code.
         * The authorization code is bound to the client identifier and redirection URI.
         */
        body.append("&grant_type=").append("authorization_code");
        // The code is appended as received, without encoding; only redirect_uri and the
        // credentials are URL-encoded. The body starts with a '&', as in
        // "&grant_type=authorization_code&code=abc&redirect_uri=...".
        body.append("&code=").append(parseAuthCode(authCode));

        /**
         * Required. This parameter is needed for checking that the redirect_uri match with the one provided in
         * the previous request to obtain the access and refresh token.
         */
        body.append("&redirect_uri=").append(StringUtil.encodeURLString(customization.getOAuth2RedirectUri()));
        
        /**
         * Require, if not provide into the header. Client_ID that the client obtain when it registers itself to the
         * OAuth2 network.
         */
        if(withAuth) {
            // Sent only when isAuthInBody is true; otherwise prepareAndExecuteConnection puts the
            // credentials in the header.
            body.append ("&client_id=").append (StringUtil.encodeURLString(customization.getOAuth2ClientId()));
            body.append ("&client_secret=").append (StringUtil.encodeURLString(customization.getOAuth2ClientSecret()));
        }
        return body.toString();
    }

    public String parseAuthCode(String authCode){

        final String prefix = "code=";
        // Strips everything up to and including the first "code=". Example: "x=1&code=abc" becomes
        // "abc"; a string with no "code=" is returned unchanged.
        if (authCode.contains(prefix)){
            authCode = authCode.substring (authCode.indexOf(prefix) + prefix.length(), authCode.length());
        }
        
        return authCode;
    }
    
    /*
     * invoke this method to make a safe revoke of access token in order to make them no
     * more valid for any possible use.
     */
    private void revokeAccessToken() {
        
        if(Log.isLoggable(Log.DEBUG)){
            Log.debug(TAG_LOG,"Revoking access token");
        }
        
        HttpConnectionAdapter conn;
        ByteArrayInputStream bis;
        StringBuffer urlWithParam = new StringBuffer();
        
        urlWithParam.append(customization.getOAuth2RevokeTokenUrl());
        // The access token travels in the query string, and the same full URL is also sent as the
        // request body.
        urlWithParam.append("?access_token=");
        urlWithParam.append(configuration.getOAuth2AccessToken());
        
        String url = urlWithParam.toString();
        
        try {
            byte[] request = url.getBytes("UTF-8");
            bis = new ByteArrayInputStream(request);
            
            conn =  connectionManager.openHttpConnection(url);
            String authorizationHeader = composeAuthHeader();
            
            conn.setRequestMethod("POST");
            conn.setRequestHeader("Content-Length", String.valueOf(request.length));
            conn.setRequestHeader("Authorization", authorizationHeader );
            
            conn.execute(bis, request.length);
            
            int httpStatusCode = conn.getResponseCode();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Response code is: " + httpStatusCode);
            }
            
            // Only 200 counts as revoked. Every outcome, including an IOException, is just logged,
            // and nothing is retried.
            if(httpStatusCode == 200){
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens revoked succesfully.");
                }
            }else if(httpStatusCode == 404 || httpStatusCode == 501){
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens not revoked because HTTP bad response.");
                }
            }else{
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens not revoked unknown error.");
                }
            }
        } catch (IOException exception) {
            Log.error(TAG_LOG, "Failed to revoke tokens", exception);
        }
    }

    protected boolean requestFailedOrIsInvalid(JSONObject jsonToken) {
        boolean requestFailed = false;

        // optString yields "" when "error" is missing, so only a non-empty value counts as an
        // error.
        String errorToken = jsonToken.optString ("error");
        if (StringUtil.isNullOrEmpty (errorToken)) {
            if(nonceValidator != null && customization.getOAuth2NonceValidationEnabled()) {
                // Only if nonce validation is enabled we activate the id_token validation
                String idToken = jsonToken.optString ("id_token");
                try {
                    nonceValidator.validateIDToken (idToken);
                } catch (OAuth2NonceValidator.InvalidNonceException e) {
                    Log.error (TAG_LOG, "OAuth2 token request failed due to invalid nonce", e);
                    requestFailed = true;
                } catch (OAuth2NonceValidator.InvalidSignatureException e) {
                    Log.error (TAG_LOG, "OAuth2 token request failed due to invalid signature", e);
                    requestFailed = true;
                }
            }
        } else {
            if (Log.isLoggable (Log.TRACE)) {
                Log.trace (TAG_LOG, "Error is: " + errorToken);
            }
            requestFailed = true;
        }

        return requestFailed;
    }

    /**
     * After a first succesfull login in this method the access token and the refresh token are saved in the
     * configuration.
     *
     * @param jsonToken
     */
    public void saveAccessToken(JSONObject jsonToken ) {

        // Missing keys are saved as empty strings, which isAccessTokenSaved treats as no token.
        String accessToken = jsonToken.optString("access_token");
        String refreshToken   = jsonToken.optString("refresh_token");
        String expiresIn        = jsonToken.optString("expires_in");

        configuration.setOAuth2AccessToken(accessToken);
        configuration.setOAuth2RefreshToken(refreshToken);
        // Expiration and last refresh date are reset to 0 for every new token pair.
        configuration.setOAuth2EstimatedExpirationDate(0);
        configuration.setOauth2LastRefreshDate(0);
        configuration.setOauth2ExpiresIn(expiresIn);
        
        configuration.save();
    }
    /**
     * This method is invoked when the application loses an OAuth2 compatible socialnetwork, or forces
     * the logout. It clears all the infos about the authentications of the signed out network.
     */
    public void invalidateTokens() {

        configuration.setOAuth2AccessToken(null);
        configuration.setOAuth2RefreshToken(null);
        configuration.setOAuth2EstimatedExpirationDate(0);
        configuration.setOauth2LastRefreshDate(0);
        // Stored as the string "0", since saveAccessToken also keeps expires_in as text.
        configuration.setOauth2ExpiresIn("0");
        configuration.save();

    }
    
    /**
     * This method composes the authHeader needed to notify to the server that it has to revoke the access token.
     * @return a string containing the authHeader
     */
    private String  composeAuthHeader() {

        StringBuffer authorizationHeader = new StringBuffer();
        authorizationHeader.append(customization.getOAuth2ClientId()).append(":").
        append(customization.getOAuth2ClientSecret());
        
        final String encodedCredentials = new String (Base64.encode(authorizationHeader.toString().getBytes()));
        
        StringBuffer authHeader = new StringBuffer();
        authHeader.append("Basic ").append(encodedCredentials);
        
        return authHeader.toString();
    }

    /**
     * This method checks if the user is redirected to the logout url;
     * in this case it launches the revokeAccessToken on a thread (if a revoke url is set),
     * closes the webview and starts again from the intro screen.
     *
     * @param url
     */
    public void checkUrlRedirect(String url) {

        // This is an exact string comparison, so a logged-out URL with extra query text does not
        // match.
        if(url.equals(customization.getOAuth2LoggedOutUrl())) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Logged Out");
            }
            if(StringUtil.isNotNullNorEmpty(customization.getOAuth2RevokeTokenUrl())) {

                // Revocation runs on its own thread and is not awaited. The web view closes right
                // away, and the token is read from configuration when the thread runs.
                Thread t = new Thread() {
                    public void run() {
                        revokeAccessToken();
                    }};
                t.start ();
            }
            destroyWebViewAndRestartFromIntro();
        }
    }

    /**
     * Hides the web view and restarts from the intro screen, or from a hidden splash screen
     * when automatic sign in is configured and a credentials check is pending.
     */
    public void destroyWebViewAndRestartFromIntro() {

        // With no web view screen, nothing is hidden, saved or shown.
        if (oauth2WebViewScreen != null) {
            displayManager.hideScreen(oauth2WebViewScreen);
            // Saved before the next screen is shown, so the intro appears again.
            configuration.setIntroAlreadyShown(false);
            configuration.save();

            Controller.ScreenID nextScreen = Controller.ScreenID.INTRO_SCREEN_ID;
            String autoSignInUrl = controller.getCustomization().getFirstRunAndLoginUrl();
            Map<String, Object> params = new HashMap<String, Object>();
            // Automatic sign-in needs both a first-run URL and a pending credentials check;
            // otherwise the intro screen is shown.
            if (StringUtil.isNotNullNorEmpty(autoSignInUrl) &&
                    controller.getConfiguration().isCredentialsCheckPending()) {
                // If the client supports the automatic sign in and a credentials
                // check is pending we start from a hidden splash screen
                nextScreen = Controller.ScreenID.SPLASH_SCREEN_ID;
                params.put("hideSplashScreen", true);
            }

            displayManager.showScreen(nextScreen, params);
        }
    }

    /**
     * Check and force logout if credentials have changed on server
     */
    public void checkForceLogout() {

        // Display warning message because credentials have changed on server
        AutologoutWarningDisplayer.invalidCredentials(controller);

        // Manage notification i.e remove or show them
        NotificationController data = new NotificationController(controller);

        // Show the changed credentials notification
        data.showNotificationChangedCredentials ();
    }

    /**
     * Check and force logout if user was deleted or disabled in server
     */
    public void checkUserDisabled() {

        // Display warning message because user is deleted or disabled and show welcome screen
        AutologoutWarningDisplayer.userDisabled(controller, oauth2WebViewScreen);
    }

    /**
     * The check is only for accessToken and refreshToken because expiration
     * dates are valorized only when tokens valorized
     * @return true if accessToken and refreshToken saved
     */
    public boolean isAccessTokenSaved() {
        // Both tokens must be non-empty; the expiration fields are not checked.
        if(configuration.getOAuth2AccessToken() != null && !configuration.getOAuth2AccessToken().isEmpty() &&
        configuration.getOAuth2RefreshToken() != null && !configuration.getOAuth2RefreshToken().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Simple wrapper for customization.isOauthWithAuthInBody()
     * @return true if auth headers should be put in the access token body rather than the headers
     */
    public boolean isAuthInBody() {
        // Reads the singleton controller's customization, not the one obtained in the constructor.
        return Controller.getInstance().getCustomization().isOauthWithAuthInBody ();
    }
}
