/*
 * Plays a montage inside a web view. On creation the screen reads an optional label id, records in
 * the shared configuration that the montage has been played, and sets up the web view with
 * JavaScript and DOM storage. It then asks the controller for the montage URL on an IO thread and
 * loads it on the main thread. If that fails, it shows a localized error and closes the screen. In
 * onDestroy the subscription is disposed before the web view is destroyed, and the back key steps
 * back through web history before leaving the screen.
 */
package com.gallavio.android.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MontageScreenController;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.MontageScreen;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AndroidMontageScreen extends BasicFragmentActivity implements MontageScreen {

    private MontageScreenController montageScreenController;

    private WebView webView;

    private ProgressBar progressBar;

    private Disposable montageUrlDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        montageScreenController = new MontageScreenController(getApplicationContext());

        Bundle extras = getIntent().getExtras();
        // The label id is given to the controller before the URL is prepared further down, so that
        // preparation can use it.
        if ((extras != null) && extras.containsKey("LABEL_ID")) {
            montageScreenController.setLabelId(extras.getString("LABEL_ID"));
        }

        setContentView(R.layout.act_montage);

        // The flag is set and saved before the URL is even requested, so it stays set when
        // preparation or playback fails.
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.setMontagePlayed(true);
        configuration.save();

        webView = (WebView) findViewById(R.id.montage_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setKeepScreenOn(true);

        progressBar = (ProgressBar) findViewById(R.id.montage_progressbar);

        // Any exception thrown by prepareMontageUrl reaches the error consumer, which calls
        // handlePlayError instead of loading a page.
        montageUrlDisposable = Observable.fromCallable(() ->  montageScreenController.prepareMontageUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((String montageUrl) -> {
                    webView.loadUrl(montageUrl);
                    // The play is reported as soon as loadUrl is called, not when the page
                    // finishes loading.
                    montageScreenController.reportPrivateMontagePlay();
                }, (Throwable error) -> handlePlayError());
    }

    private void handlePlayError() {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        String errorMessage = Controller.getInstance().getLocalization().getLanguage("montage_play_error");
        displayManager.showMessage(errorMessage);
        finish();
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MONTAGE_SCREEN_ID;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Disposing first drops any pending result, so the subscriber cannot call loadUrl on a web
        // view that destroyWebView has already nulled.
        if (montageUrlDisposable != null) {
            montageUrlDisposable.dispose();
        }
        destroyWebView();
        super.onDestroy();
    }

    private void destroyWebView() {
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            // Clearing the field lets the null check in onBackPressed and a repeated
            // destroyWebView call skip the destroyed view.
            webView = null;
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Any value below 100 shows the bar again, so it reappears on each later navigation
            // inside the page.
            if (newProgress == 100){
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
