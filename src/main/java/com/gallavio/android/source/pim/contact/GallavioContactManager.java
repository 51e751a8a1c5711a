/*
 * Files its contacts under an account whose type is the app's package name and whose name is the
 * native account's, or null when there is no such account.
 */
package com.gallavio.android.source.pim.contact;

import android.accounts.Account;
import android.content.Context;

import com.gallavio.android.AndroidAccountManager;

/**
 * Keeps the contacts stored under the app's own native account.
 */
public class GallavioContactManager extends ContactManager {

    public GallavioContactManager(Context context) {
        super(context);
        Account account = AndroidAccountManager.getNativeAccount(context);
        accountType = context.getPackageName();
        accountName = account != null ? account.name : null;
    }
}
