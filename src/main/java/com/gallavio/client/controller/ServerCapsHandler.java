/*
 * Refreshes the locally stored server capabilities and derives subscription settings from the
 * server. retrieveServerCapabilities reads the previously stored system-information JSON, fetches
 * a new one from the server and stores it. It then passes each feature that was unsupported before
 * but is supported now to a new-features handler. Next it decides whether subscriptions are
 * enabled, skipping that step while a credentials check is pending if asked to, and has the
 * subscription handler set premium info. Each stage catches its own exceptions, so a failure in
 * one does not stop the later stages.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.SystemInformationHandler;
import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.upgrade.INewFeaturesHandler;
import com.gallavio.client.upgrade.NewFeaturesHandler;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ServerCapsHandler {

    private static final String TAG_LOG = ServerCapsHandler.class.getSimpleName();

    private Configuration configuration;
    private SubscriptionHandler subscriptionHandler;

    /**
     * Only the configuration is taken from the controller at construction; the controller itself
     * is not kept.
     */
    public ServerCapsHandler(Controller controller, SubscriptionHandler subscriptionHandler) {
        this.configuration = controller.getConfiguration();
        this.subscriptionHandler = subscriptionHandler;
    }

    /*
     * Retrieves server capabilities and sets them locally
     */
    public void startServerCapsCheck(final boolean checkCredentialPending, boolean runInBackground) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, ()->"startServerCapsCheck");
        }

        // With runInBackground the whole check runs on a new thread and this method returns at
        // once; otherwise it blocks until the server calls finish.
        if (runInBackground) {
            new Thread(() -> retrieveServerCapabilities(checkCredentialPending)).start();
        } else {
            retrieveServerCapabilities(checkCredentialPending);
        }
    }

    /**
     * When the caller asks to respect pending credentials and the configuration reports a check
     * pending, the subscription flag is left untouched; otherwise the server is queried.
     */
    private void checkAvailableSubscriptions(boolean checkCredentialPending) {
        if (checkCredentialPending && configuration.isCredentialsCheckPending()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, ()->"Credentials are not ready to check server caps");
            }
        } else {
            checkAvailableSubscriptions();
        }
    }

    private void checkAvailableSubscriptions() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, ()->"checkAvailableSubscriptions");
        }

        try {
            Vector availableSubscriptionPlans = subscriptionHandler.getAvailableSubscriptionPlans(false);
            // Subscriptions count as enabled only when the server returns at least one plan; a
            // null or empty result disables them, and the setting is saved.
            setSubscriptionsEnabled(availableSubscriptionPlans != null && availableSubscriptionPlans.size() > 0);
        } catch (NotSupportedCallException e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, ()->"Subscriptions are not supported by the server");
            }
            // A server that rejects the call is treated as having no subscriptions, while any
            // other error leaves the stored flag as it was.
            setSubscriptionsEnabled(false);
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, ()->"Cannot check subscriptions", e);
            }
        }
    }

    protected void retrieveServerCapabilities(boolean checkCredentialPending) {
        Log.trace(TAG_LOG, ()->"retrieveServerCapabilities");
        try {
            SystemInformationHandler systemInformationHandler = getSystemInformationHandler();
            // Starting from an empty object means a missing or unparsable stored value is compared
            // as empty system information.
            JSONObject oldSystemInformation = new JSONObject();
            try {
                oldSystemInformation =
                       new JSONObject(Controller.getInstance().getConfiguration().getSystemInformationJson());
            } catch (Exception ex) {
                // Can be ignored
            }
            try {
                JSONObject newSystemInformation = systemInformationHandler.getSystemInformationFromServer();
                // The new JSON is stored before features are compared, so if the comparison or the
                // handler then fails, the new value is still kept and those features will not be
                // reported as new on the next run.
                Controller.getInstance().getConfiguration().setSystemInformationJson(newSystemInformation.toString());

                List<ServerCaps.Feature> newFeatures = extractNewFeatures(oldSystemInformation, newSystemInformation);
                createNewFeaturesHandler().handleNewFeatures(newFeatures);
            } catch (Exception e) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, ()->"Cannot get system informations", e);
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, ()->"Cannot get system informations", e);
            }
        }

        // Runs whether or not the system information step succeeded.
        checkAvailableSubscriptions(checkCredentialPending);
        try {
            // A failure here is logged and not passed to the caller.
            checkPremiumSubscritpion();
        } catch (Exception e) {
            Log.error(TAG_LOG, ()->"Cannot get the Premium Subscription", e);
        }
    }

    private void checkPremiumSubscritpion() throws Exception {
        subscriptionHandler.setPremiumInfo();
    }

    /**
     * Compares capabilities feature by feature: a feature unsupported in the old information and
     * supported in the new one is returned, while one supported in both, or no longer supported,
     * is not.
     */
    private List<ServerCaps.Feature> extractNewFeatures(JSONObject oldSystemInformation,
            JSONObject newSystemInformation) {
        List<ServerCaps.Feature> addedFeatures = new ArrayList<ServerCaps.Feature>();

        ServerCaps oldCaps = ServerCaps.from(SystemInformationModel.fromJSON(oldSystemInformation));
        ServerCaps newCaps = ServerCaps.from(SystemInformationModel.fromJSON(newSystemInformation));

        for (ServerCaps.Feature f : ServerCaps.Feature.values()) {
            try {
                // A feature whose check throws is skipped, so one bad feature does not lose the
                // rest of the list.
                if (!oldCaps.isSupported(f) && newCaps.isSupported(f)) {
                    addedFeatures.add(f);
                }
            } catch (Exception e) {
                // An error ocurred comparing a particular feature, it can be ignored
            }
        }
        return addedFeatures;
    }

    /**
     * Returns a fresh handler on each call; being protected, it can be overridden by a subclass
     * that supplies its own handler.
     */
    protected SystemInformationHandler getSystemInformationHandler() {
        return new SystemInformationHandler(configuration);
    }

    /**
     * Every change is saved to the configuration right away.
     */
    private void setSubscriptionsEnabled(boolean enabled) {
        configuration.setSubscriptionsEnabled(enabled);
        configuration.save();
    }

    /**
     * Returns a new handler on each call and can be overridden like getSystemInformationHandler.
     */
    protected INewFeaturesHandler createNewFeaturesHandler() {
        return NewFeaturesHandler.getNewInstance();
    }
}
