/*
 * Turns app events into localized NotificationData objects and hands them to the DisplayManager to
 * show or hide. Each public show method looks up its text in Localization, fills placeholders such
 * as ${APP_NAME} or ${LABEL_NAME}, and adds the extras and screen list the display side reads.
 * Most paths go through showNotification(true, ...), which first hides every shown notification
 * and then checks the static enabled flag. Label notifications pass false, so they sit beside
 * other notifications under ids built from the label id. The credentials notification goes through
 * showNotificationAllways, which ignores the flag.
 */
package com.gallavio.client.controller;

import com.gallavio.client.entity.Member;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class  NotificationController {

    private static final String TAG_LOG = NotificationController.class.getSimpleName();

    /**
     * Most general notifications share this id, so each one takes the slot of the one before it;
     * the other ids count up from it (13, 14, 15, 16).
     */
    public static final int NOTIFICATION_ID_BASIC = 12;
    public static final int NOTIFICATION_ID_ROAMING_SAVER = NOTIFICATION_ID_BASIC +1;
    public static final int NOTIFICATION_ID_SPACESAVER = NOTIFICATION_ID_BASIC + 2;
    public static final int NOTIFICATION_ID_NEW_ITEM_LABELS = NOTIFICATION_ID_BASIC + 3;
    public static final int NOTIFICATION_ID_NEW_USER_LABELS = NOTIFICATION_ID_BASIC + 4;

    /**
     * Extras key under which the highlight notification carries the label id, so the receiving
     * side can find the highlighted label.
     */
    public static final String HIGHLIGHT_ID_FROM_NOTIFICATION = "HIGHLIGHT_ID_FROM_NOTIFICATION";

    private DisplayManager displayManager;
    private Localization localization;

    /**
     * Static, so it is shared by every instance of this controller; enableNotifications and
     * disableNotifications flip it, and showNotification(boolean, NotificationData) reads it.
     */
    private static boolean enabled = true;

    /**
     * Both collaborators are read once here; the display manager may still be null, and each
     * method that uses it checks for that first.
     */
    public NotificationController(Controller controller) {

        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    public void showNotificationChangedCredentials() {

        // Severity is warning and the ticker differs from the message; this is the only
        // notification sent through showNotificationAllways, so it still shows while notifications
        // are disabled.
        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_WARNING,
                localization.getLanguage("notification_no_longer_active"),
                localization.getLanguage("app_name"),
                localization.getLanguage("notification_invalid_credentials"),
                null)

                .setPersistent(false);

        showNotificationAllways(notificationData);
    }

    /**
     * This method shows a notification for the RoamingSaver.
     *
     * @param roamingSaverStatus the status of the network.
     */
    public void showNotificationRoamingSaver(int roamingSaverStatus){

        String ticker;
        String title;
        String message;

        // Status 1 picks the green-light strings and 2 the red-light strings; any other value
        // takes the default branch.
        switch (roamingSaverStatus){
            case 1:
                ticker = localization.getLanguage("notification_roaming_saver_green_light_ticker");
                title = localization.getLanguage("notification_roaming_saver_green_light_title");
                message = localization.getLanguage("notification_roaming_saver_green_light_message");
                break;
            case 2:
                ticker = localization.getLanguage("notification_roaming_saver_red_light_ticker");
                title = localization.getLanguage("notification_roaming_saver_red_light_title");
                message = localization.getLanguage("notification_roaming_saver_red_light_message");
                break;
            // Returns before anything is built or hidden, so an unknown status leaves the
            // notifications already shown untouched.
            default:
                return;
        }
        // Only the message gets the app name filled in; ticker and title are used as localized.
        message = StringUtil.replaceAll(message, "${APP_NAME}", localization.getLanguage("app_name"));

        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_ROAMING_SAVER,
                NotificationData.SEVERITY_WARNING,
                ticker,
                title,
                message,
                null)

                .setPersistent(false);

        showNotification(notificationData);
    }

    /**
     * This method shows the notification for the upload complete
     *
     * @param numberOfItemsUploaded number of uploaded items
     */
    public void showNotificationUploadEnded(int numberOfItemsUploaded){
        //Get text for notification
        String message = localization.getLanguageWithNumber("notification_uploaded_something",
                numberOfItemsUploaded);
        //Prepare the notification data to show
        NotificationData notificationData = NotificationData.Factory.create(
                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("notification_uploaded"),
                localization.getLanguage("app_name"),
                message,
                null)
                .setPersistent(false);
        //Show the notification
        showNotification(notificationData);

        // Logs after the show call, so the message is logged even when the disabled flag kept the
        // notification off screen.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Showing notification with this text: " + message);
        }
    }

    public void showNotificationNewItemIntoFamilyWall() {
        // Ticker and message use the same localized text; the widget-id extra tells the receiver
        // which main-screen widget the notification belongs to, and setMakeSound(true) requests a
        // sound.
        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("family_wall_new_stuff_in_family_hub_notification"),
                localization.getLanguage("app_name"),
                localization.getLanguage("family_wall_new_stuff_in_family_hub_notification"),
                null)

                .setPersistent(false)
                .setMakeSound(true)
                .setExtra("EXTRA_WIDGET_ID",
                        MainScreenController.WidgetId.FAMILY_WIDGET);

        showNotification(notificationData);
    }

    public void showNotificationCreateYourFamily() {
        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("family_notification_invitation_create_family"),
                localization.getLanguage("app_name"),
                localization.getLanguage("family_notification_invitation_create_family"),
                null)

                .setPersistent(false)
                .setExtra("EXTRA_WIDGET_ID",
                        MainScreenController.WidgetId.FAMILY_WIDGET);

        showNotification(notificationData);
    }

    public void showNotificationAccountInGracePeriod() {

        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("grace_period_message_native_notification"),
                localization.getLanguage("app_name"),
                localization.getLanguage("grace_period_message_native_notification"),
                null)

                .setPersistent(false);

        showNotification(notificationData);
    }

    public void showNotificationThisDeviceUnprotectedItems() {

        // This screen list goes into the factory's last argument, the tag slot of
        // NotificationData, in order: home screen first, then the secure-stuff screen.
        Vector<Controller.ScreenID> screensId = new Vector<Controller.ScreenID>();
        screensId.add(Controller.ScreenID.HOME_SCREEN_ID);
        screensId.add(Controller.ScreenID.SECURE_STUFF_SCREEN_ID);

        // The SECURE_STUFF extra set to FROM_NOTIFICATION lets the opened screen tell that it was
        // reached from this notification.
        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("thisDevice_unprotectedItems_notificationMessage"),
                localization.getLanguage("app_name"),
                localization.getLanguage("thisDevice_unprotectedItems_notificationMessage"),
                screensId)

                .setPersistent(false)
                .setExtra("SECURE_STUFF", "FROM_NOTIFICATION");

        showNotification(notificationData);
    }

    public void showNotificationMyConnections() {

        Vector<Controller.ScreenID> screensId = new Vector<Controller.ScreenID>();
        screensId.add(Controller.ScreenID.HOME_SCREEN_ID);
        screensId.add(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);

        String message = localization.getLanguage("my_connections_notification");
        // The ${APP_NAME} placeholder is filled before the message is used as both ticker and
        // message text.
        message = StringUtil.replaceAll(message, "${APP_NAME}",
                localization.getLanguage("app_name"));

        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                screensId)

                .setPersistent(false)
                .setExtra("MY_CONNECTIONS",
                        "FROM_NOTIFICATION");

        showNotification(notificationData);
    }

    /**
     * Hides only the notification with this id; with no display manager the call only logs.
     */
    public void hideNotification(int id){
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Hiding notification with id " + id);
        }
        if (displayManager != null) {
            displayManager.hideNotification(id);
        }
    }

    public void hideAllNotifications() {

        if (displayManager != null) {
            displayManager.hideAllNotifications();
        }
    }

    /**
     * Sets the static flag before forwarding, so later show calls on any instance see it even when
     * there is no display manager.
     */
    public synchronized void enableNotifications() {
        Log.trace(TAG_LOG, "enableNotifications");
        enabled = true;
        if (displayManager != null) {
            this.displayManager.enableNotifications();
        }
    }

    /**
     * Once the flag is false, every path but showNotificationAllways still hides the existing
     * notifications but shows nothing new.
     */
    public synchronized void disableNotifications() {
        Log.trace(TAG_LOG, "disableNotifications");
        enabled = false;
        if (displayManager != null) {
            this.displayManager.disableNotifications();
        }
    }

    /**
     * Hiding runs before the enabled check, so with hideAllNotifications true and notifications
     * disabled, the existing notifications are cleared and nothing takes their place.
     */
    private void showNotification(boolean hideAllNotifications, NotificationData notificationData) {

        // hide all notifications to leave space for the last one
        if (hideAllNotifications) {
            hideAllNotifications();
        }

        if (enabled) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, () -> "Show notification with id " + notificationData.getId());
            }
            if (displayManager != null) {
                displayManager.showNotification(notificationData);
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, () -> "Don't show notification with id " + notificationData.getId());
            }
        }
    }

    /**
     * Default path for single notifications: clears all others first, then shows this one if
     * enabled.
     */
    private void showNotification(NotificationData notificationData) {
        showNotification(true, notificationData);
    }

    /**
     * Skips the enabled check but still hides all existing notifications first.
     */
    private void showNotificationAllways(NotificationData notificationData) {

        // hide all notifications to leave space for the last one
        hideAllNotifications();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Ignoring if notifications are available and showing notification with id " + notificationData.getId());
        }
        if (displayManager != null) {
            displayManager.showNotification(notificationData);
        }
    }

    public void showNotificationNewMemberInYourFamily(String username) {
        // The username fills the ${USER} placeholder of the single-member text; the plural variant
        // below needs no name.
        String message = computeNewMemberInFamilyNotificationMessage(username);

        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                null)

                .setPersistent(false)
                .setMakeSound(true)
                .setExtra("EXTRA_WIDGET_ID",
                        MainScreenController.WidgetId.FAMILY_WIDGET);

        showNotification(notificationData);
    }

    public void showNotificationNewMembersInYourFamily() {
        String message = localization.getLanguage("family_notification_new_members_in_family");

        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                null)

                .setPersistent(false)
                .setMakeSound(true)
                .setExtra("EXTRA_WIDGET_ID",
                        MainScreenController.WidgetId.FAMILY_WIDGET);

        showNotification(notificationData);
    }

    private String computeNewMemberInFamilyNotificationMessage(String username) {
        String userPlaceholder = "${USER}";

        String message = localization.getLanguage("family_notification_new_member_in_family");
        message = StringUtil.replaceAll(message, userPlaceholder, username);
        return message;
    }

    public void showNotificationSpaceSaverCritical(){

        String message = localization.getLanguage("expand_phone_notification_low_space_critical_description");
        // The space figure is computed when the method is called and formatted as a human-readable
        // size before it fills ${SIZE}.
        SpaceSaverInfo spaceSaverInfo = PlatformFactory.getSpaceSaver().computeSpaceSaverInfo();
        String sizeToShow = StringUtil.getFileSizeAsHuman(spaceSaverInfo.getSpace());
        // String.replace swaps every literal occurrence of ${SIZE}, with no regex handling.
        message = message.replace("${SIZE}", sizeToShow);

        Vector<Controller.ScreenID> screensId = new Vector<Controller.ScreenID>();
        screensId.add(Controller.ScreenID.HOME_SCREEN_ID);
        screensId.add(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);

        // The critical and normal space-saver notifications share NOTIFICATION_ID_SPACESAVER (14)
        // and the same home then expand-phone screen list; they differ only in the localized text.
        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_SPACESAVER,
                NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                screensId)

                .setPersistent(false);

        showNotification(notificationData);
    }

    public void showNotificationSpaceSaverNormal(){
        String message = localization.getLanguage("expand_phone_notification_low_space_normal_description");
        SpaceSaverInfo spaceSaverInfo = PlatformFactory.getSpaceSaver().computeSpaceSaverInfo();
        String sizeToShow = StringUtil.getFileSizeAsHuman(spaceSaverInfo.getSpace());
        message = message.replace("${SIZE}", sizeToShow);

        Vector<Controller.ScreenID> screensId = new Vector<Controller.ScreenID>();
        screensId.add(Controller.ScreenID.HOME_SCREEN_ID);
        screensId.add(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);

        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_SPACESAVER,
                NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                screensId)

                .setPersistent(false);

        showNotification(notificationData);
    }

    /**
     * Show a notification for a highlight label
     * @param label
     */
    public void showNotificationNewHighlgiht(final Label label) {

        String message = localization.getLanguage("highlight_notification_text");

        // The label name fills ${LABEL_NAME}; the id goes out through two extras, the highlight
        // widget id and HIGHLIGHT_ID_FROM_NOTIFICATION.
        message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());

        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                null)

                .setPersistent(false)
                .setExtra("EXTRA_WIDGET_ID",
                        MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
                .setExtra(HIGHLIGHT_ID_FROM_NOTIFICATION , label.getId());

        showNotification(notificationData);
    }

    /**
     * Show a notification for a new items for a label highlight or shared
     * @param label
     */
    public void showNotificationNewItemsIntoLabel(final Label label, boolean setVibration) {

        // The label type picks the text variant through the tag lookup, so shared and highlight
        // labels can word the message differently.
        String message = localization.getLanguageWithTag("label_notification_new_items_text", label.getLabelType());

        message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());

        // The id is 150 followed by the label id, so each label has its own slot and a later
        // notification for the same label uses that slot again.
        NotificationData notificationData = NotificationData.Factory.create(

                getNotificationIdForNewLabelItems(label),
                NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                null)

                .setPersistent(false)
                .setMakeSound(setVibration)
                .setExtra("LABEL_ID_FROM_NOTIFICATION", label.getId())
                .setExtra("LABEL_NOTIFICATION_TYPE",
                        "ITEM_NOTIFICATION_TYPE");

        // Passing false keeps other notifications visible; the enabled flag still applies.
        showNotification(false, notificationData);
    }

    /**
     * Show a notification for new users joined a label
     * @param label
     */
    public void showNotificationNewUsersJoinedLabel(final Label label,
                                                    List<String> usersIdJoinedLabel, boolean setVibration) {

        // The message is built before the id here, and that step itself checks whether this
        // label's users notification is already active.
        String message = getMessageForNewLabelUsersNotifications(label, usersIdJoinedLabel);

        NotificationData notificationData = NotificationData.Factory.create(

                getNotificationIdForNewLabelUsers(label),
                NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                null)

                .setPersistent(false)
                .setMakeSound(setVibration)
                .setExtra("LABEL_ID_FROM_NOTIFICATION", label.getId())
                .setExtra("LABEL_NOTIFICATION_TYPE",
                        "USER_NOTIFICATION_TYPE");

        // Like the item notification, this keeps other notifications and uses its own per-label
        // id, built from 160 followed by the label id.
        showNotification(false, notificationData);
    }

    public void showFaceConsentNotification () {

        Vector<Controller.ScreenID> screensId = new Vector<Controller.ScreenID>();
        screensId.add(Controller.ScreenID.HOME_SCREEN_ID);
        screensId.add(Controller.ScreenID.SEARCH_SCREEN_ID);

        // Opens on the home then search screens; the extras name the gallery plugin and carry true
        // for FACE_RECOGNITION_SHOW_DIALOG.
        NotificationData notificationData = NotificationData.Factory.create(

                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("enable_face_consent_notification_message"),
                localization.getLanguage("app_name"),
                localization.getLanguage("enable_face_consent_notification_message"),
                screensId)

                .setPersistent(false)
                .setExtra("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID)
                .setExtra("FACE_RECOGNITION_SHOW_DIALOG", true);

        showNotification(notificationData);
    }

    /*********************/
    /*** Notifications ***/
    /*********************/

    /**
     * Get the notification id for the label users notification,
     * the notification id looks:
     * 160LLLLL
     * Where 160 is the fixed prefix and LLLLL is the label id
     * @param label
     */
    private int getNotificationIdForNewLabelUsers(Label label){
        // The prefix and label id are joined as text and parsed; label id 42 gives "16042" and so
        // 16042. There is no zero padding, and a joined string above Integer.MAX_VALUE
        // (2147483647), such as label id 12345678 giving "16012345678", makes Integer.valueOf
        // throw NumberFormatException.
        return Integer.valueOf("160" + label.getId());
    }

    /**
     * Get the notification id for the label item notification,
     * the notification id looks:
     * 150LLLLL
     * Where 150 is the fixed prefix and LLLLL is the label id
     * @param label
     */
    private int getNotificationIdForNewLabelItems(Label label){
        // Same scheme with prefix 150: label id 42 gives 15042; the same limit applies.
        return Integer.valueOf("150" + label.getId());
    }

    /**
     * Returns the notification message to inform the users when someone joins the label.
     * @param label the label.
     * @return the notification message.
     */
    private String getMessageForNewLabelUsersNotifications(Label label,
                                                           List<String> usersIdJoinedExitedLabel) {

        String message;
        boolean multiUsers = false;
        // Plural text is used when more than one user joined or when this label's users
        // notification is still shown, so a second joiner after an earlier one gets the plural
        // text instead of a single name.
        if (usersIdJoinedExitedLabel.size() > 1 ||
            (displayManager != null
                && displayManager.isNotificationActive(getNotificationIdForNewLabelUsers(label)))) {
            multiUsers = true;
        }

        if(multiUsers){
            message = localization.getLanguageWithTag("label_notification_new_multiusers_text", label.getLabelType());
            message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
        } else {
            message = localization.getLanguageWithTag("label_notification_new_user_text", label.getLabelType());
            message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());

            // Reached only in the single-user case; if the list is empty and no notification is
            // active, get(0) throws IndexOutOfBoundsException, so callers must pass at least one
            // user id.
            String toUserName;
            try {
                LabelUsersRepository labelUsersRepository = LabelUsersRepository.getInstance();
                Member newMemberJoinedToUserName = labelUsersRepository.getUserByUserIdAndLabelId(usersIdJoinedExitedLabel.get(0), label.getId());
                toUserName = newMemberJoinedToUserName.toString();
            } catch (IOException e) {
                // A failed lookup is logged and leaves an empty name, which the next check turns
                // into the generic user text.
                Log.error(TAG_LOG, () -> "Cannot get the first/last name of the label member", e);
                toUserName ="";
            }
            // Covers both a failed lookup and a member whose toString gives null or an empty
            // string.
            if(StringUtil.isNullOrEmpty(toUserName)) {
                toUserName = localization.getLanguage("label_notification_generic_user_text");
            }
            message = StringUtil.replaceAll(message, "${USER_NAME}", toUserName);

        }
        return message;
    }
}
