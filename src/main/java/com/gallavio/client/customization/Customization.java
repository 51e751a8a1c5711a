/*
 * Declares every fixed value the client reads: server and OAuth2 endpoints, feature switches,
 * defaults, limits, icons and colours. Each member is a plain getter or lookup with no state or
 * call order, so callers ask an implementation of this interface instead of holding constants.
 * Some lookups take a key, such as a source id, a file extension or a track index.
 */
package com.gallavio.client.customization;

import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.ui.Box;
import com.gallavio.sync.client.StorageLimit;

import java.util.Map;

/**
 * The product's fixed choices: server and login defaults, the features that are on, the sources
 * offered, icons and colours, and the defaults of the user's settings. The platform gives the
 * values (on Android from the resources).
 */
public interface Customization {

    /**
     * How the OAuth2 login is shown: in a web view or with the native login screens.
     */
    enum OAuthLoginScreenType {
        /**
         * These two are the only values getOauthLoginScreenType can return.
         */
        WEBVIEW,
        NATIVE
    }

    String getServerUriDefault();
    String getUserAgentName();
    /**
     * Returned as an array, so the order of its elements is the order given.
     */
    String[] getRefreshablesOrder();
    /**
     * Answered per source id, so each source can be set apart from the others.
     */
    boolean isSourceActive(int sourceId);
    String getDeviceIdPrefix();
    int getBandwidthSaverStatus();
    boolean getSecureStuffAlertCheckBoxDefault();
    boolean getFamilyCreateSidemenuAlertCheckBoxDefault();
    boolean getMyConnectionsCheckBoxDefault();
    int getRoamingSaverStatus();
    String getUserDefault();
    String getFirstName();
    String getLastName();
    String getPhoneNumber();
    String getPasswordDefault();
    String getCredentialsInfoDefault();
    int getC2SPushDelay();
    boolean getTriggerC2SPushForAllSources();
    int getMonitorStatus();
    int getDefaultSyncMode();
    /**
     * From here the OAuth2 client values, the endpoint URIs and the validation options are all
     * given as plain strings, except the flag and the key map below.
     */
    String getOAuth2ClientId();
    String getOAuth2ClientSecret();
    String getOAuth2RedirectUri();
    String getOAuth2Scope();
    String getOAuth2AuthTokenUri();
    String getOAuth2AccessTokenUri();
    String getOAuth2LoggedOutUrl();
    String getOAuth2RevokeTokenUrl();
    String getOAuth2ExtraParameters();
    boolean getOAuth2NonceValidationEnabled();
    /**
     * The only member returning a Map; both its keys and its values are strings.
     */
    Map<String, String> getOAuth2SignatureValidationKeys();
    String getExternalUpgradeLinkUrl();
    boolean isShowInactiveSubscriptionsEnabled();
    boolean isExternalUpgradeLinkUrl();
    boolean externalUpgradeLinkButtonForcedToShown();
    boolean externalUpgradeLinkWithSSOIntegration();
    String externalUpgradeLinkWithSSOIntegrationCallback();
    boolean getUseWbxml();
    boolean getMobileSignupEnabled();
    int getAuthTypeDefault();
    String getTermsAndConditionsUrl();
    /**
     * Both icon lookups are keyed by the source id and return a Box.
     */
    Box getSourcePlaceHolderIcon(int sourceId);
    Box getSourceLabelsPlaceHolderIcon(int sourceId);
    String getVersion();
    /**
     * The storage limit comes as a StorageLimit object, while the file size limits below are plain
     * long values.
     */
    StorageLimit getStorageLimit();
    long getMaxAllowedFileSizeForItems();
    long getMaxAllowedFileSizeThresholdForBWS();
    int getUploadPermanentErrorsLimit();
    String getPortalURL();
    /**
     * The preview icon and the thumbnail colour are both chosen by the file's extension string.
     */
    Box getFilePreviewIcon(String extension);
    int getFileThumbnailIconColor(String extension);
    boolean isAudio(String audioName);
    boolean isInteractiveSetupEnabled();
    boolean isSubscriptionShownAtLogin();
    boolean isSubscriptionCancelShown();
    boolean isSubscriptionButtonAvailable();
    boolean isTermsAndConditionsShownAtLogin();
    boolean isSslCertificateSkipped();
    boolean isSignupFromExternalUrlAvailable();
    String getSignupUrl();
    String getSignupCallback();
    boolean isEmailRequestScreenEnabled();
    boolean isMonitorFrameworkEnabled();
    String getHelpFromUrl();
    String getHelpCallback();
    String getFirstRunAndLoginUrl();
    String getFirstRunAndLoginCallbackUrl();
    /**
     * The colour is picked from a long track index.
     */
    int pickColorForTrackIcon(long trackIndex);
    boolean isCalendarVisible();
    boolean isAutomaticImportItemsIntoDigitalLife();
    int getFaceDetectionMinimalFaceNumber();
    boolean isFaceDetectionEnabled();
    String getChromecastCastApiId();
    String getAzureEndpoint();
    boolean isExpandPhoneAlertEnabled();
    long getExpandPhoneAlertThreshold();
    boolean isOauthWithAuthInBody();
    boolean isUsingCustomFont();
    boolean isUsingPhotoEditingSDK();
    boolean isShowIntroScreen();
    OAuthLoginScreenType getOauthLoginScreenType();
    MainScreenController.WidgetId getHomeWidgetId();
    boolean isSMSBackupEnabled();
    int getSnapshotAutoBackupPeriod();
}
