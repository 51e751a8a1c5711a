/*
 * Builds an ErrorNotification whose detail text explains why a refresh failed, and leaves that
 * text null when nothing failed. The constructor computes the message once, from the folder-sync
 * error code and the cached per-plugin source reports. sendIfFailed then sends this notification
 * if a message exists and a SuccessNotification otherwise. A folder-sync message takes precedence.
 * Otherwise the text comes from the first plugin, in Hashtable iteration order, whose last report
 * has a metadata status that maps to a message.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.StringUtil;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Creates a notification from a failed sync result. 
 * 
 * If no errors have been found, sendIfFailed sends a success notification instead.
 */
public class RefreshNotification extends ErrorNotification {

    private final Hashtable<RefreshablePlugin, Vector<GallavioSourceReport>> sourceReports;
    private final int foldersSyncErrorCode;
    private final Localization localization;
    private final Customization customization;
    private final Configuration configuration;

    public RefreshNotification(Hashtable<RefreshablePlugin, Vector<GallavioSourceReport>> sourceReports,
                               int foldersSyncErrorCode, Controller controller) {
        this.sourceReports = sourceReports;
        this.foldersSyncErrorCode = foldersSyncErrorCode;
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();

        setPersistence(PersistenceType.TEMPORARY);
        setActionName(localization.getLanguage("notification_action_update"));
        // The message is computed last because getErrorMessage reads the localization,
        // configuration and customization fields assigned just above.
        setDetailedMessage(getErrorMessage());
    }

    public void sendIfFailed() {
        // An empty message counts the same as null, so the success notification is sent in that
        // case too.
        if(StringUtil.isNotNullNorEmpty(getDetailedMessage())) {
            send();
        } else {
            SuccessNotification.sendNew();
        }
    }

    private String getErrorMessage() {
        // First try to get a message from FoldersSync
        String errorMessage = getErrorMessageFromFoldersSync();

        // When the folder code yields no text, for example 1003, 1004 or -1, the source reports
        // are checked instead.
        if (!StringUtil.isNotNullNorEmpty(errorMessage)) {
            // Otherwise check sources sync status code
            if (sourceReports != null) {
                Collection<Vector<GallavioSourceReport>> reportsCol = sourceReports.values();
                Iterator<Vector<GallavioSourceReport>> it = reportsCol.iterator();

                while (it.hasNext()) {
                    Vector<GallavioSourceReport> reports = it.next();

                    // Get the last report which is supposed to contain the Metadata report too  
                    GallavioSourceReport lastReport = reports.lastElement();
                    // Only each plugin's last report is inspected. lastElement cannot fail here
                    // because addSourceReport never stores an empty vector.
                    SyncReport rr = lastReport.getMetadataReport();
                    // A plugin whose last report has no metadata report is skipped.
                    if (rr != null) {
                        errorMessage = getErrorMessage(rr.getStatusCode());
                        // Unknown non-success codes map to null, so the loop moves on to the next
                        // plugin rather than stopping.
                        if (StringUtil.isNotNullNorEmpty(errorMessage)) {
                            // If there is an error
                            break;
                        }
                    }
                }
            } else {
                errorMessage = null;
            }
        }
        return errorMessage;
    }

    private String getErrorMessageFromFoldersSync() {
        String errorMessage = null;
        // Folder sync error codes: 1003 and 1004 produce no message
        if (foldersSyncErrorCode != -1 && foldersSyncErrorCode != 1003 && foldersSyncErrorCode != 1004) {
            errorMessage = null;
            // For example, 1001 gives the network text, 1002 the payment text and 1005 the
            // user-disabled text. Every other code, including 1003 and 1004, returns null.
            if (foldersSyncErrorCode == 1001) {
                errorMessage = localization.getLanguage("status_network_error");
            } else if (foldersSyncErrorCode == 1002) {
                errorMessage = localization.getLanguage("status_payment_required");
            } else if (foldersSyncErrorCode == 1005) {
                errorMessage = localization.getLanguage("status_user_disabled");
            }
        }
        return errorMessage;
    }

    private String getErrorMessage(int statusCode) {
        String errorMessage = null;
        // 128 is the status code of a successful sync
        if (statusCode != 128) {
            // Every status code other than 128 is looked up, and codes not listed in the switch
            // return null, so they are treated as success.
            errorMessage = getDetailedMessageFromStatusCode(statusCode);
        }
        return errorMessage;
    }

    private String getDetailedMessageFromStatusCode(int code) {
        String msg = null;
        switch (code) {
            case 130:
                msg = localization.getLanguage("status_user_disabled");
                break;
            case 146: 
                msg = localization.getLanguage("status_connection_blocked");
                break;
            case 131:
            case 136: 
            case 143: 
            case 144: 
            case 145:
                msg = localization.getLanguage("status_network_error");
                break;
            case 155:
                msg = localization.getLanguage("status_not_supported");
                break;
            case 156:
                msg = localization.getLanguage("status_sd_card_unavailable");
                break;
            case 154:
                msg = localization.getLanguage("status_no_space_on_device");
                break;
            case 157:
                msg = localization.getLanguage("status_payment_required");
                break;
            case 158: 
                msg = localization.getLanguage("status_local_storage_error");
                break;

            case 153:
                // The subscription wording requires both subscriptions enabled in the
                // configuration and the subscription button available in the customization.
                if (configuration.getSubscriptionsEnabled() && customization.isSubscriptionButtonAvailable()) {
                    msg = localization.getLanguage("status_quota_exceeded_subscriptions_enabled");
                } else {
                    try {
                        // The trash wording depends on the server's capabilities derived from the
                        // configuration. An unknown SAPI version falls back to the plain quota
                        // message.
                        if (ServerCaps.from(configuration).isSupported(ServerCaps.Feature.TRASH)) {
                            msg = localization.getLanguage("status_quota_exceeded_trash_feature");
                        } else {
                            msg = localization.getLanguage("status_quota_exceeded");
                        }
                    } catch (UnknownSapiVersionException e) {
                        msg = localization.getLanguage("status_quota_exceeded");
                        e.printStackTrace();
                    }
                }
                break;
        }
        return msg;
    }
}
