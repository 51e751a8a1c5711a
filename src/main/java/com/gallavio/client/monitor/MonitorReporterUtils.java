/*
 * Helpers for reporting monitor events. Three enums map parameter, event and screen identifiers to
 * localization keys and resolve them to text on each toString. reportEvent sends a named event
 * through the controller's monitor when monitoring is enabled and allowed. The remaining methods
 * derive parameter values from a stored item tuple or an activity class. The enums' toString and
 * reportEvent call methods on Controller.getInstance() directly, so a controller must exist before
 * they are used.
 */
package com.gallavio.client.monitor;

import android.support.annotation.Nullable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

public class MonitorReporterUtils {

    private static final String TAG_LOG = MonitorReporterUtils.class.getSimpleName();

    /**
     * Value that normalizeCloudValue substitutes for the "omh" origin.
     */
    public static final String CLOUD_STRING = "cloud";

    /**
     * Parameter names for event maps; each constant holds a localization key, not the text that is
     * sent.
     */
    public enum Extra {
        ITEM("monitor_tag_item"),
        TYPE("monitor_tag_type"),
        NAME("monitor_tag_name"),
        TEXT("monitor_tag_text"),
        CLOUD("monitor_tag_cloud"),
        PHASE("monitor_tag_phase"),
        ACTION("monitor_tag_action"),
        ORIGIN("monitor_tag_origin"),
        STATUS("monitor_tag_status"),
        UPLOAD_MODE("monitor_tag_mode"),
        HIGHLIGHTS("monitor_tag_highlights"),
        FACE_DETECTED_HINT_DISPLAYED("monitor_tag_face_detected_hint_displayed");

        private final String localizationString ;

        Extra(String localizationSting){
            this.localizationString = localizationSting;
        }

        @Override
        public String toString() {
            // The key is looked up on every call, so the text is whatever the localization returns
            // at that moment, and any string conversion of a constant needs a controller with
            // localization available.
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }
    }

    /**
     * Event names, each held as a localization key and resolved by toString the same way as Extra.
     */
    public enum Event {
        FAVORITE("monitor_tag_generic_actions_favorite"),
        SHARE("monitor_tag_generic_share"),
        FAMILYHUB("monitor_tag_family_hub"),
        EDIT_ACCOUNT_INFO("monitor_tag_account_edit_info"),
        SELECT_PROFILE_PHOTO("monitor_tag_account_select_photo"),
        EMAIL_REQUEST_START("monitor_tag_email_request_start"),
        EMAIL_REQUEST_CONTINUE("monitor_tag_email_request_continue"),
        EMAIL_REQUEST_SUCCESS("monitor_tag_email_request_success"),
        EMAIL_REQUEST_FAILED_INVALID_EMAIL("monitor_tag_email_request_failed_invalid_email"),
        EMAIL_REQUEST_FAILED_SERVER_ERROR("monitor_tag_email_request_failed_server_error"),
        HW_SERIAL_NUMBER_NOT_FOUND("monitor_tag_hardware_serial_number_not_found"),
        ANDROID_ID_NOT_FOUND("monitor_tag_android_device_id_not_found"),
        PERMISSIONS_MAIN_DISCLAIMER_SHOWN("monitor_tag_permissions_main_disclaimer_shown"),
        PERMISSIONS_MAIN_DISCLAIMER_REPLIED_OK("monitor_tag_permissions_main_disclaimer_replied_ok"),
        PERMISSIONS_MAIN_DISCLAIMER_REPLIED_KO("monitor_tag_permissions_main_disclaimer_replied_ko"),
        PERMISSIONS_MAIN_WARN_NOT_GRANTED_SHOWN("monitor_tag_permissions_main_warn_not_granted_shown"),
        PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_OK("monitor_tag_permissions_main_warn_not_granted_replied_ok"),
        PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_KO("monitor_tag_permissions_main_warn_not_granted_replied_ko"),
        PERMISSIONS_MAIN_ALL_PERMISSIONS_GRANTED("monitor_tag_permissions_main_all_permissions_granted");

        private final String localizationString;

        Event(String localizationSting){
            this.localizationString = localizationSting;
        }

        @Override
        public String toString() {
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }
    }

    /**
     * Screen names keyed by identifier, stored as localization keys and resolved by toString like
     * the other enums.
     */
    public enum ActivityOverride  {
        SetView("monitor_tag_activity_rename_set_view"),
        SetsView("monitor_tag_activity_androidsetsscreen"),
        OpenItemScreen("monitor_tag_activity_androidopenitem"),
        SharedScreen("monitor_tag_activity_rename_shared_screen"),
        ReceiveShare("monitor_tag_activity_receive_share_screen"),
        SourceScreen("monitor_tag_activity_rename_source_screen"),
        SignUpScreen("monitor_tag_activity_rename_sign_up_screen"),
        SaveToScreen("monitor_tag_activity_rename_save_to_screen"),
        ThisDeviceScreen("monitor_tag_activity_rename_this_device"),
        ExpandPhoneActivity("monitor_tag_activity_rename_expand_phone"),
        ResetActivity("monitor_tag_activity_rename_reset_activity_screen"),
        NotificationScreen("monitor_tag_activity_rename_notification_screen"),
        PickItemsFromSource("monitor_tag_activity_androidpickitemfromsource"),
        OpenCollectionScreen("monitor_tag_activity_rename_open_collection_screen"),
        ThisDeviceScreenSelection("monitor_tag_activity_rename_this_device_selection"),
        IntroduceYourselfEditProfileActivity("monitor_tag_activity_rename_introduce_yourself_edit_profile_activity_screen");

        private final String localizationString;

        ActivityOverride(String localizationString){
            this.localizationString = localizationString;
        }

        @Override
        public String toString() {
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }
    }


    /**
     * A null parameter map is passed on, so the event is sent with no extras.
     */
    public static void reportEvent(String eventName) {
        reportEvent(eventName, null);
    }

    public static void reportEvent(String eventName, HashMap<String, String> params) {
        // Nothing is sent or logged when monitoring is disabled or not allowed by the user, or
        // when the name is null or empty.
        if (Controller.getInstance().isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if(!StringUtil.isNullOrEmpty(eventName)){
                tryLogMonitorUsage(eventName, params);
                Controller.getInstance().getMonitor().sendEvent(eventName, params);
            }
        }
    }

    /**
     * Builds the trace text only when trace logging is on; a null map prints as "null".
     */
    private static void tryLogMonitorUsage(String monitor_tag, @Nullable HashMap<String, String> params) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Monitor enabled: " + monitor_tag + ", parameters: " + params);
        }
    }

    /**
     * Return the event extra tag associated with a media type
     *
     * @param item tuple representing item
     * @return the event extra tag associated with the media type, "" if not
     */
    public static String getMediaTypeTag(Tuple item) {
        // Starts empty, so any failure below returns "" rather than null.
        String tag = "";
        try {
            // Any exception thrown while finding the media_type column, reading it, looking up its
            // plugin or asking for the tag is logged at error level and swallowed, leaving the
            // empty tag.
            int mediaTypeIndex = item.getColIndexOrThrow("media_type");
            String mediaType = item.getStringField(mediaTypeIndex);
            MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);
            tag = mediaTypePlugin.getTag();
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Unable to get the media tag", e);
            }
        }
        return tag;
    }

    public static String getItemCloud(Tuple item) {
        // Returns null for a null item and for any exception while reading the origin column;
        // otherwise it returns the origin normalized for analytics.
        String cloud = null;
        if (item != null) {
            try {
                int originIndex = item.getColIndexOrThrow("origin");
                String origin = item.getStringFieldOrNullIfUndefined(originIndex);
                // If the origin read back is null, normalizeCloudValue throws
                // NullPointerException, and the catch turns that into a null result.
                cloud = normalizeCloudValue(origin);
            } catch (Exception e) {
                // Nothing to do
            }
        }
        return cloud;
    }

    /**
     * Precondition: origin must not be null, since equals is called on it. Any value other than
     * exactly "omh" is returned unchanged, so "local" stays "local" while "omh" becomes "cloud".
     */
    public static String normalizeCloudValue(String origin) {
        String cloud = origin;
        // origin omh is presented as cloud to the analytics
        if (origin.equals("omh")) {
            cloud = CLOUD_STRING;
        }
        return cloud;
    }

    // strip the "Activity" suffix from the class name

    public static String getActivityName(Class<?> activityClass) {
        String name = activityClass.getSimpleName();

        String activitySuffix = "Activity";
        // The length check keeps a class named exactly Activity from becoming an empty string. For
        // example, PhotoViewerActivity gives PhotoViewer, while Activity and SettingsScreen are
        // returned as they are.
        if (name.endsWith(activitySuffix) && name.length() > activitySuffix.length()) {
            name  = name.substring(0, name.length() - activitySuffix.length());
        }
        return name;
    }

}
