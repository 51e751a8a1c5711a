package com.gallavio.client.controller;

import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

/**
 * This controller is responsible for indicating to the other controllers if a
 * specific operation can be executed taking into account the network
 * connection currently active and the configuration parameters for the
 * BandwidthSavers.
 *
 */
public class BandwidthSaverController implements BandwidthSaverStatus {

    private static final String TAG_LOG = BandwidthSaverController.class.getSimpleName();

    private final Configuration configuration;
    private final Customization customization;
    private final DialogController dialogController;
    private final Localization localization;

    /**
     * Indicate if there is a request about large items
     */
    private boolean largeItemCheckNeeded = false;

    /**
     * indicate if some operations are needed
     */
    private boolean isOperationsNeeded = false;

    /**
     * Default cancel task: declining only logs.
     */
    private CancelTask doNothingTask = new CancelTask() {
        @Override
        public void run() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "User decline the task");
            }
        }
    };

    public BandwidthSaverController(Configuration configuration,
                                    Customization customization,
                                    DialogController dialogController,
                                    Localization localization) {
        this.configuration = configuration;
        this.customization = customization;
        this.dialogController = dialogController;
        this.localization = localization;
    }

    /**
     * Execute the given task under the BWS control.
     *
     * If the BWS doesn't satisfy the preconditions required, asks the user
     * before to continue.
     *
     * @param screen the screen to display
     * @param taskForContinue the task to execute
     * @param download if the BWS query is about downloads
     * @param upload if the BWS query is about upload
     * @param metadataRefresh if this is a metadata refresh task
     */
    public void performTaskUnderBandwidthSaverControl(final Screen screen,
                                                      final ContinueTask taskForContinue,
                                                      boolean download,
                                                      boolean upload,
                                                      boolean metadataRefresh) {
        // if not set, assume all operations are not needed
        isOperationsNeeded = false;
        // This overload always cancels with doNothingTask.
        performTaskUnderBandwidthSaverControl(screen, taskForContinue, doNothingTask, download, upload, metadataRefresh);
    }

    /**
     * Execute the given task under the BWS control.
     *
     * If the BWS doesn't satisfy the preconditions required, asks the user
     * before to continue.
     *
     * @param screen the screen to display
     * @param taskForContinue the task to execute
     * @param taskForCancel the task to execute if cancel
     * @param download if the BWS query is about downloads
     * @param upload if the BWS query is about upload
     * @param metadataRefresh if this is a metadata refresh task
     */
    public void performTaskUnderBandwidthSaverControl(final Screen screen,
                                                      final ContinueTask taskForContinue,
                                                      final CancelTask taskForCancel,
                                                      boolean download,
                                                      boolean upload,
                                                      boolean metadataRefresh) {
        // isBandwidthSaverNeeded() must run first because it sets largeItemCheckNeeded. Then: no
        // saver means run at once; no item above maxSize means run; no screen means cancel;
        // otherwise ask the user.
        if (!isBandwidthSaverNeeded()) {
            isOperationsNeeded = false;
            taskForContinue.run(isOperationsNeeded);
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "BWS is needed.");
            }

            // maxSize stays 0 unless status is 2. So in status 1 any transferred item with a size
            // above 0 triggers the prompt, while in status 2 only items above the threshold do.
            long maxSize = 0;
            if (largeItemCheckNeeded) {
                maxSize = customization.getMaxAllowedFileSizeThresholdForBWS();
            }

            if (!taskForContinue.transfersItemsBiggerThan(maxSize)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Task accepted");
                }
                isOperationsNeeded = false;
                taskForContinue.run(isOperationsNeeded);
                return;
            }

            // Without a screen no dialog can be shown, so the task is cancelled silently.
            if (screen == null) {
                isOperationsNeeded = false;
                taskForCancel.run();
                return;
            }

            // display a alert and let the user decides
            String question;
            // Download only and upload only get specific wording, with a large-item variant in
            // status 2. Both or neither flag gets the generic question.
            if (download && !upload) {
                if (getBandwidthSaverStatus() == 2) {
                    question = localization.getLanguage("dialog_network_usage_for_large_items_warning_question_download");
                } else {
                    question = localization.getLanguage("dialog_network_usage_warning_question_download");
                }
            } else if (upload && !download) {
                if (getBandwidthSaverStatus() == 2) {
                    question = localization.getLanguage("dialog_network_usage_for_large_items_warning_question_upload");
                } else {
                    question = localization.getLanguage("dialog_network_usage_warning_question_upload");
                }
            } else {
                question = localization.getLanguage("dialog_network_usage_warning_question");
            }

            String answerForContinue = localization.getLanguage("dialog_network_usage_warning_answer_continue");

            String answerForCancel;
            // A metadata refresh changes the cancel label, and in status 2 also the question.
            if (!metadataRefresh) {
                answerForCancel = localization.getLanguage("dialog_network_usage_warning_answer_cancel");
            } else {
                if (getBandwidthSaverStatus() == 2) {
                    question = localization.getLanguage("dialog_network_usage_for_large_items_warning_question_refresh");
                    answerForCancel = localization.getLanguage("dialog_network_usage_warning_answer_refresh_without_large_items");
                } else {
                    answerForCancel = localization.getLanguage("dialog_network_usage_warning_answer_refresh_without_uploading");
                }
            }

            // Continue carries value 1 and runs the task with isOperationsNeeded true. Cancel
            // carries value 0.
            final DialogOption[] options = {
                    new DialogController.RunnableDialogOption(dialogController.displayManager, screen, answerForContinue, 1, new Runnable() {
                        @Override
                        public void run() {
                            isOperationsNeeded = true;
                            taskForContinue.run(isOperationsNeeded);
                        }
                    }),
                    new DialogController.RunnableDialogOption(dialogController.displayManager, screen, answerForCancel, 0, new Runnable() {
                        @Override
                        public void run() {
                            isOperationsNeeded = false;
                            taskForCancel.run();
                        }
                    })
            };
            // options[1] is the cancel option.
            options[1].setDark(true);

            dialogController.promptSelection(screen, question, options, 1);
        }
    }

    /**
     * @see com.gallavio.client.configuration.BandwidthSaverStatus#getBandwidthSaverStatus()
     */
    @Override
    public int getBandwidthSaverStatus() {
        return configuration.getBandwidthSaverStatus();
    }

    /**
     * If the bandwidth saver needs to be taken into consideration,
     * according to the current settings.
     *
     * @return true if the BWS needs to be taken into consideration, false otherwise
     */
    public boolean isBandwidthSaverNeeded() {
        boolean saverNeeded = false;

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();

        boolean isWifiConnected = networkStatus.isWiFiConnected();
        boolean isDataRoaming = networkStatus.isDataConnectionOverNetworkRoaming();

        // A Wi-Fi connection returns before the status is read, so largeItemCheckNeeded keeps its
        // previous value on this path.
        if (isWifiConnected) {
            // Bandwidth saver is disabled if network connection is wi-fi
            return false;
        }

        int roamingConfiguration = configuration.getRoamingSaverStatus();
        if (isDataRoaming && roamingConfiguration == 2) {
            // Bandwidth saver is not needed when roaming with roaming saver status 2
            return false;
        }

        largeItemCheckNeeded = false;

        int bwsStatus = getBandwidthSaverStatus();
        // Status 1 needs the saver only when connected. Status 2 always needs it and limits it to
        // large items. Status 0 or any other value does not need it.
        switch(bwsStatus) {
            case 1:
                saverNeeded = networkStatus.isConnected();
                break;
            case 2:
                largeItemCheckNeeded = true;
                saverNeeded = true;
                break;
            case 0:
                saverNeeded = false;
                break;
        }

        return saverNeeded;
    }

    /**
     * Reflects the last isBandwidthSaverNeeded() call that got past the Wi-Fi and roaming checks.
     */
    public boolean getLargeItemCheckNeeded(){
        return largeItemCheckNeeded;
    }

    /**
     * Define if operations are needed for the initial or progress screens
     */
    public void setOperationsNeeded(boolean isOperationsNeeded) {
        this.isOperationsNeeded = isOperationsNeeded;
    }
    /**
     * Checks if a sync of the given source can be executed taking into account
     * the current configuration.
     * The sync can be denied for one of these reasons:
     *   - The sync was originated from the scheduler and the global auto sync
     *     flag is not set.
     *   - The sync source is a media source and the bandwidth saver is active.
     *
     * @param syncType
     */
    public boolean isSyncDenied(String syncType, boolean isMediaSyncSource) {
        boolean deny = false;
        boolean isForegroundSync = false;
        // Any type other than "scheduled", including null, counts as foreground and is never
        // denied.
        if(!"scheduled".equals(syncType)) {
            isForegroundSync = true;
        }

        if(!isForegroundSync) {
            // A background sync is denied if the global auto sync flag is not set
            if(!PlatformEnvironment.isGlobalAutoSyncEnabled()) {
                deny = true;
            } else if(isMediaSyncSource) {
                // Background media syncs are denied while the saver is needed. This call also
                // updates largeItemCheckNeeded.
                deny = isBandwidthSaverNeeded();
            }
        }
        return deny;
    }

    /**
     * Indicates the network policy that should be applied while transferring a
     * file to/from the server.
     */
    public enum NetworkTransferPolicy {
        TRANSFER_POLICY_WIFI,
        TRANSFER_POLICY_3G;

        public static NetworkTransferPolicy getCurrentNetworkPolicy() {
            NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            // A mobile connection gives the 3G policy even if Wi-Fi may also be up.
            if (networkStatus.isMobileConnected()) {
                return TRANSFER_POLICY_3G;
            } else {
                return TRANSFER_POLICY_WIFI;
            }
        }
    }

    /**
     * Checks if the network is compatible with the given policy.
     *
     * @param itemPolicy the network policy on the item
     * @param itemSize the size of the item. If 0 means that the size was not
     *                 provided.
     * @return true if the network is compatible with the item policy, false
     *         otherwise.
     */
    private boolean isPolicyBandwidthCompliant(NetworkTransferPolicy itemPolicy,
                                              long itemSize) {

        // A WIFI policy needs Wi-Fi; 3G and any other policy always pass. The size is not
        // considered here.
        boolean isCompliant = true;

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();

        switch (itemPolicy) {
            case TRANSFER_POLICY_WIFI:
                isCompliant = networkStatus.isWiFiConnected();
                break;
            case TRANSFER_POLICY_3G:
            default:
                break;
        }

        return isCompliant;
    }

    /**
     * Checks if the network is compatible with the policy of the given item
     * and with the current device configuration. The most restrictive policy
     * between the one of the item and the one of the device will be respected.
     *
     * @param itemPolicy the network policy on the item
     * @param itemSize the size of the item. If 0 means that the size was not
     *                provided.
     * @return true if the network is compatible with the item, false
     *         otherwise.
     */
    public boolean isBandwidthCompliant(NetworkTransferPolicy itemPolicy,
                                        long itemSize) {
        boolean isCompliant = true;

        int bwsStatus = getBandwidthSaverStatus();
        // In status 2 one condition is enough. For example, with a 1000-byte threshold, a
        // 2000-byte WIFI-policy item on mobile data fails, while a 500-byte one passes. A size of
        // 0, meaning unknown, always counts as small. Status 1 and other values use only the item
        // policy.
        switch (bwsStatus) {
            case 0:
                // All connections are good, always.
                return true;
            case 2:
                NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();

                //check for wifi connection
                boolean isWifiConnected = networkStatus.isWiFiConnected();

                //check is item is small
                boolean isItemSmall = itemSize <= customization.getMaxAllowedFileSizeThresholdForBWS();

                //check data policy of item
                boolean isItem3G = itemPolicy == NetworkTransferPolicy.TRANSFER_POLICY_3G;

                isCompliant =  (isWifiConnected || isItemSmall || isItem3G);
                return isCompliant;
            default:
                return isPolicyBandwidthCompliant(itemPolicy, itemSize);
        }

    }

    /**
     * transfersItemsBiggerThan(0) must say whether the task transfers any item of non-zero size.
     * run receives true only when the user chose continue in the dialog.
     */
    public static interface ContinueTask {

        public boolean transfersItemsBiggerThan(long size);

        public void run(boolean isOperationNeeded);
    }

    public static interface CancelTask extends Runnable { }
}
