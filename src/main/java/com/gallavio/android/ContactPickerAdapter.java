package com.gallavio.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Suggests e-mail addresses from the address book while a recipient is typed: each row shows the
 * contact's name and address, the typed text filters them (see
 * {@link ContactUtil#getEmailAddressList}) and picking a row puts its address in the field.
 */
public class ContactPickerAdapter extends CursorAdapter {

    private final Context context;

    /**
     * @param cursor e-mail rows as returned by {@link ContactUtil#getEmailAddressList}
     */
    public ContactPickerAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(getName(cursor));
        ((TextView) view.findViewById(android.R.id.text2)).setText(getAddress(cursor));
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return getAddress(cursor);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        return ContactUtil.getEmailAddressList(context, constraint != null ? constraint.toString() : null);
    }

    private String getName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
    }

    private String getAddress(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
    }
}
