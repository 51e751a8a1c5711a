/*
 * Sends screen, event, session, job, error and app-info reports to the Azure Mobile Engagement
 * agent. A screen class becomes an engagement name in two steps: the agent's standard name for the
 * class is looked up in a fixed translation table, or else "Android" is removed from it. A resume
 * whose final name belongs to an ignored screen is not reported. The table and the ignore list are
 * built lazily into static fields and shared by all instances. Event, session, job, error and
 * app-info sends reach the agent only when the controller's enabled check passes. Resume, pause
 * and the migration are not gated. init reads the context set through setAppContext, so
 * setAppContext must be called first.
 */
package com.gallavio.android.monitor.azure;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.AndroidAlbumView;
import com.gallavio.android.activities.AndroidEditableLabelView;
import com.gallavio.android.activities.AndroidOpenCollectionScreen;
import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.activities.AndroidSaveToScreen;
import com.gallavio.android.activities.AndroidSecureStuffScreen;
import com.gallavio.android.activities.AndroidSignupScreen;
import com.gallavio.android.activities.AndroidSourceFilteredView;
import com.gallavio.android.activities.AndroidThisDeviceSelectionActivity;
import com.gallavio.android.activities.ExpandPhoneActivity;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.android.activities.SharedScreen;
import com.gallavio.android.monitor.AndroidMonitor;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.util.Log;
import com.microsoft.azure.engagement.EngagementAgent;
import com.microsoft.azure.engagement.EngagementAgentUtils;
import com.microsoft.azure.engagement.EngagementConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This implementation of the Monitor interface reports data through
 * the Azure Engagement agent.
 *
 */
public class AzureMonitor extends AndroidMonitor {

    private static final String TAG_LOG = AzureMonitor.class.getSimpleName();

    /**
     * Maps standard engagement names to override names. It stays null until
     * translateEngagementName first needs it.
     */
    private static Map<String, String> engagementNamesTranlations;
    /**
     * Holds the translated names of the classes from getIgnoredScreens. It stays null until
     * isReportAllowed first runs.
     */
    private static List<String> engagementNotAllowedActivities;

    private static Map<String, String> generateNamesTranslations() {
        // The keys are the agent's standard names, so any lookup must pass a name built the same
        // way through computeStandardEngagementName.
        HashMap<String, String> result = new HashMap<String, String>();

        result.put(computeStandardEngagementName(AndroidSignupScreen.class), MonitorReporterUtils.ActivityOverride.SignUpScreen.toString());
        result.put(computeStandardEngagementName(ResetActivity.class), MonitorReporterUtils.ActivityOverride.ResetActivity.toString());
        result.put(computeStandardEngagementName(AndroidSaveToScreen.class), MonitorReporterUtils.ActivityOverride.SaveToScreen.toString());
        result.put(computeStandardEngagementName(IntroduceYourselfEditProfileActivity.class), MonitorReporterUtils.ActivityOverride.IntroduceYourselfEditProfileActivity.toString());
        result.put(computeStandardEngagementName(AndroidReceiveShare.class), MonitorReporterUtils.ActivityOverride.ReceiveShare.toString());
        result.put(computeStandardEngagementName(ExpandPhoneActivity.class), MonitorReporterUtils.ActivityOverride.ExpandPhoneActivity.toString());
        result.put(computeStandardEngagementName(AndroidThisDeviceSelectionActivity.class), MonitorReporterUtils.ActivityOverride.ThisDeviceScreenSelection.toString());
        result.put(computeStandardEngagementName(AndroidSecureStuffScreen.class), MonitorReporterUtils.ActivityOverride.ThisDeviceScreen.toString());
        // AndroidAlbumView, AndroidEditableLabelView and AndroidSourceFilteredView all map to the
        // one SetView name, so their resumes are reported under the same name.
        result.put(computeStandardEngagementName(AndroidAlbumView.class), MonitorReporterUtils.ActivityOverride.SetView.toString());
        result.put(computeStandardEngagementName(AndroidEditableLabelView.class), MonitorReporterUtils.ActivityOverride.SetView.toString());
        result.put(computeStandardEngagementName(AndroidSourceFilteredView.class), MonitorReporterUtils.ActivityOverride.SetView.toString());
        result.put(computeStandardEngagementName(AndroidOpenCollectionScreen.class), MonitorReporterUtils.ActivityOverride.OpenCollectionScreen.toString());
        result.put(computeStandardEngagementName(SharedScreen.class), MonitorReporterUtils.ActivityOverride.SharedScreen.toString());

        return result;
    }

    private static List<String> generateNotAllowedActivitiesList() {
        List<String> result = new ArrayList<String>();

        List<Class> ignoredAndroidScreen = getIgnoredScreens();

        for (Class clazz : ignoredAndroidScreen) {
            // Each ignored class goes through the same translation as a resumed screen, so the
            // list holds exactly the names isReportAllowed will be asked about. This call may also
            // build the translation table first.
            String translatedName = AzureMonitor.getActivityTranslatedEngagementName(clazz);
            result.add(translatedName);
        }

        return result;
    }

    private static String autoTranslateName(String originalString) {
        // Removes every occurrence of "Android", not just a prefix. For example,
        // "AndroidMainScreen" becomes "MainScreen".
        return originalString.replace("Android", "");
    }

    private static String computeStandardEngagementName(Class clazz) {
        return EngagementAgentUtils.buildEngagementActivityName(clazz);
    }

    private static String getActivityTranslatedEngagementName(Class activityClass) {
        String standardName = computeStandardEngagementName(activityClass);
        return AzureMonitor.translateEngagementName(standardName);
    }

    private static String translateEngagementName(String originalName) {
        if (AzureMonitor.engagementNamesTranlations == null) {
            AzureMonitor.engagementNamesTranlations = generateNamesTranslations();
        }

        // A name found in the table gets its override. Any other name falls back to having
        // "Android" removed.
        return AzureMonitor.engagementNamesTranlations.containsKey(originalName) ? AzureMonitor.engagementNamesTranlations.get(originalName) : autoTranslateName(originalName);
    }

    /**
     * Gets the agent from the app context when no activity is given, otherwise from the activity.
     * The agent is fetched even when the name is then filtered out. Only names not in the ignore
     * list are logged and passed to startActivity, along with the extras, which may be null.
     */
    private void reportResumeIfAllowed(Activity activity, String nameOnEngagement, Bundle extras) {
        EngagementAgent agent;

        if (activity == null) {
            agent = EngagementAgent.getInstance(appContext);
        } else {
            agent = EngagementAgent.getInstance(activity);
        }

        if (isReportAllowed(nameOnEngagement)) {
            logAzureActivity("Resumed", activity, nameOnEngagement, extras);

            agent.startActivity(activity, nameOnEngagement, extras);
        }
    }

    @Override
    public void onActivityResumed(Screen screen) {
        // Casts the screen, so every Screen passed here must be an Activity; any other type throws
        // ClassCastException.
        onActivityResumed((Activity) screen);
    }

    private void onActivityResumed(Activity activity) {
        // The name comes from the activity's class, and no extras are sent.
        String activityNameOnEngagement = getActivityTranslatedEngagementName(activity.getClass());
        reportResumeIfAllowed(activity, activityNameOnEngagement, null);
    }

    @Override
    public void onActivityResumed(Screen screen, String activityNameOnAnalytics, HashMap<String, String> extras) {
        // The caller supplies the name, but it still goes through the table and the "Android"
        // removal. For example, "AndroidFoo" is reported as "Foo".
        onActivityResumed((Activity) screen, activityNameOnAnalytics, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    private void onActivityResumed(Activity activity, String activityNameOnAnalytics, Bundle extras) {
        String translatedName = translateEngagementName(activityNameOnAnalytics);
        reportResumeIfAllowed(activity, translatedName, extras);
    }

    @Override
    public void onActivityResumed(Screen screen, HashMap<String, String> extras) {
        onActivityResumed((Activity) screen, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    private void onActivityResumed(Activity activity, Bundle extras) {
        String activityNameOnEngagement = getActivityTranslatedEngagementName(activity.getClass());
        // The class-derived name is already translated and then passes through the explicit-name
        // path, so it is translated twice. A name already stripped of "Android" comes out
        // unchanged unless it matches a table key.
        onActivityResumed(activity, activityNameOnEngagement, extras);
    }

    @Override
    public void onActivityPaused(Screen screen) {
        onActivityPaused((Activity) screen);
    }

    private void onActivityPaused(Activity activity) {
        // Pause is logged and ends the current agent activity without consulting the ignore list
        // or the enabled check.
        logAzureActivity("Pause", activity, null, null);
        EngagementAgent.getInstance(activity).endActivity();
    }

    private boolean isReportAllowed(String translatedName) {
        if (engagementNotAllowedActivities == null) {
            engagementNotAllowedActivities = generateNotAllowedActivitiesList();
        }
        // Expects an already translated name, because the list holds only translated names.
        return !engagementNotAllowedActivities.contains(translatedName);
    }

    private void sendEvent(Context context, String event_title, Bundle extras) {
        if (isEnabled()) {
            EngagementAgent.getInstance(context).sendEvent(event_title, extras);
        }
    }

    private boolean isEnabled() {
        // The controller is asked on every send, so a change in its answer applies from the next
        // call.
        return Controller.getInstance().isMonitorFrameworkEnabledAndAllowedByUserToSentInformation();
    }

    @Override
    public void init() {
        init(this.getAppContext());
    }

    private void init(Context context) {
        Customization customization = Controller.getInstance().getCustomization();
        // Checks the customization's framework flag rather than the controller's combined check
        // used by the send methods. The connection string comes from the customization's Azure
        // endpoint.
        if (customization.isMonitorFrameworkEnabled()) {
            EngagementConfiguration engagementConfiguration = new EngagementConfiguration();
            engagementConfiguration.setConnectionString(customization.getAzureEndpoint());
            EngagementAgent.getInstance(context).init(engagementConfiguration);
        }
    }

    @Override
    public void sendAppInfo(String key, long value) {
        Bundle appInfo = new Bundle();
        // Wraps the single value in a Bundle under its key. The string overload does the same, and
        // both go through the gated sendAppInfo(Bundle).
        appInfo.putLong(key, value);
        sendAppInfo(appInfo);
    }

    @Override
    public void sendAppInfo(String key, String value) {
        Bundle appInfo = new Bundle();
        appInfo.putString(key, value);
        sendAppInfo(appInfo);
    }

    @Override
    public void sendAppError(String name, HashMap<String, String> map) {
        if (isEnabled()) {
            // The map is converted and sent through the agent's sendError under the given name.
            Bundle bundle = AndroidUtils.convertStringHashmapToBundle(map);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Send AppInfo event: " + bundle.toString());
            }
            // Uses the platform environment's context rather than appContext, and assumes the
            // environment is the Android PlatformEnvironmentImpl; any other type fails the cast.
            Context c = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
            EngagementAgent.getInstance(c).sendError(name, bundle);
        }
    }

    private void sendAppInfo(Bundle bundle) {
        if (isEnabled()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Send AppInfo event: " + bundle.toString());
            }
            Context c = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
            EngagementAgent.getInstance(c).sendAppInfo(bundle);
        }
    }

    @Override
    public void sendEvent(String event) {
        Context c = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
        // Not gated here, because the private sendEvent runs the isEnabled check. Extras are null.
        sendEvent(c, event, null);
    }

    @Override
    public String getMonitorId() {
        return "AZURE";
    }

    private void logAzureActivity(String action, Activity activity, String activityNameOnAnalytics, Bundle extras) {
        if (Log.isLoggable(Log.DEBUG)) {

            String activityString = activity != null ? activity.toString() : "";
            String convertedName = activityNameOnAnalytics != null ? activityNameOnAnalytics : "";
            String s = extras != null ? extras.toString() : "";

            Log.debug(TAG_LOG, "Analytics Activity Update: Action(" + action + "), " +
                    "Activity(" + activityString + "), Name(" + convertedName + "), Extras(" + s + ")");
        }
    }

    /**
     * Reports a device id under the uid_capp tag. The id is the one stored in the
     * "capptain.deviceid" preferences if present, otherwise one rebuilt from the device. If
     * ANDROID_ID is null or MD5 is unavailable, nothing is sent. This method does not run the
     * isEnabled check.
     */
    public void migrateFromCapptainToAzure(Context context) {
        String capptainDeviceId = context.getSharedPreferences("capptain.deviceid", Context.MODE_PRIVATE).getString("deviceID", null);
        if(capptainDeviceId == null) {
            // Rebuild the legacy id as the MD5 hex of brand, model and ANDROID_ID
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId != null) {
                try {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    // getBytes uses the platform default charset.
                    md5.update((Build.BRAND + Build.MODEL + deviceId).getBytes());
                    byte[] digest = md5.digest();
                    // Two hex characters per byte gives a capacity of 32 for a 16-byte MD5 digest.
                    StringBuilder deviceIdBuilder = new StringBuilder(digest.length * 2);
                    for (int i = 0; i < digest.length; i++) {
                        // Integer.toString drops leading zeros, so bytes below 0x10 get a "0"
                        // first. For example, byte 0x0A gives "0" plus "a", which is "0a", keeping
                        // every byte at two characters.
                        if ((digest[i] & 0xFF) < 0x10) {
                            deviceIdBuilder.append("0");
                        }
                        // Masking with 0xFF maps a signed byte to 0..255. For example, byte -1
                        // becomes 255 and prints as "ff".
                        deviceIdBuilder.append(Integer.toString(digest[i] & 0xFF, 16));
                    }
                    capptainDeviceId = deviceIdBuilder.toString();
                } catch (NoSuchAlgorithmException e) {
                    Log.error("", "Error migrating capptain to azure", e);
                }
            }
        }
        if (capptainDeviceId != null) {
            Bundle tags = new Bundle();
            tags.putString("uid_capp", capptainDeviceId);
            EngagementAgent.getInstance(context).sendAppInfo(tags);
        }
    }

    @Override
    public void sendEvent(String event_title, HashMap<String, String> extras) {
        // Converts the extras and sends with appContext, unlike sendEvent(String), which uses the
        // platform environment's context.
        this.sendEvent(this.getAppContext(), event_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendSessionEvent(String session_event_title, HashMap<String, String> extras) {
        this.sendSessionEvent(this.getAppContext(), session_event_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendSessionError(String session_error_title, HashMap<String, String> extras) {
        this.sendSessionError(this.getAppContext(), session_error_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendError(String error_title, HashMap<String, String> extras) {
        this.sendError(this.getAppContext(), error_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void startJob(String job_title, HashMap<String, String> extras) {
        // The job title names the job on the agent, so later sendJobEvent, sendJobError and endJob
        // calls must pass the same title.
        this.startJob(this.getAppContext(), job_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendJobEvent(String job_event, String job_title, HashMap<String, String> extras) {
        this.sendJobEvent(this.getAppContext(), job_event, job_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendJobError(String job_error, String job_title, HashMap<String, String> extras) {
        this.sendJobError(this.getAppContext(), job_error, job_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void endJob(String job_title) {
        this.endJob(this.getAppContext(), job_title);
    }

    private void sendSessionError(Context context, String session_error_title, Bundle extras) {
        if (isEnabled()) {
            EngagementAgent.getInstance(context).sendSessionError(session_error_title, extras);
        }
    }

    private void sendError(Context context, String error_title, Bundle extras) {
        if (isEnabled()) {
            EngagementAgent.getInstance(context).sendError(error_title, extras);
        }
    }

    private void startJob(Context context, String job_title, Bundle extras) {
        if (isEnabled()) {
            EngagementAgent.getInstance(context).startJob(job_title, extras);
        }
    }

    private void sendJobEvent(Context context, String job_event, String job_title, Bundle extras) {
        if (isEnabled()) {
            EngagementAgent.getInstance(context).sendJobEvent(job_event, job_title, extras);
        }
    }

    private void sendJobError(Context context, String job_error, String job_title, Bundle extras) {
        if (isEnabled()) {
            EngagementAgent.getInstance(context).sendJobError(job_error, job_title, extras);
        }
    }

    private void endJob(Context context, String job_title) {
        if (isEnabled()) {
            // Closes the job named by job_title, only when the enabled check passes at this
            // moment.
            EngagementAgent.getInstance(context).endJob(job_title);
        }
    }

    private void sendSessionEvent(Context context, String session_event_title, Bundle extras) {
        if (isEnabled()) {
            // Sends the session event through the agent obtained from the given context, only when
            // the enabled check passes.
            EngagementAgent.getInstance(context).sendSessionEvent(session_event_title, extras);
        }
    }
}
