package com.gallavio.android.source.pim.contact;

import android.content.Context;

import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AppInitializer;

/**
 * Gives the contact manager in use: the device's address book when native sync is set up,
 * otherwise the app's own account.
 */
public class ContactManagerFactory {

    public static ContactManager getInstance(Context context) {
        AndroidConfiguration configuration = AppInitializer.i(context).getConfiguration();
        if (configuration.isNativeAddressBookAvailable()) {
            GallavioNativeContactManager manager = new GallavioNativeContactManager(context);
            manager.loadNativeContactsAccount();
            return manager;
        }
        return new GallavioContactManager(context);
    }
}
