/*
 * Builds the address of the embedded montage player and reports private montage plays to the
 * server. prepareMontageUrl needs setLabelId first: it checks the label, runs a profile query
 * through SapiHandler, copies the HTTP client's cookies into the WebView CookieManager and then
 * appends the stored validation key. reportPrivateMontagePlay fans out one asynchronous GET per
 * configured reporting URL. Each GET carries an MD5 verification value built from the user hash,
 * the label and a shared timestamp.
 */
package com.gallavio.client.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MontageScreenController {

    private static final String TAG_LOG = MontageScreenController.class.getSimpleName();

    /**
     * Label of the montage to play or report; it stays null until setLabelId is called, and
     * prepareMontageUrl rejects that case.
     */
    private String labelId;

    /**
     * Used only by the pre-API-22 cookie clearing path to create the CookieSyncManager.
     */
    private Context context;

    public MontageScreenController(Context containerActivity) {
        this.context = containerActivity;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public String prepareMontageUrl() throws Exception {
        String urlString = Controller.getInstance().getConfiguration().getSyncUrl();
        String serverUrl = StringUtil.extractAddressFromUrl(urlString);

        String montageUrl = serverUrl + "/morphcast/";

        // Checked before any network or cookie work, so a missing label fails fast without
        // touching the session.
        if (labelId == null) {
            throw new IllegalStateException("Not enough data provided for montage play.");
        }
        // The session query must run before the cookies are copied so the WebView receives the
        // cookies the HTTP client holds after it; any exception from the query propagates to the
        // caller.
        ensureValidSession();
        setupSessionCookies();

        return computeFromLabelId(montageUrl, labelId);
    }

    /**
     * Sends a GET request to each reporting url to notify the server a private montage was played
     */
    public void reportPrivateMontagePlay() throws IOException {

        // First of all, we need the user and brand ID
        ProfileModel profile = Controller.getInstance().getConfiguration().getProfileModel();
        String brandId = Controller.getInstance().getConfiguration()
                .getSystemInformationModel().getBrandId();

        // Reporting is skipped silently, with nothing logged, when either the profile or the brand
        // ID is unavailable.
        if (profile == null || brandId == null) {
            return;
        }

        String userIdHash = StringUtil.md5String(profile.getUserid());
        // Using this assumption:
        // v = md5(owner:player:lid:setId:timestamp)
        // where:
        // * owner = md5(userId)
        // * player = md5(userId)
        // * timestamp = System.currentTimeMillis()
        String timestamp = String.valueOf(System.currentTimeMillis());
        List<String> baseReportingUrls = Controller.getInstance().getConfiguration()
            .getSystemInformationModel().getMontagesReportingUrls();
        for (String baseReportingUrl : baseReportingUrls) {
            // Each report runs on the RxJava io scheduler and the method returns without waiting;
            // failures are only logged through the error consumer.
            Completable.fromRunnable(() -> reportMontage(
                        baseReportingUrl, brandId, userIdHash, timestamp))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {}, t -> Log.error(TAG_LOG, "Something went wrong", t));
        }
    }

    protected void reportMontage(String baseReportingUrl,
                                 String brandId,
                                 String userIdHash,
                                 String timestamp) {
        // The owner and player are both the hashed user ID and the set ID is empty, so for hash h,
        // label L and timestamp T the key is md5("h:h:L::T"). labelId is read from the field when
        // this runs on the background thread.
        String verificationKey = computeValidationKey
                (userIdHash, userIdHash, labelId, "", timestamp);

        // Uri.Builder encodes each query value, and the parameters are appended after any query
        // the base URL already has.
        Uri uri = Uri.parse(baseReportingUrl)
                .buildUpon()
                .appendQueryParameter("brandid", brandId)
                .appendQueryParameter("owner", userIdHash)
                .appendQueryParameter("player", userIdHash)
                .appendQueryParameter("lid", labelId)
                .appendQueryParameter("timestamp", timestamp)
                .appendQueryParameter("v", verificationKey)
                .build();
        reportUrl(uri.toString());
    }

    protected void reportUrl(String url) {
        try {
            Log.debug(TAG_LOG, () -> "Reporting montage play: " + url);
            HttpURLConnection urlConnection =
                    (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            // Opening and closing the input stream is what sends the GET and waits for the
            // response; the response body is ignored.
            urlConnection.getInputStream().close();
        } catch (IOException e) { Log.error(TAG_LOG, "Error while reporting montages.", e);}
    }

    protected String computeValidationKey(String owner, String player,
                                          String labelId, String setId, String timestamp) {
        // Fields are joined with ":" in the fixed order owner, player, label, set, timestamp
        // before hashing, and the server-side check depends on that order.
        return StringUtil.md5String(owner + ":" + player + ":" + labelId + ":" + setId + ":" + timestamp);
    }

    private void ensureValidSession() throws Exception {
        Configuration configuration = Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        // The query's return value is ignored; the call runs only for its side effects and for the
        // exceptions it may throw.
        sapiHandler.query("profile", "get", null, null, null, "GET");
    }

    private void setupSessionCookies() {
        // Existing WebView cookies are removed first so only the current session's cookies remain.
        clearCookies();

        HttpConnectionAdapter connectionAdapter =
                PlatformFactory.getInstance().createHttpConnectionAdapter();
        List<HttpCookie> cookies = connectionAdapter.getCookies();
        for (HttpCookie cookie : cookies) {
            // Each cookie is registered under its domain as "name=value"; attributes such as path
            // and expiry are not carried over.
            CookieManager.getInstance()
                    .setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue());
        }
    }

    private void clearCookies() {
        // API 22 and above use the asynchronous CookieManager calls and flush to persist; older
        // versions go through CookieSyncManager around the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private static String computeFromLabelId(String baseUrl, String labelId) {
        // The validation key comes from the shared SapiStore singleton, not from the session
        // query's response.
        String validationKey = SapiStore.getInstance().getValidationKey();
        return baseUrl + "?validationkey=" + validationKey + "&labelid=" + labelId + "&embedded=true";
    }
}
