/*
 * Connects the system's sync framework to one ContactsSyncAdapter shared by the process. onCreate
 * builds the adapter once, onBind returns its binder, and onPerformSync turns a sync request from
 * the system into a "push" refresh of the contacts plugin through AutoSyncServiceHandler.
 */
package com.gallavio.android.services;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * The contacts sync adapter of the app's native account: a sync the system asks for (e.g. from
 * the account settings) starts the refresh of the contacts source. AppInitializer disables this
 * component when the contacts source is not available.
 */
public class ContactsSyncAdapterService extends Service {

    private static final String TAG_LOG = ContactsSyncAdapterService.class.getSimpleName();

    private static final Object lock = new Object();
    /**
     * Static, so every instance of the service in a process returns the binder of the same
     * adapter; lock guards its one-time creation.
     */
    private static ContactsSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new ContactsSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having set syncAdapter; Android runs onCreate before any onBind.
        return syncAdapter.getSyncAdapterBinder();
    }

    private static class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

        ContactsSyncAdapter(Context context) {
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {
            Log.info(TAG_LOG, "Contacts sync requested by the system");
            AppInitializer initializer = AppInitializer.i(getContext());
            // Nothing is synced while a credentials check is pending, and the method returns
            // without writing to syncResult.
            if (initializer.getConfiguration().isCredentialsCheckPending()) {
                return;
            }
            RefreshablePlugin contacts = initializer.getRefreshablePluginManager()
                    .getRefreshablePlugin(RefreshablePluginManager.CONTACTS_ID);
            // When the manager has no contacts plugin, the request is dropped.
            if (contacts != null) {
                Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
                plugins.add(contacts);
                // The refresh is not run here: the plugin is passed to AutoSyncServiceHandler with
                // the push mode.
                new AutoSyncServiceHandler(getContext()).startSync("push", plugins);
            }
        }
    }
}
