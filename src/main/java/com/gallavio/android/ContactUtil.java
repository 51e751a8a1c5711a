/*
 * Static helpers that query the contacts provider's email data. They build an email cursor
 * filtered by prefix, read one email by its row id, list all emails of a contact, and resolve a
 * display name from an address. The methods that return a Cursor pass ownership to the caller, who
 * must close it. The other methods close their own cursor in a finally block and turn failures
 * into null or an empty result.
 */
package com.gallavio.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.services.ContactShareViaService;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Vector;

public class ContactUtil {
    /**
     * Shared, unsynchronized static state; nothing in this class reads or writes it.
     */
    public static HashMap<String, String> selectedContact =
            new HashMap<String, String>();

    private static final String TAG_LOG = ContactUtil.class.getSimpleName();

    /**
     * A null constrain means no selection, so every email row is returned. Example: "jo" binds
     * "jo%" to both placeholders, matching names or addresses that start with jo; a % or _ inside
     * constrain acts as a LIKE wildcard.
     */
    public static Cursor getEmailAddressList(Context context, String constrain) {
        String selection = null;
        String[] selectionArgs = null;
        if (constrain != null) {
            selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR "
                    + ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?";
            selectionArgs = new String[]{constrain + "%", constrain + "%"};
        }

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA}, selection, selectionArgs,
                // Sort contact list by name in the ascending order
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        return cursor;
    }

    /**
     * The last path segment is matched against the email row's own _ID, not its contact id as in
     * getEmailContact. Returns null when no row matches or when any step fails.
     */
    public static String getSingleEmailAddress(Context context, Uri contactData) {
        String emailValue = null;
        Cursor cursorEmail = null;
        try {

            String id = contactData.getLastPathSegment();

            cursorEmail =
                    context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email._ID + "=?",
                            new String[] {id},
                            null);

            // If the column is absent the index is -1, and getString then throws; that is caught
            // below and the result stays null.
            int emailIdx =
                    cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            if (cursorEmail.moveToFirst()) {
                emailValue = cursorEmail.getString(emailIdx);
                Log.debug(TAG_LOG, "Got email: " + emailValue);
            } else {
                Log.debug(TAG_LOG, "No results");
            }
        } catch (Exception e) {
            Log.debug(TAG_LOG, "Failed to get email data " + e.getMessage());
        } finally {
            if (cursorEmail != null) {
                cursorEmail.close();
            }
        }

        return emailValue;
    }

    /**
     * Matches rows by CONTACT_ID, so a contact with three addresses yields three entries, in
     * provider order.
     */
    public static Vector<ContactShareViaService> getEmailContact(Context context, Uri contactData) {

        Vector<ContactShareViaService> contacts = new Vector<ContactShareViaService>();
        Cursor cursorEmail = null;
        try {

            String id = contactData.getLastPathSegment();

            cursorEmail =
                    context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                            new String[] {id},
                            null);

            // The display name is read from each email data row, so every entry for one contact
            // carries the same name.
            int nameIdx = cursorEmail.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int emailIdx = cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

            while (cursorEmail.moveToNext()) {
                String email = cursorEmail.getString(emailIdx);
                String name = cursorEmail.getString(nameIdx);
                contacts.add(new ContactShareViaService(name, email));
            }

        } catch (Exception e) {
            // Failures are logged only at trace level, and the caller receives whatever entries
            // were added before the error.
            if (Log.isLoggable(Log.TRACE)) Log.error(TAG_LOG, "Failed to get email data", e);
        } finally {
            if (cursorEmail != null) {
                cursorEmail.close();
            }
        }
        return contacts;
    }

    /**
     * The email is URI-encoded into the filter path, so characters such as / or @ do not split the
     * path; the caller must close the returned cursor.
     */
    public static Cursor getContactsCursorFromEmail(Context context, String email) {
        Uri uri = Uri.withAppendedPath(
                ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email));
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME};
        String selection = null;
        String[] selectionArgs = null;

        return contentResolver.query(uri, projection, selection, selectionArgs, null);
    }

    /**
     * Returns null without the contacts permission, when the cursor is null, or when nothing
     * matches; if several contacts match, only the first row's name is used.
     */
    private static String getDisplayNameFromEmail(Context context, String email) {
        String displayName = null;
        if (Permissions.Check.from(context).isContactsPermissionGranted()) {
            Cursor p = getContactsCursorFromEmail(context, email);
            try {
                if (p != null && p.getCount() > 0) {
                    p.moveToNext();
                    displayName = p.getString(p.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                }
            } finally {
                if (p != null) {
                    p.close();
                }
            }
        }
        return displayName;
    }

    /**
     * Substitutes defaultValue whenever the lookup above yields null, including when the
     * permission is missing.
     */
    public static String getDisplayNameFromEmail(Context context, String email, String defaultValue) {
        String displayName = ContactUtil.getDisplayNameFromEmail(context, email);
        if (displayName == null) {
            displayName = defaultValue;
        }
        return displayName;
    }
}
