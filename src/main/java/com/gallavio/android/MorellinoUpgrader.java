package com.gallavio.android;

import android.content.Context;

import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * This class will be used to manage upgrade to version 14.5, also known
 * as morellino.
 */
public class MorellinoUpgrader {

    private final static String TAG_LOG = MorellinoUpgrader.class.getSimpleName();
    private final Configuration configuration;
    private final Controller controller;
    private final Context appContext;

    public MorellinoUpgrader(Controller controller, Configuration configuration, Context appContext) {
        this.configuration = configuration;
        this.controller = controller;
        this.appContext = appContext;
    }

    /**
     * Performs the upgrade process if it is needed.
     * This method will query the server to check if the family hub is still a 
     * thing before saving the actual status in the shared preferences.
     */
    public void upgradeIfNeeded() {
        if (configuration.isMorellinoUpgradePending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Performing upgrade to Morellino version 14.5");
            }
            upgrade();
            // The flag is cleared even when upgrade() skipped its server calls or they failed,
            // because both calls log and swallow their exceptions. So the upgrade runs at most
            // once.
            configuration.setMorellinoUpgradePending(false);
            configuration.save();
        }

    }

    private void upgrade() {
        boolean isCredentialsCheckPending = configuration.isCredentialsCheckPending();
        // While a credentials check is pending, no server calls are made, and the caller still
        // marks the upgrade as done.
        if (!isCredentialsCheckPending) {
            // A failed profile query is only logged, so the family status update below still runs.
            queryProfile();            
            updateFamilyHubStatus();
        }
    }

    /**
     * Starts a refresh of the Family Hub plugin if it is enabled.
     */
    private void triggerFamilyHubRefresh() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Triggering Family Hub refresh");
        }

        try {
            RefreshablePlugin familyHubPlugin = controller.getRefreshablePluginManager().getFamilyPlugin();
            // The refresh starts only for an enabled plugin. Any exception here is logged and
            // swallowed, including one from a missing plugin.
            if (familyHubPlugin.getConfig().getEnabled()) {
                Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>(1);
                refreshablePlugins.add(familyHubPlugin);

                AutoSyncServiceHandler serviceHandler = new AutoSyncServiceHandler(appContext);
                serviceHandler.startSync("push", refreshablePlugins, 0);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Unable to trigger family hub refresh");
        }
    }

    /**
     * Queries the server for the user profile so that the stored status
     * gets updated.
     */
    private void queryProfile() {
        try {
            ProfileHelper profileHelper = new ProfileHelper(controller);
            profileHelper.getUserProfile();
        } catch (Exception e) {
            Log.info(TAG_LOG, "Unable to get user profile during upgrade");
        }
    }

    private void updateFamilyHubStatus() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating Family Hub status");
        }

        try {
            AndroidFamilyAsyncTasks.UpdateFamilyMembers updateTask = new AndroidFamilyAsyncTasks.UpdateFamilyMembers(appContext, new AndroidFamilyAsyncTasks.FamilyOperationCallback() {

                @Override
                public void onFamilyOperationSuccess() {

                    // The refresh follows only a successful family update. A failure callback does
                    // nothing.
                    triggerFamilyHubRefresh();
                }

                @Override
                public void onFamilyOperationFailure(String message) {

                }
            });
            // The catch below covers only building and starting the task. Outcomes after that come
            // back through the callback.
            updateTask.execute();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Unable to update family hub information");
        }
    }
}
