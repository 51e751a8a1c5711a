/*
 * Holds every setting as a string in the values Hashtable and copies each change into the
 * StringKeyValueStore, which commit asks to write out. The typed getters and setters only convert:
 * booleans, ints and longs as their text, byte arrays as Base64, lists and sets as comma-joined
 * text, face info as Gson JSON and enums by name or ordinal, with an absent or unreadable value
 * giving the caller's default. A few setters also post a ConfigurationChangeMessage on the bus,
 * and the inner credentials provider reads the same values live. Most setters do not commit, so
 * callers call save() after a batch of changes.
 */
package com.gallavio.client.configuration;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ProfileModel;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.dal.FaceFeatureRepository;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.StringKeyValuePair;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.ServerUrlProvider;
import com.gallavio.sync.SyncConfig;
import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import io.reactivex.Maybe;

/**
 * The application settings: credentials and server, device and sync configuration, the user's
 * choices and the state of the first-run flow and of the upgraders.
 *
 * Every value lives in a string key/value store, mirrored in memory: load() reads the store,
 * setters change both, and save() (or commit()) makes the store write its values out, so that
 * load() finds them on the next run. Absent keys give the defaults, most of them taken from the
 * customization.
 */
public abstract class Configuration implements ServerUrlProvider {

    private static final String TAG_LOG = Configuration.class.getSimpleName();

    /** Written at the first load: its absence marks a store never loaded before. */
    protected static final String CONF_KEY_VERSION = "CONFIG_VERSION";
    /**
     * load checks only that the version key is present; this value is never compared.
     */
    protected static final String VERSION = "1";

    /** The server URL, when it differs from the customization's. */
    public static final String KEY_SYNC_URL = "SYNC_URL";
    private static final String KEY_USERNAME = "USERNAME";
    private static final String KEY_PASSWORD = "PASSWORD";
    private static final String KEY_CREDENTIALS_INFO = "CREDENTIALS_INFO";
    private static final String KEY_AUTH_TYPE = "AUTH_TYPE";
    private static final String KEY_CREDENTIALS_CHECK_PENDING = "CREDENTIALS_CHECK_PENDING";
    private static final String KEY_CLIENT_NONCE = "CLIENT_NONCE";
    private static final String KEY_DEVICE_ID = "DEVICE_ID";
    private static final String KEY_OAUTH2_ACCESS_TOKEN = "OAUTH2_ACCESS_TOKEN";
    private static final String KEY_OAUTH2_REFRESH_TOKEN = "OAUTH2_REFRESH_TOKEN";
    private static final String KEY_OAUTH2_EXPIRES_IN = "OAUTH2_EXPIRES_IN";
    private static final String KEY_OAUTH2_LAST_REFRESH_DATE = "OAUTH2_LAST_REFRESH_DATE";
    private static final String KEY_OAUTH2_ESTIMATED_EXPIRATION_DATE = "OAUTH2_ESTIMATED_EXPIRATION_DATE";
    private static final String KEY_OAUTH2_FORCED_TO_LOGOUT = "OAUTH2_FORCED_TO_LOGOUT";
    private static final String KEY_GCM_TOKEN = "GOOGLE_CLOUD_MESSAGING_TOKEN";
    private static final String KEY_LEGACY_USERID = "USERID";
    private static final String KEY_PROFILE_JSON = "PROFILE_JSON";
    /**
     * Stored Base64 encoded through saveByteArrayKey.
     */
    private static final String KEY_USER_PICTURE = "USER_PICTURE";
    private static final String KEY_SYSTEM_INFORMATION_JSON = "SYSTEM_INFORMATION_JSON";
    private static final String KEY_LOG_LEVEL = "LOG_LEVEL";
    private static final String KEY_SYNC_MODE = "SYNC_MODE";
    private static final String KEY_BANDWIDTH_SAVER_STATUS = "BANDWIDTH_SAVER_STATUS";
    private static final String KEY_ROAMING_SAVER_STATUS = "ROAMING_SAVER_STATUS";
    private static final String KEY_MONITOR_STATUS = "MONITOR_STATUS";
    /**
     * Holds the ordinal of a NotificationTriggerFactory.Type, not its name.
     */
    private static final String KEY_LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE = "LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE";
    /**
     * Bucket ids joined by commas, for example "3,7".
     */
    private static final String KEY_AUTO_UPLOAD_BUCKET_IDS = "AUTO_UPLOAD_BUCKET_IDS";
    /**
     * A key prefix: the folder uri is appended, giving one timestamp per folder.
     */
    private static final String KEY_WATCH_FOLDER_TIMESTAMP = "WATCH_FOLDER_UPDATE_TIMESTAMP-";
    /**
     * A key prefix: the FeatureUpgrade constant's name is appended.
     */
    private static final String KEY_FEATURE_UPGRADE = "FEATURE_UPGRADE_COMPLETED-";
    /**
     * Label origin names joined by commas.
     */
    private static final String KEY_PENDING_LABEL_ORIGIN_REFETCH = "PENDING_LABEL_ORIGIN_REFETCH";
    /**
     * A FaceFeatureInfo serialized to JSON with Gson.
     */
    private static final String KEY_FACE_FEATURE_INFO = "FACE_FEATURE_INFO";

    /** Type of the ConfigurationChangeMessage sent when the bandwidth saver status changes. */
    public static final int CHANGE_BANDWIDTH_SAVER = 1;
    /** Type of the ConfigurationChangeMessage sent when the auto-upload folders or import change. */
    public static final int CHANGE_AUTO_UPLOAD = 2;
    /** Type of the ConfigurationChangeMessage sent when the roaming saver status changes. */
    public static final int CHANGE_ROAMING_SAVER = 5;

    protected final Customization customization;
    protected final RefreshablePluginManager refreshablePluginManager;
    protected final StringKeyValueStore store;
    /**
     * Null until setController, so monitor reports made before then are skipped by
     * getAllowedMonitor.
     */
    protected Controller controller;

    /** The values of the store, as last loaded or set. */
    private final Hashtable<String, String> values = new Hashtable<String, String>();

    /**
     * One instance for the object's lifetime; it reads the values on each call, so it sees changes
     * made after it was handed out.
     */
    private final CredentialsProvider credentialsProvider = new ConfigurationCredentialsProvider();
    /**
     * Created on first use by getDeviceInfo.
     */
    private DeviceInfo deviceInfo;
    /**
     * Held only in memory and never written to the store, so it is null again after a restart.
     */
    private DevInf serverDevInf;
    /**
     * -1 means no temporary log level is active.
     */
    private int savedLogLevel = -1;

    /**
     * @param customization gives the default values
     * @param refreshablePluginManager the plug-ins whose settings live in this configuration
     * @param store where the values are kept across runs
     */
    public Configuration(Customization customization, RefreshablePluginManager refreshablePluginManager,
            StringKeyValueStore store) {
        this.customization = customization;
        this.refreshablePluginManager = refreshablePluginManager;
        // Nothing is read here; until load() runs, every getter returns its default.
        this.store = store;
    }

    /**
     * The controller is created after the configuration, so it is given here once it exists.
     */
    public void setController(Controller controller) {
        this.controller = controller;
    }

    // ---------------------------------------------------------------- load and save

    /**
     * Reads the stored values. On the very first load (nothing stored yet) it writes the initial
     * values and saves them.
     *
     * @return true if this was the first load
     */
    public synchronized boolean load() {
        // Emptied first so keys dropped from the store since the last load do not linger in
        // memory.
        values.clear();
        boolean loaded = false;
        try {
            // Any exception from here on leaves loaded false, so a store that cannot be read is
            // never taken for a first run; pairs read before the failure stay in values.
            store.load();
            for (Enumeration pairs = store.keyValuePairs(); pairs.hasMoreElements(); ) {
                StringKeyValuePair pair = (StringKeyValuePair) pairs.nextElement();
                // A null value is skipped, so its key reads as absent and its getter returns the
                // default.
                if (pair.getValue() != null) {
                    values.put(pair.getKey(), pair.getValue());
                }
            }
            loaded = true;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot load the configuration", e);
        }
        // Example: an empty but readable store gives loaded true and no version key, so firstLoad
        // is true; a store written by an earlier load holds the key and gives false.
        boolean firstLoad = loaded && !values.containsKey(CONF_KEY_VERSION);
        if (firstLoad) {
            Log.info(TAG_LOG, "First load of the configuration");
            // Written through saveStringKey so the store gets it as well as values, ready for the
            // commit below.
            saveStringKey(CONF_KEY_VERSION, VERSION);
            // A new installation has no data of an older version to upgrade.
            for (EasyUpgradersController.FeatureUpgrade upgrade : EasyUpgradersController.FeatureUpgrade.values()) {
                // Every upgrade constant is marked done, so isFeatureUpgradeCompleted returns true
                // for each on a fresh store.
                setFeatureUpgradeCompleted(upgrade, true);
            }
            // Committed at once, so the version key reaches storage even if nothing else is saved
            // this run.
            commit();
        }
        return firstLoad;
    }

    /**
     * Writes every value to the store's storage.
     */
    public synchronized void save() {
        // Does the same as commit(); both lock this object, and the lock is reentrant.
        commit();
    }

    /**
     * Saves the settings of the given plug-in together with the rest of the configuration.
     */
    public void save(RefreshablePlugin refreshablePlugin) {
        RefreshablePluginConfig config = refreshablePlugin.getConfig();
        // A missing or clean plug-in config has nothing of its own to write, so the store is
        // committed directly.
        if (config != null && config.isDirty()) {
            // Writes the plug-in's keys and comes back here when done
            config.save();
        } else {
            commit();
        }
    }

    /**
     * Writes the values set so far to the store's storage.
     */
    public synchronized void commit() {
        try {
            // Failures are only logged: the caller gets no error, and values keeps the change in
            // memory.
            store.save();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot save the configuration", e);
        }
    }

    // ---------------------------------------------------------------- generic keys

    public synchronized String loadStringKey(String key, String defaultValue) {
        // The default is returned but not stored, so a later change of the default changes the
        // result as well.
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * A null value removes the key.
     */
    public synchronized void saveStringKey(String key, String value) {
        if (value == null) {
            // Both maps change together, so memory and store agree on every key.
            values.remove(key);
            store.remove(key);
        } else {
            values.put(key, value);
            store.put(key, value);
        }
    }

    public boolean loadBooleanKey(String key, boolean defaultValue) {
        String value = loadStringKey(key, null);
        // Only the exact text "true" gives true; any other stored text, "TRUE" or "1" included,
        // gives false rather than the default.
        return value != null ? "true".equals(value) : defaultValue;
    }

    public void saveBooleanKey(String key, boolean value) {
        saveStringKey(key, String.valueOf(value));
    }

    public int loadIntKey(String key, int defaultValue) {
        String value = loadStringKey(key, null);
        try {
            // Example: a stored "12" gives 12, while a stored "abc" is logged and gives
            // defaultValue; the bad text stays stored.
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            Log.error(TAG_LOG, "Invalid int value for " + key + ": " + value);
            return defaultValue;
        }
    }

    public void saveIntKey(String key, int value) {
        saveStringKey(key, String.valueOf(value));
    }

    public long loadLongKey(String key, long defaultValue) {
        String value = loadStringKey(key, null);
        try {
            // Same rules as loadIntKey; a number beyond the long range fails to parse and gives
            // the default.
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            Log.error(TAG_LOG, "Invalid long value for " + key + ": " + value);
            return defaultValue;
        }
    }

    public void saveLongKey(String key, long value) {
        saveStringKey(key, String.valueOf(value));
    }

    /**
     * Byte arrays are kept Base64 encoded.
     */
    public byte[] loadByteArrayKey(String key, byte[] defaultValue) {
        String value = loadStringKey(key, null);
        // With the key absent the default comes back as is, so getUserPicture gets null.
        return value != null ? Base64.decode(value) : defaultValue;
    }

    public void saveByteArrayKey(String key, byte[] value) {
        // A null array removes the key rather than storing an empty string.
        saveStringKey(key, value != null ? new String(Base64.encode(value)) : null);
    }

    // ---------------------------------------------------------------- server and credentials

    /**
     * The URL of the server, from the settings; the customization gives the default.
     */
    public String getSyncUrl() {
        // Once a URL is stored, it hides any later change of the customization default.
        return loadStringKey(KEY_SYNC_URL, customization.getServerUriDefault());
    }

    /**
     * The credentials the server calls authenticate with: the stored user name and password, or
     * the OAuth2 tokens when the authentication type is OAuth2.
     */
    public CredentialsProvider getCredentialsProvider() {
        // The same inner provider on every call.
        return credentialsProvider;
    }

    public String getUsername() {
        return loadStringKey(KEY_USERNAME, customization.getUserDefault());
    }

    /**
     * 0 for user name and password, 1 for OAuth2.
     */
    public int getAuthType() {
        // The credentials provider treats 1 as OAuth2 and every other value as basic.
        return loadIntKey(KEY_AUTH_TYPE, customization.getAuthTypeDefault());
    }

    public void setAuthType(int authType) {
        saveIntKey(KEY_AUTH_TYPE, authType);
    }

    /**
     * True until the user has logged in with credentials the server accepted (and again after a
     * logout).
     */
    public boolean isCredentialsCheckPending() {
        // Defaults to true, so a fresh store reports the check as pending.
        return loadBooleanKey(KEY_CREDENTIALS_CHECK_PENDING, true);
    }

    public void setCredentialsCheckPending(boolean pending) {
        saveBooleanKey(KEY_CREDENTIALS_CHECK_PENDING, pending);
    }

    public String getOAuth2AccessToken() {
        return loadStringKey(KEY_OAUTH2_ACCESS_TOKEN, null);
    }

    public void setOAuth2AccessToken(String token) {
        saveStringKey(KEY_OAUTH2_ACCESS_TOKEN, token);
    }

    public String getOAuth2RefreshToken() {
        return loadStringKey(KEY_OAUTH2_REFRESH_TOKEN, null);
    }

    public void setOAuth2RefreshToken(String token) {
        saveStringKey(KEY_OAUTH2_REFRESH_TOKEN, token);
    }

    public void setOauth2ExpiresIn(String expiresIn) {
        saveStringKey(KEY_OAUTH2_EXPIRES_IN, expiresIn);
    }

    public void setOauth2LastRefreshDate(int date) {
        saveIntKey(KEY_OAUTH2_LAST_REFRESH_DATE, date);
    }

    public void setOAuth2EstimatedExpirationDate(int date) {
        saveIntKey(KEY_OAUTH2_ESTIMATED_EXPIRATION_DATE, date);
    }

    public boolean getOauth2ForcedToLogout() {
        return loadBooleanKey(KEY_OAUTH2_FORCED_TO_LOGOUT, false);
    }

    public void setOauth2ForcedToLogout(boolean forced) {
        saveBooleanKey(KEY_OAUTH2_FORCED_TO_LOGOUT, forced);
    }

    public String getGoogleCloudMessagingToken() {
        return loadStringKey(KEY_GCM_TOKEN, null);
    }

    public void setGoogleCloudMessagingToken(String token) {
        saveStringKey(KEY_GCM_TOKEN, token);
    }

    public void setClientNonce(String clientNonce) {
        saveStringKey(KEY_CLIENT_NONCE, clientNonce);
    }

    // ---------------------------------------------------------------- device and sync config

    /**
     * The id this installation has towards the server, made once and kept.
     */
    public synchronized String getDeviceId() {
        // Synchronized so two first calls cannot create and store two different ids.
        String deviceId = loadStringKey(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            String prefix = customization.getDeviceIdPrefix();
            // The prefix, or nothing when it is null, is followed by the 32 hex digits of a random
            // UUID with its dashes removed.
            deviceId = (prefix != null ? prefix : "") + UUID.randomUUID().toString().replace("-", "");
            saveStringKey(KEY_DEVICE_ID, deviceId);
            // Committed at once, so the id survives a run that never calls save().
            commit();
        }
        return deviceId;
    }

    public synchronized DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            // Made once per object and never stored.
            deviceInfo = PlatformFactory.createDeviceInfo();
        }
        return deviceInfo;
    }

    /**
     * The configuration a sync session runs with, built from the current settings.
     */
    public SyncConfig getSyncConfig() {
        SyncConfig syncConfig = new SyncConfig();
        syncConfig.syncUrl = getSyncUrl();
        // Only basic credentials fill user name and password; with OAuth2 both keep SyncConfig's
        // own values.
        BasicCredentials credentials = credentialsProvider.isBasicCredentials()
                ? credentialsProvider.getBasicCredentials() : null;
        if (credentials != null) {
            syncConfig.userName = credentials.getUsername();
            syncConfig.password = credentials.getPassword();
        }
        // Null when no nonce was ever set.
        syncConfig.clientNonce = loadStringKey(KEY_CLIENT_NONCE, null);
        syncConfig.userAgent = customization.getUserAgentName();
        return syncConfig;
    }

    /**
     * The description of this device given to the server in a sync session.
     */
    public DeviceConfig getDeviceConfig() {
        DeviceConfig deviceConfig = new DeviceConfig();
        DeviceInfo info = getDeviceInfo();
        // On the first call getDeviceId may create, store and commit the id here.
        deviceConfig.setDevID(getDeviceId());
        deviceConfig.setMan(info.getManufacturer());
        deviceConfig.setMod(info.getDeviceModel());
        deviceConfig.setSwV(customization.getVersion());
        deviceConfig.setWBXML(customization.getUseWbxml());
        return deviceConfig;
    }

    /**
     * The server capabilities received in this run, or null if none were received yet.
     */
    public DevInf getServerDevInf() {
        return serverDevInf;
    }

    /**
     * Keeps the server capabilities received in a sync session (for this run).
     */
    public void setServerDevInf(DevInf serverDevInf) {
        this.serverDevInf = serverDevInf;
    }

    public boolean getForceServerCapsRequest() {
        // This key, like many below, is a literal rather than a named constant, so its reader,
        // writer and resetUserPreferences must spell it the same.
        return loadBooleanKey("FORCE_SERVER_CAPS_REQUEST", false);
    }

    public void setForceServerCapsRequest(boolean force) {
        saveBooleanKey("FORCE_SERVER_CAPS_REQUEST", force);
    }

    /**
     * 0 when the refreshes run automatically, as chosen in the settings.
     */
    public int getSyncMode() {
        return loadIntKey(KEY_SYNC_MODE, customization.getDefaultSyncMode());
    }

    public void setMediaVeryFirstSync(boolean veryFirstSync) {
        saveBooleanKey("MEDIA_VERY_FIRST_SYNC", veryFirstSync);
    }

    public String getSystemInformationJson() {
        // "{}" when absent, so getSystemInformationModel parses an empty object instead of
        // failing.
        return loadStringKey(KEY_SYSTEM_INFORMATION_JSON, "{}");
    }

    public void setSystemInformationJson(String json) {
        saveStringKey(KEY_SYSTEM_INFORMATION_JSON, json);
    }

    /**
     * The server information received last; an empty model when it cannot be read.
     */
    public SystemInformationModel getSystemInformationModel() {
        JSONObject json = null;
        try {
            // Parsed anew on each call; on malformed text json stays null and fromJSON receives
            // null.
            json = new JSONObject(getSystemInformationJson());
        } catch (Exception e) {
            Log.error(TAG_LOG, "Invalid system information: " + e.getMessage());
        }
        return SystemInformationModel.fromJSON(json);
    }

    public boolean getExitAppBecauseOfOldClient() {
        return loadBooleanKey("EXIT_APP_BECAUSE_OF_OLD_CLIENT", false);
    }

    // ---------------------------------------------------------------- log

    public int getLogLevel() {
        // Log.INFO unless a level was stored.
        return loadIntKey(KEY_LOG_LEVEL, Log.INFO);
    }

    /**
     * Raises the log level for a while; restoreLogLevel() goes back to the configured one.
     */
    public void setTempLogLevel(int logLevel) {
        // The saved level is the configured one, not the level Log runs at now, so two calls in a
        // row still restore the configured level.
        savedLogLevel = getLogLevel();
        // The temporary level is not stored, so it does not outlast the run.
        Log.setLogLevel(logLevel);
    }

    public void restoreLogLevel() {
        // With no temporary level active (-1), this just reapplies the configured level.
        Log.setLogLevel(savedLogLevel != -1 ? savedLogLevel : getLogLevel());
        savedLogLevel = -1;
    }

    public String getLastCrashReport() {
        return loadStringKey("LAST_CRASH_REPORT", null);
    }

    public void setLastCrashReport(String report) {
        saveStringKey("LAST_CRASH_REPORT", report);
    }

    // ---------------------------------------------------------------- user profile

    public String getProfileJson() {
        return loadStringKey(KEY_PROFILE_JSON, null);
    }

    public void setProfileJson(String json) {
        saveStringKey(KEY_PROFILE_JSON, json);
    }

    /**
     * The stored profile of the user; an empty profile when none is stored.
     */
    public ProfileModel getProfileModel() {
        // The JSON is parsed on every call, so each profile getter below parses it again.
        String json = getProfileJson();
        if (StringUtil.isNotNullNorEmpty(json)) {
            try {
                return ProfileModel.fromJSON(new JSONObject(json));
            } catch (Exception e) {
                Log.error(TAG_LOG, "Invalid stored profile: " + e.getMessage());
            }
        }
        // Reached for a missing, empty or unreadable profile.
        return new ProfileModel();
    }

    /**
     * The user id of the profile (before the profile existed it had a key of its own).
     */
    public String getUserId() {
        String userId = getProfileModel().getUserid();
        // Example: a profile with an empty userid falls back to the value under the older USERID
        // key, which may also be null.
        return StringUtil.isNotNullNorEmpty(userId) ? userId : loadStringKey(KEY_LEGACY_USERID, null);
    }

    public String getFirstName() {
        return getProfileModel().getFirstname();
    }

    public String getLastName() {
        return getProfileModel().getLastname();
    }

    public String getEmail() {
        return getProfileModel().getUseremail();
    }

    public String getPhoneNumber() {
        return getProfileModel().getPhoneNumber();
    }

    public byte[] getUserPicture() {
        return loadByteArrayKey(KEY_USER_PICTURE, null);
    }

    public void setUserPicture(byte[] picture) {
        saveByteArrayKey(KEY_USER_PICTURE, picture);
    }

    public boolean isLoginAccountChanged() {
        return loadBooleanKey("LOGIN_ACCOUNT_CHANGED", false);
    }

    public void setLoginAccountChanged(boolean changed) {
        saveBooleanKey("LOGIN_ACCOUNT_CHANGED", changed);
    }

    public boolean getNewAccountCreated() {
        return loadBooleanKey("NEW_ACCOUNT_CREATED", false);
    }

    public void setNewAccountCreated(boolean created) {
        saveBooleanKey("NEW_ACCOUNT_CREATED", created);
    }

    public boolean getUserDisabledDialog() {
        return loadBooleanKey("USER_DISABLED_DIALOG", false);
    }

    public void setUserDisabledDialog(boolean show) {
        saveBooleanKey("USER_DISABLED_DIALOG", show);
    }

    public boolean isForceLogoutWarning() {
        return loadBooleanKey("FORCE_LOGOUT_WARNING", false);
    }

    public void setForceLogoutWarning(boolean warning) {
        saveBooleanKey("FORCE_LOGOUT_WARNING", warning);
    }

    public boolean isLanguageReported() {
        return loadBooleanKey("LANGUAGE_REPORTED", false);
    }

    public void setLanguageReported(boolean reported) {
        saveBooleanKey("LANGUAGE_REPORTED", reported);
    }

    // ---------------------------------------------------------------- first-run flow

    public boolean isIntroAlreadyShown() {
        return loadBooleanKey("INTRO_ALREADY_SHOWN", false);
    }

    public void setIntroAlreadyShown(boolean shown) {
        saveBooleanKey("INTRO_ALREADY_SHOWN", shown);
    }

    public boolean getEmailRequestPending() {
        // Defaults to true, unlike most flags here.
        return loadBooleanKey("EMAIL_REQUEST_PENDING", true);
    }

    public void setEmailRequestPending(boolean pending) {
        saveBooleanKey("EMAIL_REQUEST_PENDING", pending);
    }

    public boolean getEmailRequestPostUpgradePending() {
        return loadBooleanKey("EMAIL_REQUEST_POST_UPGRADE_PENDING", false);
    }

    public void setEmailRequestPostUpgradePending(boolean pending) {
        saveBooleanKey("EMAIL_REQUEST_POST_UPGRADE_PENDING", pending);
    }

    public boolean getTermsAndConditionsAccepted() {
        return loadBooleanKey("TERMS_AND_CONDITIONS_ACCEPTED", false);
    }

    public void setTermsAndConditionsAccepted(boolean accepted) {
        saveBooleanKey("TERMS_AND_CONDITIONS_ACCEPTED", accepted);
    }

    public boolean isSubscriptionScreenAlreadyShown() {
        return loadBooleanKey("SUBSCRIPTION_SCREEN_ALREADY_SHOWN", false);
    }

    public void setSubscriptionScreenAlreadyShown(boolean shown) {
        saveBooleanKey("SUBSCRIPTION_SCREEN_ALREADY_SHOWN", shown);
    }

    public boolean isSetupAlreadyShown() {
        return loadBooleanKey("SETUP_ALREADY_SHOWN", false);
    }

    public void setSetupAlreadyShown(boolean shown) {
        saveBooleanKey("SETUP_ALREADY_SHOWN", shown);
    }

    // ---------------------------------------------------------------- subscription and quota

    public boolean getSubscriptionsEnabled() {
        return loadBooleanKey("SUBSCRIPTIONS_ENABLED", false);
    }

    public void setSubscriptionsEnabled(boolean enabled) {
        saveBooleanKey("SUBSCRIPTIONS_ENABLED", enabled);
    }

    public boolean isShowInactiveSubscriptionsEnabled() {
        return loadBooleanKey("SHOW_INACTIVE_SUBSCRIPTIONS", customization.isShowInactiveSubscriptionsEnabled());
    }

    public boolean getPremiumEnabled() {
        return loadBooleanKey("PREMIUM_ENABLED", false);
    }

    public void setPremiumEnabled(boolean enabled) {
        saveBooleanKey("PREMIUM_ENABLED", enabled);
    }

    public String getPremiumTo() {
        return loadStringKey("PREMIUM_TO", null);
    }

    public void setPremiumTo(String premiumTo) {
        saveStringKey("PREMIUM_TO", premiumTo);
    }

    /** The quota last received from the server (kept to show it offline); -1 until received. */
    public long getOldSpaceQuota() {
        return loadLongKey("OLD_SPACE_QUOTA", -1);
    }

    public void setOldSpaceQuota(long quota) {
        saveLongKey("OLD_SPACE_QUOTA", quota);
    }

    public long getOldSpaceUsed() {
        // -1 until set, like the other OLD_SPACE values.
        return loadLongKey("OLD_SPACE_USED", -1);
    }

    public void setOldSpaceUsed(long used) {
        saveLongKey("OLD_SPACE_USED", used);
    }

    public long getOldSpaceFree() {
        return loadLongKey("OLD_SPACE_FREE", -1);
    }

    public void setOldSpaceFree(long free) {
        saveLongKey("OLD_SPACE_FREE", free);
    }

    public long getOldSpaceSoftDeleted() {
        return loadLongKey("OLD_SPACE_SOFT_DELETED", -1);
    }

    public void setOldSpaceSoftDeleted(long softDeleted) {
        saveLongKey("OLD_SPACE_SOFT_DELETED", softDeleted);
    }

    public boolean isOldSpaceIsUnlimited() {
        return loadBooleanKey("OLD_SPACE_IS_UNLIMITED", false);
    }

    public void setOldSpaceIsUnlimited(boolean unlimited) {
        saveBooleanKey("OLD_SPACE_IS_UNLIMITED", unlimited);
    }

    // ---------------------------------------------------------------- user choices

    /**
     * 0: any network, 1: Wi-Fi only, 2: Wi-Fi only for large items.
     */
    public int getBandwidthSaverStatus() {
        // An absent key gives the customization's status, which is what resetUserPreferences
        // returns to.
        return loadIntKey(KEY_BANDWIDTH_SAVER_STATUS, customization.getBandwidthSaverStatus());
    }

    public void setBandwidthSaverStatus(int status) {
        // Stored in memory and store but not committed; the bus message is posted even when the
        // value did not change.
        saveIntKey(KEY_BANDWIDTH_SAVER_STATUS, status);
        sendChangeMessage(CHANGE_BANDWIDTH_SAVER);
    }

    public boolean isBandwidthSaverEnabled() {
        // Both 1 and 2 count as enabled; only 0 is off.
        return getBandwidthSaverStatus() != 0;
    }

    /**
     * What is transferred while roaming (2 blocks the transfers).
     */
    public int getRoamingSaverStatus() {
        return loadIntKey(KEY_ROAMING_SAVER_STATUS, customization.getRoamingSaverStatus());
    }

    public void setRoamingSaverStatus(int status) {
        saveIntKey(KEY_ROAMING_SAVER_STATUS, status);
        // Same pattern as the bandwidth saver, posting CHANGE_ROAMING_SAVER.
        sendChangeMessage(CHANGE_ROAMING_SAVER);
    }

    /**
     * 1 when the user allows sending usage information, 0 when not.
     */
    public int getMonitorStatus() {
        return loadIntKey(KEY_MONITOR_STATUS, customization.getMonitorStatus());
    }

    public boolean isAutomaticImportItemsIntoDigitalLife() {
        return loadBooleanKey("AUTOMATIC_IMPORT_ITEMS", customization.isAutomaticImportItemsIntoDigitalLife());
    }

    public void setAutomaticImportItemsIntoDigitalLife(boolean enabled) {
        saveBooleanKey("AUTOMATIC_IMPORT_ITEMS", enabled);
        // The import switch shares CHANGE_AUTO_UPLOAD with the folder list.
        sendChangeMessage(CHANGE_AUTO_UPLOAD);
    }

    /**
     * The ids of the folders (media buckets) whose new items are uploaded. A new list each call.
     */
    public List<Integer> getAutoUploadBucketIDs() {
        List<Integer> ids = new ArrayList<Integer>();
        String value = loadStringKey(KEY_AUTO_UPLOAD_BUCKET_IDS, null);
        if (StringUtil.isNotNullNorEmpty(value)) {
            // Example: "3, 7,x" gives [3, 7]; each entry is trimmed, and one that does not parse
            // is logged and skipped.
            for (String id : value.split(",")) {
                try {
                    ids.add(Integer.valueOf(id.trim()));
                } catch (NumberFormatException e) {
                    Log.error(TAG_LOG, "Invalid bucket id " + id);
                }
            }
        }
        return ids;
    }

    public void setAutoUploadBucketIDs(List<Integer> bucketIds) {
        StringBuilder value = new StringBuilder();
        for (Integer id : bucketIds) {
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(id);
        }
        // An empty list is saved as "", which reads back as an empty list; a null element is
        // written as "null" and dropped when read.
        saveStringKey(KEY_AUTO_UPLOAD_BUCKET_IDS, value.toString());
        sendChangeMessage(CHANGE_AUTO_UPLOAD);
    }

    public long getWatchFolderUpdateTimestamp(String uri) {
        // 0 when the folder has no stored timestamp.
        return loadLongKey(KEY_WATCH_FOLDER_TIMESTAMP + uri, 0);
    }

    public void setWatchFolderUpdateTimestamp(String uri, long timestamp) {
        saveLongKey(KEY_WATCH_FOLDER_TIMESTAMP + uri, timestamp);
    }

    public boolean isSecureStuffAlertCheckBoxEnabled() {
        return loadBooleanKey("SECURE_STUFF_ALERT", customization.getSecureStuffAlertCheckBoxDefault());
    }

    public void setSecureStuffAlertCheckBoxEnabled(boolean enabled) {
        saveBooleanKey("SECURE_STUFF_ALERT", enabled);
    }

    public boolean isSecureStuffHasUnprotectedItem() {
        return loadBooleanKey("SECURE_STUFF_HAS_UNPROTECTED_ITEM", false);
    }

    public void setSecureStuffHasUnprotectedItem(boolean has) {
        saveBooleanKey("SECURE_STUFF_HAS_UNPROTECTED_ITEM", has);
    }

    public boolean isFamilyCreateSidemenuAlertCheckBoxStatusEnabled() {
        return loadBooleanKey("FAMILY_CREATE_SIDEMENU_ALERT", customization.getFamilyCreateSidemenuAlertCheckBoxDefault());
    }

    public void setFamilyCreateSidemenuAlertCheckBoxStatusEnabled(boolean enabled) {
        saveBooleanKey("FAMILY_CREATE_SIDEMENU_ALERT", enabled);
    }

    public boolean isMyConnectionsCheckBoxEnabled() {
        return loadBooleanKey("MY_CONNECTIONS_ALERT", customization.getMyConnectionsCheckBoxDefault());
    }

    public void setMyConnectionsCheckBoxStatus(boolean enabled) {
        saveBooleanKey("MY_CONNECTIONS_ALERT", enabled);
    }

    public boolean isExpandPhoneAlertEnabled() {
        return loadBooleanKey("EXPAND_PHONE_ALERT", customization.isExpandPhoneAlertEnabled());
    }

    public void setExpandPhoneAlertEnabled(boolean enabled) {
        saveBooleanKey("EXPAND_PHONE_ALERT", enabled);
    }

    public boolean getSMSAutoBackupEnabled() {
        return loadBooleanKey("SMS_AUTOBACKUP", false);
    }

    public void setSMSAutoBackupEnabled(boolean enabled) {
        saveBooleanKey("SMS_AUTOBACKUP", enabled);
    }

    public boolean getCallLogAutobackupEnabled() {
        return loadBooleanKey("CALL_LOG_AUTOBACKUP", false);
    }

    public void setCallLogAutobackupEnabled(boolean enabled) {
        saveBooleanKey("CALL_LOG_AUTOBACKUP", enabled);
    }

    public boolean getApplistAutobackupEnabled() {
        return loadBooleanKey("APPLIST_AUTOBACKUP", false);
    }

    public void setApplistAutobackupEnabled(boolean enabled) {
        saveBooleanKey("APPLIST_AUTOBACKUP", enabled);
    }

    /**
     * Puts the user's choices back to their defaults (when another user logs in).
     */
    public synchronized void resetUserPreferences() {
        // Removing each key makes its getter fall back to its default.
        String[] keys = { KEY_BANDWIDTH_SAVER_STATUS, KEY_ROAMING_SAVER_STATUS, KEY_MONITOR_STATUS,
                KEY_SYNC_MODE, "AUTOMATIC_IMPORT_ITEMS", KEY_AUTO_UPLOAD_BUCKET_IDS,
                "SECURE_STUFF_ALERT", "SECURE_STUFF_HAS_UNPROTECTED_ITEM", "FAMILY_CREATE_SIDEMENU_ALERT",
                "MY_CONNECTIONS_ALERT", "EXPAND_PHONE_ALERT", "SMS_AUTOBACKUP", "CALL_LOG_AUTOBACKUP",
                "APPLIST_AUTOBACKUP", "MONTAGE_PLAYED", "HIGHLIGHT_NOTIFICATION_DISMISSED",
                "LAST_HIGHLIGHT_NOTIFICATION_TIMESTAMP", KEY_LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE,
                "LAST_NATIVE_NOTIFICATION_USER_ALERT_TIMESTAMP", "LAST_ITEM_MODIFICATION_DATE",
                KEY_FACE_FEATURE_INFO, KEY_USER_PICTURE };
        for (String key : keys) {
            // Nothing is committed and no change message is posted, so the caller has to save.
            saveStringKey(key, null);
        }
    }

    // ---------------------------------------------------------------- notifications and hints

    public long getLastHighlightNotificationTimestamp() {
        return loadLongKey("LAST_HIGHLIGHT_NOTIFICATION_TIMESTAMP", 0);
    }

    public void setLastHighlightNotificationTimestamp(long timestamp) {
        saveLongKey("LAST_HIGHLIGHT_NOTIFICATION_TIMESTAMP", timestamp);
    }

    public boolean getHighlightNotificationDismissed() {
        return loadBooleanKey("HIGHLIGHT_NOTIFICATION_DISMISSED", false);
    }

    public void setHighlightNotificationDismissed(boolean dismissed) {
        saveBooleanKey("HIGHLIGHT_NOTIFICATION_DISMISSED", dismissed);
    }

    /**
     * The kind of the last native notification shown; THIS_DEVICE when none was shown yet.
     */
    public NotificationTriggerFactory.Type getLastNativeNotificationUserAlertType() {
        // -1 when absent, which falls outside the range checked below.
        int ordinal = loadIntKey(KEY_LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE, -1);
        NotificationTriggerFactory.Type[] types = NotificationTriggerFactory.Type.values();
        // Example: a stored ordinal past the last constant, or the -1 default, gives THIS_DEVICE.
        return ordinal >= 0 && ordinal < types.length ? types[ordinal] : NotificationTriggerFactory.Type.THIS_DEVICE;
    }

    public void setLastNativeNotificationUserAlertType(NotificationTriggerFactory.Type type) {
        // Stored by ordinal, so reordering the enum's constants changes what stored values mean.
        saveIntKey(KEY_LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE, type.ordinal());
    }

    public long getLastNativeNotificationUserAlertTimestamp() {
        return loadLongKey("LAST_NATIVE_NOTIFICATION_USER_ALERT_TIMESTAMP", 0);
    }

    public void setLastNativeNotificationUserAlertTimestamp(long timestamp) {
        saveLongKey("LAST_NATIVE_NOTIFICATION_USER_ALERT_TIMESTAMP", timestamp);
    }

    public long getLastItemModificationDate() {
        return loadLongKey("LAST_ITEM_MODIFICATION_DATE", 0);
    }

    public void setLastItemModificationDate(long date) {
        saveLongKey("LAST_ITEM_MODIFICATION_DATE", date);
    }

    public int getInvitationToRateNumberOfLaunchesSinceLastPrompt() {
        return loadIntKey("INVITATION_TO_RATE_LAUNCHES", 0);
    }

    public void setInvitationToRateNumberOfLaunchesSinceLastPrompt(int launches) {
        saveIntKey("INVITATION_TO_RATE_LAUNCHES", launches);
    }

    public long getInvitationToRateLastPromptTimestamp() {
        return loadLongKey("INVITATION_TO_RATE_LAST_PROMPT", 0);
    }

    public void setInvitationToRateLastPromptTimestamp(long timestamp) {
        saveLongKey("INVITATION_TO_RATE_LAST_PROMPT", timestamp);
    }

    public boolean getMontagePlayed() {
        return loadBooleanKey("MONTAGE_PLAYED", false);
    }

    public void setMontagePlayed(boolean played) {
        saveBooleanKey("MONTAGE_PLAYED", played);
    }

    /**
     * The stored face feature state, if any.
     */
    public Maybe<FaceFeatureRepository.FaceFeatureInfo> getFaceFeatureInfo() {
        String json = loadStringKey(KEY_FACE_FEATURE_INFO, null);
        if (json == null) {
            return Maybe.empty();
        }
        // The JSON is parsed when this method runs, not on subscribe, so a parse error is thrown
        // from this call.
        return Maybe.just(new Gson().fromJson(json, FaceFeatureRepository.FaceFeatureInfo.class));
    }

    /**
     * Null clears the stored state.
     */
    public void setFaceFeatureInfo(FaceFeatureRepository.FaceFeatureInfo info) {
        // A null info removes the key.
        saveStringKey(KEY_FACE_FEATURE_INFO, info != null ? new Gson().toJson(info) : null);
        // Commits right away, unlike most setters.
        save();
    }

    // ---------------------------------------------------------------- labels

    /**
     * The label origins whose labels must be fetched again from the server. A copy.
     */
    public synchronized HashSet<Labels.Origin> getPendingLabelsOriginRefetch() {
        // A fresh set each call; changing it has no effect until it goes back through the add or
        // remove methods.
        HashSet<Labels.Origin> origins = new HashSet<Labels.Origin>();
        String value = loadStringKey(KEY_PENDING_LABEL_ORIGIN_REFETCH, null);
        if (StringUtil.isNotNullNorEmpty(value)) {
            for (String name : value.split(",")) {
                try {
                    // valueOf throws for a name not in the enum; such entries are logged and left
                    // out.
                    origins.add(Labels.Origin.valueOf(name));
                } catch (IllegalArgumentException e) {
                    Log.error(TAG_LOG, "Unknown label origin " + name);
                }
            }
        }
        return origins;
    }

    public synchronized void addPendingLabelOriginRefetch(Labels.Origin origin) {
        // Read, change and write all happen under this object's lock, so concurrent adds and
        // removes cannot overwrite each other.
        HashSet<Labels.Origin> origins = getPendingLabelsOriginRefetch();
        // Adding an origin already present leaves the set unchanged but still rewrites and commits
        // it.
        origins.add(origin);
        savePendingLabelsOriginRefetch(origins);
    }

    public synchronized void removePendingLabelsOriginRefetch(Labels.Origin origin) {
        HashSet<Labels.Origin> origins = getPendingLabelsOriginRefetch();
        origins.remove(origin);
        savePendingLabelsOriginRefetch(origins);
    }

    private void savePendingLabelsOriginRefetch(HashSet<Labels.Origin> origins) {
        // Called only from the synchronized add and remove; an empty set is saved as "".
        StringBuilder value = new StringBuilder();
        for (Labels.Origin origin : origins) {
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(origin.name());
        }
        saveStringKey(KEY_PENDING_LABEL_ORIGIN_REFETCH, value.toString());
        save();
    }

    public boolean isRefreshCollaborativeLabelPending() {
        return loadBooleanKey("REFRESH_COLLABORATIVE_LABEL_PENDING", false);
    }

    public void setRefreshCollaborativeLabelPendig(boolean pending) {
        saveBooleanKey("REFRESH_COLLABORATIVE_LABEL_PENDING", pending);
    }

    // ---------------------------------------------------------------- upgrades

    public boolean isFeatureUpgradeCompleted(EasyUpgradersController.FeatureUpgrade upgrade) {
        // Renaming a FeatureUpgrade constant changes its key, so its stored completion then reads
        // as false.
        return loadBooleanKey(KEY_FEATURE_UPGRADE + upgrade.name(), false);
    }

    public void setFeatureUpgradeCompleted(EasyUpgradersController.FeatureUpgrade upgrade, boolean completed) {
        saveBooleanKey(KEY_FEATURE_UPGRADE + upgrade.name(), completed);
    }

    public boolean isMorellinoUpgradePending() {
        return loadBooleanKey("MORELLINO_UPGRADE_PENDING", false);
    }

    public void setMorellinoUpgradePending(boolean pending) {
        saveBooleanKey("MORELLINO_UPGRADE_PENDING", pending);
    }

    public boolean isBrunelloUpgradePending() {
        return loadBooleanKey("BRUNELLO_UPGRADE_PENDING", false);
    }

    public void setBrunelloUpgradePending(boolean pending) {
        saveBooleanKey("BRUNELLO_UPGRADE_PENDING", pending);
    }

    public boolean isProseccoUpgradePending() {
        return loadBooleanKey("PROSECCO_UPGRADE_PENDING", false);
    }

    public void setProseccoUpgradePending(boolean pending) {
        saveBooleanKey("PROSECCO_UPGRADE_PENDING", pending);
    }

    public boolean isOldLabelsUpgradePending() {
        return loadBooleanKey("OLD_LABELS_UPGRADE_PENDING", false);
    }

    public void setOldLabelsUpgradePending(boolean pending) {
        saveBooleanKey("OLD_LABELS_UPGRADE_PENDING", pending);
    }

    public boolean isSoaveUpgradePending() {
        return loadBooleanKey("SOAVE_UPGRADE_PENDING", false);
    }

    public void setSoaveUpgradePending(boolean pending) {
        saveBooleanKey("SOAVE_UPGRADE_PENDING", pending);
    }

    public boolean isAmaroneUpgradePending() {
        return loadBooleanKey("AMARONE_UPGRADE_PENDING", false);
    }

    public void setAmaroneUpgradePending(boolean pending) {
        saveBooleanKey("AMARONE_UPGRADE_PENDING", pending);
    }

    public boolean isBarberaUpgradePending() {
        return loadBooleanKey("BARBERA_UPGRADE_PENDING", false);
    }

    public void setBarberaUpgradePending(boolean pending) {
        saveBooleanKey("BARBERA_UPGRADE_PENDING", pending);
    }

    public boolean isCannonauUpgradePending() {
        return loadBooleanKey("CANNONAU_UPGRADE_PENDING", false);
    }

    public void setCannonauUpgradePending(boolean pending) {
        saveBooleanKey("CANNONAU_UPGRADE_PENDING", pending);
    }

    public boolean isDolcettoUpgradePending() {
        return loadBooleanKey("DOLCETTO_UPGRADE_PENDING", false);
    }

    public void setDolcettoUpgradePending(boolean pending) {
        saveBooleanKey("DOLCETTO_UPGRADE_PENDING", pending);
    }

    public boolean isTranscodingUpgradePending() {
        return loadBooleanKey("TRANSCODING_UPGRADE_PENDING", false);
    }

    public void setTranscodingUpgradePending(boolean pending) {
        saveBooleanKey("TRANSCODING_UPGRADE_PENDING", pending);
    }

    // ---------------------------------------------------------------- analytics

    public String getAnalyticsSDKMD5() {
        return loadStringKey("ANALYTICS_SDK_MD5", null);
    }

    public void setAnalyticsSDKMD5(String md5) {
        saveStringKey("ANALYTICS_SDK_MD5", md5);
    }

    public boolean isAzureMigrationDone() {
        return loadBooleanKey("AZURE_MIGRATION_DONE", false);
    }

    public void setAzureMigrationDone(boolean done) {
        saveBooleanKey("AZURE_MIGRATION_DONE", done);
    }

    /**
     * Reports the user's settings to the analytics monitor, if the user allows it.
     *
     * @param firstLoad true when the configuration was just created
     */
    public void sendConfigurationInfoToMonitor(boolean firstLoad) {
        Monitor monitor = getAllowedMonitor();
        if (monitor != null) {
            // Booleans are sent as 1 or 0.
            monitor.sendAppInfo("first_configuration", firstLoad ? 1 : 0);
            monitor.sendAppInfo("roaming_saver_status", getRoamingSaverStatus());
            monitor.sendAppInfo("automatic_import", isAutomaticImportItemsIntoDigitalLife() ? 1 : 0);
            // This checks the monitor a second time through its own call.
            sendBandwidthSaverStatusToMonitor();
        }
    }

    public void sendBandwidthSaverStatusToMonitor() {
        Monitor monitor = getAllowedMonitor();
        if (monitor != null) {
            monitor.sendAppInfo("bandwidth_saver_status", getBandwidthSaverStatus());
        }
    }

    private Monitor getAllowedMonitor() {
        // All three must hold: a controller is set, it has a monitor, and the user allows sending.
        if (controller != null && controller.getMonitor() != null
                && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            return controller.getMonitor();
        }
        return null;
    }

    private void sendChangeMessage(int type) {
        ConfigurationChangeMessage message = new ConfigurationChangeMessage();
        // The plug-in stays null in messages sent from here.
        message.setType(type);
        BusService.sendMessage(message);
    }

    /**
     * Sent on the bus when a setting changes. The type tells which one (CHANGE_BANDWIDTH_SAVER,
     * CHANGE_AUTO_UPLOAD, CHANGE_ROAMING_SAVER, or a value of the sender's); the plug-in is set when
     * the change is about one plug-in.
     */
    public static class ConfigurationChangeMessage extends BusMessage {
        /**
         * One of the CHANGE_ constants or a value chosen by the sender.
         */
        private int type;
        private RefreshablePlugin refreshablePlugin;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public RefreshablePlugin getRefreshablePlugin() {
            return refreshablePlugin;
        }

        public void setRefreshablePlugin(RefreshablePlugin refreshablePlugin) {
            this.refreshablePlugin = refreshablePlugin;
        }
    }

    /**
     * The credentials kept in this configuration: user name, password and information for basic
     * authentication, the OAuth2 tokens when the authentication type is 1.
     */
    private class ConfigurationCredentialsProvider implements CredentialsProvider {

        public boolean isBasicCredentials() {
            // Any auth type other than 1 counts as basic, so the two answers are always opposite.
            return !isOAuth2Credentials();
        }

        public boolean isOAuth2Credentials() {
            // Read from the stored auth type each call, so setAuthType takes effect at once.
            return getAuthType() == 1;
        }

        public String getCredType() {
            return isOAuth2Credentials() ? "oauth2" : "basic";
        }

        public BasicCredentials getBasicCredentials() {
            // A new object each call, built from the current values; absent keys fall back to the
            // customization's defaults.
            return new BasicCredentials(getUsername(),
                    loadStringKey(KEY_PASSWORD, customization.getPasswordDefault()),
                    loadStringKey(KEY_CREDENTIALS_INFO, customization.getCredentialsInfoDefault()));
        }

        public void updateBasicCredentials(BasicCredentials credentials) {
            // Written to memory and store but not committed; a null field removes its key.
            saveStringKey(KEY_USERNAME, credentials.getUsername());
            saveStringKey(KEY_PASSWORD, credentials.getPassword());
            saveStringKey(KEY_CREDENTIALS_INFO, credentials.getCredentialsInfo());
        }
    }
}
