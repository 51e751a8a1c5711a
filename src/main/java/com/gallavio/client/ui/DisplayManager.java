package com.gallavio.client.ui;

import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.NotificationData;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The DisplayManager knows about the user interface of the application.
 * It is mostly used to
 * - tell the user interface to go show certain screens
 * - get requests from the user
 * - get answers (Screen) to ask questions (ScreenQuestion)
 *
 * The DisplayManager manages the screen widgets stack.
 */
public interface DisplayManager extends OpenItemScreenController.ActionBarListener {

    /**
     * These are the keys under which a screen receives its arguments. ITEM_ID_PARAM is the short
     * literal "id", unlike the others, which equal their own constant names. It therefore shares
     * its key with any other "id" entry in the same map.
     */
    public static final String ITEM_ID_PARAM = "id";
    public static final String SERVICE_NAME_PARAM = "SERVICE_NAME_PARAM";
    public static final String PARENT_VIEW_PARAM = "PARENT_VIEW_PARAM";
    /**
     * This value is a QueryResultProvider object. It fits the Map<String, Object> overloads, not
     * the Hashtable<String, String> one.
     */
    public static final String OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM = "OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM";
    public static final String REFRESHABLE_PLUGIN_ID_PARAM = "REFRESHABLE_PLUGIN_ID_PARAM";

    /**
     * These are the extra keys for passing a label's name, id and origin, plus a notification
     * type. Each value equals its constant name. Sender and receiver must use the same key.
     */
    public static final String EXTRA_LABEL_NAME = "EXTRA_LABEL_NAME";
    public static final String EXTRA_LABEL_ID = "EXTRA_LABEL_ID";
    public static final String EXTRA_LABEL_ORIGIN = "EXTRA_LABEL_ORIGIN";
    public static final String EXTRA_LABEL_NOTIFICATION_TYPE = "EXTRA_LABEL_NOTIFICATION_TYPE";

    /**
     * Callbacks for promptMultiChoiceSelection. indexClicked refers to a position in the items
     * array given to that prompt. isChecked is the new state of that entry.
     */
    public interface MultipleSelectionClickListener {
        public void onSelectionClick(Object source, int indexClicked, boolean isChecked);
        /**
         * These correspond to the positiveText and negativeText buttons of the same prompt.
         */
        public void onPositiveButtonClick(Object source);
        public void onNegativeButtonClick(Object source);
    }

    /**
     * Show a home screen based on the given source plugin id.
     *
     * @param sourcePluginId identifies which tab to display.
     */
    public void showHomeScreen(int sourcePluginId);

    /**
     * Returns if the app is running in background
     */
    boolean isAppInBackground();

    /**
     * Returns if the app is running in foreground
     */
    boolean isInForeground();

    /**
     * Posts the given runnable on the main looper.
     */
    public void postOnMainLooper(Runnable r);

    /**
     * Obtains the UI screen that is currently
     * displayed.
     */
    public Object getCurrentUiScreen();

    /**
     * Show the screen with the specified id.
     * @param id identifies the screen to be displayed.
     */
    public void showScreen(Controller.ScreenID id);

    /**
     * Loads the given URL into the webview
     */
    public void loadBrowser(Screen currentScreen, String url);

    /**
     * Show the screen with the specified id.
     * @param id identifies the screen to be displayed.
     */
    public void showScreen(Controller.ScreenID id, boolean checkPinLock);

    /**
     * Show the screen with the specified id. As parameters it passes a refreshable plugin.
     */
    public void showScreen(final Controller.ScreenID id, RefreshablePlugin refreshablePlugin);

    /**
     * Show the screen with the specified id. As parameters it passes a refreshable plugin
     * and a map of params.
     */
    public void showScreen(final Controller.ScreenID id, RefreshablePlugin refreshablePlugin, Map<String, Object> params);

    /**
     * Show the screen with the specified id, passing a key and a set of values.
     * @param id identifies the screen to be displayed.
     */
    public void showScreen(Controller.ScreenID id, String key, Set<String> values);

    /**
     * Show the screen with the specified id as a child of the screen parent.
     * @param id identifies the screen to be displayed.
     * @param parent the parent screen that owns the shown screen.
     */
     public void showScreenFromParent(Controller.ScreenID id, Screen parent);

    /**
     * Show the screen with the specified id as a child of the screen parent.
     * @param id identifies the screen to be displayed.
     * @param parent the parent screen that owns the shown screen.
     */
     public void showScreenFromParent(Controller.ScreenID id, RefreshablePlugin refreshablePlugin,
             Screen parent);

    /**
     * Show the screen with the specified id. The user is expected to press a button. Later we'll
     * broadcast the response (Activity.RESULT_OK, etc).
     * @param id identifies the screen to be displayed.
     * @param parent the parent screen to report the results to.
     */
    public void showScreenForResult(Controller.ScreenID id, Map<String, Object> params,
            int requestCode, Screen parent);

    /**
     * Show the screen with the specified id and key value params.
     * @param id identifies the screen to be displayed.
     * @param params hashtable holding pairs key:value to be showed on the next screen.
     */
    public void showScreen(Controller.ScreenID id, Hashtable<String, String> params);

    /**
     * Use this overload for non-string arguments such as OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM. A
     * Hashtable<String, String> argument can only bind to the Hashtable overload, because
     * Map<String, Object> does not accept it under generic invariance.
     */
    public void showScreen(Controller.ScreenID id, Map<String, Object> params);

    /**
     * Show the screen with the specified id as a child of the screen parent.
     * @param id identifies the screen to be displayed.
     * @param params hashtable holding pairs key:value to be showed on the next screen.
     * @param parent the parent screen that owns the shown screen.
     */
    public void showScreenFromParent(Controller.ScreenID id, Screen parent, Map<String, Object> params);

    /**
     * Show the screen with the specified id and params.
     * @param id identifies the screen to be displayed.
     * @param bundle activities parameters.
     */
    public void showScreen(Controller.ScreenID id, Bundle bundle);

    /**
     * Show the screen with the specified id and params.
     * @param id identifies the screen to be displayed.
     * @param params hashtable holding pairs key:value to be showed on the next screen.
     * @param requestCode code which identifies the activity which started
     * @param parent screen that started the activity
     */
    public void showScreenForResult(Controller.ScreenID id, Map<String, Object> params,
            int requestCode, Widget parent);

    /**
     * Shows the screen specified by the screenId parameter passing the given
     * data table.
     */
    public void showScreenForRunnable(final Controller.ScreenID screenId, Map<String, Object> bundle,
                                      int requestCode, Screen parent, final Runnable action);
    /**
     * Shows the wanted screen with information about Service, itemID(Fsid for Feed or Tuple id for Media)
     * and open operation(PLAY, OPEN)
     * @param widget the parent screen that owns the shown screen.
     * @param queryResultProvider the data source
     * @param viewSource the view the screen is opened from, or -1 when not set
     */
    public void showOpenItemScreen(RefreshablePlugin refreshablePlugin, QueryResultProvider queryResultProvider, int viewSource, Widget widget);

    /**
     * Show the label details page (aka Montage page).
     *
     * @param label
     *            the label which details should be shown.
     */
    public void showLabel(Label label);

    /**
     * Show the label details page (aka Montage page).
     *
     * @param label
     *            the label which details should be shown.
     * @param action
     *            the action on the label e.g. CREATE_NEW_LABEL
     */
    public void showLabel(Label label, String action);

    /*
     * Dialogs management menthods.
     */

    /**
     * Show a message dialog.
     * @param currentScreen the screen that asked the dialog to be shown.
     * @param message the message to be shown.
     */
    public void showMessage(Screen currentScreen, String message);

    /**
     * Show a message dialog.
     * @param message the message to be shown.
     */
    public void showMessage(String message);

    /**
     * Reports whether a connection is available. displayMessage covers the case where none is
     * available and is shown against currentScreen. Callers can then stop on a single false
     * result.
     */
    public boolean isConnectionAvailableOrDisplayMessage(Screen currentScreen, String displayMessage);

    /**
     * Ask the user an yes/no question.
     * @param msg the question to be asked
     * @param yes the Runnable task to execute on positive response
     * @param no the Runnable task to execute on negative response
     * @return a dialog id.
     */
    public int askYesNoQuestion(Screen currentScreen, String msg, Runnable yes, Runnable no, long timeout);

    /**
     * Ask the user an yes/no question.
     * @param msg the question to be asked
     * @param yes the Runnable task to execute on positive response
     * @param no the Runnable task to execute on negative response
     * @return a dialog id.
     */
    public int askYesNoQuestion(Screen currentScreen, String msg, Runnable yes, Runnable no,
            String title, long timeout);

    /**
     * Ask the user an Ok/Cancel question.
     * @param msg the question to be asked
     * @param yes the Runnable task to execute on positive response
     * @param no the Runnable task to execute on negative response
     * @return a dialog id.
     */
    public int askOkCancelQuestion(Screen currentScreen, String msg, Runnable yes,
            Runnable no, long timeout);

    /**
     * Ask the user to confirm emptying trash.
     * @param yes the Runnable task to execute on positive response
     * @param no the Runnable task to execute on negative response
     * @return a dialog id.
     */
    public int askEmptyTrashQuestion(Screen currentScreen, String msg, Runnable yes,
            Runnable no, long timeout);

    /**
     * Ask the user a two answers question.
     * @param msg the question to be asked
     * @param ans1 the Runnable task to execute on first response;
     *        if null, the dialog is just dismissed
     * @param ans1Text first possible answer
     * @param ans2 the Runnable task to execute on second response;
     *        if null, the dialog is just dismissed
     * @param ans2Text second possible answer
     * @return a dialog id.
     */
    public int askGeneralTwoAnswersQuestion(Screen currentScreen, String msg, Runnable ans1,
            String ans1Text, Runnable ans2, String ans2Text, long timeout);

    /**
     * Ask the user a three answers question.
     * @param msg the question to be asked
     * @param ans1 the Runnable task to execute on first response;
     *        if null, the dialog is just dismissed
     * @param ans1Text first possible answer
     * @param ans2 the Runnable task to execute on second response;
     * @param ans2Text second possible answer
     * @param ans3 the Runnable task to execute on third response;
     *        if null, the dialog is just dismissed
     * @param ans3Text third possible answer
     * @return a dialog id.
     */
    public int askGeneralTwoAnswersQuestion(Screen currentScreen, String msg, Runnable ans1,
            String ans1Text, Runnable ans2, String ans2Text, Runnable ans3,
            String ans3Text, long timeout);

    /**
     * Ask the user a three answers question.
     * @param msg the question to be asked
     * @param ans1 the Runnable task to execute on first response;
     *        if null, the dialog is just dismissed
     * @param ans1Text first possible answer
     * @param ans2 the Runnable task to execute on second response;
     * @param ans2Text second possible answer
     * @param ans3 the Runnable task to execute on third response;
     *        if null, the dialog is just dismissed
     * @param ans3Text third possible answer
     * @param ans4Text section under third anwer
     * @return a dialog id.
     */
    public int askGeneralTwoAnswersQuestion(Screen currentScreen, String msg, Runnable ans1,
            String ans1Text, Runnable ans2, String ans2Text, Runnable ans3,
            String ans3Text, String ans4Text, long timeout);

    /**
     * Ask the user a two answers question with a section text.
     * @param msg the question to be asked
     * @param ans1 the Runnable task to execute on first response;
     *        if null, the dialog is just dismissed
     * @param ans1Text first possible answer
     * @param ans2 the Runnable task to execute on second response;
     * @param ans2Text second possible answer
     * @param section section under the answers
     * @return a dialog id.
     */
    @SuppressWarnings(value = "PMD.ExcessiveParameterList")
    public int askGeneralTwoAnswersQuestion(Screen currentScreen, String msg, Runnable ans1,
            String ans1Text, Runnable ans2, String ans2Text, String section,
            long timeout);

    /**
     * Show a "please wait" message panel with an associated
     * Runnable action to execute on top of cancel option
     */
    public int showProgressDialog(Screen currentScreen,String msg, Runnable action);


    /**
     * Show a "please wait" message panel.
     * @return a dialog id.
     */
    public int showProgressDialog(Screen currentScreen,String msg);

    /**
     * Deprecated. The int result is a dialog id, as with the other dialog methods here.
     */
    @Deprecated
    public int showOkDialog(Screen currentScreen, String message, String okButtonLabel);

    /**
     * okAction runs on the ok press. canceable decides whether the dialog can be dismissed without
     * pressing ok.
     */
    @Deprecated
    public int showOkDialog(Screen currentScreen, String message, String okButtonLabel, Runnable okAction, boolean canceable);


    /**
     * Dismiss a selection dialog.
     */
    public void dismissSelectionDialog(Screen currentScreen, int dialogId);

    /**
     * Shows a single-choice list of options and returns a dialog id that dismissSelectionDialog
     * accepts. preselectionIndex is a position in the options array.
     */
    public int promptSelection(Screen currentScreen, String title, DialogOption[] options, int preselectionIndex);

    /**
     * Same as above, with a defaultOption passed apart from the options array.
     */
    public int promptSelection(Screen currentScreen, String title, DialogOption defaultOption, DialogOption[] options,
            int preselectionIndex);

    /**
     * Prompts a multiple choice selection dialog.
     * @return a dialog id.
     */
    public int promptMultiChoiceSelection(Screen currentScreen, String title, String positiveText,
            String negativeText, String[] items, boolean[] checkedItems,
            MultipleSelectionClickListener listener);

    /**
     * Dismiss a previously created progress dialog.
     * @param dialogId the handle to a progress dialog, created with showProgressDialog.
     */
    public void dismissProgressDialog(Screen currentScreen, int dialogId);
    /**
     * Starts sharing the provided item(s) with another application installed on the phone.
     * @param itemIds the ids of the items to share
     */
    public void nativeShare(Vector<Long> itemIds, RefreshablePlugin refreshablePlugin, Controller controller, boolean isGetLink, String description);

    /**
     * Same as the overload above, without the description argument.
     */
    public void nativeShare(Vector<Long> itemIds, RefreshablePlugin refreshablePlugin, Controller controller, boolean isGetLink);

    /**
     * Shows a dialog with multiple options, each one bound to a Runnable action.
     */
    public void nativeMultiOptionDialog(Controller controller, String title, String[] prohibited,
            Runnable[] options);

    /**
     * Reports a message to an app that can monitor the app and help
     * catch defects before release.
     * @param msg the message to be reported.
     */
    public void reportToMonitor(String msg);

    /**
     * Reports a message to an app that can monitor the app and help
     * catch defects before release.
     * @param msg the message to be reported.
     */
    public void reportToMonitor(String msg, HashMap<String, String> params);

    /**
     * Interface method used to read the buffered lastMessage member.
     * This method implements a "read & reset" behavior and the underlying
     * subscription is not canceled after this call.
     * @return the previously buffered message or null if no message was found
     */
    public String readAndResetLastMessage();

    /**
     * Before start an import action on an item list, we must initiate an empty import items list in the display manager.
     * This list is used to show related activities in the global tab
     */
    public void clearInitialImportItemsList(Controller controller);

    /**
     * These overloads take no screen and, in the first case, no message. The implementation
     * chooses what to show when no connection is available.
     */
    public boolean isConnectionAvailableOrDisplayMessage();

    public boolean isConnectionAvailableOrDisplayMessage(String displayMessage);

    /**
     * Hide a screen and call its onHide event
     * @param screen
     */
    public void hideScreen(final Screen screen);

    /**
     * Check the notification state
     * @return true if the notification is active
     */
    public boolean isNotificationActive(int notificationType);

    /**
     * Show a notification. Optionally, a notification can substitute another notification,
     * thus only one of the two notification is visible.
     * When an additional notification is dismissed, if that notification substituted
     * another one, the substituted notification gets reactivated.
     * @param notificationData can be null if there is nothing to report.
     */
    public void showNotification(NotificationData notificationData);

    /**
     * Hides a notification
     * @param type the notification type (should be a value from NotificationListener.NOTIFICATION_TYPE_FOO)
     */
    public void hideNotification(int type);

    /**
     * Hide all notification and set the notification state as 'inactive'
     * so all calls to showNotification() will not show any notification
     */
    public void hideAllNotifications();

    /**
     * Reset notifications state as 'active' and show available notifications
     * in the system.
     */
    public void enableNotifications();

    /**
     * Set notification state as 'inactive' and hide all current active notifications
     */
    public void disableNotifications();

    /**
     * Shows the given crouton to the user, overlapping any content shown in
     * the bottom part of the screen. The new crouton will be shown for some time
     * and automatically hidden.
     * @param content
     */
    public void showCrouton(CroutonContent content);

    /**
     * Hides all pending croutons that are being shown to the user. All shown
     * croutons will be hidden. The last content shown (if not hidden) by calling
     * this method will be shown when calling showLastContent()
     */
    public void hideAllCroutons(CroutonContent.CroutonCategory category);

    /**
     * Hides all pending croutons that are being shown and all pending to show,
     * but does not allow to show the last crouton again (as opposite to hideAllCroutons())
     */
    public void hideAllCroutons();

    /**
     * Allow dismiss the given crouton
     */
    void hideCrouton(CroutonContent crouton);

    /**
     * Shows the last crouton hidden with hideAllCroutons(). Does not work
     * if the crouton has been hidden with hideAllCroutons()
     */
    public void showLastCrouton();

    /**
     * Allow to dismiss the last crouton
     */
    public void hideLastCrouton();


    /***
     * Allow to display a snackbar that contain an informative message
     */
    void showSnackBar(Screen currentScreen, String msg);

    /***
     * Allow to display a snackbar that contain an informative message as well
     * as an action that can be performed from it
     */
    void showSnackBar(Screen currentScreen, String msg, String action, Runnable undoLastAction, Runnable finalAction);
}
