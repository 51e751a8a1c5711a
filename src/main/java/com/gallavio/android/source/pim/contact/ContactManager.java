/*
 * Stores Contact objects in the Android contacts provider, each one a raw contact with data rows
 * for its name, phones, e-mails, postal addresses, organization and note. load reads the Data rows
 * of one raw contact and maps provider types to the vCard types of Contact. add and update
 * assemble a ContentProviderOperation batch through addDataOperations, apply it in one applyBatch
 * call, and then mark the raw contact in sync with refreshSourceIdAndDirtyFlag. Writes go through
 * asSyncAdapter URIs, and account-wide queries and deletes filter on accountSelection and
 * accountArgs, so everything depends on the accountName and accountType the subclass sets.
 */
package com.gallavio.android.source.pim.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.source.AbstractDataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps the contacts of one account of the Android contacts provider. Keys are raw contact ids.
 * The account is chosen by the subclass; a null type means the device-local contacts.
 */
public abstract class ContactManager extends AbstractDataManager<Contact> {

    /**
     * A non-null accountType selects rows matching both this name and the type.
     */
    protected String accountName;
    /**
     * When null, both account columns must be NULL, whatever accountName holds.
     */
    protected String accountType;

    public ContactManager(Context context) {
        super(context);
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    @Override
    public Contact load(String key) throws IOException {
        // Reads all columns of every Data row of the raw contact; a key with no rows yields an
        // empty Contact, not an error.
        Cursor c = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?", new String[]{key}, null);
        if (c == null) {
            throw new IOException("Cannot read contact " + key);
        }
        Contact contact = new Contact();
        try {
            while (c.moveToNext()) {
                String mime = c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE));
                // If several rows of one kind exist, the last one read wins for these
                // single-valued fields.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    contact.givenName = get(c, StructuredName.GIVEN_NAME);
                    contact.familyName = get(c, StructuredName.FAMILY_NAME);
                    contact.displayName = get(c, StructuredName.DISPLAY_NAME);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    // A null type reads as 0 through getInt, which matches no known phone type and
                    // so maps to OTHER.
                    contact.phones.add(new Contact.Field(phoneToVCardType(getInt(c, Phone.TYPE)), get(c, Phone.NUMBER)));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    contact.emails.add(new Contact.Field(toVCardType(getInt(c, Email.TYPE)), get(c, Email.ADDRESS)));
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                    // Builds an ADR value with empty PO box and extended parts, escaping each part
                    // so a ';' in a street cannot shift the others; street "Via Roma 1" and city
                    // "Milano" with the rest null give ";;Via Roma 1;Milano;;;", whose parts 2 to
                    // 6 addDataOperations reads back.
                    String adr = ";;" + Contact.escape(get(c, StructuredPostal.STREET))
                            + ";" + Contact.escape(get(c, StructuredPostal.CITY))
                            + ";" + Contact.escape(get(c, StructuredPostal.REGION))
                            + ";" + Contact.escape(get(c, StructuredPostal.POSTCODE))
                            + ";" + Contact.escape(get(c, StructuredPostal.COUNTRY));
                    contact.addresses.add(new Contact.Field(toVCardType(getInt(c, StructuredPostal.TYPE)), adr));
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                    contact.organization = get(c, Organization.COMPANY);
                    contact.title = get(c, Organization.TITLE);
                } else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
                    contact.note = get(c, Note.NOTE);
                }
            }
        } finally {
            c.close();
        }
        return contact;
    }

    @Override
    public String add(Contact contact) throws IOException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // This must be operation 0 of the batch, because the data rows back-reference its result
        // by that index.
        ops.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                .build());
        addDataOperations(ops, contact, -1);
        ContentProviderResult[] results = applyBatch(ops);
        // results[0] belongs to the raw contact insert, and its URI ends with the new row id.
        long id = ContentUris.parseId(results[0].uri);
        // The new raw contact is marked in sync right after the batch, with its own id as the
        // source id.
        refreshSourceIdAndDirtyFlag(id);
        return String.valueOf(id);
    }

    @Override
    public void update(String key, Contact contact) throws IOException {
        // A non-numeric key throws NumberFormatException before anything is written.
        long id = Long.parseLong(key);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Every data row of the contact is deleted and then rebuilt from the incoming Contact in
        // the same batch, so a field absent from the incoming contact disappears from the
        // provider.
        ops.add(ContentProviderOperation.newDelete(asSyncAdapter(Data.CONTENT_URI))
                .withSelection(Data.RAW_CONTACT_ID + "=?", new String[]{key})
                .build());
        // An explicit id is passed because operation 0 of this batch is the delete, not an insert
        // a back reference could point to.
        addDataOperations(ops, contact, id);
        applyBatch(ops);
        refreshSourceIdAndDirtyFlag(id);
    }

    @Override
    public void delete(String key) throws IOException {
        hardDelete(Long.parseLong(key));
    }

    /**
     * Removes the raw contact from the provider for good (not only flagged as deleted).
     */
    public void hardDelete(long id) {
        // No error occurs when no row has this id; the count of deleted rows is ignored.
        resolver.delete(asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id)), null, null);
    }

    /**
     * Marks the raw contact as in sync: its source id becomes its own id and its dirty flag is
     * cleared.
     */
    public void refreshSourceIdAndDirtyFlag(long id) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.SOURCE_ID, String.valueOf(id));
        values.put(RawContacts.DIRTY, 0);
        resolver.update(asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id)), values, null, null);
    }

    @Override
    public void deleteAll() throws IOException {
        // Removes every raw contact of the account, including those only flagged as deleted.
        resolver.delete(asSyncAdapter(RawContacts.CONTENT_URI), accountSelection(), accountArgs());
    }

    @Override
    public Enumeration<String> getAllKeys() throws IOException {
        Vector<String> keys = new Vector<String>();
        // Leaves out raw contacts flagged as deleted but not yet removed.
        Cursor c = queryRawContacts(RawContacts.DELETED + "=0");
        try {
            while (c.moveToNext()) {
                // Column 0 is _ID in the projection of queryRawContacts.
                keys.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return keys.elements();
    }

    @Override
    public int getAllCount() throws IOException {
        Cursor c = queryRawContacts(RawContacts.DELETED + "=0");
        try {
            // Counts the rows without reading them; the cursor is closed after the count is taken.
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Returns the ids of the raw contacts of the account matching the extra selection, which may
     * be null.
     */
    Cursor queryRawContacts(String selection) throws IOException {
        // The extra selection is wrapped in parentheses so any OR inside it stays within the
        // account filter, e.g. "deleted=0" gives "account_name=? AND account_type=? AND
        // (deleted=0)".
        String where = accountSelection() + (selection != null ? " AND (" + selection + ")" : "");
        // Callers read the columns by index in this order: 0 is _ID, 1 is SOURCE_ID and 2 is
        // VERSION.
        Cursor c = resolver.query(RawContacts.CONTENT_URI,
                new String[]{RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.VERSION},
                where, accountArgs(), RawContacts._ID + " ASC");
        if (c == null) {
            throw new IOException("Cannot query the contacts provider");
        }
        return c;
    }

    private String accountSelection() {
        return accountType == null
                ? RawContacts.ACCOUNT_NAME + " IS NULL AND " + RawContacts.ACCOUNT_TYPE + " IS NULL"
                : RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?";
    }

    private String[] accountArgs() {
        // A null name becomes "" so the argument array holds no null; that account then matches
        // only an empty-string name.
        return accountType == null ? null : new String[]{accountName != null ? accountName : "", accountType};
    }

    private Uri asSyncAdapter(Uri uri) {
        // The account parameters are appended only for a named account, the same case that
        // accountSelection filters on.
        Uri.Builder b = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
        if (accountType != null) {
            b.appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
             .appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType);
        }
        return b.build();
    }

    private ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws IOException {
        try {
            // Any provider exception is turned into an IOException that keeps only its message,
            // not its cause.
            return resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            throw new IOException("Cannot write contact: " + e.getMessage());
        }
    }

    /**
     * Adds the insertion of every data row of the contact. rawContactId -1 refers to the raw
     * contact inserted by the first operation of the batch.
     */
    private void addDataOperations(ArrayList<ContentProviderOperation> ops, Contact contact, long rawContactId) {
        // The name row is always added, even when every name is null; the organization and note
        // rows only when they have values.
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        rows.add(row(StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.GIVEN_NAME, contact.givenName,
                StructuredName.FAMILY_NAME, contact.familyName,
                StructuredName.DISPLAY_NAME, contact.displayName));
        for (Contact.Field phone : contact.phones) {
            ContentValues v = row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone.value);
            v.put(Phone.TYPE, phoneToAndroidType(phone.type));
            rows.add(v);
        }
        for (Contact.Field email : contact.emails) {
            ContentValues v = row(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email.value);
            v.put(Email.TYPE, toAndroidType(email.type));
            rows.add(v);
        }
        for (Contact.Field address : contact.addresses) {
            // Parts 0 and 1 (PO box and extended address) are dropped, and missing trailing parts
            // become null through part.
            String[] p = Contact.splitUnescaped(address.value);
            ContentValues v = row(StructuredPostal.CONTENT_ITEM_TYPE,
                    StructuredPostal.STREET, part(p, 2), StructuredPostal.CITY, part(p, 3),
                    StructuredPostal.REGION, part(p, 4), StructuredPostal.POSTCODE, part(p, 5),
                    StructuredPostal.COUNTRY, part(p, 6));
            v.put(StructuredPostal.TYPE, toAndroidType(address.type));
            rows.add(v);
        }
        if (contact.organization != null || contact.title != null) {
            rows.add(row(Organization.CONTENT_ITEM_TYPE,
                    Organization.COMPANY, contact.organization, Organization.TITLE, contact.title));
        }
        if (contact.note != null) {
            rows.add(row(Note.CONTENT_ITEM_TYPE, Note.NOTE, contact.note));
        }
        for (ContentValues values : rows) {
            ContentProviderOperation.Builder b = ContentProviderOperation
                    .newInsert(asSyncAdapter(Data.CONTENT_URI)).withValues(values);
            // -1 makes each row reference the result of operation 0, the raw contact inserted by
            // add.
            if (rawContactId == -1) {
                b.withValueBackReference(Data.RAW_CONTACT_ID, 0);
            } else {
                b.withValue(Data.RAW_CONTACT_ID, rawContactId);
            }
            ops.add(b.build());
        }
    }

    /**
     * namesAndValues must alternate column name and value; an odd count runs past the end of the
     * array.
     */
    private static ContentValues row(String mimeType, String... namesAndValues) {
        ContentValues v = new ContentValues();
        v.put(Data.MIMETYPE, mimeType);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            v.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return v;
    }

    private static String part(String[] parts, int index) {
        // An index past the end yields null, so ";;Via Roma" leaves the city and the later columns
        // empty.
        return index < parts.length ? Contact.unescape(parts[index]) : null;
    }

    /** HOME, WORK and OTHER have the same values (1, 2, 3) for e-mails and addresses. */
    private static int toAndroidType(String vCardType) {
        // Any other type, including CELL and null, maps to TYPE_OTHER.
        if (Contact.HOME.equals(vCardType)) {
            return Email.TYPE_HOME;
        } else if (Contact.WORK.equals(vCardType)) {
            return Email.TYPE_WORK;
        }
        return Email.TYPE_OTHER;
    }

    private static String toVCardType(int type) {
        // Any other provider type, such as a custom one, is read back as OTHER.
        return type == Email.TYPE_HOME ? Contact.HOME : type == Email.TYPE_WORK ? Contact.WORK : Contact.OTHER;
    }

    private static int phoneToAndroidType(String vCardType) {
        if (Contact.HOME.equals(vCardType)) {
            return Phone.TYPE_HOME;
        } else if (Contact.WORK.equals(vCardType)) {
            return Phone.TYPE_WORK;
        } else if (Contact.CELL.equals(vCardType)) {
            return Phone.TYPE_MOBILE;
        }
        // Any other value, including null, maps to TYPE_OTHER.
        return Phone.TYPE_OTHER;
    }

    private static String phoneToVCardType(int type) {
        return type == Phone.TYPE_HOME ? Contact.HOME : type == Phone.TYPE_WORK ? Contact.WORK
                : type == Phone.TYPE_MOBILE ? Contact.CELL : Contact.OTHER;
    }

    private static String get(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static int getInt(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // A NULL column reads as 0, a value that none of the type mappings treats as HOME, WORK or
        // CELL.
        return c.isNull(index) ? 0 : c.getInt(index);
    }
}
