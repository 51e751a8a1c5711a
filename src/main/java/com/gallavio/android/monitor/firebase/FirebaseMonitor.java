package com.gallavio.android.monitor.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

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
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitor that reports to Firebase Analytics.
 */
public class FirebaseMonitor extends AndroidMonitor {

    private static final String TAG_LOG = FirebaseMonitor.class.getSimpleName();

    /**
     * Both are built on first use and then kept. They hold names after translation, the same form
     * that reporting passes around.
     */
    private static Map<String, String> engagementNamesTranlations;
    private static List<String> engagementNotAllowedActivities;

    /**
     * Keys are standard names from MonitorReporterUtils.getActivityName. Values are the names
     * reported instead. Three views share SetView, so they report under one name. A screen not
     * listed here falls back to autoTranslateName.
     */
    private static Map<String, String> generateNamesTranslations() {
        HashMap<String, String> names = new HashMap<String, String>();
        names.put(computeStandardEngagementName(AndroidSignupScreen.class), MonitorReporterUtils.ActivityOverride.SignUpScreen.toString());
        names.put(computeStandardEngagementName(ResetActivity.class), MonitorReporterUtils.ActivityOverride.ResetActivity.toString());
        names.put(computeStandardEngagementName(AndroidSaveToScreen.class), MonitorReporterUtils.ActivityOverride.SaveToScreen.toString());
        names.put(computeStandardEngagementName(IntroduceYourselfEditProfileActivity.class), MonitorReporterUtils.ActivityOverride.IntroduceYourselfEditProfileActivity.toString());
        names.put(computeStandardEngagementName(AndroidReceiveShare.class), MonitorReporterUtils.ActivityOverride.ReceiveShare.toString());
        names.put(computeStandardEngagementName(ExpandPhoneActivity.class), MonitorReporterUtils.ActivityOverride.ExpandPhoneActivity.toString());
        names.put(computeStandardEngagementName(AndroidThisDeviceSelectionActivity.class), MonitorReporterUtils.ActivityOverride.ThisDeviceScreenSelection.toString());
        names.put(computeStandardEngagementName(AndroidSecureStuffScreen.class), MonitorReporterUtils.ActivityOverride.ThisDeviceScreen.toString());
        names.put(computeStandardEngagementName(AndroidAlbumView.class), MonitorReporterUtils.ActivityOverride.SetView.toString());
        names.put(computeStandardEngagementName(AndroidEditableLabelView.class), MonitorReporterUtils.ActivityOverride.SetView.toString());
        names.put(computeStandardEngagementName(AndroidSourceFilteredView.class), MonitorReporterUtils.ActivityOverride.SetView.toString());
        names.put(computeStandardEngagementName(AndroidOpenCollectionScreen.class), MonitorReporterUtils.ActivityOverride.OpenCollectionScreen.toString());
        names.put(computeStandardEngagementName(SharedScreen.class), MonitorReporterUtils.ActivityOverride.SharedScreen.toString());

        return names;
    }

    /**
     * The list from getIgnoredScreens is stored in translated form because isReportAllowed is
     * given translated names. Storing raw names would let ignored screens through.
     */
    private static List<String> generateNotAllowedActivitiesList() {
        List<String> names = new ArrayList<String>();
        List<Class> allowedClasses = getIgnoredScreens();
        for (Class c : allowedClasses) {
            // Translating here can build the translation map as a side effect.
            names.add(getActivityTranslatedEngagementName(c));
        }
        return names;
    }

    /**
     * Every occurrence of "Android" is removed, not only a leading one: "AndroidPhotoView" becomes
     * "PhotoView".
     */
    private static String autoTranslateName(String originalString) {
        return originalString.replace("Android", "");
    }

    private static String computeStandardEngagementName(Class<?> klass) {
        return MonitorReporterUtils.getActivityName(klass);
    }

    private static String getActivityTranslatedEngagementName(Class<?> klass) {
        return translateEngagementName(computeStandardEngagementName(klass));
    }

    private static String translateEngagementName(String originalName) {
        if (engagementNamesTranlations == null) {
            engagementNamesTranlations = generateNamesTranslations();
        }
        // An explicit entry takes priority over the automatic rule.
        return engagementNamesTranlations.containsKey(originalName) ? engagementNamesTranlations.get(originalName) : autoTranslateName(originalName);
    }


    /**
     *
     * @param activity The activity object linked to current resume engagement.
     * @param nameOnEngagement The name that will be reported as resume engagement in the analytic server.
     * @param extras Bundle object with additional data about resume activity engagement.
     */
    private void reportResumeIfAllowed(Activity activity, String nameOnEngagement, Bundle extras) {
        // An ignored screen gets neither the debug log nor the report.
        if (isReportAllowed(nameOnEngagement)) {
            logMonitorActivity("Resumed", activity, nameOnEngagement, extras);
            FirebaseAgentUtils.getInstance().resumeActivity(activity, nameOnEngagement, extras);
        }
    }

    /**
     *
     * @param activity The activity linked to current resume engagement.
     */
    @Override
    public void onActivityResumed(Screen activity) {
        // The cast requires the Screen to be an Activity; any other Screen throws
        // ClassCastException.
        this.onActivityResumed((Activity) activity);
    }

    /**
     *
     * @param activity The activity linked to current resume engagement.
     */
    private void onActivityResumed(Activity activity) {
        // The plain resume carries no extras.
        String activityNameOnEngagement = getActivityTranslatedEngagementName(activity.getClass());
        reportResumeIfAllowed(activity, activityNameOnEngagement, null);
    }

    /**
     *
     * @param activity The activity linked to current resume engagement.
     * @param activityNameOnAnalytics The activity Name that will be reported to the analytic server.
     * @param hashMap HashMap object with additional data about resume activity engagement.
     */
    @Override
    public void onActivityResumed(Screen activity, String activityNameOnAnalytics, HashMap<String, String> hashMap) {
        this.onActivityResumed((Activity) activity, activityNameOnAnalytics, AndroidUtils.convertStringHashmapToBundle(hashMap));
    }

    /**
     *
     * @param activity The activity linked to the current resume engagement.
     * @param activityNameOnAnalytics The activity Name that will be reported to the analytic server.
     * @param extras Bundle object with additional data about resume activity engagement.
     */
    private void onActivityResumed(Activity activity, String activityNameOnAnalytics, Bundle extras) {
        // A name supplied by the caller is translated as well. Passing a standard name yields its
        // override, and the ignore check sees the translated result.
        String translatedName = translateEngagementName(activityNameOnAnalytics);
        reportResumeIfAllowed(activity, translatedName, extras);
    }

    /**
     *
     * @param activity The activity linked to the current resume engagement.
     * @param hashMap HashMap object with additional data about resume activity engagement.
     */
    @Override
    public void onActivityResumed(Screen activity, HashMap<String, String> hashMap) {
        this.onActivityResumed((Activity) activity, AndroidUtils.convertStringHashmapToBundle(hashMap));
    }

    /**
     *
     * @param activity The activity linked to the current resume engagement.
     * @param extras Bundle object with additional data about resume activity engagement.
     */
    private void onActivityResumed(Activity activity, Bundle extras) {
        // The name derived from the class is translated again in the overload. That second pass
        // changes it only if it matches a map key or still contains "Android".
        String activityNameOnEngagement = getActivityTranslatedEngagementName(activity.getClass());
        this.onActivityResumed(activity, activityNameOnEngagement, extras);
    }



    /**
     * Reports the pause of an activity.
     *
     * @param activity The activity linked to the current pause engagement. */
    @Override
    public void onActivityPaused(Screen activity) {
        this.onActivityPaused((Activity) activity);
    }

    /**
     * Reports the pause of an activity.
     *
     * @param activity The activity linked to the current pause engagement. */
    private void onActivityPaused(Activity activity) {
        // A pause is only written to the debug log; nothing is sent to Firebase.
        logMonitorActivity("Pause", activity, null, null);
    }

    /**
     * Determines if a report should be done for the specified translated name,
     * i.e. if it does not belong to one of the ignored screens.
     * @param translatedName the translated name to verify.
     * @return true if the specified translated name can be sent, false if it belongs to an ignored screen.
     */
    private boolean isReportAllowed(String translatedName) {
        if (engagementNotAllowedActivities == null) engagementNotAllowedActivities = generateNotAllowedActivitiesList();
        return (!engagementNotAllowedActivities.contains(translatedName));
    }


    /**
     * Send an event to the remote host monitor agent sending the specified context information.
     * @param context Application Context.
     * @param event_title The title to use to send the specified event.
     * @param extras Information about the current event we want to send to the remote host monitor agent.
     */
    private void sendEvent(Context context, String event_title, Bundle extras) {
        // Only events go through this check; resume reports and user properties in this class do
        // not call it.
        if (isEnabled()) {
            FirebaseAgentUtils.getInstance().sendEvent(event_title, extras);
        }
    }

    /**
     * Verifies if the monitor framework is enabled and operative for sending.
     *
     * @return true if the monitor framework correctly allowed to report information, false otherwise */
    private boolean isEnabled() {
        // Enabled here means the framework is enabled and the user allows it to send information.
        return Controller.getInstance().isMonitorFrameworkEnabledAndAllowedByUserToSentInformation();
    }

    @Override
    public void init() {}

    @Override
    public void sendAppInfo(String key, long value) {
        FirebaseAgentUtils.getInstance().sendAppInfo(key, value);
    }

    @Override
    public void sendAppInfo(String key, String value) {
        FirebaseAgentUtils.getInstance().sendAppInfo(key, value);
    }

    @Override
    public void sendAppError(String appError, HashMap<String, String> businessInfo) {

    }

    @Override
    public void sendEvent(String event) {
        // The cast requires the platform environment to be PlatformEnvironmentImpl. This overload
        // takes its context from the platform environment; the overload with extras uses
        // getAppContext.
        Context c = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
        sendEvent(c, event, null);
    }

    @Override
    public String getMonitorId() {
        // Identifier for this monitor.
        return "FIREBASE";
    }

    /**
     * Generic log of activities engagement.
     *
     * @param action Description of the action.
     * @param activity The activity involved in the current action.
     * @param activityNameOnAnalytics The activity name that should be reported.
     * @param extras Bundle object with information about the resume of the current activity log.
     */
    private void logMonitorActivity(String action, Activity activity, String activityNameOnAnalytics,  Bundle extras) {
        // The message is only built at DEBUG level. Null parts are printed as empty strings so the
        // format stays fixed.
        if (Log.isLoggable(Log.DEBUG)) { // the log should be activated only if log level is set with DEBUG value
            String activityString = "";
            if (activity != null) {
                activityString = String.valueOf(activity.toString());
            }
            String convertedName = "";
            if (activityNameOnAnalytics != null) {
                convertedName = activityNameOnAnalytics;
            }
            String s = "";
            if (extras != null) {
                s = extras.toString();
            }
            Log.debug(TAG_LOG, "Analytics Activity Update: " + "Action(" + action + "), Activity(" + activityString + "), Name(" + convertedName + "), Extras(" + s + ")");
        }

    }

    @Override
    public void sendEvent(String event_title, HashMap<String, String> extras) {
        // The map is converted to a Bundle because FirebaseAnalytics logs Bundle parameters.
        this.sendEvent(getAppContext(), event_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendSessionEvent(String session_event_title, HashMap<String, String> extras) {
        sendSessionEvent(getAppContext(), session_event_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendSessionError(String session_error_title, HashMap<String, String> extras) {
        sendSessionError(getAppContext(), session_error_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendError(String error_title, HashMap<String, String> extras) {
        sendError(getAppContext(), error_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void startJob(String job_title, HashMap<String, String> extras) {
        startJob(getAppContext(), job_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendJobEvent(String job_event, String job_title, HashMap<String, String> extras) {
        sendJobEvent(getAppContext(), job_event, job_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendJobError(String job_error, String job_title, HashMap<String, String> extras) {
        sendJobError(getAppContext(), job_error, job_title, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void endJob(String job_title) {
        endJob(getAppContext(), job_title);
    }

    private void sendSessionError(Context context, String session_error_title, Bundle extras) {

    }

    private void sendError(Context context, String error_title, Bundle extras) {

    }

    private void startJob(Context context, String job_title, Bundle extras) {

    }

    private void sendJobEvent(Context context, String job_event, String job_title, Bundle extras) {

    }

    private void sendJobError(Context context, String job_error, String job_title, Bundle extras) {

    }

    private void endJob(Context context, String job_title) {

    }

    private void sendSessionEvent(Context context, String session_event_title, Bundle extras) {

    }

    @Override
    public void setAppContext(Context appContext) {
        // The agent needs this context for calls that have no activity, such as sendEvent and
        // sendAppInfo. Set it before either is used.
        this.appContext = appContext;
        FirebaseAgentUtils.getInstance().setAppContext(appContext);
    }
}
