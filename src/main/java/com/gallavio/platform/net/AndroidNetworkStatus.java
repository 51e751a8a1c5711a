/*
 * Answers each question by querying Android system services at call time; only the app context is
 * kept. The connection checks look only at the active network, so an interface that is up but not
 * active counts as not connected. The type and roaming checks also require the network to be
 * connected, so a disconnected Wi-Fi or mobile network reports false.
 */
package com.gallavio.platform.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;

/**
 * The network state as the ConnectivityManager reports it.
 */
public class AndroidNetworkStatus implements NetworkStatus {

    private final Context context;

    public AndroidNetworkStatus() {
        // The cast relies on getInstance returning a PlatformEnvironmentImpl, which it builds
        // itself when none exists.
        this.context = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is absent or no network is active; the callers treat null as not
        // connected.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public boolean isDisconnected() {
        return !isConnected();
    }

    public boolean isWiFiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isMobileConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isDataConnectionOverNetworkRoaming() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE
                && info.isRoaming();
    }

    @SuppressWarnings("deprecation")
    public boolean isDataRoamingEnable() {
        // From API 17 the roaming flag lives in Settings.Global, and before that in
        // Settings.Secure; a missing value reads as 0, meaning disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, 0) == 1;
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING, 0) == 1;
    }

    public String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null if the telephony service is absent.
        return tm != null ? tm.getNetworkOperatorName() : null;
    }
}
