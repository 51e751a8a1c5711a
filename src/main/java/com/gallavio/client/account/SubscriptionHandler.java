/*
 * Wraps the server's subscription calls: listing plans, reading the current subscription, saving
 * or cancelling a plan, and copying premium state into the configuration. Every request goes
 * through handleSapiQuery to the SapiHandler built in the constructor. A response flagged as an
 * error is handed to checkForCommonSapiErrorCodesAndThrowSapiException, which always throws, so
 * parsing only continues on non-error responses. Results are unpacked from the response's "data"
 * object into SubscriptionPlan, SubscriptionInfo or SaveSubscriptionPlanResponse objects.
 * setPremiumInfo chains getCurrentSubscriptionInfo and savePremium, writing into the shared
 * Configuration.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.JSONUtil;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contain methods to query/update subscription information on the server
 * through SAPI calls
 */
public class SubscriptionHandler {
    private static final String TAG_LOG = SubscriptionHandler.class.getSimpleName();

    private SapiHandler sapiHandler;
    private Configuration configuration;
    /**
     * Fixed at construction; when true, plans the server marks as not activatable are still
     * returned by getAvailableSubscriptionPlans.
     */
    private final boolean showInactivePlans;

    public SubscriptionHandler(Configuration configuration) {
        this.configuration = configuration;
        sapiHandler = createSapiHandler(configuration);
        // With no configuration, inactive plans are shown by default.
        if(configuration != null) {
            showInactivePlans = configuration.isShowInactiveSubscriptionsEnabled();
        } else {
            showInactivePlans = true;
        }
    }

    /**
     * Creates a SapiHandler instance to manage call throughout SAPI
     * Used to provide an alternative implementation.
     */
    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * Gets a list of usable SubscriptionPlan instances using SAPI
     * @param orderByPrice if true, the returning plans are ordered by price
     * @return null if the server gives no response
     * @throws Exception
     */
    public Vector getAvailableSubscriptionPlans(boolean orderByPrice) throws NotSupportedCallException,
            IOException, Exception {
        // Stays empty when the response has no "data" object; set to null only when there is no
        // response at all.
        Vector result = new Vector();

        JSONObject response = handleSapiQuery("subscription/plan", "get", null, null, null, "GET");
        if (response == null) {
            if (Log.isLoggable(0)) {
                Log.error(TAG_LOG, "Cannot find available subscriptions");
            }
            result = null;
        } else {
            // The helper always throws, so an error response never reaches the parsing below.
            if(SapiResultError.hasError(response)) {
                checkForCommonSapiErrorCodesAndThrowSapiException(response);
            }
            JSONObject data = response.getJSONObject("data");
            if(data != null) {
                JSONArray infos = data.getJSONArray("plans");
                for(int i=0; i<infos.length(); ++i) {
                    JSONObject info = infos.getJSONObject(i);
                    String name = info.getString("name");
                    String displayname = info.getString("displayname");
                    String description = info.getString("description");
                    // Optional keys are checked with has() and left null when absent; the other
                    // keys are read directly.
                    String messageCode = info.has("messagecode")? info.getString("messagecode") : null;
                    boolean activatable = info.getBoolean("activateable");
                    // Plans that are not activatable are skipped unless showInactivePlans is set.
                    if (activatable || showInactivePlans) {
                        // The price arrives as a string and is parsed here, so a non-numeric value
                        // raises NumberFormatException out of this method.
                        double price = Double.parseDouble(info.getString("price"));
                        String currency = info.has("currency") ? info.getString("currency") : null;
                        String quota = info.has("quota") ? info.getString("quota") : null;
                        String period = info.has("period") ? info.getString("period") : null;
                        boolean defaultPlan = info.getBoolean("default");
                        SubscriptionPlan plan = new SubscriptionPlan(name, displayname, description, messageCode, price, activatable, currency, quota, period, defaultPlan);
                        // Insertion sort: the plan goes before the first stored plan with a
                        // strictly higher price, or at the end. For prices 5, 2, 5 in server
                        // order: [5], then [2, 5], then the second 5 is appended as [2, 5, 5], so
                        // equal prices keep server order.
                        if(orderByPrice) {
                            boolean added = false;
                            for(int j=0; j<result.size(); ++j) {
                                SubscriptionPlan sp = (SubscriptionPlan)result.get(j);
                                if(price < sp.getPrice()) {
                                   result.insertElementAt(plan, j);
                                   added = true;
                                   break;
                                }
                            }
                            // No stored plan was more expensive, so this plan belongs at the end.
                            if(!added) {
                                result.addElement(plan);
                            }
                        } else {
                            result.addElement(plan);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets the current subscription information using SAPI
     * @return null if the data field is missing in the server response
     * @throws Exception
     */
    public SubscriptionInfo getCurrentSubscriptionInfo() throws NotSupportedCallException, IOException,
            Exception {
        SubscriptionInfo info = null;
        // Unlike the plan list, a null response is not returned as null here; it is passed to the
        // error helper, which throws.
        JSONObject response = handleSapiQuery("subscription", "get", null, null, null, "GET");

        if(SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }

        if(response == null) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }

        // Only a missing "data" object yields a null result; a missing "subscription", "plan" or
        // "status" is not handled here.
        JSONObject data = response.getJSONObject("data");
        if(data != null) {
            JSONObject subscription = data.getJSONObject("subscription");
            String plan = subscription.getString("plan");
            String nextRenewal = subscription.has("nextrenewal")? subscription.getString("nextrenewal") : null;
            String deleteDate = subscription.has("deletedate")? subscription.getString("deletedate") : null;
            String status = subscription.getString("status");
            // When the "premium" object is absent, the four-argument constructor leaves premium
            // false and its dates null.
            JSONObject premiumjson  = subscription.has("premium")?subscription.getJSONObject("premium") : null;
            if(premiumjson != null){
                boolean premium = premiumjson.getBoolean("enabled");
                String premiumFrom = premiumjson.getString("from");
                String premiumTo = premiumjson.getString("to");
                info = new SubscriptionInfo(plan, nextRenewal, deleteDate, status, premium, premiumFrom, premiumTo);
            }  else{
                info = new SubscriptionInfo(plan, nextRenewal, deleteDate, status);
            }
        } else {
            Log.error(TAG_LOG, "Cannot find current subscription in server response");
            info = null;
        }
        return info;
    }

    /**
     * Updates current configuration's premium info with the given information
     * @param premiumEnabled
     * @param premiumTo
     */
    protected void savePremium(boolean premiumEnabled, String premiumTo) {
        // store info
        configuration.setPremiumEnabled(premiumEnabled);
        // Requires a non-null configuration, because both values are written straight into it.
        configuration.setPremiumTo(premiumTo);
    }

    /**
     * Queries for the current user premium information and update the configuration
     */
    public void setPremiumInfo() {
        // Any failure from the query or the save is logged and not rethrown, so the configuration
        // keeps its previous premium values.
        try {
            SubscriptionInfo info = getCurrentSubscriptionInfo();
            savePremium(info.getPremium(), info.getPremiumTo());
        } catch(Exception e) {
            Log.error(TAG_LOG, () -> "Cannot find current Subscription Info", e);
        }
    }

    /**
     * Posts {"data":{"subscription":{"plan":<plan name>}}} to subscription/save and parses the
     * reply's subscription object; error responses become a SapiException before parsing.
     */
    public SaveSubscriptionPlanResponse saveSubscriptionPlan(SubscriptionPlan plan) throws NotSupportedCallException,
            IOException, Exception {
        JSONObject subscription = new JSONObject();
        subscription.put("plan", plan.getName());
        JSONObject data = new JSONObject();
        data.put("subscription", subscription);
        JSONObject request = new JSONObject();
        request.put("data", data);
        JSONObject response = handleSapiQuery("subscription", "save", null, null, request, "POST");
        if(SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
        return SaveSubscriptionPlanResponse.from(response);
    }

    /**
     * Gets the detailed subscription information for a specific plan.
     * @return null if the data field is missing in the server response
     * @throws Exception
     */
    public SubscriptionPlan getCurrentSubscriptionByPlan(String planName) throws 
            NotSupportedCallException, IOException, Exception {
        SubscriptionPlan plan = null;
        Vector params = new Vector();
        // The plan name is sent as a "name=..." query parameter, unencoded, so the server filters
        // the plan list.
        params.addElement("name=" + planName);

        JSONObject response = handleSapiQuery("subscription/plan", "get", params, null, null,  "GET");

        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }

        JSONObject data = response.getJSONObject("data");
        if(data != null) {
            // Only the first plan in the returned array is read; any other entries are ignored.
            JSONObject info = data.getJSONArray("plans").getJSONObject(0);
            String name = info.getString("name");
            String displayname = info.getString("displayname");
            String description = info.getString("description");
            String messageCode = info.has("messagecode")? info.getString("messagecode") : null;
            boolean activatable = info.getBoolean("activateable");
            double price = Double.parseDouble(info.getString("price"));
            String currency = info.has("currency") ? info.getString("currency") : null;
            String quota = info.has("quota") ? info.getString("quota") : null;
            String period = info.has("period") ? info.getString("period") : null;
            boolean defaultPlan = info.getBoolean("default");
            plan = new SubscriptionPlan(name, displayname, description, messageCode, price, activatable, currency, quota, period, defaultPlan);
        }
        return plan;
    }

    /**
     * Sends subscription/cancel with no body; the response is only checked for errors and
     * otherwise discarded.
     */
    public void cancelSubscriptionPlan() throws NotSupportedCallException, IOException, Exception {
        JSONObject response = handleSapiQuery("subscription", "cancel", null, null, null, "POST");
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
    }

    /**
     * Handles SAPI queries through the SapiHandler
     * @throws Exception
     */
    private JSONObject handleSapiQuery(String service, String method, Vector params,
                                       Hashtable headers, JSONObject data, String requestMethod) throws Exception {
        // Single point where all calls in this class reach the SapiHandler; the last argument is
        // the HTTP verb.
        return sapiHandler.query(service, method, params, headers, data, requestMethod);
    }

    /**
     * Never returns: it throws a SapiException carrying the server's code and cause when a code is
     * present, otherwise SapiException.Unknown.
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject sapiResponse) throws SapiException {
        SapiResultError resultError = SapiResultError.extractFromSapiResponse(sapiResponse);
        if (!resultError.getCode().isEmpty()){
            throw new SapiException(resultError.getCode(), resultError.getCause());
        }
        throw new SapiException.Unknown();
    }

        /**
         * Holds the fields of the server's reply to a plan save, as returned by the server.
         */
        public static class SaveSubscriptionPlanResponse {
        private String plan;
        private String migrateToPlan;
        private String activated;
        private String nextRenewal;
        private String status;
        private String lastStatusChange;

        /**
         * Expects data.subscription in the JSON. "status" and "plan" are read directly, while the
         * four other keys go through JSONUtil.getString with a null fallback.
         */
        public static SaveSubscriptionPlanResponse from(JSONObject json) throws JSONException {
            SaveSubscriptionPlanResponse sspr = new SaveSubscriptionPlanResponse();
            JSONObject subscription = json.getJSONObject("data").getJSONObject("subscription");
            sspr.setLastStatusChange(JSONUtil.getString(subscription, "laststatuschange", null));
            sspr.setMigrateToPlan(JSONUtil.getString(subscription, "migratetoplan", null));
            sspr.setStatus(subscription.getString("status"));
            sspr.setNextRenewal(JSONUtil.getString(subscription, "nextrenewal", null));
            sspr.setActivated(JSONUtil.getString(subscription, "activated", null));
            sspr.setPlan(subscription.getString("plan"));
            return sspr;
        }

        public String getPlan() {
            return plan;
        }

        public void setPlan(String plan) {
            this.plan = plan;
        }

        public String getMigrateToPlan() {
            return migrateToPlan;
        }

        public void setMigrateToPlan(String migrateToPlan) {
            this.migrateToPlan = migrateToPlan;
        }

        public String getActivated() {
            return activated;
        }

        public void setActivated(String activated) {
            this.activated = activated;
        }

        public String getNextRenewal() {
            return nextRenewal;
        }

        public String getStatus() {
            return status;
        }

        public String getLastStatusChange() {
            return lastStatusChange;
        }

        public void setLastStatusChange(String lastStatusChange) {
            this.lastStatusChange = lastStatusChange;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setNextRenewal(String nextRenewal) {
            this.nextRenewal = nextRenewal;
        }

        @Override
        public String toString() {
            // Builds a single line containing all six fields, for logging.
            return "Plan: " + plan + ", Migrate to Plane: " + migrateToPlan + ", Activated: " + activated
                    + ", Next Renewal: " + nextRenewal + ", Status: " + status + ", Last Status Change: " + lastStatusChange;
        }
    }
}
