/*
 * Copies raw contacts into the address book that the contact manager targets. importContacts
 * starts a worker thread that runs copyContacts, then hands the localized count to the display
 * manager on the UI thread. copyContacts walks the device's non-deleted raw contacts, skips those
 * already under the target account, and loads and re-adds each of the rest through the same
 * ContactManager.
 */
package com.gallavio.android;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.source.pim.contact.Contact;
import com.gallavio.android.source.pim.contact.ContactManager;
import com.gallavio.android.source.pim.contact.ContactManagerFactory;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

/**
 * Copies the contacts the device keeps under other accounts into the synchronized address book,
 * so the next sync backs them up.
 */
public class ContactsImporter {

    private static final String TAG_LOG = ContactsImporter.class.getSimpleName();

    private final Activity activity;

    public ContactsImporter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs the import on a separate thread and shows the number of imported contacts on the
     * given screen when done.
     */
    public void importContacts(final Screen screen) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query and the copies run off the UI thread; only showing the message is
                // posted back to it.
                final int imported = copyContacts();
                final AppInitializer initializer = AppInitializer.i(activity);
                final String message = initializer.getLocalization()
                        .getLanguageWithNumber("import_contacts_completed", imported);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initializer.getDisplayManager().showMessage(screen, message);
                    }
                });
            }
        }).start();
    }

    private int copyContacts() {
        int imported = 0;
        ContactManager target = ContactManagerFactory.getInstance(activity.getApplicationContext());
        // Only the id and the account columns are fetched, and their order here fixes the indexes
        // 0, 1 and 2 read below.
        Cursor c = activity.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[]{RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
                RawContacts.DELETED + "=0", null, null);
        if (c == null) {
            return 0;
        }
        try {
            while (c.moveToNext()) {
                String type = c.getString(2);
                String name = c.getString(1);
                // A row belongs to the target when both account types are null, or when the types
                // match and the row's name is null or equals the target name; for example, a row
                // of the target type under another account name is still imported.
                boolean onTarget = type == null ? target.getAccountType() == null
                        : type.equals(target.getAccountType()) && (name == null || name.equals(target.getAccountName()));
                if (onTarget) {
                    continue;
                }
                try {
                    Contact contact = target.load(c.getString(0));
                    target.add(contact);
                    imported++;
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot import contact " + c.getString(0), e);
                }
            }
        } finally {
            c.close();
        }
        Log.info(TAG_LOG, "Imported contacts: " + imported);
        return imported;
    }
}
