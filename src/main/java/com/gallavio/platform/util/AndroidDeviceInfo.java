package com.gallavio.platform.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.gallavio.platform.DeviceInfo;
import com.gallavio.util.Log;

import java.util.TimeZone;

/**
 * Facts about the Android device.
 */
public class AndroidDeviceInfo implements DeviceInfo {

    private static final String TAG_LOG = AndroidDeviceInfo.class.getSimpleName();

    private final Context context;

    public AndroidDeviceInfo(Context context) {
        this.context = context;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getCarrier() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getNetworkOperatorName() : null;
    }

    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * @return the first account name on the device that is an e-mail address, or null (also
     * when the app may not read the accounts)
     */
    public String getEmailAddress() {
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
            Log.info(TAG_LOG, "Cannot read the device accounts: " + e.getMessage());
        }
        return null;
    }

    /**
     * @return true if the screen is large or extra large
     */
    public boolean isTablet() {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
