/*
 * Supplies the Android client's configuration by reading values from the app's resources and
 * exposing them through the Customization interface. Most getters are one-line reads through the
 * readString, readBoolean, readInteger and readStringArray helpers, which go to the application
 * context's Resources on every call, so nothing read that way is cached here. Several URL settings
 * pass through composeUrlFromUrlOrPath, which turns a bare path into a full address on the
 * configured server. The constructor runs initSourcesInfo once to fill the per-source tables
 * (enabled flag, icon, placeholder icons) and the file-extension tables for icons and colors.
 * Within this class those tables are written only there, and the lookup methods afterwards only
 * read them.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.ColorRes;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.Box;
import com.gallavio.sync.client.PercentageStorageLimit;
import com.gallavio.sync.client.StorageLimit;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class AndroidCustomization implements Customization {

    private static final String TAG_LOG = AndroidCustomization.class.getSimpleName();
    /**
     * Maps a source id to whether it is enabled; its key set also serves as the set of available
     * sources returned by getAvailableSources.
     */
    private final Hashtable<Integer, Boolean> SOURCES_ENABLE_STATE = new Hashtable<>();
    /**
     * Main icon per source id; every source registered in initSourcesInfo gets an entry.
     */
    private final Hashtable<Integer, Box> SOURCES_ICON = new Hashtable<>();
    /**
     * Raw table of Integer source id to Box, so getSourcePlaceHolderIcon must cast; contacts and
     * calendar have no entry and yield null.
     */
    private final Hashtable SOURCES_PLACEHOLDER_ICON = new Hashtable();
    /**
     * Same layout as SOURCES_PLACEHOLDER_ICON, holding the album or set style placeholder per
     * source.
     */
    private final Hashtable SOURCES_LABELS_PLACEHOLDER_ICON = new Hashtable();
    private final Context appContext;
    /**
     * Keys are extension arrays read from resources; arrays hash by identity, so lookups scan
     * every array rather than calling get with a new array.
     */
    private final Map<String[], Box> FILE_TYPE_ICONS = new Hashtable<>();
    /**
     * Built the same way as FILE_TYPE_ICONS, but from separate readStringArray calls, so its key
     * arrays are distinct objects from those in FILE_TYPE_ICONS.
     */
    private final Map<String[], Integer> FILE_TYPE_COLORS = new Hashtable<>();

    /**
     * Fixed at true; isNativeDataSyncEnable returns it unchanged.
     */
    private static final boolean isNativeDataSyncEnable = true;

    /**
     * Keeps only the application context, so holding this object does not keep a passed Activity
     * alive. initSourcesInfo must run after appContext is set, because every resource read goes
     * through it.
     */
    public AndroidCustomization(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        initSourcesInfo();
    }

    public String readString(int id) {
        return getResources().getString(id);
    }

    private int readInteger(int id) {
        return getResources().getInteger(id);
    }

    private boolean readBoolean(int id) {
        return getResources().getBoolean(id);
    }

    public String[] readStringArray(int id) {
        return getResources().getStringArray(id);
    }

    private Resources getResources() {return appContext.getResources();}

    private String composeUrlFromUrlOrPath(String urlOrPath) {
        String url = null;
        if (StringUtil.isNullOrEmpty(urlOrPath)) {
            url = null;
        } else if (!urlOrPath.startsWith("http://") &&  !urlOrPath.startsWith("https://")) {
            url = composeUrl(readString(R.string.app_server_scheme),
                            readString(R.string.app_server_host),
                            readString(R.string.app_server_port),
                            urlOrPath);
        } else {
            url = urlOrPath;
        }
        return url;
    }

    /**
     * Builds scheme, "://", host, an optional port and the path, in that order. The path is
     * appended as given, so it should start with a slash.
     */
    private String composeUrl(String scheme, String host, String port, String path) {
        StringBuffer url = new StringBuffer();
        url.append(scheme);
        url.append("://");
        url.append(host);
        // Port "80" is dropped for any scheme; any other value, such as "8080", is inserted as
        // ":8080" between host and path.
        url.append(port.equals("80") ? "" : ":"+port);
        url.append(path);
        return url.toString();
    }

    /**
     * Unlike composeUrlFromUrlOrPath, the sync path is always joined to the configured server,
     * with no check for an absolute URL.
     */
    public String getServerUriDefault() {
        return composeUrl(readString(R.string.app_server_scheme),
                        readString(R.string.app_server_host),
                        readString(R.string.app_server_port),
                        readString(R.string.app_server_path_sync));
    }

    public String getGallavioSQLiteDbName() {
        return readString(R.string.sqlite_db_name);
    }

    public String getUserAgentName() {
        return readString(R.string.app_user_agent_prefix);
    }

    /**
     * Always null; no directory is configured here.
     */
    public String getDBDirectory() { return null; }

    public String[] getRefreshablesOrder() {
        return readStringArray(R.array.refreshables_ui_order);
    }

    /**
     * Unknown source ids return false instead of failing. Calendar is registered only when
     * isCalendarVisible is true, and then always as disabled.
     */
    public boolean isSourceActive(int sourceId) {
        if (SOURCES_ENABLE_STATE.containsKey(sourceId)) {
            return SOURCES_ENABLE_STATE.get(sourceId).booleanValue();
        }
        return false;
    }

    public String getDeviceIdPrefix() {
        return readString(R.string.app_device_id_prefix);
    }

    public String getDefaultFilesSDCardDir() {
        return readString(R.string.files_sdcard_directory);
    }

    public boolean useBandwidthSaverContacts() {
        return readBoolean(R.bool.bandwidth_saver_for_contacts);
    }

    public boolean useBandwidthSaverEvents() {
        return readBoolean(R.bool.bandwidth_saver_for_calendar);
    }

    public boolean useBandwidthSaverMedia() {
        return readBoolean(R.bool.bandwidth_saver_for_media);
    }

    public boolean isDisplayNameSupported() {
        return readBoolean(R.bool.contacts_sync_supports_display_name);
    }

    public boolean forceTraceLog() {
        return readBoolean(R.bool.force_trace_log);
    }

    public boolean isLogEnabledInSettingsScreen() {
        return readBoolean(R.bool.log_section_enabled);
    }

    public int getBandwidthSaverStatus() {
        return readInteger(R.integer.bandwidth_saver_status_default_value);
    }

    public boolean getSecureStuffAlertCheckBoxDefault() {
        return readBoolean(R.bool.securestuff_alert_checkbox_default);
    }

    public boolean getFamilyCreateSidemenuAlertCheckBoxDefault() {
        return readBoolean(R.bool.familycreate_sidemenu_alert_checkbox_default);
    }

    public boolean getMyConnectionsCheckBoxDefault() {
        return readBoolean(R.bool.my_connections_checkbox_default);
    }

    public int getRoamingSaverStatus() {
        return readInteger(R.integer.roaming_saver_status_default);
    }

    public boolean sendLogEnabled() {
        return readBoolean(R.bool.send_log_enabled);
    }

    public String getUserDefault() {
        return readString(R.string.app_default_username);
    }

    public String getFirstName() {
        return readString(R.string.app_default_firstname);
    }

    public String getLastName() {
        return readString(R.string.app_default_lastName);
    }

    public String getPhoneNumber() {
        return readString(R.string.app_default_phone_number);
    }

    public String getActiveDeviceId() {return readString(R.string.app_default_active_device_id);}

    public String getPasswordDefault() {
        return readString(R.string.app_default_password);
    }

    public String getCredentialsInfoDefault() {
        return readString(R.string.app_default_credinfo);
    }

    /**
     * Replaces every occurrence of the placeholder with the four-digit current year from the
     * default calendar; text without the placeholder comes back unchanged. Any exception during
     * the replacement returns the raw resource text.
     */
    public String getCopyright() {
        String text = readString(R.string.app_copyright);

        try {
            // TODO: check that copyright contains the pattern ${CURRENT_YEAR}
            Calendar c = Calendar.getInstance();
            int currentYear = c.get(Calendar.YEAR);

            String currentYearString = String.valueOf(currentYear);

            String copyrightText = text.replace("${CURRENT_YEAR}", currentYearString);
            return copyrightText;
        } catch (Exception e) {
            return text;
        }
    }

    public boolean enableResetCommand() {
        return readBoolean(R.bool.reset_pim_command_enabled);
    }

    /**
     * Range: the multiplication is in int, so resource values above about 2,147,483 seconds
     * overflow.
     */
    public int getC2SPushDelay() {
        return readInteger(R.integer.c2s_push_delay) * 1000; // from seconds to millis
    }

    public boolean getTriggerC2SPushForAllSources() {
        return readBoolean(R.bool.trigger_c2s_push_for_all_sources);
    }

    public int getMonitorStatus() {
        return readInteger(R.integer.analytics_saver_status_default);
    }

    public int getAutoSyncPeriod() {
        return readInteger(R.integer.scheduled_sync_period);
    }

    public int getS2CPushSmsPort() {
        return readInteger(R.integer.s2c_push_sms_port);
    }

    public int getDefaultSyncMode() {
        return readInteger(R.integer.sync_mode_default);
    }

    /**
     * Returns the same constant for every source; sourceId is not consulted.
     */
    public int getDefaultSourceSyncMode(int sourceId) {
        // TODO: use a customized settings
        return 200;
    }

    public String getOAuth2ClientId() {
        return readString(R.string.oauth2_client_id);
    }

    public String getOAuth2ClientSecret() {
        return readString(R.string.oauth2_client_secret);
    }

    public String getOAuth2RedirectUri() {
        return readString(R.string.oauth2_redirect_uri);
    }

    public String getOAuth2Scope() {
        return readString(R.string.oauth2_scope);
    }

    public String getOAuth2AuthTokenUri() {
        return readString(R.string.oauth2_auth_token_uri);
    }

    public String getOAuth2AccessTokenUri() {
        return readString(R.string.oauth2_access_token_uri);
    }

    public String getOAuth2LoggedOutUrl() {
        return readString(R.string.oauth2_logged_out_url);
    }

    public String getOAuth2RevokeTokenUrl() {
        return readString(R.string.oauth2_revoke_token_url);
    }

    public String getOAuth2ExtraParameters() {
        return readString(R.string.oauth2_extra_parameters);
    }

    public boolean getOAuth2NonceValidationEnabled() {
        return readBoolean(R.bool.oauth2_nonce_validation_enabled);
    }

    /**
     * Pairs the two resource arrays by index. With three keys and two values, only the first two
     * pairs are kept; a repeated key keeps the value of its last occurrence.
     */
    public Map<String, String> getOAuth2SignatureValidationKeys() {
        String[] keys = readStringArray(R.array.oauth2_signature_validation_keys);
        String[] values = readStringArray(R.array.oauth2_signature_validation_values);
        Map<String, String> result = new HashMap<String, String>();
        if(keys != null && values != null) {
            for(int i=0; i<keys.length && i<values.length; i++) {
                result.put(keys[i], values[i]);
            }
        }
        return result;
    }

    public String getExternalUpgradeLinkUrl() {
        String urlOrPath = readString(R.string.external_upgrade_url);
        return composeUrlFromUrlOrPath(urlOrPath);
    }

    public boolean isShowInactiveSubscriptionsEnabled() {
        return getResources().getBoolean(R.bool.show_inactive_subscriptions);
    }

    /**
     * True when the upgrade setting resolves to a non-null URL, which in practice means the
     * resource string is not empty.
     */
    public boolean isExternalUpgradeLinkUrl() {
        return getExternalUpgradeLinkUrl() != null;
    }

    public boolean externalUpgradeLinkButtonForcedToShown() {
        return readBoolean(R.bool.external_upgrade_button_forced_to_shown);
    }

    public boolean externalUpgradeLinkWithSSOIntegration() {
        return readBoolean(R.bool.external_upgrade_with_sso_integration);
    }

    public String externalUpgradeLinkWithSSOIntegrationCallback() {
        return readString(R.string.external_upgrade_with_sso_integration_callback);
    }

    public boolean externalUpgradeLinkWithSSOIntegrationMenuButton (){
        return readBoolean(R.bool.external_upgrade_with_sso_integration_menu_button);
    }

    public boolean getUseWbxml() {
        return readBoolean(R.bool.use_wbxml);
    }

    public boolean getContactsImportEnabled() {
        return readBoolean(R.bool.contacts_import_enabled);
    }

    public boolean getMobileSignupEnabled() {
        return readBoolean(R.bool.mobile_signup_enabled);
    }

    public int getAuthTypeDefault() {
        return readInteger(R.integer.auth_type_default);
    }

    public int getDefaultMSUValidationMode() {
        return readInteger(R.integer.mobile_signup_validation_mode_default);
    }

    public boolean getAddShowPasswordField() {
        return readBoolean(R.bool.mobile_signup_add_show_password_field);
    }

    public String getTermsAndConditionsUrl() {
        String urlOrPath = readString(R.string.terms_and_conditions_url);
        return composeUrlFromUrlOrPath(urlOrPath);
    }

    public String getPrivacyPolicyUrl() {
        String urlOrPath = readString(R.string.privacy_policy_url);
        return composeUrlFromUrlOrPath(urlOrPath);
    }

    public boolean getPrefillPhoneNumber() {
        return readBoolean(R.bool.mobile_signup_prefill_phone_number);
    }

    /**
     * Returns the set of available sources.
     *
     * @return the set of source ids
     */
    public Set<Integer> getAvailableSources() {
        // Returns the live key set view of the Hashtable, so removing an id through it also
        // removes that source's enable state; iteration order is not defined.
        return SOURCES_ENABLE_STATE.keySet();
    }

    /**
     * Returns the icon of the source
     *
     * @param sourceId
     * @return the icon box, or null if the source has none
     */
    public Box getSourceIcon(int sourceId) {
        // Backed by SOURCES_ICON, which initSourcesInfo fills for every source it registers.
        return SOURCES_ICON.get(sourceId);
    }

    /**
     * Returns the placeholder icon of the source
     *
     * @param sourceId
     * @return the place holder icon box, or null if the source has none
     */
    public Box getSourcePlaceHolderIcon(int sourceId) {
        return (Box)SOURCES_PLACEHOLDER_ICON.get(sourceId);
    }

    /**
     * Returns the labels placeholder icon of the source
     *
     * @param sourceId
     * @return the labels place holder icon box, or null if the source has none
     */
    public Box getSourceLabelsPlaceHolderIcon(int sourceId) {
        return (Box)SOURCES_LABELS_PLACEHOLDER_ICON.get(sourceId);
    }

    /**
     * Returned as a fixed literal rather than read from resources, so it does not change with
     * resource overlays.
     */
    public String getVersion(){
        return "20.0.20171026";
    }

    /**
     * The threshold integer comes straight from resources and is passed to PercentageStorageLimit
     * unchanged.
     */
    public StorageLimit getStorageLimit() {
        // TODO It should be read from settings.properties (or show it into settings)
        return new PercentageStorageLimit(readInteger(R.integer.local_storage_safety_threshold));
    }

    /**
     * Parsed as a decimal long from a string resource; a value that is not a number throws
     * NumberFormatException to the caller.
     */
    public long getMaxAllowedFileSizeForItems() {
        return Long.valueOf(readString(R.string.max_file_size_for_local_items));
    }

    public long getMaxAllowedFileSizeThresholdForBWS() {
        // Same parsing rule as getMaxAllowedFileSizeForItems.
        return Long.valueOf(readString(R.string.bandwidth_saver_large_items_max_file_size));
    }

    public int getUploadPermanentErrorsLimit() {
        return readInteger(R.integer.upload_permanent_error_limit);
    }

    public String getPortalURL() {
        return readString(R.string.portal_url);
    }

    public String getDataPlanUrl() {
        return readString(R.string.app_data_plan_url);
    }

    public int getMaxThumbnailsCountInMainScreen() {
        return readInteger(R.integer.max_thumbnails_count_in_main_screen);
    }

    /**
     * Matches case-insensitively, so "PDF" and "pdf" give the same icon. If an extension is listed
     * in more than one array, the winner depends on Hashtable iteration order. A null or unmatched
     * extension gets a fresh unknown icon.
     */
    public Box getFilePreviewIcon(String extension) {
        if (extension != null) {
            for (String[] extensions : FILE_TYPE_ICONS.keySet()) {
                for (String ext : extensions) {
                    if (extension.equalsIgnoreCase(ext)) {
                        return FILE_TYPE_ICONS.get(extensions);
                    }
                }
            }
        }
        return new Box(R.drawable.unknown);
    }

    /**
     * Retrieves the color of the icon for tiles, which depends on the file's type
     * @param extension the extension of the file
     * @return the color in @ColorRes format
     */
    @ColorRes
    public int getFileThumbnailIconColor(String extension) {
        // Returns a color resource id, not a resolved color value; callers must resolve it through
        // Resources. Matching and fallback follow the same rules as getFilePreviewIcon.
        if (extension != null) {
            for (String[] extensions : FILE_TYPE_COLORS.keySet()) {
                for (String ext : extensions) {
                    if (extension.equalsIgnoreCase(ext)) {
                        return FILE_TYPE_COLORS.get(extensions);
                    }
                }
            }
        }
        return R.color.files_color_unknown;
    }

    /**
     * Returns true if audioName is a music extension
     *
     * @param audioName the extension to check
     * @return true if it is one of the music extensions
     */
    public boolean isAudio(String audioName) {
        // Reads the music array again on every call instead of using the cached FILE_TYPE_ICONS
        // key. A null audioName never matches, because equalsIgnoreCase returns false for null, so
        // the result is false.
        boolean isAudio = false;
        String[] audios = readStringArray(R.array.extensions_music);
        int index = 0;
        while (index < audios.length) {
            if ((audios[index]).equalsIgnoreCase(audioName)) {
                isAudio = true;
                break;
            }
            index++;
        }
        return isAudio;
    }
    
    public boolean isInteractiveSetupEnabled() {
        return readBoolean(R.bool.interactive_setup_enabled);
    }

    public boolean getUseLowerCaseForUILabels() {
        return readBoolean(R.bool.use_lower_case_for_ui_labels);
    }

    public boolean isSubscriptionShownAtLogin() {
        return readBoolean(R.bool.subscriptions_button_in_login_screen_enabled);
    }

    public boolean isSubscriptionCancelShown() {
        return readBoolean(R.bool.cancel_subscription_button_enabled);
    }

    public boolean isSubscriptionButtonAvailable() {
        return readBoolean(R.bool.subscriptions_button_in_account_screen_enabled);
    }

    public boolean isTermsAndConditionsShownAtLogin() {
        return readBoolean(R.bool.terms_and_conditions_in_login_screen_enabled);
    }

    public boolean isSslCertificateSkipped() {
        return readBoolean(R.bool.ssl_certificate_skipped);
    }
    
    public boolean isSslCertificateCustomized() {
        return readBoolean(R.bool.ssl_certificate_customized);
    }

    public boolean isSignupFromExternalUrlAvailable() {
        // Depends on composeUrlFromUrlOrPath returning null for an empty resource, so an empty
        // signup setting turns this feature off.
        return StringUtil.isNotNullNorEmpty(getSignupUrl());
    }

    public String getSignupUrl() {
        String urlOrPath = readString(R.string.signup_web_view_url);
        return composeUrlFromUrlOrPath(urlOrPath);
    }

    public String getSignupCallback() {
        return readString(R.string.signup_web_view_callback);
    }

    public boolean isCredentialsRecoveryFromUrlAvailable() {
        return readBoolean(R.bool.credentials_recovery_from_url);
    }

    public String getCredentialsRecoveryUrl() {
        String urlOrPath = readString(R.string.credentials_recovery_url);
        return composeUrlFromUrlOrPath(urlOrPath);
    }

    public boolean isPasswordChangeFromUrlAvailable () {
        return  readBoolean(R.bool.change_password_from_url);
    }
    
    public String getPasswordChangeUrl() {
        String urlOrPath = readString(R.string.change_password_url);
        return composeUrlFromUrlOrPath(urlOrPath);
    }

    public int getInvitationToRateMinLaunchesUntilPrompt() {
        return readInteger(R.integer.invitation_to_rate_min_launches_until_prompt);
    }
    
    public int getInvitationToRateMinDaysUntilPrompt() {
        return readInteger(R.integer.invitation_to_rate_min_days_until_prompt);
    }
    
    public String getInvitationToRateUrl() {
        String urlOrPath = readString(R.string.invitation_to_rate_url);
        return composeUrlFromUrlOrPath(urlOrPath);
    }

    public boolean isEmailRequestScreenEnabled() {
        return readBoolean(R.bool.email_request_screen_enabled);
    }

    /**
     * Returns true if launching an external share app is allowed
     */
    public boolean isNativeShareAllowed() {
        return readBoolean(R.bool.is_native_share_allowed);
    }

    /**
     * Inits the available sources settings and contents
     */
    private void initSourcesInfo() {
        // Runs once from the constructor; the order of blocks only decides which sources exist.
        // Contacts has no placeholder entries, so its placeholder lookups return null.
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Initializing sources info");
        }
        // CONTACTS
        {
            int sourceId = RefreshablePluginManager.CONTACTS_ID;
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Initializing source: " + sourceId);
            }

            // Contacts is always registered; only its enabled flag comes from resources.
            SOURCES_ENABLE_STATE.put(sourceId, readBoolean(R.bool.contacts_enabled));
            SOURCES_ICON.put(sourceId, new Box(R.drawable.contact));
        }

        // CALENDAR
        if (isCalendarVisible()) {
            int sourceId = RefreshablePluginManager.EVENTS_ID;
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Initializing source: " + sourceId);
            }

            SOURCES_ENABLE_STATE.put(sourceId, false);
            SOURCES_ICON.put(sourceId, new Box(R.drawable.calendar));
        }

        // GALLERY
        {
            int sourceId = RefreshablePluginManager.GALLERY_ID;
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Initializing source: " + sourceId);
            }

            SOURCES_ENABLE_STATE.put(sourceId, readBoolean(R.bool.gallery_enabled));
            // Gallery uses the same drawable for its main icon and its placeholder, plus a
            // separate album placeholder.
            SOURCES_ICON.put(sourceId, new Box(R.drawable.empty_gallery));

            // Also add the place holder images
            SOURCES_PLACEHOLDER_ICON.put(sourceId, new Box(R.drawable.empty_gallery));
            SOURCES_LABELS_PLACEHOLDER_ICON.put(sourceId, new Box(R.drawable.empty_gallery_album));
        }

        // MUSIC
        {
            int sourceId = RefreshablePluginManager.MUSIC_ID;
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Initializing source: " + sourceId);
            }

            SOURCES_ENABLE_STATE.put(sourceId, readBoolean(R.bool.music_enabled));
            SOURCES_ICON.put(sourceId, new Box(R.drawable.empty_music));

            // Also add the place holder images
            SOURCES_PLACEHOLDER_ICON.put(sourceId, new Box(R.drawable.empty_music));
            SOURCES_LABELS_PLACEHOLDER_ICON.put(sourceId, new Box(R.drawable.empty_music_album));
        }

        // Each call reads a new array, so these keys are distinct objects from the ones in
        // FILE_TYPE_COLORS. Images and videos share the media icon, and text and documents share
        // the doc icon.
        FILE_TYPE_ICONS.put((readStringArray(R.array.extensions_archive)), new Box(R.drawable.archive));
        FILE_TYPE_ICONS.put((readStringArray(R.array.extensions_document)), new Box(R.drawable.doc));
        FILE_TYPE_ICONS.put((readStringArray(R.array.extensions_pdf)), new Box(R.drawable.pdf));
        FILE_TYPE_ICONS.put((readStringArray(R.array.extensions_image)), new Box(R.drawable.media));
        FILE_TYPE_ICONS.put((readStringArray(R.array.extensions_music)), new Box(R.drawable.music_thumbnail));
        FILE_TYPE_ICONS.put((readStringArray(R.array.extensions_presentation)), new Box(R.drawable.presentation));
        FILE_TYPE_ICONS.put((readStringArray(R.array.extensions_spreadsheet)), new Box(R.drawable.spreadsheet));
        FILE_TYPE_ICONS.put((readStringArray(R.array.extensions_text)), new Box(R.drawable.doc));
        FILE_TYPE_ICONS.put((readStringArray(R.array.extensions_video)), new Box(R.drawable.media));
        FILE_TYPE_ICONS.put((readStringArray(R.array.extensions_webpage)), new Box(R.drawable.html));
        FILE_TYPE_ICONS.put((readStringArray(R.array.extensions_snapshot_backup)), new Box(R.drawable.restore_backup));

        // There is no entry for some extension groups only if a line is removed here; snapshot
        // backups are mapped to the unknown color on purpose so they match the fallback.
        FILE_TYPE_COLORS.put((readStringArray(R.array.extensions_document)), R.color.files_color_document);
        FILE_TYPE_COLORS.put((readStringArray(R.array.extensions_pdf)), R.color.files_color_pdf_document);
        FILE_TYPE_COLORS.put((readStringArray(R.array.extensions_spreadsheet)), R.color.files_color_spreadsheet);
        FILE_TYPE_COLORS.put((readStringArray(R.array.extensions_image)), R.color.files_color_image);
        FILE_TYPE_COLORS.put((readStringArray(R.array.extensions_text)), R.color.files_color_text);
        FILE_TYPE_COLORS.put((readStringArray(R.array.extensions_video)), R.color.files_color_video);
        FILE_TYPE_COLORS.put((readStringArray(R.array.extensions_archive)), R.color.files_color_archive);
        FILE_TYPE_COLORS.put((readStringArray(R.array.extensions_webpage)), R.color.files_color_webpage);
        FILE_TYPE_COLORS.put((readStringArray(R.array.extensions_music)), R.color.files_color_music);
        FILE_TYPE_COLORS.put((readStringArray(R.array.extensions_presentation)), R.color.files_color_presentation);
        FILE_TYPE_COLORS.put((readStringArray(R.array.extensions_snapshot_backup)), R.color.files_color_unknown);


        // FILES
        {
            int sourceId = RefreshablePluginManager.FILES_ID;
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Initializing source: " + sourceId);
            }

            // Files follow the same pattern as gallery and music, with an empty-sets drawable as
            // the labels placeholder.
            SOURCES_ENABLE_STATE.put(sourceId, readBoolean(R.bool.files_enabled));
            SOURCES_ICON.put(sourceId, new Box(R.drawable.empty_docs));

            // Also add the place holder images
            SOURCES_PLACEHOLDER_ICON.put(sourceId, new Box(R.drawable.empty_docs));
            SOURCES_LABELS_PLACEHOLDER_ICON.put(sourceId, new Box(R.drawable.empty_sets));
        }
    }

    public boolean isWakeLockEnabled() { return readBoolean(R.bool.use_wake_lock);}

    public boolean isMonitorFrameworkEnabled() { return readBoolean(R.bool.monitor_enabled);}

    public boolean isSimpleSetup() { return readBoolean(R.bool.simple_setup_enabled);}

    public String getHelpFromUrl() { return readString(R.string.help_web_view_url);}

    public String getHelpCallback() { return readString(R.string.help_web_view_callback);}

    public String getFirstRunAndLoginUrl() { return readString(R.string.first_run_and_login_web_view_url);}

    public String getFirstRunAndLoginCallbackUrl() { return readString(R.string.first_run_and_login_web_view_callback_url);}

    /**
     * Cycles through the configured color list by index modulo its length. With five colors, track
     * 7 gives index 2 and track 5 gives index 0. An entry that is not a color yields 0.
     */
    public int pickColorForTrackIcon(long trackIndex) {
        TypedArray colorList = getResources().obtainTypedArray(R.array.track_icon_colors_rgb);

        int idx = (int)trackIndex;
        idx = idx % colorList.length();
        int color = colorList.getColor(idx, 0);
        return color;
    }

    /**
     * Constant false, which also keeps the calendar out of the source tables built in
     * initSourcesInfo.
     */
    public boolean isCalendarVisible() {
        return false;
    }

    public boolean isNativeDataSyncEnable() {
        return isNativeDataSyncEnable;
    }

    /**
     * Reads the resource array directly rather than through readStringArray, with the same result.
     */
    public String[] getSupportedNativeAccounts() {
        return getResources().getStringArray(R.array.nativeaddressbook);
    }

    public int getAutoServiceAlarmPeriod() {
        return readInteger(R.integer.scheduled_service_alarm_period);
    }

    public boolean isAutomaticImportItemsIntoDigitalLife() {
        return readBoolean(R.bool.automatic_import_items_into_digital_life);
    }

    public int getFaceDetectionMinimalFaceNumber() {
        return readInteger(R.integer.face_detection_minimal_face_number);
    }

    public boolean isFaceDetectionEnabled() {
        return readBoolean(R.bool.face_detection_enabled);
    }

    public String getChromecastCastApiId() {
        return readString(R.string.chromecast_cast_api_id);
    }

    public String getAzureEndpoint() {
        return readString(R.string.azure_endpoint);
    }

    public boolean isExpandPhoneAlertEnabled() {
        return readBoolean(R.bool.expandphone_alert_enabled);
    }

    /**
     * The int resource is widened to long; the value range is that of an int.
     */
    public long getExpandPhoneAlertThreshold() {
        return readInteger(R.integer.expandphone_alert_threshold);
    }

    public boolean isOauthWithAuthInBody() {
        return readBoolean(R.bool.oauth2_authentication_in_body);
    }

    public boolean isUsingCustomTitleFont() {
        return readBoolean(R.bool.use_custom_title_font);
    }

    @Override
    public boolean isUsingCustomFont() {
        return readBoolean(R.bool.use_custom_font);
    }

    /**
     * Both the platform level and a non-empty client id are required. Any exception while reading
     * the id, such as a missing resource, turns the feature off instead of failing.
     */
    public boolean isUsingPhotoEditingSDK() {
        try {
            // Requires API level 16 or later
            boolean supportedPlatform = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? true : false;
            String clientId = getResources().getString(R.string.adobe_creative_sdk_client_id);
            return (supportedPlatform && StringUtil.isNotNullNorEmpty(clientId));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks the resource up by name at run time, so builds that do not define it still compile.
     * getIdentifier returns 0 when it is absent, and the method then returns null.
     */
    public String getCustomMonitor() {
        int azmeId = getResources().getIdentifier("azure_handler",
                "string", appContext.getPackageName());

        String value = null;
        if (azmeId != 0){
            value = readString(azmeId);
        }
        return value;
    }

    public boolean isShowIntroScreen() {
        return readBoolean(R.bool.show_intro_screen);
    }

    /**
     * The resource value is upper-cased before matching, so "webview" selects WEBVIEW. An unknown
     * name, a null value or a missing resource all fall back to WEBVIEW, and the failure is
     * logged.
     */
    public OAuthLoginScreenType getOauthLoginScreenType() {
        String choice;

        try {
            choice = readString(R.string.oauth_login_screen_type);
            return OAuthLoginScreenType.valueOf(choice.toUpperCase());

        } catch (Exception e) {
            Log.error(TAG_LOG, "unable to find suggested oauth login type, returning webview");
            return OAuthLoginScreenType.WEBVIEW;
        }
    }

    /**
     * Unlike the OAuth screen type, the value is not upper-cased, so it must match a constant name
     * exactly. Any Throwable falls back to the gallery widget.
     */
    @Override
    public MainScreenController.WidgetId getHomeWidgetId() {
        MainScreenController.WidgetId widgetId;

        try {
            widgetId = MainScreenController.WidgetId.valueOf(readString(R.string.home_default_widget_id));
        } catch (Throwable t) {
            // The resource is read again for the message; if that read is what failed, this line
            // throws too.
            Log.error(TAG_LOG, "Failed to compute widget id from: " + readString(R.string.home_default_widget_id));
            widgetId = MainScreenController.WidgetId.GALLERY_WIDGET;
        }

        return widgetId;
    }

    /**
     * All three conditions must hold. The resource flag is checked first, so the telephony check
     * runs only when the flag is true.
     */
    public boolean isSMSBackupEnabled() {
        // Requires API level 19 or later
        boolean supportedPlatform = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? true : false;
        return readBoolean(R.bool.enable_sms_backup) && isSimSupported() && supportedPlatform;
   }

    @Override
    public int getSnapshotAutoBackupPeriod() {
        return readInteger(R.integer.scheduled_backup_period);
    }
    
    /**
     * Reports whether the device declares the telephony feature; on devices without it, such as
     * some tablets, SMS backup stays off.
     */
    private boolean isSimSupported() {
        final PackageManager packageManager = appContext.getPackageManager();

        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
