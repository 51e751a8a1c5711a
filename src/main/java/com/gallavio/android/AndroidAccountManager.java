package com.gallavio.android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.util.Enumeration;

/**
 * Handles the native (system) account of the app, the one the contacts and calendar of the user
 * are stored under. Its type is the application id.
 */
public class AndroidAccountManager {

    private static final String TAG_LOG = AndroidAccountManager.class.getSimpleName();

    /**
     * Returns the native account of the app, or null when there is none.
     */
    public static Account getNativeAccount(Context context) {
        Account[] accounts = getNativeAccounts(context);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Adds the native account with the given name, tells the source plugins about it and answers
     * the account manager request that started the authenticator activity, if any.
     */
    public static void addNewGallavioAccount(Context context, String accountName, Activity authenticatorActivity) {
        String accountType = context.getPackageName();
        Account account = new Account(accountName, accountType);
        if (AccountManager.get(context).addAccountExplicitly(account, null, null)) {
            Log.info(TAG_LOG, "Native account created");
            Enumeration<SourcePlugin> sources = AppInitializer.i(context).getRefreshablePluginManager().getRegisteredSources();
            while (sources.hasMoreElements()) {
                SourcePlugin source = sources.nextElement();
                if (source instanceof AndroidSourcePlugin) {
                    ((AndroidSourcePlugin) source).accountCreated(accountName, accountType);
                }
            }
        } else {
            Log.error(TAG_LOG, "Cannot create the native account");
        }

        AccountAuthenticatorResponse response = authenticatorActivity.getIntent()
                .getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            response.onResult(result);
        }
    }

    /**
     * Keeps a single native account: extra accounts of the app's type are removed. When
     * recreateIfMissing is set and the user is logged in without a native account, the account
     * is created again.
     */
    public static void normalizeNativeAccountIfNeeded(Context context, boolean recreateIfMissing) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = getNativeAccounts(context);
        for (int i = 1; i < accounts.length; i++) {
            Log.info(TAG_LOG, "Removing duplicated native account");
            am.removeAccount(accounts[i], null, null);
        }
        if (accounts.length == 0 && recreateIfMissing) {
            Configuration configuration = AppInitializer.i(context).getConfiguration();
            if (!configuration.isCredentialsCheckPending()) {
                String accountName = AppInitializer.i(context).getLocalization().getLanguage("account_name")
                        .replace("${USERNAME}", configuration.getUsername());
                am.addAccountExplicitly(new Account(accountName, context.getPackageName()), null, null);
            }
        }
    }

    private static Account[] getNativeAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType(context.getPackageName());
    }
}
