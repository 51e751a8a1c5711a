package com.gallavio.android.source.pim.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the contacts of the device's own address book (the account the phone stores its
 * contacts under), so that they are synchronized where the user sees them.
 */
public class GallavioNativeContactManager extends ContactManager {

    private static final String TAG_LOG = GallavioNativeContactManager.class.getSimpleName();

    public GallavioNativeContactManager(Context context) {
        super(context);
    }

    /**
     * Returns true when some contact is stored under the app's own account.
     */
    public boolean hasContactsOnAppAccount() {
        Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=0",
                new String[]{appContext.getPackageName()}, null);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Finds the native address book: the account, other than the app's own, holding most
     * contacts. Name and type stay null when no such account holds any contact.
     */
    public void loadNativeContactsAccount() {
        accountName = null;
        accountType = null;
        Cursor c = resolver.query(RawContacts.CONTENT_URI,
                new String[]{RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
                RawContacts.DELETED + "=0", null, null);
        if (c == null) {
            return;
        }
        Map<String, Integer> counts = new HashMap<String, Integer>();
        try {
            while (c.moveToNext()) {
                String name = c.getString(0);
                String type = c.getString(1);
                if (name == null || type == null || type.equals(appContext.getPackageName())) {
                    continue;
                }
                String account = type + "\n" + name;
                Integer count = counts.get(account);
                counts.put(account, count == null ? 1 : count + 1);
            }
        } finally {
            c.close();
        }
        int max = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > max) {
                max = entry.getValue();
                String[] parts = entry.getKey().split("\n", 2);
                accountType = parts[0];
                accountName = parts[1];
            }
        }
        Log.debug(TAG_LOG, "Native address book account type: " + accountType);
    }
}
