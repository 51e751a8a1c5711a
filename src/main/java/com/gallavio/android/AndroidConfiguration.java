package com.gallavio.android;

import android.content.Context;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.platform.PlatformFactory;

/**
 * The Android configuration: the values are kept in the application's database (a string
 * key/value table), and it also holds the state of the native address book support.
 */
public class AndroidConfiguration extends Configuration {

    /** The name of the key/value table holding the configuration. */
    public static final String CONFIG_STORE_NAME = "config";

    private static final String KEY_NATIVE_ADDRESS_SUPPORT_STATUS = "NATIVE_ADDRESS_SUPPORT_STATUS";
    private static final String KEY_NATIVE_ADDRESS_BOOK_NAME = "NATIVE_ADDRESS_BOOK_ACCOUNT_NAME";
    private static final String KEY_NATIVE_ADDRESS_BOOK_TYPE = "NATIVE_ADDRESS_BOOK_ACCOUNT_TYPE";

    public AndroidConfiguration(Context appContext, Customization customization,
            RefreshablePluginManager refreshablePluginManager) {
        super(customization, refreshablePluginManager,
                PlatformFactory.createStringKeyValueStore(CONFIG_STORE_NAME));
    }

    /**
     * 2 when the contacts may be synced with the native address book, 0 when the device does not
     * support it.
     */
    public int getNativeAddressSupportStatus() {
        return loadIntKey(KEY_NATIVE_ADDRESS_SUPPORT_STATUS, 2);
    }

    public void setNativeAddressSupportStatus(int status) {
        saveIntKey(KEY_NATIVE_ADDRESS_SUPPORT_STATUS, status);
    }

    /**
     * Keeps the account of the native address book the contacts are synced with.
     */
    public void setNativeAddressBookInfo(String accountName, String accountType) {
        saveStringKey(KEY_NATIVE_ADDRESS_BOOK_NAME, accountName);
        saveStringKey(KEY_NATIVE_ADDRESS_BOOK_TYPE, accountType);
    }

    /**
     * True once the account of the native address book is known.
     */
    public boolean isNativeAddressBookAvailable() {
        return loadStringKey(KEY_NATIVE_ADDRESS_BOOK_NAME, null) != null
                && loadStringKey(KEY_NATIVE_ADDRESS_BOOK_TYPE, null) != null;
    }
}
