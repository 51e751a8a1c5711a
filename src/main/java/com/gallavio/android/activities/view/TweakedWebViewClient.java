package com.gallavio.android.activities.view;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.util.Log;

/**
 * The WebViewClient of the app's web screens. Its tweak is the SSL policy: certificate errors
 * cancel the load, unless the customization asks to skip the certificate check (servers with a
 * self-signed certificate), in which case the load goes on.
 */
public class TweakedWebViewClient extends WebViewClient {

    private static final String TAG_LOG = TweakedWebViewClient.class.getSimpleName();

    private final boolean ignoreSslErrors;

    /**
     * A client that cancels loads with certificate errors.
     */
    public TweakedWebViewClient() {
        this(false);
    }

    /**
     * @param ignoreSslErrors true to go on loading pages whose certificate does not verify
     */
    public TweakedWebViewClient(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (ignoreSslErrors) {
            Log.info(TAG_LOG, "Ignoring SSL error " + error.getPrimaryError() + " on " + error.getUrl());
            handler.proceed();
        } else {
            Log.error(TAG_LOG, "SSL error " + error.getPrimaryError() + " on " + error.getUrl());
            handler.cancel();
        }
    }
}
