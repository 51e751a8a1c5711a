/*
 * Turns the app's platform-neutral requests for screens, dialogs, toasts, notifications, croutons,
 * snackbars and native sharing into Android calls. Screen IDs are mapped to activity classes by
 * getScreenClass and launched with intents built from bundles, either from the application context
 * or from a parent activity or fragment that waits for a result. Dialogs take ids from a
 * class-wide counter and are kept in holdingDialogs, so later progress updates and dismissals can
 * find them by id; FragmentActivity hosts get DialogFragments tagged "dialog", while other
 * activities get legacy Activity.showDialog dialogs. Callers push activities onto a screen stack
 * and a visible-activity stack, which decide the current UI screen, whether the app counts as in
 * background, and which activity shows croutons. Sharing runs a preparation task on the
 * controller's network executor and, when it succeeds, either copies a link to the clipboard or
 * builds a send intent with FileProvider URIs.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidNativeSharePreparationTask;
import com.gallavio.android.controller.AndroidQueryResultProvider;
import com.gallavio.android.controller.FamilyDocsQueryResultProvider;
import com.gallavio.android.services.AutoSyncService;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.androidsync.WebviewGenericError;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.controller.NotificationData;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.client.controller.TaskListener;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.RunnableOnActivityResult;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Android implementation of the display manager interface.
 */
public class AndroidDisplayManager implements DisplayManager {

    /**
     * Log tag taken from the simple class name, so it follows the class if it is renamed.
     */
    private static final String TAG_LOG = AndroidDisplayManager.class.getSimpleName();

    /**
     * Delay for the TimerTask scheduled when an activity leaves the visible stack. If no activity
     * becomes visible within this window, clearCroutonsOnForeground is set and queued croutons are
     * pruned on the next return.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 1000;

    /**
     * Always the application context, never an Activity, so it can be held for the manager's whole
     * life. Intents started from it need FLAG_ACTIVITY_NEW_TASK, which getIntentForScreen and
     * showLabel add.
     */
    private final Context appContext;

    /**
     * Maps dialog ids to the object that shows them: either a DialogFragment (fragment hosts) or a
     * plain Dialog or ProgressDialog (legacy hosts). Entries are added when a tracked dialog is
     * shown and removed by the dismiss paths and by the dismiss listener set in createDialog.
     * Hashtable is synchronized, so background threads that update progress can read it while the
     * UI thread writes it.
     */
    private Hashtable<Integer, Object> holdingDialogs = new Hashtable<Integer, Object>();

    // Returned (and reset) by readAndResetLastMessage
    private String lastMessage = null;

    /**
     * Class-wide counter behind getNextDialogId. It is static, so ids stay unique even if more
     * than one manager instance exists. Access goes through a lock on the class object.
     */
    private static int incrementalId = 0;

    /**
     * Activities added by addActivityOnStack in call order. The last entry is what
     * getCurrentUiScreen returns, and the share flow uses it as the screen for its connection
     * message and item download.
     */
    private List<Activity> screenStack = new ArrayList<Activity>();

    // Holds all croutons that have been requested by the gui
    private List<CroutonContent> croutonContents = new ArrayList<CroutonContent>();

    /**
     * Croutons that addVisibleActivityOnStack removes from croutonContents once
     * clearCroutonsOnForeground has been set. It is cleared each time an activity leaves the
     * visible stack.
     */
    private List<CroutonContent> croutonContentsToRemove = new ArrayList<CroutonContent>();

    // Holds all croutons that have been shown by the gui
    private Map<Long, Crouton> visibleCroutons = new HashMap<Long, Crouton>();

    /**
     * Activities that are currently visible, in the order they became visible. An empty list means
     * the app is treated as in background, and the last entry is the activity that shows croutons
     * and native dialogs.
     */
    private List<Activity> visibleActivityStack = new ArrayList<Activity>();

    /**
     * The crouton built most recently by showLastCrouton. When it is non-null, the next
     * showLastCrouton first cancels every crouton, so only one is on screen at a time.
     */
    private Crouton lastVisibleCrouton;
    /**
     * Set by onActionBarVisibilityChanged. On a non-track open-item screen it decides whether the
     * crouton shows with its action-bar spacer or is not shown at all.
     */
    private boolean showActionBarHolder;
    /**
     * Written by the timer thread after MAX_ACTIVITY_TRANSITION_TIME_MS with no visible activity.
     * Read and reset by addVisibleActivityOnStack.
     */
    private boolean clearCroutonsOnForeground;

    /**
     * Created in removeVisibleActivityFromStack and cancelled in addVisibleActivityOnStack. A
     * quick switch between two activities therefore cancels the pending task before it can fire.
     */
    private Timer activityTransitionTimer;
    private TimerTask activityTransitionTimerTask;

    /**
     * Stores only the application context, so the manager never holds on to the Activity or
     * Service that created it.
     */
    public AndroidDisplayManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * A null screen is ignored. Otherwise the screen's UI object must be an Activity, and
     * finishing it closes the screen.
     */
    public void hideScreen(Screen screen) {
        if (screen != null) {
            Activity activity = (Activity)screen.getUiScreen();
            hideActivity(activity);
        }
    }

    private void hideActivity(Activity activity) {
        if(activity!=null) activity.finish();
    }

    //--------------- Activities --------------------------------

    public void showScreen(Controller.ScreenID screenId) {
        // OPEN_ITEM_SCREEN_ID maps to null in getScreenClass, and showScreen(Class, ...) does
        // nothing for a null class, so this overload cannot open the item screen.
        showScreen(getScreenClass(screenId), (Bundle)null);
    }

    /**
     * Every value goes in as a String extra, so the target screen must read them with getString.
     * The extras table must not be null because its entry set is iterated.
     */
    public void showScreen(Controller.ScreenID screenId, Hashtable<String, String> extras) {
        Bundle bundle = new Bundle();
        // Put extras into bundle
        Iterator<Map.Entry<String, String>> iterator = extras.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            bundle.putString(entry.getKey(), entry.getValue());
        }
        showScreen(screenId, bundle);
    }

    /**
     * Applies an intent action and categories on top of the mapped class, for screens that branch
     * on the intent's action or categories.
     */
    public void showScreen(Controller.ScreenID screenId, String mAction, Set<String> mCategories) {
        showScreen(getScreenClass(screenId), mAction, mCategories, (Bundle)null);
    }

    /**
     * Any other screen ID, or a null plugin, falls through to a normal launch that only adds the
     * plugin id when a plugin is given.
     */
    public void showScreen(Controller.ScreenID screenId, RefreshablePlugin refreshablePlugin) {
        // The item screen of a plugin shows its player's current playback.
        if (screenId == Controller.ScreenID.OPEN_ITEM_SCREEN_ID && refreshablePlugin != null) {
            // -1 means no parent view, and passing null for the provider and widget makes
            // showOpenItemScreen launch from the application context.
            showOpenItemScreen(refreshablePlugin, null, -1, null);
            return;
        }
        // The plugin id travels as an int extra so the target screen can look the plugin up again.
        // Objects are not passed through the intent.
        Bundle extras = new Bundle();
        if (refreshablePlugin != null) {
            extras.putInt("REFRESHABLE_PLUGIN_ID_PARAM", refreshablePlugin.getId());
        }
        Class<? extends Screen> screenClass = getScreenClass(screenId);
        showScreen(screenClass, extras);
    }

    /**
     * Plain map values are converted by createBundleFromMap. The plugin id is added afterwards, so
     * it replaces any REFRESHABLE_PLUGIN_ID_PARAM entry already in the map.
     */
    public void showScreen(Controller.ScreenID screenId, RefreshablePlugin refreshablePlugin,
        Map<String, Object> extras) {

        Bundle bundle = createBundleFromMap(extras);

        if(refreshablePlugin != null) {
            bundle.putInt("REFRESHABLE_PLUGIN_ID_PARAM", refreshablePlugin.getId());
        }

        Class<? extends Screen> screenClass = getScreenClass(screenId);
        showScreen(screenClass, bundle);
    }

    /**
     * Launches from the parent activity instead of the application context, so the new screen
     * joins the parent's task and the parent receives the result.
     */
    public void showScreenFromParent(Controller.ScreenID screenId, Screen parentScreen, Map<String, Object> parameters) {
        Bundle bundle = createBundleFromMap(parameters);

        Class<? extends Screen> screenClass = getScreenClass(screenId);

        // Nothing is started when the parent is not an Activity or the ID has no class, for
        // example OPEN_ITEM_SCREEN_ID.
        if ((parentScreen instanceof Activity) && (screenClass != null)) {
            Activity activity = (Activity) parentScreen;
            Intent openHomeIntent = new Intent(activity, screenClass);
            if (bundle != null) {
                openHomeIntent.putExtras(bundle);
            }
            // The screen ID's ordinal is the request code. For example, returning from
            // SETTINGS_SCREEN_ID reaches the parent's onActivityResult with
            // SETTINGS_SCREEN_ID.ordinal(), which lets the parent tell which screen closed.
            activity.startActivityForResult(openHomeIntent, screenId.ordinal());
        }
    }

    /**
     * Show the given screen expecting a result. The result will be received by
     * calling the onActivityResult method on the given fragment.
     *
     * @param screenId
     * @param parameters
     * @param requestCode
     * @param fromWidget
     */
    public void showScreenForResult(Controller.ScreenID screenId, Map<String, Object> parameters, int requestCode, Widget fromWidget) {
        // createBundleFromMap never returns null, so the bundle null checks in the for-result
        // launchers always pass.
        Bundle bundle = createBundleFromMap(parameters);
        Class<? extends Screen> screenClass = getScreenClass(screenId);
        // Launching through the Fragment sends the result to that fragment's onActivityResult
        // instead of its activity's. A widget that is not a Fragment opens nothing.
        if(fromWidget instanceof Fragment) {
            Fragment fragment = (Fragment)fromWidget;
            Intent openHomeIntent = new Intent(fragment.getContext(), screenClass);
            if (bundle != null) {
                openHomeIntent.putExtras(bundle);
            }
            fragment.startActivityForResult(openHomeIntent, requestCode);
        }
    }

    /**
     * Same as the fragment variant but for an Activity screen. The caller chooses the request
     * code, and screens that are not activities are ignored.
     */
    public void showScreenForResult(Controller.ScreenID screenId, Map<String, Object> parameters, int requestCode, Screen screen) {
        Bundle bundle = createBundleFromMap(parameters);
        Class<? extends Screen> screenClass = getScreenClass(screenId);
        // The result comes back to this activity's onActivityResult with the given requestCode.
        if(screen instanceof Activity) {
            Activity a = (Activity)screen;
            Intent openHomeIntent = new Intent(a, screenClass);
            if (bundle != null) {
                openHomeIntent.putExtras(bundle);
            }
            a.startActivityForResult(openHomeIntent, requestCode);
        }
    }

    /**
     * Show the given screen (as in showScreenForResult) and then associates the Runnable
     * to call when the screen is dismissed.
     *
     * @param screenId
     * @param parameters
     * @param requestCode
     * @param screen
     * @param r
     */
    public void showScreenForRunnable(Controller.ScreenID screenId, Map<String, Object> parameters, int requestCode, Screen screen, Runnable r) {
        // The Runnable is registered under requestCode before the activity starts, so the screen's
        // result handling can match the result to the Runnable. The screen still launches when the
        // Runnable cannot be registered; only the error is logged.
        Bundle bundle = createBundleFromMap(parameters);
        Class<? extends Screen> screenClass = getScreenClass(screenId);
        if (screen instanceof Activity) {
            Activity a = (Activity) screen;
            // A null Runnable registers nothing, and the screen still opens.
            if (screen instanceof RunnableOnActivityResult) {
                if (r != null) {
                    ((RunnableOnActivityResult) screen).setRunnableForResult(r, requestCode);
                    Log.debug(TAG_LOG, "Runnable set for requestCode " + requestCode);
                }
            } else {
                Log.error(TAG_LOG, "showScreenForRunnable: cannot set the Runnable " +
                        "because the screen does not implement the RunnableOnActivityResult " +
                        "interface");
            }
            // Launch from the host activity so its onActivityResult, and so the registered
            // Runnable, receives the result for requestCode.
            Intent openHomeIntent = new Intent(a, screenClass);
            if (bundle != null) {
                openHomeIntent.putExtras(bundle);
            }
            a.startActivityForResult(openHomeIntent, requestCode);
        }
    }

    public void showScreenFromParent(Controller.ScreenID screenId, Screen screen) {
        showScreenFromParent(screenId, screen, null);
    }

    public void showScreen(Controller.ScreenID screenId, Map<String, Object> extras) {
        Bundle bundle = createBundleFromMap(extras);
        Class<? extends Screen> screenClass = getScreenClass(screenId);
        showScreen(screenClass, bundle);
    }

    /**
     * Converts a loosely typed map into a Bundle. Null values and values of any type that is not
     * Serializable are dropped without notice. A null map gives an empty bundle, never null.
     */
    private Bundle createBundleFromMap(Map<String, Object> extras) {
        Bundle bundle = new Bundle();
        // put parameters into bundle
        if (extras != null) {
            Iterator<String> iterator = extras.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = extras.get(key);
                // String, Integer, Long and Boolean are all Serializable, so they must be tested
                // before the Serializable branch to keep typed getters working. For example,
                // {"count": 3, "tags": an ArrayList} becomes putInt("count", 3) and
                // putSerializable("tags", list).
                if (value instanceof String) {
                    bundle.putString(key, (String)value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer)value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long)value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean)value);
                } else if (value instanceof Serializable) {
                    bundle.putSerializable(key, (Serializable)value);
                }
            }
        }
        return bundle;
    }

    /**
     * The home screen receives the source plugin id under the same key as the other plugin-aware
     * screens, so it can open on that source.
     */
    public void showHomeScreen(int sourcePluginId) {
        Bundle extras = new Bundle();
        extras.putInt("REFRESHABLE_PLUGIN_ID_PARAM", sourcePluginId);
        Class<? extends Screen> screenClass = getScreenClass(Controller.ScreenID.HOME_SCREEN_ID);
        showScreen(screenClass, extras);
    }

    /**
     * Chooses the item viewer for a plugin: the collection screen by default, the track screen for
     * music, and the item screen for files or for family docs. It launches from the given fragment
     * for a result when one is passed, otherwise from the application context. refreshablePlugin
     * is dereferenced for its id, so callers must pass one.
     */
    public void showOpenItemScreen(RefreshablePlugin refreshablePlugin, QueryResultProvider queryResultProvider, int parentView, Widget fromFragment) {
        Bundle extras = new Bundle();
        Class<? extends Screen> screenClass = AndroidOpenCollectionScreen.class;

        if (refreshablePlugin != null) {
            extras.putInt("REFRESHABLE_PLUGIN_ID_PARAM", refreshablePlugin.getId());
        }

        // The checks run in order, and each match replaces the earlier choice. For example,
        // FAMILY_ID with a FamilyDocsQueryResultProvider ends on AndroidOpenItemScreen, while
        // FAMILY_ID with any other provider keeps AndroidOpenCollectionScreen.
        if (refreshablePlugin.getId() == RefreshablePluginManager.MUSIC_ID) {
            screenClass = AndroidOpenTrackScreen.class;
        }

        if (refreshablePlugin.getId() == RefreshablePluginManager.FILES_ID) {
            screenClass = AndroidOpenItemScreen.class;
        }

        if (refreshablePlugin.getId() == RefreshablePluginManager.FAMILY_ID && queryResultProvider instanceof FamilyDocsQueryResultProvider) {
            screenClass = AndroidOpenItemScreen.class;
        }
        // The provider itself is sent in the intent and the opened screen runs its own query. The
        // query here only checks that there is something to show.
        if (queryResultProvider != null) {
            if (fromFragment != null) {
                QueryResult queryResult = null;
                // The emptiness check runs only when a fragment is given, because its context is
                // needed to open the query result.
                try {
                    //ask if the queryResult is not empty
                    queryResult = queryResultProvider.provideQueryResult(((Fragment)fromFragment).getContext());
                    // An empty result throws IndexOutOfBoundsException before any screen opens, so
                    // callers see the same exception as reading an empty cursor.
                    if (queryResult.getCount() == 0) {
                        //if queryResult is empty throw a IndexOutOfBoundsException, the same exception thrown when reading from an empty cursor
                        throw new IndexOutOfBoundsException("Cursor is empty");
                    }
                } finally {
                    // The query result is closed on both the normal and the throwing path, so the
                    // cursor is released even when the empty check throws.
                    if (queryResult != null) queryResult.close();
                }
            }
            // The queryResultProvider is expected to be parcelable
            extras.putParcelable("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM", (AndroidQueryResultProvider)queryResultProvider);
        }

        // -1 is the "no parent view" value, so the extra is omitted and the screen uses its
        // default.
        if (parentView != -1) {
            extras.putInt("PARENT_VIEW_PARAM",parentView);
        }

        // With a fragment, the result reaches that fragment under OPEN_ITEM_SCREEN_ID's ordinal.
        // Without one, the launch goes through the application context and no result is delivered.
        if(fromFragment != null) {
            if (screenClass != null) {
                Intent openHomeIntent = new Intent(((Fragment)fromFragment).getActivity(), screenClass);
                openHomeIntent.putExtras(extras);
                ((Fragment)fromFragment).startActivityForResult(openHomeIntent, Controller.ScreenID.OPEN_ITEM_SCREEN_ID.ordinal());
            }
        } else {
            showScreen(screenClass, extras);
        }
    }

    /**
     * Wraps the owner plugin's id into parameters. A null owner opens the screen with no plugin id
     * extra.
     */
    public void showScreenFromParent(Controller.ScreenID screenId, RefreshablePlugin screenOwner, Screen parentScreen) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (screenOwner != null) {
            parameters.put("REFRESHABLE_PLUGIN_ID_PARAM", screenOwner.getId());
        }

        showScreenFromParent(screenId, parentScreen, parameters);
    }

    /**
     * Show screen by class, passing the given extras to the screen
     */
    public void showScreen(Class<? extends Screen> screenClass, Bundle extras) {
        // Null action and categories, so only the class and the extras shape the intent.
        showScreen(screenClass, null, null, extras);
    }

    /**
     * Show screen by class, with the given action, categories and extras
     */
    public void showScreen(Class<? extends Screen> screenClass, String mAction, Set<String> mCategories, Bundle extras) {
        // A null class, such as for OPEN_ITEM_SCREEN_ID or an unknown ID, makes this a silent
        // no-op apart from getScreenClass's log.
        if (screenClass != null) {
            Intent openAccountSettingsIntent = getIntentForScreen(screenClass, mAction, mCategories, extras);
            appContext.startActivity(openAccountSettingsIntent);
        }
    }

    /**
     * Builds the explicit intent for a screen class. It is protected so a subclass can change how
     * screen intents are built while showScreen keeps the launch.
     */
    @NonNull
    protected Intent getIntentForScreen(Class<? extends Screen> screenClass, String action, Set<String> categories, Bundle extras) {
        // The application context serves as the package context for the explicit component, so no
        // Activity is needed to build the intent.
        Intent openActivityIntent = new Intent(appContext, screenClass);
        if (action != null) {
            openActivityIntent.setAction(action);
        }
        if(categories != null) {
            for (String category : categories) {
                openActivityIntent.addCategory(category);
            }
        }
        if(extras != null) {
            openActivityIntent.putExtras(extras);
        }
        // appContext comes from getApplicationContext, which is not an Activity in normal use, so
        // this adds FLAG_ACTIVITY_NEW_TASK. Android requires that flag when startActivity is
        // called from a context that is not an Activity.
        if (!(appContext instanceof Activity)){
            openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return openActivityIntent;
    }

    /**
     * Maps every screen ID the Android client supports to its activity class. It returns null for
     * OPEN_ITEM_SCREEN_ID, which needs the plugin-aware showOpenItemScreen, and for any ID without
     * a case. Every caller that launches must therefore handle null.
     */
    public Class<? extends Screen> getScreenClass(Controller.ScreenID screenId) {
        Class screenClass = null;
        // The switch is on an enum, so an ID added later without a case lands in default and
        // yields null.
        switch (screenId) {
        case SETTINGS_SCREEN_ID:
            screenClass = AndroidSettingsScreen.class;
            break;
        // The splash ID opens AndroidHomeScreen, while HOME_SCREEN_ID opens AndroidMainScreen; the
        // two IDs lead to different activities.
        case SPLASH_SCREEN_ID:
            screenClass = AndroidHomeScreen.class;
            break;
        case INTRO_SCREEN_ID:
            screenClass = AndroidIntroScreen.class;
            break;
        case LOGIN_SCREEN_ID:
            screenClass = AndroidLoginScreen.class;
            break;
        case SIGNUP_SCREEN_ID:
            screenClass = AndroidSignupScreen.class;
            break;
        case EMAIL_REQUEST_SCREEN_ID:
            screenClass = AndroidEmailRequestScreen.class;
            break;
        case TERMS_OF_SERVICE_SCREEN_ID:
            screenClass = AndroidTermsOfServiceScreen.class;
            break;
        case ABOUT_SCREEN_ID:
            screenClass = AndroidAboutScreen.class;
            break;
        case SEND_ITEM_SCREEN_ID:
            screenClass = AndroidSendItemScreen.class;
            break;
        case SELECTIVE_UPLOAD_SCREEN_ID:
            screenClass = AndroidSelectiveUploadScreen.class;
            break;
        case SERVICE_AUTHENTICATOR_SCREEN_ID:
            screenClass = AndroidServiceAuthenticatorScreen.class;
            break;
        case HOME_SCREEN_ID:
            screenClass = AndroidMainScreen.class;
            break;
        case WELCOME_SCREEN_ID:
            screenClass = AndroidWelcomeScreen.class;
            break;
        case ACCOUNT_SETTINGS_SCREEN_ID:
            screenClass = AndroidAccountSettingsScreen.class;
            break;
        case CHOOSE_SUBSCRIPTION_SCREEN_ID:
            screenClass = AndroidChooseSubscriptionScreen.class;
            break;
        case SETUP_SCREEN_ID:
            screenClass = AndroidSetupScreen.class;
            break;
        case RECEIVE_SHARE_SCREEN_ID:
            screenClass = AndroidReceiveShare.class;
            break;
        case OAUTH2_WEBVIEW_SCREEN_ID:
            screenClass = AndroidOAuth2WebViewScreen.class;
            break;
        // No class is returned here. Item screens differ by source, so they must be opened through
        // showOpenItemScreen with the plugin.
        case OPEN_ITEM_SCREEN_ID:
            Log.error(TAG_LOG, "Screen ID " + screenId + " must be combined with source plugin for"
                    + " the display manager to know which source-specific screen has to be displayed");
            break;
        case LABEL_PICKER_SCREEN_ID:
            screenClass = AndroidLabelPickerScreen.class;
            break;
        case SAVE_TO_SCREEN_ID:
            screenClass = AndroidSaveToScreen.class;
            break;
        case TRACK_PLAYBACK_QUESTION_SCREEN_ID:
            screenClass = TrackPlaybackQuestion.class;
            break;
        case WEB_VIEW_SCREEN_ID:
            screenClass = AndroidWebViewScreen.class;
            break;
        case SERVICE_SETTINGS_SCREEN_ID:
            screenClass = AndroidServiceSettingsScreen.class;
            break;
        case SERVICE_VIEW_CONNECTION_SCREEN_ID:
            screenClass = AndroidServiceViewConnectionScreen.class;
            break;
        case SECURE_STUFF_SCREEN_ID:
            screenClass = AndroidSecureStuffScreen.class;
            break;
        case DEBUG_TOOL_ID:
            screenClass = AndroidDebugToolScreen.class;
            break;
        case WEBVIEW_ERROR_SCREEN_ID:
            screenClass = WebviewGenericError.class;
            break;
        case MY_CONNECTIONS_SCREEN_ID:
        	screenClass = AndroidMyConnectionsScreen.class;
        	break;
        case SHOW_FAMILY_MEMBERS_SCREEN_ID:
            screenClass = AndroidShowMembersScreen.class;
            break;
        case INVITE_FAMILY_MEMBERS_SCREEN_ID:
            screenClass = AndroidFamilyInviteScreen.class;
            break;
        case INTRODUCE_YOURSELF_SCREEN_ID:
            screenClass = IntroduceYourselfEditProfileActivity.class;
        	break;
        case BASIC_EDIT_PROFILE_SCREEN_ID:
            screenClass = SimpleEditProfileActivity.class;
        	break;
        case EXPAND_PHONE_SCREEN_ID:
            screenClass = ExpandPhoneActivity.class;
            break;
        case THIS_DEVICE_SELECTION_SCREEN_ID:
            screenClass = AndroidThisDeviceSelectionActivity.class;
            break;
        case WATCHFOLDER_SELECTION_SCREEN_ID:
            screenClass = AndroidWatchfolderSelectionScreen.class;
            break;
        case CONTACTS_SCREEN_ID:
            screenClass = AndroidContactsScreen.class;
            break;
        case CALENDARS_SCREEN_ID:
            screenClass = AndroidCalendarsScreen.class;
            break;
        case CONFIGURATION_SCREEN_ID:
            screenClass = AndroidConfigurationScreen.class;
            break;
        case SEARCH_SCREEN_ID:
            screenClass = AndroidSearchScreen.class;
            break;
        case SOURCE_FILTERED_VIEW_SCREEN_ID:
            screenClass = AndroidSourceFilteredView.class;
            break;
        case LABELS_SCREEN:
            screenClass = AndroidLabelsScreen.class;
            break;
        case COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID:
            screenClass = AndroidCollectionMediaItemPreview.class;
            break;
        case COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID:
            screenClass = AndroidCollectionFileItemPreview.class;
            break;
        case ALBUM_COLLECTION_SCREEN_ID:
            screenClass = AndroidAlbumCollectionScreen.class;
            break;
        case SET_COLLECTION_SCREEN_ID:
            screenClass = AndroidSetCollectionScreen.class;
            break;
        case MONTAGE_SCREEN_ID:
            screenClass = AndroidMontageScreen.class;
            break;
        case SHARED_SCREEN_ID:
            screenClass = SharedScreen.class;
            break;
        case LABEL_MEMBERS_SCREEN_ID:
            screenClass = AndroidLabelMembersScreen.class;
            break;
        case OAUTH2_NATIVE_SCREEN_ID:
            screenClass = Oauth2NativeLoginScreen.class;
            break;
        case PIC_OF_THE_DAY_PREVIEW_SCREEN_ID:
            screenClass = PicOfTheDayItemPreviewerScreen.class;
            break;
        case SMS_BACKUP_SCREEN:
            screenClass = AndroidSmsBackupScreen.class;
            break;
        case PICK_ITEMS_FROM_SOURCE_SCREEN_ID:
            screenClass = AndroidPickItemsFromSource.class;
            break;
        case CALL_LOG_BACKUP_SCREEN:
            screenClass = AndroidCallLogBackupScreen.class;
            break;
        case APP_LIST_BACKUP_SCREEN:
            screenClass = AndroidAppListBackupScreen.class;
            break;
        case APP_LIST_RESTORE_SCREEN:
            screenClass = AndroidAppListRestoreScreen.class;
            break;
        // An unknown ID is logged and returns null, so callers open nothing.
        default:
            Log.error(TAG_LOG, "Cannot show unknown screen: " + screenId);
        }

        return screenClass;
    }

    /**
     * Opens the mapped screen with no extras.
     */
    public void showScreen(Controller.ScreenID screenId, boolean showFullProgressBar) {
        showScreen(getScreenClass(screenId), (Bundle)null);
    }

    public void showScreen(Controller.ScreenID screenId, Bundle extras) {
        showScreen(getScreenClass(screenId), extras);
    }

    // ---------- Shared dialogs code

    /**
     * Shows a yes/no questions dialog. The texts used, "Yes" and "No", are taken
     * from the application resources. The actions to be executed on yes or no
     * are passed as arguments. Using the null reference as value
     * will result in no action being performed.
     *
     * @param screen         The screen to refer to.
     * @param question       The question text.
     * @param yesAction      Action to be done when the user answer "Yes".
     * @param noAction       Action to be done when the user answer "No".
     * @return always -1
     */
    @Deprecated
    public int askYesNoQuestion(Screen screen,
            String question,
            Runnable yesAction,
            Runnable noAction,
            String note,
            long timeToWait) {
        // Button labels come from string resources so they follow the device language. The actual
        // dialog is built by the general two-answer overload.
        String yesString = appContext.getString(R.string.dialog_yes);
        String noString = appContext.getString(R.string.dialog_no);

        return askGeneralTwoAnswersQuestion(screen,
                                            question,
                                            yesAction,
                                            yesString,
                                            noAction,
                                            noString,
                                            note,
                                            timeToWait);
    }

    /**
     * Reuses the general two-answer dialog with the empty-trash confirm and cancel labels and no
     * note.
     */
    @Deprecated
    public int askEmptyTrashQuestion(Screen screen,
            String question,
            Runnable yesAction,
            Runnable noAction,
            long timeToWait) {
        String yesString = appContext.getString(R.string.accountsettings_dialog_empty_trash_Ok);
        String noString = appContext.getString(R.string.accountsettings_dialog_empty_trash_Cancel);

        return askGeneralTwoAnswersQuestion(screen,
                                            question,
                                            yesAction,
                                            yesString,
                                            noAction,
                                            noString,
                                            null,
                                            timeToWait);
    }

    /**
     * Shows a yes/no questions dialog. The texts used, "Yes" and "No", are taken
     * from the application resources. The actions to be executed on yes or no
     * are passed as arguments. Using the null reference as value
     * will result in no action being performed.
     *
     * @param screen         The screen to refer to.
     * @param question       The question text.
     * @param yesAction      Action to be done when the user answer "Yes".
     * @param noAction       Action to be done when the user answer "No".
     * @return always -1
     */
    @Deprecated
    public int askYesNoQuestion(Screen screen,
                                String question,
                                Runnable yesAction,
                                Runnable noAction,
                                long timeToWait) {
        // Passes a null note, so this behaves like the variant with a note when no extra line is
        // wanted.
        return askYesNoQuestion(screen,
                                question,
                                yesAction,
                                noAction,
                                null,
                                timeToWait);
    }

    /**
     * Shows a Ok/Cancel questions dialog. The texts used, "Ok" and "Cancel", are taken
     * from the application resources. The actions to be executed on Ok or Cancel
     * are passed as arguments. Using the null reference as value
     * will result in no action being performed.
     *
     * @param screen         The screen to refer to.
     * @param question       The question text.
     * @param okAction       Action to be done when the user hits Ok button.
     * @param cancelAction   Action to be done when the user hits Cancel button.
     * @return always -1
     */
    @Deprecated
    public int askOkCancelQuestion(Screen screen,
            String question,
            Runnable okAction,
            Runnable cancelAction,
            long timeToWait) {
        // Same as the yes/no variant but with the OK and Cancel resource labels.
        String okString = appContext.getString(R.string.dialog_ok);
        String cancelString = appContext.getString(R.string.dialog_cancel);

        return askGeneralTwoAnswersQuestion(screen,
                                            question,
                                            okAction,
                                            okString,
                                            cancelAction,
                                            cancelString,
                                            null,
                                            timeToWait);
    }

    /**
     * Shows a general two answer questions dialog. The actions to be executed on answers
     * are passed as arguments. Using the null reference instead of a runnable
     * will result in no action being performed.
     *
     * @param screen          The screen to refer to.
     * @param question        The question text.
     * @param firstAction     Action to be done when the user answer the first answer.
     * @param firstActionString   The first answer available to the user.
     * @param secondAction    Action to be done when the user answer the second answer.
     * @param secondActionString  The second answer available to the user.
     * @return always -1
     */
    @Deprecated
    public int askGeneralTwoAnswersQuestion(Screen screen,
                                            String question,
                                            Runnable firstAction,
                                            String firstActionString,
                                            Runnable secondAction,
                                            String secondActionString,
                                            long timeToWait) {
        // Null clickable text and null note, leaving only the question and the two answers.
        return askGeneralTwoAnswersQuestion(screen, question, null, null, firstAction, firstActionString, secondAction, secondActionString, null, timeToWait);
    }

    @Deprecated
    public int askGeneralTwoAnswersQuestion(Screen screen,
            String question,
            Runnable firstAction,
            String firstActionString,
            Runnable secondAction,
            String secondActionString,
            String note,
            long timeToWait) {
        // Adds only the note to the four-answer-argument form. The clickable-text pair stays null.
        return askGeneralTwoAnswersQuestion(screen, question, null, null, firstAction, firstActionString, secondAction, secondActionString, note, timeToWait);
    }


    /**
     * Shows a general two answer questions dialog. The actions to be executed on answers
     * are passed as arguments. Using the null reference instead of a runnable
     * will result in no action being performed.
     *
     * @param screen          The screen to refer to.
     * @param question        The question text.
     * @param firstAction     Action to be done when the user answer the first answer.
     * @param firstActionString   The first answer available to the user.
     * @param secondAction    Action to be done when the user answer the second answer.
     * @param secondActionString  The second answer available to the user.
     * @return always -1
     */
    @Deprecated
    public int askGeneralTwoAnswersQuestion(Screen screen,
            String question,
            Runnable clickableText,
            String clickableQuestion,
            Runnable firstAction,
            String firstActionString,
            Runnable secondAction,
            String secondActionString,
            long timeToWait) {
        // Forwards to the full overload with a null note.
        return askGeneralTwoAnswersQuestion(screen, question, clickableText, clickableQuestion, firstAction, firstActionString, secondAction, secondActionString, null, timeToWait);
    }


    /**
     * Shows a general two answer questions dialog. The actions to be executed on answers
     * are passed as arguments. Using the null reference instead of a runnable
     * will result in no action being performed.
     *
     * @param screen          The screen to refer to.
     * @param question        The question text.
     * @param firstAction     Action to be done when the user answer the first answer.
     * @param firstActionString   The first answer available to the user.
     * @param secondAction    Action to be done when the user answer the second answer.
     * @param secondActionString  The second answer available to the user.
     * @return always -1
     */
    @Deprecated
    public int askGeneralTwoAnswersQuestion(Screen screen,
            String question,
            Runnable textAction,
            String clickableTextString,
            Runnable firstAction,
            String firstActionString,
            Runnable secondAction,
            String secondActionString,
            String note,
            long timeToWait) {

        // The dialog is shown through the platform DialogManager with no title: question as
        // message, first answer as the positive choice and second as the negative. No dialog id is
        // tracked, which is why -1 is returned.
        DialogManager creator = PlatformFactory.getDialogManager();
        creator.showAlertDialog(screen, null, question, firstActionString, firstAction,secondActionString, secondAction);

        return -1;
    }

    /**
     * Builds a yes/no DialogFragment with resource labels and runs the chosen action on a new
     * thread through OnButtonListener. The id is allocated but not stored in holdingDialogs, so it
     * cannot be used to dismiss this dialog.
     */
    @Deprecated
    private int askYesNoQuestionFragment(Screen screen,
                                         String question,
                                         Runnable yesAction,
                                         Runnable noAction,
                                         long timeToWait) {
        int dialogId = -1;

        if (screen == null) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cannot show yes/no dialog, the screen reference is null");
            }
        } else {
            // The screen's UI object must be a FragmentActivity, because showDialogFragment needs
            // its support fragment manager.
            FragmentActivity activity = (FragmentActivity)screen.getUiScreen();
            OnButtonListener yesListener = new OnButtonListener(yesAction);
            OnButtonListener noListener = new OnButtonListener(noAction);
            dialogId = getNextDialogId();
            DialogFragment dialog = AlertDialogFragment.Factory.createYesNoDialog(null,
                                                                                  question,
                                                                                  appContext.getString(R.string.dialog_yes),
                                                                                  yesListener,
                                                                                  appContext.getString(R.string.dialog_no),
                                                                                  noListener);
            showDialogFragment(activity, dialog);
        }
        return dialogId;
    }

    /**
     * Show a dialog with a DialogOption with the given editText inside
     * @param screen
     * @param firstActionString
     * @param secondActionString
     * @param firstAction
     * @param secondAction
     * @param title
     * @param editText
     */
    @Deprecated
    public int showDialogWithEditText(Screen screen, String firstActionString, String secondActionString, final Runnable firstAction, final Runnable secondAction, String title, EditText editText) {
        // DialogOption is subclassed so that a click runs the caller's Runnable. A null Runnable
        // makes the button do nothing beyond what DialogOption itself does.
        DialogOption firstDialogOption = new DialogOption(this, screen, firstActionString, 0, false) {

            @Override
            public void onClick() {
                if(firstAction != null)
                    firstAction.run();
            }
        };
        // The first option is drawn light and the second dark.
        firstDialogOption.setDark(false);
        DialogOption secondDialogOption = new DialogOption(this, screen, secondActionString,0) {

            @Override
            public void onClick() {
                if(secondAction != null)
                    secondAction.run();
            }
        };
        secondDialogOption.setDark(true);
        // The two options become the buttons of an input dialog that shows the caller's EditText.
        // The caller keeps the EditText, so it can read the typed text when an action runs.
        return promptSelectionWithInputFragment(screen, title, new DialogOption[]{firstDialogOption, secondDialogOption}, getNextDialogId(), editText);
    }

    /**
     * Creates a dialog at runtime using the object previously created
     * at 'showXXXDialog' methods.
     *
     * @param id  the dialog id
     */
    public Dialog createDialog(final int id) {

        // Looks a tracked dialog up by id. PromptSelection and ProgressDialogCreator store their
        // dialog in holdingDialogs before calling Activity.showDialog(id), so a lookup by that id
        // finds it. For a DialogFragment entry it returns the fragment's current Dialog, which is
        // null until the fragment has created it.
        Dialog d = null;
        Object dialog = holdingDialogs.get(id);
        if (dialog == null) {
            d = null;
        } else if (dialog instanceof DialogFragment) {
            d = ((DialogFragment)dialog).getDialog();
        } else {
            d = (Dialog)dialog;
        }
        // Returns null for an unknown id or for a fragment whose Dialog does not exist yet.
        if (d != null) {
            // Remove the dialog number from the list of open dialogs
            // once it goes away
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                // Dropping the map entry on dismiss lets the id's slot be released even when the
                // dialog is closed by the user, not by a dismiss call.
                public void onDismiss(DialogInterface di) {
                    holdingDialogs.remove(id);
                }
            });
        } else {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Unknown dialog id: " + id);
            }
            d = null;
        }
        return d;
    }

    /**
     * It creates a ProgressDialog with the given text.
     *
     * @param prompt
     */
    public int showProgressDialog(Screen screen, String prompt) {
        // Defaults to an indeterminate spinner with no cancel action.
        return showProgressDialog(screen, prompt, true);
    }

    public int showProgressDialog(Screen screen, String prompt, boolean indeterminate) {
        return showProgressDialog(screen, prompt, indeterminate, null);
    }

    public int showProgressDialog(Screen screen, String prompt, Runnable onCancel) {
        return showProgressDialog(screen, prompt, true, onCancel);
    }

    /**
     * It creates a ProgressDialog with the given text.
     *
     * @param prompt
     */
    public int showProgressDialog(Screen screen, String prompt, boolean indeterminate, Runnable onCancel) {
        // Returns -1 for a null screen. Otherwise it returns the id to pass to
        // setProgressDialog*Value and dismissProgressDialog.
        int dialogId = -1;
        if (screen == null) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cannot show progress dialog, the screen reference is null");
            }
        } else {
            Activity activity = (Activity)screen.getUiScreen();
            dialogId = showProgressDialog(activity, prompt, indeterminate, onCancel);
        }
        return dialogId;
    }

    /**
     * Picks the dialog style by host type: fragment hosts get a DialogFragment shown at once,
     * other activities get a legacy ProgressDialog created on the UI thread.
     */
    public int showProgressDialog(Activity a, String prompt, boolean indeterminate, Runnable onCancel) {
        int dialogId = -1;
        // A FragmentActivity gets a DialogFragment, which is kept across configuration changes by
        // the fragment manager.
        if (a instanceof FragmentActivity) {
            dialogId = showProgressDialogFragment((FragmentActivity)a, prompt, indeterminate, onCancel);
        } else {
            // The id is returned at once, but the dialog is only created and stored when the
            // posted runnable runs. Until then setProgressDialog*Value finds nothing for this id.
            dialogId = getNextDialogId();
            a.runOnUiThread(new ProgressDialogCreator(a, dialogId, prompt, indeterminate, onCancel));
        }
        return dialogId;
    }


    /**
     * It creates a ProgressDialog with the given text.
     *
     * @param prompt
     */
    private int showProgressDialogFragment(Screen screen, String prompt, boolean indeterminate, Runnable onCancel) {
        // Screen-based wrapper for the fragment variant. A null screen returns -1 and shows
        // nothing.
        int dialogId = -1;
        if (screen == null) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cannot show progress dialog, the screen reference is null");
            }
        } else {
            FragmentActivity activity = (FragmentActivity)screen.getUiScreen();
            dialogId = showProgressDialogFragment(activity, prompt, indeterminate, onCancel);
        }
        return dialogId;
    }

    /**
     * It creates a ProgressDialog with the given text.
     *
     * @param prompt
     */
    private int showProgressDialogFragment(FragmentActivity activity, String prompt, boolean indeterminate, Runnable onCancel) {
        // The dialog is cancelable only when an onCancel action is given. Without one the user
        // cannot dismiss it, so the caller must call dismissProgressDialog.
        int dialogId = getNextDialogId();
        DialogCancelListener cancelListener = null;
        boolean cancelable = true;
        // fragment=true makes the listener dismiss through dismissDialogFragment before running
        // onCancel.
        if (onCancel != null) {
            cancelListener = new DialogCancelListener(dialogId, onCancel, true);
        }
        DialogFragment dialog = AlertDialogFragment.Factory.createProgressDialog(
                                    null,
                                    prompt,
                                    indeterminate,
                                    cancelListener);
        // cancelable is always true here, so the result is simply "cancelable if and only if a
        // cancel listener exists".
        dialog.setCancelable(cancelListener == null ? false : cancelable);
        showDialogFragment(activity, dialog);
        // Stored after showDialogFragment so dismissDialogFragment and the progress setters can
        // reach this fragment by id.
        holdingDialogs.put(dialogId, dialog);
        return dialogId;
    }

    /**
     * Dismiss the associated progress dialog.
     */
    public void dismissProgressDialog(Screen screen, int id) {
        // The screen's UI object must be an Activity, the same one that showed the dialog.
        if (screen == null) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cannot dismiss progress dialog, the screen"
                      + "reference is null");
            }
        } else {
            Activity activity = (Activity)screen.getUiScreen();
            dismissProgressDialog(activity, id);
        }
    }

    /**
     * Dismiss the associated progress dialog.
     */
    public void dismissProgressDialog(Activity a, int id) {
        // The host type must match the one used when showing: fragment hosts go through
        // dismissDialogFragment, legacy hosts through Activity.removeDialog.
        if (a instanceof FragmentActivity) {
            dismissDialogFragment((FragmentActivity)a, id);
        } else {

            // Local Runnable that carries the activity and id onto the UI thread, where
            // removeDialog must run.
            class AndroidProgressDismisser implements Runnable {

                    private Activity activity;
                    private int id;

                    public AndroidProgressDismisser(Activity a, int id) {
                        activity = a;
                        this.id = id;
                    }

                    public void run() {
                        try {
                            activity.removeDialog(id);
                        } catch (Exception e) {
                            Log.error(TAG_LOG, "Failed at dismissing dialog " + id, e);
                        }
                    }

                }

            // removeDialog both dismisses the dialog and drops the activity's cached copy, so the
            // same id would be created afresh if shown again. Failures are logged and swallowed.
            a.runOnUiThread(new AndroidProgressDismisser(a, id));
            // The map entry goes immediately on the calling thread, before the posted removal
            // runs, so progress updates stop reaching this dialog at once.
            holdingDialogs.remove(id);
        }
    }

    /**
     * Set the max value for a progress dialog
     * @param dialogId
     * @param value
     */
    public void setProgressDialogMaxValue(int dialogId, int value) {
        // A missing id is ignored, so calling this before the legacy dialog has been created does
        // nothing.
        Object dialog = holdingDialogs.get(dialogId);

        if (dialog != null) {
            if (dialog instanceof DialogFragment) {
                DialogFragment dialogFragment = (DialogFragment)dialog;
                // A DialogFragment's Dialog exists only after the fragment has been shown, so the
                // max is skipped until then. The Dialog must be a ProgressDialog for the cast to
                // hold.
                if (dialogFragment.getDialog() != null) {
                    ((ProgressDialog)dialogFragment.getDialog()).setMax(value);
                }
            } else if (dialog instanceof ProgressDialog){
                ((ProgressDialog)dialog).setMax(value);
            }
        }
    }

    /**
     * Set the progress value for a progress dialog
     * @param dialogId
     * @param value
     */
    public void setProgressDialogProgressValue(int dialogId, int value) {
        // Sets the current progress of a dialog from showProgressDialog. It has a visible effect
        // only with indeterminate=false, where ProgressDialogCreator uses the horizontal style.
        Object dialog = holdingDialogs.get(dialogId);

        if (dialog != null) {
            if (dialog instanceof DialogFragment) {
                DialogFragment dialogFragment = (DialogFragment)dialog;
                ((ProgressDialog)dialogFragment.getDialog()).setProgress(value);
            } else if (dialog instanceof ProgressDialog){
                ((ProgressDialog)dialog).setProgress(value);
            }
        }
    }

    /**
     * Prompt the user to select between items.
     */
    public int promptMultiChoiceSelection(
            Screen screen,
            String title,
            String okButtonLabel,
            String cancelButtonLabel,
            String[] choices,
            boolean[] checkedChoices,
            DisplayManager.MultipleSelectionClickListener listener) {
        // Adapts the platform-neutral MultipleSelectionClickListener to Android's three dialog
        // listener types. The listener must not be null, since every adapter calls it directly.
        DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                listener.onSelectionClick(dialog, which, isChecked);
            }
        };

        DialogInterface.OnClickListener okButtonClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositiveButtonClick(dialog);
            }
        };

        // With no cancel label, the legacy builder gets no negative button. The fragment body
        // still shows its cancel button, and clicking it only dismisses the dialog.
        DialogInterface.OnClickListener cancelButtonClickListener = null;
        if (cancelButtonLabel != null) {
            cancelButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeButtonClick(dialog);
                }
            };
        }

        return promptMultipleSelection(
                screen,
                title,
                okButtonLabel,
                cancelButtonLabel,
                choices,
                checkedChoices,
                multiChoiceClickListener,
                okButtonClickListener,
                cancelButtonClickListener);
    }

    /**
     * Display a platform dependent message to the user.
     *
     * @param message the string to display
     */
    public void showMessage(final String message) {
        // Kept so readAndResetLastMessage can return the most recent toast text.
        lastMessage = message;
        // Toasts must be created on a thread with a Looper, so the toast is posted to the main
        // looper. This makes showMessage callable from background threads.
        postOnMainLooper(new Runnable() {
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A new Handler on the main looper is created for each call. The runnable runs later on the
     * main thread, even when the caller is already on it.
     */
    public void postOnMainLooper(Runnable runnable) {
        Looper l=Looper.getMainLooper();

        if (l==null) {
            Log.error(TAG_LOG,"null main looper, cannot dispatch runnable");
        } else {
            Handler h=new Handler(l);

            h.post(runnable);
        }
    }

    public void showLabel(Label label) {
        showLabel(label, null);
    }

    /**
     * Shared labels open a collection screen that loads items over the network. Every other label
     * opens a local view class chosen by getViewClass.
     */
    public void showLabel(Label label, String notificationType) {
        try {
            // An origin that cannot be parsed is printed and treated as not shared, so the label
            // still opens in the local view.
            if (Labels.Origin.SHARED == Labels.Origin.from(label.getOrigin())) {
                showSharedLabel(label, notificationType);
                return;
            }
        } catch (Labels.Origin.InvalidOriginException e) {
            e.printStackTrace();
        }

        // Resolves which source owns the label. Its id and tag pick the target screen and go into
        // the intent.
        SourcePlugin labelSourcePlugin = Controller.getInstance().getLabels().getSourcePluginForLabel(Controller.getInstance().getRefreshablePluginManager(), label);
        Class viewClass = getViewClass(label, labelSourcePlugin);

        Intent activityIntent = new Intent(appContext, viewClass);
        activityIntent.putExtra("_sourceId", labelSourcePlugin.getId());
        activityIntent.putExtra("_label", label.getId());
        if (notificationType != null) {
            activityIntent.putExtra("EXTRA_LABEL_NOTIFICATION_TYPE", notificationType);
        }
        // The launch uses the application context, so FLAG_ACTIVITY_NEW_TASK is needed to start an
        // activity from it.
        if (!(appContext instanceof Activity)) {
            Log.info(TAG_LOG, "adding FLAG_ACTIVITY_NEW_TASK to activity intent");
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        appContext.startActivity(activityIntent);

    }

    /**
     * Chooses the local view for a label. Editable labels open the album view in the "gallery"
     * source and the editable label view elsewhere. Read-only labels open the single-highlight
     * view for highlights, the face view for FACE origin, and the filtered source view otherwise.
     * For example, a read-only, non-highlight face label opens AndroidFaceLabelView.
     */
    private Class getViewClass(Label label, SourcePlugin labelSourcePlugin) {
        Class viewClass;
        // Add/remove support is checked first, so an editable highlight still opens an editable
        // view.
        if(label.isAddAndRemoveItemsSupported()) {
            viewClass = labelSourcePlugin.getTag().equals("gallery") ? AndroidAlbumView.class : AndroidEditableLabelView.class;
        } else {
            // The origin is compared as a string with FACE's string form.
            viewClass = label.isHighlight() ? AndroidSingleHighlightView.class : label.getOrigin().toString().equals(Labels.Origin.FACE.toString()) ? AndroidFaceLabelView.class : AndroidSourceFilteredView.class;
        }
        return viewClass;
    }

    /**
     * This method opens the appropriate view for viewing the shared label's items
     * @param label the label object
     */
    protected void showSharedLabel(Label label, String notificationType) {
        // When offline, the localized no-connection toast is shown and nothing opens.
        if (isConnectionAvailableOrDisplayMessage()) {
            Bundle extras = new Bundle();
            Controller.ScreenID screenID;
            SourcePlugin labelSourcePlugin = Controller.getInstance().getLabels().getSourcePluginForLabel(Controller.getInstance().getRefreshablePluginManager(), label);
            // Gallery labels open the album collection screen with cover id and item count for the
            // header. Labels from any other source open the set collection screen without them.
            if (labelSourcePlugin.getTag().equals("gallery")) {
                screenID = Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID;
                extras.putLong("EXTRA_ALBUM_COVER_ID", label.getCoverId());
                extras.putInt("EXTRA_ALBUM_ITEMS_COUNT", label.getItemsCount());
            } else {
                screenID = Controller.ScreenID.SET_COLLECTION_SCREEN_ID;
            }
            extras.putString("EXTRA_LABEL_ID", label.getGuid());
            extras.putString("EXTRA_LABEL_NAME", label.getName());
            extras.putString("EXTRA_LABEL_ORIGIN", label.getOrigin());
            if (notificationType != null) {
                extras.putString("EXTRA_LABEL_NOTIFICATION_TYPE", notificationType);
            }

            showScreen(screenID, extras);
        }
    }


    /**
     * Adds an activity to the screen stack.
     *
     * @param activity
     */
    public void addActivityOnStack(Activity activity) {
        // Duplicates are allowed. Each add must be matched by a removeActivityFromStack call.
        screenStack.add(activity);
    }

    public void removeActivityFromStack(Activity activity) {

        // Scans from the end and removes only the last occurrence, compared by identity. This
        // matches stack order when the same activity was added twice.
        for (int i = screenStack.size() - 1; i >= 0; i--) {

              Activity act = screenStack.get(i);
              if (act == activity) {
                screenStack.remove(i);
                break;
              }
        }
    }

    /**
     * Adds an activity to the visible activity stack.
     *
     * @param activity
     */
    public void addVisibleActivityOnStack (Activity activity) {
        // Becoming visible cancels the pending transition timer, so switching between activities
        // within MAX_ACTIVITY_TRANSITION_TIME_MS does not count as going to background.
        visibleActivityStack.add(activity);
        // Timer.cancel also ends the timer's thread.
        if (activityTransitionTimer != null) {
            activityTransitionTimer.cancel();
            activityTransitionTimer = null;
        }

        if (activityTransitionTimerTask != null) {
            activityTransitionTimerTask.cancel();
            activityTransitionTimerTask = null;
        }

        // True only if the timer fired, meaning no activity was visible for the full transition
        // window. The flag is reset so the prune runs once per return.
        if (clearCroutonsOnForeground) {
            croutonContents.removeAll(croutonContentsToRemove);

            clearCroutonsOnForeground = false;
        }
    }

    /**
     * Removes an activity from the visible activity stack.
     *
     * @param activity
     */
    public void removeVisibleActivityFromStack (Activity activity) {
        // Removes every occurrence by equals, not only the last, unlike removeActivityFromStack.
        Iterator<Activity> iterator = visibleActivityStack.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(activity)) {
                iterator.remove();
            }
        }

        // Each removal starts a fresh one-shot Timer. If another activity becomes visible within
        // the window, addVisibleActivityOnStack cancels it.
        activityTransitionTimer = new Timer();

        croutonContentsToRemove.clear();

        // Runs on the Timer's own thread and only sets the flag. The list change itself waits for
        // the next activity to become visible.
        activityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                clearCroutonsOnForeground = true;
            }
        };

        try {
            activityTransitionTimer.schedule(activityTransitionTimerTask,
                    MAX_ACTIVITY_TRANSITION_TIME_MS);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Return the last visible activity from the stack
     */
    public Activity getCurrentVisibleActivity() {
        // The most recently shown visible activity, or null when the app is in background.
        return visibleActivityStack.size() > 0 ? visibleActivityStack.get(visibleActivityStack.size() - 1) : null;
    }

    /**
     * Background means no tracked activity is visible. Croutons requested in this state are only
     * kept if they are permanent.
     */
    public boolean isAppInBackground() {
        return visibleActivityStack.isEmpty();
    }

    /**
     * Shows a multi-choice list whose checkbox changes go to multiChoiceClickListener. Returns a
     * fresh id even though only the legacy path stores a dialog under it.
     */
    private int promptMultipleSelection(
                Screen screen,
                String title,
                String okButtonLabel,
                String cancelButtonLabel,
                String[] choices,
                boolean[] checkedChoices,
                DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener,
                DialogInterface.OnClickListener okButtonClickListener,
                DialogInterface.OnClickListener cancelButtonClickListener) {

        int dialogId = getNextDialogId();
        Activity a = (Activity)screen.getUiScreen();
        // The body is built by MultiChoicesViewsFactory when the fragment creates its views, so
        // the same listeners are reused if the fragment recreates them.
        if (a instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity)screen.getUiScreen();
            DialogFragment dialog = AlertDialogFragment.Factory.createRawDialog(
                                        new MultiChoicesViewsFactory(
                                                title,
                                                choices,
                                                checkedChoices,
                                                dialogId,
                                                okButtonLabel,
                                                cancelButtonLabel,
                                                multiChoiceClickListener,
                                                okButtonClickListener,
                                                cancelButtonClickListener),
                                        null);
            showDialogFragment(activity, dialog);
        } else {
            // Legacy path: standard AlertDialog multi-choice items with a custom 18sp title.
            // checkedChoices must hold one flag per choice.
            AlertDialog.Builder builder = new AlertDialog.Builder(a)
                    .setCustomTitle(buildCustomDialogTitle(a, title, null, 18, null))
                    .setMultiChoiceItems(choices, checkedChoices, multiChoiceClickListener)
                    .setPositiveButton(okButtonLabel, okButtonClickListener);

            // The negative button is added only when a label was given, so the dialog then has OK
            // alone.
            if (cancelButtonLabel != null) {
                builder.setNegativeButton(cancelButtonLabel, cancelButtonClickListener);
            }

            // The builder is created here, but the dialog is created, stored and shown on the UI
            // thread by PromptSelection.
            a.runOnUiThread(new PromptSelection(a, builder, dialogId));
        }
        return dialogId;
    }

    /**
     * Shows a cancelable OK dialog with no click action.
     */
    @Deprecated
    public int showOkDialog(final Screen screen, final String message, final String okButtonLabel) {
        return showOkDialog(screen, message, okButtonLabel, null);
    }

    @Deprecated
    public int showOkDialog(final Screen screen, final String message, final String okButtonLabel, final Runnable onClickAction) {
        return showOkDialog(screen, message, okButtonLabel, onClickAction, true);
    }

    /**
     * Displays a dialog with an ok button.
     */
    @Deprecated
    public int showOkDialog(final Screen screen, final String message, final String okButtonLabel, final Runnable onClickAction, boolean cancelable) {
        // Returns -1 for a null screen. The Activity overload also returns -1, so this never
        // yields a trackable id.
        int dialogId = -1;

        if(screen == null) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cannot show dialog, the screen reference is null");
            }
        } else {
           dialogId = showOkDialog((Activity)screen.getUiScreen(), message, okButtonLabel, onClickAction, cancelable);
        }
        return dialogId;
    }

    @Deprecated
    public int showOkDialog(final Activity a, final String message, final String okButtonLabel, final Runnable onClickAction, boolean cancelable) {
        // The Activity is passed to DialogManager as a Screen, so the activity class must
        // implement Screen or the cast throws ClassCastException. No id is tracked, so -1 is
        // returned.
        DialogManager dialogManager = PlatformFactory.getDialogManager();
        dialogManager.showAlertDialog((Screen) a, null, message, okButtonLabel, onClickAction);
        return -1;
    }

    @Deprecated
    public int showOkDialogFragment(final Screen screen, final String message, final String okButtonLabel, final Runnable onClickAction, boolean cancelable) {
        int dialogId = -1;
        if(screen == null) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cannot show dialog, the screen reference is null");
            }
        } else {
            FragmentActivity activity = (FragmentActivity)screen.getUiScreen();
            dialogId = showOkDialogFragment(activity, message, okButtonLabel, onClickAction, cancelable);
        }
        return dialogId;
    }

    @Deprecated
    public int showOkDialogFragment(final FragmentActivity activity, final String message, final String okButtonLabel, final Runnable onClickAction, boolean cancelable) {
        // The id is returned but not registered in holdingDialogs. Dismissing by this id therefore
        // falls back to the "dialog" tag lookup in dismissDialogFragment.
        int dialogId = getNextDialogId();
        OnButtonListener listener = null;
        if (onClickAction != null) {
            listener = new OnButtonListener(onClickAction);
        }

        // The factory's own button dismisses the fragment found by the "dialog" tag and then runs
        // onClickAction on the click thread.
        AlertDialogFragment.RawDialogViewsFactory f = new SimpleTitleAndMessageViewFactory(null, message, okButtonLabel, onClickAction);
        DialogFragment dialog = AlertDialogFragment.Factory.createInformativeDialog(
                null,
                message,
                okButtonLabel,
                listener,
                f,
                cancelable);
        // Also set on the fragment, because a DialogFragment's own cancelable flag overrides the
        // Dialog's.
        dialog.setCancelable(cancelable);
        showDialogFragment(activity, dialog);
        return dialogId;
    }

    /**
     * Asks a question with the given custom options. Returns the id of the
     * dialog.
     * On application pause this dialog will be shown on resume.
     */
    public int promptSelection(Screen screen, String message, DialogOption[] options, final int cancellableTag) {
        // Allocates a new id per prompt. The "cancellable" int is passed along but the shown code
        // does not read it.
        return promptSelection(screen, message, /* clickableMessage = */null, options, cancellableTag, null, getNextDialogId());
    }

    /**
     * Asks a question with the given custom options. Returns the id of the
     * dialog.
     * On application pause this dialog will be shown on resume.
     */
    public int promptSelection(Screen screen, String message, DialogOption clickableMessage, DialogOption[] options, final int cancelableText) {
        return promptSelection(screen, message,clickableMessage,options,cancelableText, null, getNextDialogId());
    }

    public int promptSelection(Screen screen, String message, DialogOption[] options, String note, final int cancellableTag) {
        return promptSelection(screen, message, /* clickableMessage = */null, options, cancellableTag, note, getNextDialogId());
    }

    /**
     * Asks a question with the given custom options. Returns the id of the
     * dialog.
     * On application pause this dialog will be shown on resume.
     */
    public int promptSelection(Screen screen, String message, DialogOption clickableMessage, DialogOption[] options, String note, final int cancellableText) {
        return promptSelection(screen, message,clickableMessage,options,cancellableText, note, getNextDialogId());
    }

    /**
     * Central selection dialog. It returns -1 for a null screen, otherwise the given dialogId,
     * which DialogOptions hold so a handler can dismiss the dialog. Fragment hosts get a
     * DialogFragment; other activities get an AlertDialog built here and shown on the UI thread.
     */
    public int promptSelection(Screen screen, String message, DialogOption clickableMessage, DialogOption[] options, final int cancellableText, String note, int dialogId) {
        if (screen == null) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cannot show selection dialog, the screen reference is null");
            }
            dialogId = -1;
        } else {
            // The fragment path gets message, note and options. clickableMessage is only used by
            // the legacy title builder.
            if(screen.getUiScreen() instanceof FragmentActivity) {
                dialogId = promptSelectionFragment(screen, message,note, options, dialogId);
            } else {
                Activity a = (Activity)screen.getUiScreen();

                // A message is optional. Without one the legacy dialog has no title view at all.
                AlertDialog.Builder builder = new AlertDialog.Builder(a);

                if (message != null) {
                    View titleLayout = buildCustomDialogTitle(a, message, clickableMessage, 20, note);
                    builder.setCustomTitle(titleLayout);
                }
                View bodyView = buildDialogCustomBody(a, options, dialogId);
                builder.setView(bodyView);
                // Back and outside touches cannot cancel it, so the user must press one of the
                // option buttons. The cancel listener then only fires if code calls cancel on the
                // dialog.
                builder.setCancelable(false);
                // On cancel, dismissSelectionDialog drops the dialog from holdingDialogs, so the
                // id does not stay mapped.
                builder.setOnCancelListener(new SelectionCancelListener(screen, dialogId));
                a.runOnUiThread(new PromptSelection(a, builder, dialogId));
            }
        }
        return dialogId;
    }

    /**
     * Shorthand for a fragment selection dialog with no note.
     */
    private int promptSelectionFragment(Screen screen, String message, DialogOption[] options, final int dialogId) {
        return promptSelectionFragment(screen, message, null,options, dialogId);
    }

    /**
     * The view factory builds a custom 20sp title with the note and the option buttons when the
     * fragment creates its views. The cancel listener routes through dismissSelectionDialog with
     * the same id.
     */
    private int promptSelectionFragment(Screen screen, String message, String note, DialogOption[] options, int dialogId) {
        if (screen == null) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cannot show selection dialog, the screen reference is null");
            }
            dialogId = -1;
        } else {
            FragmentActivity activity = (FragmentActivity)screen.getUiScreen();
            // Created before the fragment, so cancelling a fragment dialog also clears any
            // holdingDialogs entry for this id.
            DialogInterface.OnCancelListener cancelListener = new SelectionCancelListener(screen, dialogId);
            MultiSelectionViewsFactory factory = new MultiSelectionViewsFactory(message,note,options,dialogId);
            DialogFragment dialog = AlertDialogFragment.Factory.createRawDialog(factory, cancelListener);
            showDialogFragment(activity, dialog);
        }
        return dialogId;
    }

    /**
     * Like promptSelectionFragment, but the caller's EditText is placed above the option buttons,
     * with the title also passed to the input dialog.
     */
    private int promptSelectionWithInputFragment(Screen screen, String title,DialogOption[] options,int dialogId, EditText editText) {
        if (screen == null) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cannot show selection dialog, the screen reference is null");
            }
            dialogId = -1;
        } else {
            FragmentActivity activity = (FragmentActivity)screen.getUiScreen();
            DialogInterface.OnCancelListener cancelListener = new SelectionCancelListener(screen, dialogId);
            // Uses the constructor without a note. The body with the input is built by the
            // factory's two-argument createBodyView.
            MultiSelectionViewsFactory factory = new MultiSelectionViewsFactory(title, options,dialogId);
            DialogFragment dialog = AlertDialogFragment.Factory.createTwoQuestionWithInputDialog(
                    title,
                    factory,
                    cancelListener,editText);
            showDialogFragment(activity, dialog);
        }
        return dialogId;
    }

    /**
     * Dismiss the associated selection dialog.
     */
    public void dismissSelectionDialog(Screen screen, int id) {
        // A non-null screen is unwrapped to its Activity. The null case casts the null screen
        // itself and continues with a null activity.
        if (screen != null)
            dismissSelectionDialog((Activity) screen.getUiScreen(), id);
        else
            dismissSelectionDialog((Activity)screen, id);
    }

    /**
     * Looks the id up first. Fragment entries give their current Dialog and ProgressDialog entries
     * themselves, while other Dialog types fall through to the fragment tag path.
     */
    private void dismissSelectionDialog(Activity a, int id) {
        Dialog d = null;
        Object dialog = holdingDialogs.get(id);
        // A fragment entry whose Dialog has not been created yet yields null here, so the
        // tag-based dismissal below is tried instead.
        if (dialog != null) {
            if (dialog instanceof DialogFragment) {
                d = ((DialogFragment)dialog).getDialog();
            } else if(dialog instanceof ProgressDialog) {
                d = (Dialog)dialog;
            }
        }
        // Only a showing dialog is dismissed, and any exception from dismiss is swallowed. The map
        // entry is removed either way.
        if (d != null) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Dismissing selection dialog " + id);
            }
            if (d.isShowing()) {
                try {
                    d.dismiss();
                } catch (Exception e) {}
            }
            holdingDialogs.remove(id);
        } else {
            // With no tracked Dialog, a FragmentActivity falls back to dismissing whatever
            // fragment carries the "dialog" tag.
            if (a instanceof FragmentActivity) {
                dismissDialogFragment((FragmentActivity)a,id);
            }
        }
    }
    /**
     * Ask generic question.
     */
    public boolean promptNext(String message) {
        // Returns true without asking, so callers always proceed.
        return true;
    }

    /**
     * Display a message to the user.
     */
    public void showMessage(Screen screen, String message) {
        // Empty messages are skipped. message must not be null, since its length is read.
        if (screen != null && message.length() > 0) {
            Activity activity = (Activity)screen.getUiScreen();
            showMessage(activity, message);
        }
    }

    /**
     * Runs on the activity's UI thread and centres the toast text when the toast still has a
     * default view to adjust.
     */
    public void showMessage(final Activity a, final String message) {
        if (a != null && message.length() > 0) {
            lastMessage = message;
            a.runOnUiThread(new Runnable() {
                public void run() {
                    Toast t = Toast.makeText(appContext, message, Toast.LENGTH_LONG);
                    // Text toasts have no view from Android 11 on.
                    TextView v = t.getView() != null ? (TextView) t.getView().findViewById(android.R.id.message) : null;
                    if (v != null) {
                        v.setGravity(Gravity.CENTER);
                    }
                    t.show();
                }
            });
        }
    }

    /**
     * Get the last stored message and reset it.
     */
    public String readAndResetLastMessage() {
        // Returns null if no toast was shown since the last read. Reading clears the value, so a
        // second call returns null.
        String result = lastMessage;
        lastMessage = null;
        return result;
    }

    /**
     * Gets the app's shared manager from AppInitializer instead of building a new one, so stack
     * and crouton state stay in one place.
     */
    public static DisplayManager from(Context context) {
        return AppInitializer.i(context).getDisplayManager();
    }

    /**
     * Asks the ActivityManager for running tasks and treats the app as foreground when the first
     * task's top activity belongs to this package. The package names are compared ignoring case.
     */
    public boolean isInForeground() {
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> services = activityManager
                .getRunningTasks(Integer.MAX_VALUE);
        boolean isActivityFound = false;

        // Index 0 is the most recently active task, so its top activity is the one on screen.
        if (services.get(0).topActivity.getPackageName().toString()
                .equalsIgnoreCase(appContext.getPackageName().toString())) {
            isActivityFound = true;
        }

        return isActivityFound;
    }

    /**
     * Last activity added to the screen stack, or null when the stack is empty. The return type is
     * Object, so callers cast it to Screen themselves.
     */
    public Object getCurrentUiScreen() {
        return screenStack.isEmpty() ? null : screenStack.get(screenStack.size() - 1);
    }

    /**
     * The screen must wrap an Activity. Starting from it keeps the browser in the activity's task
     * without needing FLAG_ACTIVITY_NEW_TASK.
     */
    public void loadBrowser(Screen screen, String url) {
        Activity activity = (Activity) screen.getUiScreen();
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        activity.startActivity(viewIntent);
    }

    /**
     * Builds and posts a status-bar notification from NotificationData. A non-null tag is a Vector
     * of screen IDs that becomes a synthetic back stack; without a tag a tap opens the splash
     * screen. Null data or a null context logs and returns.
     */
    public void showNotification(NotificationData notificationData) {

        if (appContext == null) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot show notification because context reference is null");
            }
            return;
        }
        if (notificationData == null) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot show notification because notification data is null");
            }
            return;
        }
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Show notification " + notificationData.getTitle());
        }

        // Icon choice runs in three steps: the data's own resource, then a per-id default, then a
        // per-severity default. For example, icon 0 with a warning severity and a non-basic id
        // ends on stat_notify_error.
        int icon = notificationData.getIconResource();
        if (icon == 0) {
            switch (notificationData.getId()) {
                case NotificationController.NOTIFICATION_ID_BASIC:
                    icon = R.drawable.ic_logo_notify;
                    break;
                default:
                    break;
            }
        }
        // Still 0 after the id lookup means the id has no default, so severity decides. Warnings
        // and errors get the platform error icon and anything else gets the app logo.
        if (icon == 0) {
            switch (notificationData.getSeverity()) {
                case NotificationData.SEVERITY_WARNING:
                case NotificationData.SEVERITY_ERROR:
                    icon = android.R.drawable.stat_notify_error;
                    break;
                default:
                    icon = R.drawable.ic_logo_notify;
            }
        }
        // Define and show the status bar notification
        long when = System.currentTimeMillis();

        CharSequence tickerText = notificationData.getTicker();
        CharSequence contentTitle = notificationData.getTitle();
        CharSequence contentText = notificationData.getMessage();


        // The tag must be a Vector of ScreenID or null; any other type throws ClassCastException
        // on this cast.
        Vector<Controller.ScreenID> activityClass = (Vector<Controller.ScreenID>)notificationData.getTag();

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
        PendingIntent contentIntent;

        // Each screen ID becomes one intent pushed onto the TaskStackBuilder. The last ID is the
        // activity a tap opens and the earlier ones form its back stack. For example, [HOME,
        // SETTINGS] opens settings with the main screen beneath it.
        if(activityClass!=null) {
            for (int i = 0; i < activityClass.size(); i++) {
                Log.debug(TAG_LOG, activityClass.toString());

                // getScreenClass must resolve each ID. An ID that maps to null, such as OPEN_ITEM,
                // gives an intent with no component.
                Intent notificationIntent = new Intent(appContext, getScreenClass(activityClass.elementAt(i)));
                if (notificationData.getExtras().size() > 0) {
                    for (Map.Entry<String, Object> entry : notificationData.getExtras().entrySet()) {
                        String key = entry.getKey();

                        // The first typed getter that returns non-null for the key decides the
                        // putExtra overload, because Intent needs a concrete type. Strings are
                        // checked first and Serializable last, since the other types are
                        // Serializable too. Values of no listed type are skipped.
                        if (notificationData.getExtraString(key) != null) {
                            notificationIntent.putExtra(key, (String) entry.getValue());
                        } else if (notificationData.getExtraBoolean(key) != null) {
                            notificationIntent.putExtra(key, (Boolean) entry.getValue());
                        } else if (notificationData.getExtraInteger(key) != null) {
                            notificationIntent.putExtra(key, (Integer) entry.getValue());
                        } else if (notificationData.getExtraLong(key) != null) {
                            notificationIntent.putExtra(key, (Long) entry.getValue());
                        } else if (notificationData.getExtraSerializable(key) != null) {
                            notificationIntent.putExtra(key, (Serializable) entry.getValue());
                        }
                    }
                }
                // CLEAR_TOP with SINGLE_TOP reuses an already running instance of each screen and
                // clears activities above it, instead of stacking duplicates.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                stackBuilder.addNextIntent(notificationIntent);
            }
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier back-stack
            // PendingIntent, so the tap always carries this notification's extras.
            contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            AppInitializer.i(appContext).getController().getAppFlowNavigator();

            // Without a tag the tap opens the splash screen, with the data's extras converted by
            // the same type rules as above.
            Controller.ScreenID screenId = Controller.ScreenID.SPLASH_SCREEN_ID;
            Intent notificationIntent = new Intent(appContext, getScreenClass(screenId));
            if (notificationData.getExtras().size() > 0) {
                for (Map.Entry<String, Object> entry : notificationData.getExtras().entrySet()) {
                    String key = entry.getKey();

                    if (notificationData.getExtraString(key) != null) {
                        notificationIntent.putExtra(key, (String) entry.getValue());
                    } else if (notificationData.getExtraBoolean(key) != null) {
                        notificationIntent.putExtra(key, (Boolean) entry.getValue());
                    } else if (notificationData.getExtraInteger(key) != null) {
                        notificationIntent.putExtra(key, (Integer) entry.getValue());
                    } else if (notificationData.getExtraLong(key) != null) {
                        notificationIntent.putExtra(key, (Long) entry.getValue());
                    } else if (notificationData.getExtraSerializable(key) != null) {
                        notificationIntent.putExtra(key, (Serializable) entry.getValue());
                    }
                }
            }
            // Request code 1 keeps this PendingIntent apart from the back-stack one, and
            // FLAG_CANCEL_CURRENT replaces an earlier one with fresh extras.
            contentIntent = PendingIntent.getActivity(appContext, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        // Persistent notifications are ongoing and stay after a tap. Others clear themselves when
        // tapped.
        boolean isPersistent = notificationData.isPersistent();
        // setColor tints the notification on Lollipop and later, so it is only called from that
        // version on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(appContext.getResources().getColor(R.color.notification_background_color));
        }
        Notification notification = builder.setContentIntent(contentIntent)
                .setSmallIcon(icon)
                .setTicker(tickerText)
                .setWhen(when).
                setAutoCancel(!isPersistent).
                setOngoing(isPersistent).
                setContentTitle(contentTitle)
                .setContentText(contentText)
                .build();

        // DEFAULT_ALL turns on the default sound, vibration and lights together.
        if (notificationData.getMakeSound()) {
            notification.defaults = Notification.DEFAULT_ALL;
        }

        NotificationManager notManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // When the sync service runs with a foreground notification, the data's id is replaced by
        // the foreground id. This notification then replaces the service's notification instead of
        // adding a second one. The replacement also changes the caller's NotificationData object.
        if (AutoSyncService.useForegroundNotification()) {
            notificationData.setId(AutoSyncService.getForegroundNotificationId());
        }
        notManager.notify(notificationData.getId(), notification);
    }

    /**
     * In foreground-service mode the service notification must stay, so "hiding" re-posts it
     * instead of cancelling the id, unless a credentials check is pending. Any exception, for
     * example from configuration lookup, leaves notifications untouched.
     */
    public void hideNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            AppInitializer initializer = AppInitializer.i(appContext);
            Configuration configuration = initializer.getConfiguration();

            // The foreground id is re-posted with a freshly built service notification, which also
            // replaces whatever showNotification had put under that id.
            if (AutoSyncService.useForegroundNotification() && !configuration.isCredentialsCheckPending()) {
                notificationManager.notify(AutoSyncService.getForegroundNotificationId(),
                        AutoSyncService.createForegroundNotification(appContext));
            } else {
                // Outside foreground mode, or while credentials are pending, the requested id is
                // cancelled normally.
                notificationManager.cancel(id);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Cancels every notification this app posted, including any foreground sync notification.
     * Errors are logged, not thrown.
     */
    public void hideAllNotifications() {
        try {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Error removing all notifications", ex);
        }
    }

    /**
     * getActiveNotifications exists only from Android M, so earlier versions always report false.
     * Lookup errors are logged and also report false.
     */
    public boolean isNotificationActive(int id) {
        boolean isActive = false;
        try {
            // Compares only ids, not tags, so any active notification with this id counts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] notifications = manager.getActiveNotifications();
                for (int i = 0; i < notifications.length; i++) {
                    if (notifications[i].getId() == id) {
                        isActive = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "", ex);
        }
        return isActive;
    }

    /**
     * Starting the auto-sync service is what brings its notifications back.
     */
    public void enableNotifications() {
        Log.trace(TAG_LOG, "enableNotifications");
        final AutoSyncServiceHandler autoSyncHandler = new AutoSyncServiceHandler(appContext);

        autoSyncHandler.startService();
    }

    /**
     * Stops the sync service, hides notification 64 and stops background music playback.
     */
    public void disableNotifications() {
        Log.trace(TAG_LOG, "disableNotifications");
        final AutoSyncServiceHandler autoSyncHandler = new AutoSyncServiceHandler(appContext);

        autoSyncHandler.stopService();
        hideNotification(64);
        BackgroundMusicPlayerService.stop(appContext);
    }

    // ---------- Private methods
    private View buildCustomDialogTitle(Activity a, String message, final DialogOption clickableMessage, int textSize, String note) {
        // Inflates the shared title layout and writes the message, with an optional clickable
        // phrase and an optional smaller note line under it. textSize is in sp; the note uses
        // textSize - 2, so a 20sp title gets an 18sp note.
        LayoutInflater inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup titleLayout = (ViewGroup)inflater.inflate(R.layout.alert_custom_title,null);
        TextView title = (TextView)titleLayout.findViewById(R.id.alert_title);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(message);

        // The clickable part is the option's description and must appear literally in the message.
        // If it does not, the title stays plain text.
        if(clickableMessage != null) {
            String clickableText = clickableMessage.getDescription();
            // The span covers the first occurrence only. For example, message "Read the terms now"
            // with description "terms" spans characters 9 to 14.
            if(message.contains(clickableText)) {
                stringBuilder.setSpan(new CostumClickableSpan(clickableMessage),
                                      message.indexOf(clickableText),
                                      message.indexOf(clickableText)+clickableText.length(),
                                      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // A ClickableSpan only reacts to taps when the TextView uses LinkMovementMethod.
                title.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        title.setText(stringBuilder);
        title.setTextSize(textSize);

        // The note is added as an extra TextView below the title, centred, 5dp padded and tinted
        // with the alert note colour.
        if(note != null) {
            TextView noteTextView = new TextView(a);
            noteTextView.setText(note);
            noteTextView.setPadding(AndroidUtils.dipToPx(5, a),
                                    AndroidUtils.dipToPx(5, a),
                                    AndroidUtils.dipToPx(5, a),
                                    AndroidUtils.dipToPx(5, a));

            noteTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            noteTextView.setTextColor(a.getResources().getColor(R.color.alert_body_note));
            noteTextView.setTextSize(textSize-2);
            noteTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            titleLayout.addView(noteTextView);
        }

        return titleLayout;
    }

    /**
     * Builds the fragment body for a multi-choice dialog: one checkbox row per choice, plus Save
     * and Cancel buttons. status must have at least choices.length entries, since it is read by
     * the same index.
     */
    private View buildMultiChoicesDialogBody(
            final FragmentActivity a,
            String[] choices,
            boolean[] status,
            final int dialogId,
            String okText,
            String cancelText,
            DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener,
            final DialogInterface.OnClickListener okButtonClickListener,
            final DialogInterface.OnClickListener cancelButtonClickListener) {

        String choice;

        LayoutInflater layoutInflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout)layoutInflater.inflate(R.layout.vwdialogmultichoice, null, false);

        ViewGroup choicesLayout = (ViewGroup)view.findViewById(R.id.dialogmultichoice_layChoices);
        // Rows are added in choice order, so each checkbox's index matches the "which" value the
        // caller's listener expects.
        for (int i=0; i<choices.length; i++) {
            choice = choices[i];

            ViewGroup itemLayout = (ViewGroup)layoutInflater.inflate(R.layout.vwdialogmultichoiceitem, null);
            TextView label = (TextView)itemLayout.findViewById(R.id.dialogmultichoiceitem_lblText);
            label.setText(choice);
            CheckBox checkBox = (CheckBox)itemLayout.findViewById(R.id.dialogmultichoiceitem_chkSelected);
            // The initial state is set before the listener is attached, so setting it does not
            // fire a change callback.
            checkBox.setChecked(status[i]);
            // The row index is captured here so the listener can report which choice changed.
            MultiChoiceButtonListener listener = new MultiChoiceButtonListener(multiChoiceClickListener, i);
            checkBox.setOnCheckedChangeListener(listener);
            choicesLayout.addView(itemLayout);
        }

        Button okButton = (Button)view.findViewById(R.id.dialogmultichoice_btnSave);
        Button cancelButton = (Button)view.findViewById(R.id.dialogmultichoice_btnCancel);
        okButton.setText(okText);
        cancelButton.setText(cancelText);

        // The Dialog is read before the fragment is dismissed, so the OK listener still receives
        // the dialog object it belonged to.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fragment is found by the shared "dialog" tag, which showDialogFragment gives
                // to every fragment dialog.
                DialogFragment dialog = findDialogFragment(a);
                Dialog d = dialog.getDialog();
                dismissDialogFragment(a, dialogId);
                okButtonClickListener.onClick(d, DialogInterface.BUTTON_POSITIVE);
            }
        });

        // Dismissal happens even when no cancel listener was given, so the button always closes
        // the dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogFragment dialog = findDialogFragment(a);
                Dialog d = dialog.getDialog();
                dismissDialogFragment(a, dialogId);

                // The cancel listener is optional, unlike the OK listener, which is always called.
                if (cancelButtonClickListener != null) {
                    cancelButtonClickListener.onClick(d, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        return view;
    }

    /**
     * Body with option buttons only, without an input field.
     */
    private View buildDialogCustomBody(final Context context, DialogOption[] options, final int dialogId) {
        return buildDialogCustomBody(context, options, dialogId, null);
    }

    /**
     * Builds the option-button body inside the alert scroll layout, with an optional EditText
     * placed above the buttons.
     */
    private View buildDialogCustomBody(final Context context, DialogOption[] options, final int dialogId, EditText input) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup scrollView = (ViewGroup)layoutInflater.inflate(R.layout.alert_custom_body,null);

        ViewGroup containerView = (ViewGroup)scrollView.findViewById(R.id.alert_body_container);
        // The caller's EditText is restyled to the alert look: 5dp padding and margin, 20sp
        // centred text, capitalised sentences, and text that wraps instead of scrolling sideways.
        if(input != null) {
            input.setPadding(AndroidUtils.dipToPx(5, context),
                    AndroidUtils.dipToPx(5, context),
                    AndroidUtils.dipToPx(5, context),
                    AndroidUtils.dipToPx(5, context));
            input.setRawInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setHorizontallyScrolling(false);
            input.setVerticalScrollBarEnabled(true);
            input.setGravity(Gravity.CENTER_HORIZONTAL);
            input.setTextSize(20);
            input.setTextColor(context.getResources().getColor(R.color.alert_body_text));
            input.setBackgroundColor(context.getResources().getColor(R.color.alert_background));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(AndroidUtils.dipToPx(5, context),AndroidUtils.dipToPx(5, context),
                    AndroidUtils.dipToPx(5, context),AndroidUtils.dipToPx(5, context));
            input.setLayoutParams(params);

            // A View can have only one parent, and addView throws if it already has one, so the
            // field is detached from any earlier dialog before reuse.
            ViewParent parent = input.getParent();
            if(parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(input);
            }
            containerView.addView(input);
        }
        // Buttons follow the array order, and a disabled option shows as a greyed-out button.
        for (int i = 0; i < options.length; i++) {
            View view = layoutInflater.inflate(R.layout.vwalertbutton, containerView, false);
            Button b = (Button)view;
            b.setEnabled(options[i].isEnabled());
            b.setText(options[i].getDescription());
            // OnButtonListener runs the option on a new thread, so options that touch views must
            // post back to the UI thread.
            b.setOnClickListener(new OnButtonListener(options[i]));
            containerView.addView(b);
            // The option learns the dialog id so its own code can dismiss the dialog that holds
            // it.
            options[i].setDialogId(dialogId);
        }
        return scrollView;
    }

    /**
     * Hands out increasing dialog ids starting at 0. Post-increment returns the value before
     * adding one, so the first three calls return 0, 1 and 2.
     */
    private int getNextDialogId() {
        // Locks the class object because the counter is static and dialogs may be requested from
        // several threads.
        synchronized (AndroidDisplayManager.class) {
            return incrementalId++;
        }
    }

    /**
     * Shows a dialog fragment under the single "dialog" tag, replacing any fragment already shown
     * there. A paused BasicFragmentActivity keeps the dialog until it resumes, because committing
     * fragment transactions after state is saved is not allowed.
     */
    public void showDialogFragment(FragmentActivity activity, DialogFragment dialogToShow){
        // Only BasicFragmentActivity can defer the dialog. Other FragmentActivity types commit
        // right away, even when paused.
        if (activity instanceof BasicFragmentActivity) {
            BasicFragmentActivity bfa = (BasicFragmentActivity)activity;
            if (bfa.isPaused()) {
                bfa.showDialogOnResume(dialogToShow);
                return;
            }
        }
        // Removal of the old dialog and the show of the new one share one transaction, so two
        // dialogs never appear under the same tag.
        FragmentManager fm = activity.getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = findDialogFragment(activity);

        // A failure here only means the old fragment is gone already, so it is logged and the new
        // dialog is still shown.
        if (prev != null) {
            try {
                ft.remove(prev);
            } catch (Exception e) {
                Log.error(TAG_LOG, "The fragment no longer exists, it probably was closed");
            }
        }
        // DialogFragment.show commits the transaction.
        dialogToShow.show(ft, "dialog");
    }

    /**
     * Returns the fragment under the "dialog" tag if it is a DialogFragment, else null. Every
     * fragment dialog in this class uses that tag, so this is the one currently shown.
     */
    private DialogFragment findDialogFragment(FragmentActivity activity) {
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");

        // Another fragment type under the same tag is treated as no dialog.
        if (prev instanceof DialogFragment) {
            prev = (DialogFragment)prev;
        } else {
            prev = null;
        }
        return (DialogFragment)prev;
    }

    /**
     * Dismiss the associated dialog.
     */
    public void dismissDialogFragment(Screen screen, int id) {
        // Unlike most screen methods, the screen object itself, not its UI screen, must be the
        // FragmentActivity. Anything else is only traced.
        if(screen == null) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cannot dismiss dialog, the screen reference is null");
            }
        } else {
            if(!(screen instanceof FragmentActivity)) {
                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Cannot dismiss dialog, the screen reference is not a FragmentActivity");
                }
            } else {
                FragmentActivity activity = (FragmentActivity)screen;
                dismissDialogFragment(activity, id);
            }
        }
    }

    /**
     * Dismisses the tracked fragment for the id if there is one, otherwise the fragment currently
     * under the "dialog" tag. When the id is unknown, whatever dialog is on screen is closed.
     */
    private void dismissDialogFragment(FragmentActivity activity, int id) {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Dismissing dialog " + id);
        }
        try {
            // Exceptions from this tracked-dismiss attempt are swallowed, and the tag-based
            // dismissal below is tried instead.
            Object dialog = holdingDialogs.get(id);
            if(dialog != null && dialog instanceof DialogFragment) {
                ((DialogFragment)dialog).dismiss();
                holdingDialogs.remove(id);
                return;
            }
        } catch (Exception e) {
            //Just a safety check
        }
        // Fallback for ids that were never stored, such as the one from showOkDialogFragment.
        DialogFragment dialogFragment = findDialogFragment(activity);
        if (dialogFragment != null) {
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot dismiss fragment dialog, hopefully it has already been dismissed", e);
            }
        } else {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No dialog associated this fragment, nothing to dismiss");
            }
        }
    }

    /**
     * Null contents are ignored. In background only permanent croutons are queued for later;
     * others are dropped. In foreground the crouton is queued and shown.
     */
    public void showCrouton(CroutonContent croutonContent) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "showCrouton " + croutonContent);
        }
        if (croutonContent != null) {
            // Background means the visible-activity stack is empty, so there is no activity to
            // attach the crouton to.
            if(isAppInBackground()){
                if (croutonContent.isPermanent()) {
                    addCroutonToList(croutonContent);
                }
            } else {
                showInfiniteCrouton(croutonContent);
            }
        }
    }

    /**
     * Shows the crouton only if addCroutonToList accepted it. Rejected duplicates leave the
     * current crouton untouched.
     */
    private void showInfiniteCrouton(CroutonContent croutonContent){

        if(addCroutonToList(croutonContent)){
            showLastCrouton();
        }
    }

    /**
     * Appends the crouton after dropping any queued crouton with the same text, so the newest copy
     * moves to the end. For example, queue [A, B] plus a new A gives [B, A], and queue [A] plus A
     * is rejected and returns false.
     */
    private boolean addCroutonToList(CroutonContent newCroutonContent){

        boolean added = true;
        // The list is edited through its iterator, because removing from a list while iterating
        // over it otherwise throws ConcurrentModificationException.
        Iterator<CroutonContent> iterator = croutonContents.iterator();
        while (iterator.hasNext()) {
            CroutonContent croutonContent = iterator.next();
            // Croutons are compared by text only. The size check uses the list's current size,
            // which can already have shrunk from earlier removals in this loop.
            if (newCroutonContent.getText().equals(croutonContent.getText())) {
                // If the crouton we are trying to show is the same of the only one displayed, do not update it.
                if (croutonContents.size() == 1) {
                    Log.debug(TAG_LOG, "Duplicate crouton already displayed, skipping it");
                    added = false;
                    return added;
                }
                // Otherwise remove the duplication
                Log.debug(TAG_LOG, "Duplicate crouton, replacing it");
                iterator.remove();
            }
        }
        // Added at the end, because showLastCrouton always displays the last entry.
        croutonContents.add(newCroutonContent);
        return added;
    }

    /**
     * Redraws the current crouton so it picks up the new action-bar spacer setting.
     */
    public void onActionBarVisibilityChanged(boolean isVisible) {
        showActionBarHolder = isVisible;
        showLastCrouton();
    }

    /**
     * Shows the last queued crouton on the top visible activity, first cancelling the crouton
     * shown before. It returns early on item screens for croutons not flagged to show there.
     * Croutons have infinite duration, so each stays until hidden or replaced.
     */
    public void showLastCrouton(){
        Activity currentScreen = getCurrentVisibleActivity();
        // Cancelling all croutons first keeps only one crouton on screen, since each new one is
        // built from scratch.
        if(lastVisibleCrouton!=null && currentScreen!=null){
            currentScreen.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Crouton.cancelAllCroutons();
                }
            });
        }
        // Nothing is shown without a queued crouton or a visible activity.
        if(croutonContents.size()>0 && currentScreen!=null){
            final CroutonContent lastCroutonContent = croutonContents.get(croutonContents.size() - 1);
            // Item and track viewers skip croutons that are not flagged for them.
            if(!lastCroutonContent.isShowOnItems()&& ((currentScreen instanceof AndroidOpenItemScreen) || (currentScreen instanceof AndroidOpenTrackScreen))){
                return;
            }
            String lastCroutonText = lastCroutonContent.getText();

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Text of the crouton: \"" + lastCroutonText + "\"");
            }

            // DURATION_INFINITE keeps the crouton until it is closed with the close button, a
            // click on the message, or hideCrouton.
            final de.keyboardsurfer.android.widget.crouton.Configuration croutonConfiguration =
                    new de.keyboardsurfer.android.widget.crouton.Configuration.Builder()
                            .setDuration(de.keyboardsurfer.android.widget.crouton.Configuration.DURATION_INFINITE).build();
            Resources resources = getCurrentVisibleActivity().getApplicationContext().getResources();
            View customToastView = currentScreen.getLayoutInflater().inflate(R.layout.crouton_custom_layout, null);
            TextView customToastMessageView = (TextView) customToastView.findViewById(R.id.crouton_message);
            LinearLayout croutonLayout = (LinearLayout) customToastView.findViewById(R.id.crouton_layout);
            ImageView croutonImage = (ImageView) customToastView.findViewById(R.id.crouton_img);
            final ImageView croutonKiller = (ImageView) customToastView.findViewById(R.id.crouton_close_btn);
            final LinearLayout actionBarHolder = (LinearLayout) customToastView.findViewById(R.id.action_bar_holder);
            // The text is parsed as HTML, so croutons can carry simple markup such as bold parts.
            customToastMessageView.setText(Html.fromHtml(lastCroutonText));
            // DEFAULT_COLOR means no custom color, so the default resource color is used. The same rule
            // applies to the foreground below.
            if (lastCroutonContent.getBackgroundColor() != CroutonContent.DEFAULT_COLOR) {
                croutonLayout.setBackgroundColor(lastCroutonContent.getBackgroundColor());
            } else {
                croutonLayout.setBackgroundColor(resources.getColor(R.color.notificationbar_background_default));
            }

            // DEFAULT_ALPHA means fully opaque (255). Any other value is applied to the layout
            // background.
            if (lastCroutonContent.getAlphaOnBackground() != CroutonContent.DEFAULT_ALPHA) {
                croutonLayout.getBackground().setAlpha(lastCroutonContent.getAlphaOnBackground());
            } else {
                croutonLayout.getBackground().setAlpha(255);
            }

            if (lastCroutonContent.getForegroundColor() != CroutonContent.DEFAULT_COLOR) {
                customToastMessageView.setTextColor(lastCroutonContent.getForegroundColor());
            } else {
                customToastMessageView.setTextColor(resources.getColor(R.color.notificationbar_foreground_default));
            }
            // NO_IMAGE uses INVISIBLE rather than GONE, so the text keeps the same position. A
            // custom image must carry an Integer drawable resource id as its content.
            if (lastCroutonContent.getImage() == CroutonContent.NO_IMAGE) {
                croutonImage.setVisibility(View.INVISIBLE);
            } else if (lastCroutonContent.getImage() == CroutonContent.DEFAULT_IMAGE) {
                croutonImage.setImageResource(R.drawable.common_ic_warning);
                croutonImage.setVisibility(View.VISIBLE);
            } else {
                croutonImage.setImageResource((Integer) lastCroutonContent.getImage().getContent());
                croutonImage.setVisibility(View.VISIBLE);
            }
            // The content's own onClick goes first. Only when it reports the click as not handled,
            // or the activity is not a Screen, does the click close the crouton.
            customToastMessageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean managed = false;
                    if (currentScreen instanceof Screen) {
                        managed = lastCroutonContent.onClick((Screen) currentScreen);
                    }

                    if (!managed) {
                        hideLastCrouton();
                    }
                }
            });
            croutonKiller.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLastCrouton();
                }
            });
            // Activities can mark a view with the crouton anchor tag so the crouton appears inside
            // it. Without the tag the crouton uses Crouton's default position in the activity.
            ViewGroup anchorPanel = (ViewGroup) currentScreen.getWindow().getDecorView().findViewWithTag(currentScreen.getResources().getString(R.string.tag_crouton_anchor));
            final Crouton crouton;
            if (anchorPanel == null) {
                crouton = Crouton.make(currentScreen, customToastView);
            } else {
                crouton = Crouton.make(currentScreen, customToastView, anchorPanel);
            }

            // Recorded even when the crouton is not shown below, so the next showLastCrouton
            // cancels it first.
            lastVisibleCrouton = crouton;
            // On a non-track item screen with the action bar shown, the crouton shows with a
            // spacer for the action bar.
            if(showActionBarHolder && (currentScreen instanceof AndroidOpenItemScreen) && !(currentScreen instanceof AndroidOpenTrackScreen)) {
                actionBarHolder.setVisibility(View.VISIBLE);
                currentScreen.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        crouton.show();

                    }
                });
            } else {
                // A non-track item screen with a hidden action bar gets no crouton here. It
                // appears when onActionBarVisibilityChanged(true) calls showLastCrouton again.
                actionBarHolder.setVisibility(View.GONE);
                if(!(currentScreen instanceof AndroidOpenItemScreen) || (currentScreen instanceof AndroidOpenTrackScreen)) {
                    currentScreen.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            crouton.show();
                        }
                    });
                }

            }
            // Keyed by content id so hideCrouton can find the Crouton to remove.
            visibleCroutons.put(lastCroutonContent.getId(), crouton);
            crouton.setConfiguration(croutonConfiguration);
        }
    }

    /**
     * Walks backwards because hideCrouton removes entries from the list, and removing ahead of a
     * forward index would skip elements.
     */
    public void hideAllCroutons(final CroutonContent.CroutonCategory croutonCategory) {
        // hideCrouton also redraws the last crouton after each removal, so remaining croutons of
        // other categories become visible.
        for(int i = croutonContents.size()-1; i>=0; i--){
            CroutonContent croutonContent = croutonContents.get(i);
            if (croutonContent.getCategory().equals(croutonCategory)) {
                hideCrouton(croutonContent);
            }
        }

    }

    /**
     * Hides the crouton currently on top of the queue, which is the one showLastCrouton shows.
     */
    public void hideLastCrouton(){
        if(croutonContents != null && !croutonContents.isEmpty()) {
            CroutonContent lastCroutonContent = croutonContents.get(croutonContents.size() - 1);
            hideCrouton(lastCroutonContent);
        }
    }



    /**
     * With more than one queued crouton, this one is removed and the new last one is shown. With
     * one or none, every crouton is cleared, which also empties the queue.
     */
    public void hideCrouton(CroutonContent croutonContent) {
        // Removal uses equals, so an equal but distinct content object removes the queued one.
        if (croutonContents.size()>1) {
            croutonContents.remove(croutonContent);
            final Crouton crouton = (visibleCroutons.remove(croutonContent.getId()));
            if(crouton != null) {
                final Activity currentScreen = getCurrentVisibleActivity();
                if(currentScreen != null) {
                    currentScreen.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Crouton.hide(crouton);
                        }
                    });
                }

            }
            showLastCrouton();
        } else  {
            // The queue would be empty or hold only this entry, so clearing everything has the
            // same effect.
            hideAllCroutons();
        }

    }

    /**
     * Cancels croutons on the UI thread, but clears both collections right away on the calling
     * thread. A later showLastCrouton then finds nothing to show.
     */
    public void hideAllCroutons() {
        final Activity currentScreen = getCurrentVisibleActivity();
        if (currentScreen != null) {
            currentScreen.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Crouton.cancelAllCroutons();
                }
            });
        }
        // lastVisibleCrouton is kept, so the next showLastCrouton still cancels first.
        croutonContents.clear();
        visibleCroutons.clear();
    }

    /**
     * Empties the pending initial-import list of every working media source. Other source types
     * are skipped.
     */
    public void clearInitialImportItemsList(Controller controller) {
        Enumeration<SourcePlugin> sources = controller.getRefreshablePluginManager().getWorkingSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (source instanceof MediaSourcePlugin) {
                ((MediaSourcePlugin) source).getInitialImportItems().clear();
            }
        }
    }

    /**
     * Runs on the UI thread to create a legacy dialog from a builder, or take a ready Dialog,
     * store it under its id and show it through Activity.showDialog.
     */
    private class PromptSelection implements Runnable {

        private Activity a;
        private int dialogId;
        private AlertDialog.Builder builder;
        private Dialog dialog;

        public PromptSelection(Activity a, AlertDialog.Builder b, int dialogId) {
            this.a = a;
            this.dialogId = dialogId;
            builder = b;
        }

        public PromptSelection(Activity a, Dialog dialog, int dialogId) {
            this.a = a;
            this.dialog = dialog;
            this.dialogId = dialogId;
        }

        /**
         * The dialog must be stored before showDialog, because the activity's dialog creation
         * looks it up through createDialog by the same id.
         */
        public void run() {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing dialog: " + dialogId);
            }
            // Builder path first. The Dialog constructor is only used when no builder was given.
            if (builder != null) {
                Dialog d = builder.create();
                AlertDialogFragment.attachPainter(d);
                holdingDialogs.put(dialogId, d);
            } else if(dialog != null) {
                AlertDialogFragment.attachPainter(dialog);
                holdingDialogs.put(dialogId, dialog);
            }
            // showDialog creates the dialog only the first time an id is used on an activity,
            // which is why ids come from a counter and are not reused.
            a.showDialog(dialogId);
        }
    }

    /**
     * Runs its action on a new thread, for both dialog-button clicks and view clicks, so a long
     * action does not block the UI thread. A null action makes clicks do nothing.
     */
    private class OnButtonListener implements DialogInterface.OnClickListener, View.OnClickListener {

        private Runnable action;

        public OnButtonListener(Runnable action) {
            this.action = action;
        }

        /**
         * The "which" argument is not used, so the same action runs for whichever button uses this
         * listener.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(action != null) {
                Thread t = new Thread(action);
                t.start();
            }
        }

        @Override
        public void onClick(View v) {
            if(action != null) {
                Thread t = new Thread(action);
                t.start();
            }
        }

    }

    /**
     * Keeps the arguments of a multi-choice dialog, so AlertDialogFragment can rebuild title and
     * body views whenever the fragment creates them.
     */
    private class MultiChoicesViewsFactory implements AlertDialogFragment.RawDialogViewsFactory {

        private String title;
        private String[] choices;
        private boolean[] checkedChoices;
        private int dialogId;
        private String okButtonLabel;
        private String cancelButtonLabel;
        private DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener;
        private DialogInterface.OnClickListener okButtonClickListener;
        private DialogInterface.OnClickListener cancelButtonClickListener;

        public MultiChoicesViewsFactory(
                String title,
                String[] choices,
                boolean[] checkedChoices,
                int dialogId,
                String okButtonLabel,
                String cancelButtonLabel,
                DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener,
                DialogInterface.OnClickListener okButtonClickListener,
                DialogInterface.OnClickListener cancelButtonClickListener) {

            this.title = title;
            this.choices = choices;
            this.checkedChoices = checkedChoices;
            this.dialogId = dialogId;
            this.okButtonLabel = okButtonLabel;
            this.cancelButtonLabel = cancelButtonLabel;
            this.multiChoiceClickListener = multiChoiceClickListener;
            this.okButtonClickListener = okButtonClickListener;
            this.cancelButtonClickListener = cancelButtonClickListener;
        }

        /**
         * Same 18sp title as the legacy multi-choice dialog, with no clickable text and no note.
         */
        public View createTitleView(FragmentActivity a) {
            return buildCustomDialogTitle(a, title, null, 18, null);
        }

        public View createBodyView(FragmentActivity a) {
            return buildMultiChoicesDialogBody(
                    a,
                    choices,
                    checkedChoices,
                    dialogId,
                    okButtonLabel,
                    cancelButtonLabel,
                    multiChoiceClickListener,
                    okButtonClickListener,
                    cancelButtonClickListener);
        }

        /**
         * This dialog has no input field, so the input variant returns no body.
         */
        public View createBodyView(FragmentActivity a,EditText input) {
            return null;
        }
    }

    /**
     * Builds an informative dialog with a message and one button that dismisses the tagged dialog
     * fragment and then runs the action on the click thread.
     */
    private class SimpleTitleAndMessageViewFactory implements AlertDialogFragment.RawDialogViewsFactory {

        private String title;
        private String message;
        private String buttonLabel;
        private Runnable onClickAction;

        public SimpleTitleAndMessageViewFactory(String title, String message, String okButtonLabel, Runnable onClickAction) {
            this.title = title;
            this.message = message;
            this.buttonLabel = okButtonLabel;
            this.onClickAction = onClickAction;
        }

        public View createTitleView(FragmentActivity a) {
            return buildCustomDialogTitle(a, title, null, 18, null);
        }

        /**
         * Reuses the alert body layout and makes its message TextView visible, which the
         * option-button bodies leave as it is.
         */
        public View createBodyView(final FragmentActivity a) {
            LayoutInflater layoutInflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup scrollView = (ViewGroup)layoutInflater.inflate(R.layout.alert_custom_body,null);

            ViewGroup containerView = (ViewGroup)scrollView.findViewById(R.id.alert_body_container);
            TextView tv = (TextView)containerView.findViewById(R.id.alert_body_text);
            tv.setText(message);
            tv.setVisibility(View.VISIBLE);
            View view = layoutInflater.inflate(R.layout.vwalertbutton, containerView, false);
            Button b = (Button)view;
            b.setText(buttonLabel);
            // The dismiss comes before the action, so an action that shows a new dialog is not
            // removed by this dismiss.
            b.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogFragment dialog = findDialogFragment(a);
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    if(onClickAction != null) {
                        onClickAction.run();
                    }
                }
            });
            containerView.addView(b);
            return scrollView;
        }

        public View createBodyView(FragmentActivity a,EditText input) {
            return null;
        }
    }

    /**
     * View factory for selection dialogs: title from message and note, body of DialogOption
     * buttons, optionally with an input field.
     */
    private class MultiSelectionViewsFactory implements AlertDialogFragment.RawDialogViewsFactory {

        private String message;
        private DialogOption[] options;
        private int dialogId;
        private String note;

        public MultiSelectionViewsFactory(String message,String note, DialogOption[] options, int dialogId) {
            this.message = message;
            this.options = options;
            this.dialogId = dialogId;
            this.note = note;
        }

        public MultiSelectionViewsFactory(String message, DialogOption[] options, int dialogId) {
            this.message = message;
            this.options = options;
            this.dialogId = dialogId;
            this.note = null;
        }

        /**
         * No message means no title view, so the dialog shows only its buttons.
         */
        public View createTitleView(FragmentActivity a) {
            View titleView = null;
            if(message != null) {
                titleView = buildCustomDialogTitle(a, message, null, 20,note);
            }
            return titleView;
        }

        public View createBodyView(FragmentActivity a) {
            return buildDialogCustomBody(a, options, dialogId);
        }

        public View createBodyView(FragmentActivity a,EditText input) {
            return buildDialogCustomBody(a, options, dialogId,input);
        }
    }

    /**
     * Passes checkbox changes to the platform multi-choice listener with the row index. The dialog
     * argument is always null, so listeners must not depend on it.
     */
    private class MultiChoiceButtonListener implements CompoundButton.OnCheckedChangeListener {

        private DialogInterface.OnMultiChoiceClickListener multiListener;
        private int idx;

        public MultiChoiceButtonListener(DialogInterface.OnMultiChoiceClickListener multiListener, int idx) {
            this.multiListener = multiListener;
            this.idx = idx;
        }

        /**
         * Also fires when the checkbox changes through code, not only through a user tap.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            multiListener.onClick(null, idx, isChecked);
        }

    }

    /**
     * On cancel, dismisses and untracks the dialog by id, then runs the caller's action.
     * fragment=true uses the fragment dismiss path, and false uses the selection-dialog path for
     * legacy ProgressDialogs.
     */
    private class DialogCancelListener implements DialogInterface.OnCancelListener {

        private int id;
        private Runnable action;
        private boolean fragment;

        public DialogCancelListener(int id, Runnable action, boolean fragment) {
            this.id = id;
            this.action = action;
            this.fragment = fragment;
        }

        /**
         * The owner activity comes from the Dialog. It is null if the DialogInterface is not a
         * Dialog or the dialog has no owner set.
         */
        public void onCancel(DialogInterface dialog) {
            Activity currentActivity = null;
            if(dialog instanceof Dialog) {
                currentActivity =((Dialog)dialog).getOwnerActivity();
            }

            // The fragment path casts the owner to FragmentActivity, so it must have been shown by
            // one.
            if(fragment) {
                dismissDialogFragment((FragmentActivity)currentActivity, id);
            } else {
                dismissSelectionDialog(currentActivity,id);
            }

            // Runs on the thread that delivered the cancel event, normally the UI thread, unlike
            // OnButtonListener's actions.
            action.run();
        }

    }

    /**
     * On cancel, removes the selection dialog's tracking entry through dismissSelectionDialog,
     * with no caller action.
     */
    private class SelectionCancelListener implements DialogInterface.OnCancelListener {

        private Screen screen;
        private int id;

        public SelectionCancelListener(Screen screen, int id) {
            this.screen = screen;
            this.id = id;
        }

        /**
         * Delegates with the screen captured when the dialog was built, not the activity the
         * dialog reports.
         */
        public void onCancel(DialogInterface dialog) {
            dismissSelectionDialog(screen, id);
        }

    }

    /**
     * Posted to the UI thread to build a legacy ProgressDialog. It is stored under its id before
     * showDialog so progress updates and dismissal can find it.
     */
    public class ProgressDialogCreator implements Runnable {

        private Activity a;
        private int dialogId;
        private String prompt;
        private boolean indeterminate;
        private Runnable onCancelAction;

        public ProgressDialogCreator(Activity a, int dialogId, String prompt, boolean indeterminate, Runnable onCancelAction) {
            this.a = a;
            this.dialogId = dialogId;
            this.prompt = prompt;
            this.indeterminate = indeterminate;
            this.onCancelAction = onCancelAction;
        }

        /**
         * Runs on the UI thread, as required for creating and showing a Dialog.
         */
        public void run() {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing progress dialog: " + dialogId);
            }


            ProgressDialog dialog = new ProgressDialog(a);
            dialog.setMessage(prompt);
            dialog.setIndeterminate(indeterminate);
            // Indeterminate dialogs get a spinner. Determinate ones get a horizontal bar, the only
            // style where setMax and setProgress show visibly.
            dialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
            // Cancelable only with a cancel action. Cancelling then removes the id and runs the
            // action through the selection-dialog path.
            if(onCancelAction != null) {
                DialogCancelListener lis = new DialogCancelListener(dialogId, onCancelAction, false);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(lis);
            } else {
                dialog.setCancelable(false);
            }
            // Stored before showDialog, since showDialog may look the dialog up by id through
            // createDialog right away.
            holdingDialogs.put(dialogId, dialog);
            a.showDialog(dialogId);
        }
    }

    /**
     * ClickableSpan for the clickable phrase in dialog titles. A tap runs the span's action on a
     * new thread, and a null action does nothing.
     */
    public class CostumClickableSpan extends ClickableSpan {

        private Runnable action;

        public CostumClickableSpan(Runnable action) {
            this.action = action;
        }

        /**
         * Extra overload with the dialog-listener signature. Span taps arrive through
         * onClick(View).
         */
        public void onClick(DialogInterface dialog, int which) {
            if(action != null) {
                Thread t = new Thread(action);
                t.start();
            }
        }

        /**
         * Overrides ClickableSpan.onClick, which LinkMovementMethod calls when the spanned text is
         * tapped.
         */
        public void onClick(View v) {
            if(action != null) {
                Thread t = new Thread(action);
                t.start();
            }
        }

    }

    /**
     * Show a snackbar with an optional action
     *
     * @param screen               The screen from where we trigger the action
     * @param message              The message to show
     * @param action               The action directive
     * @param onClickAction        The action triggered by the button inside the snackbar
     * @param onDismissedOrTimeout The listener that reacts to the dismiss of the snackbar or the timeout, not called when the action is clicked
     */
    @Override
    public void showSnackBar(final Screen screen, final String message, final String action,
                             final Runnable onClickAction, final Runnable onDismissedOrTimeout) {
        // Anchors on the activity's content root, from which Snackbar searches upward for a
        // suitable parent.
        View view = ((Activity) screen.getUiScreen()).findViewById(android.R.id.content);
        showSnackBar(view, message, Snackbar.LENGTH_LONG, action, onClickAction, onDismissedOrTimeout);
    }

    /**
     * Show a snackbar with no action so no action callback must be set
     *
     * @param screen  The screen from where we trigger the action
     * @param message The message to show
     */
    @Override
    public void showSnackBar(final Screen screen, final String message) {
        // No action label or callbacks, so the snackbar shows only text.
        showSnackBar(screen, message, null, null, null);
    }

    /**
     * Show a snackbar with an optional action
     *
     * @param view          The view from where we trigger the action
     * @param message       The message to show
     * @param action        The action directive
     * @param onClickAction The action triggered by the button inside the snackbar
     */
    public void showSnackBar(final View view, final String message, final String action,
                             final Runnable onClickAction) {
        // View-based entry, for callers that already have a view and no Screen.
        showSnackBar(view, message, Snackbar.LENGTH_LONG, action, onClickAction, null);
    }

    /**
     * Shared snackbar builder that applies app colours, an optional action and an optional dismiss
     * callback.
     */
    private void showSnackBar(final View view, final String message, final int duration, final String action,
                              final Runnable onClickAction, final Runnable onDismissedOrTimeoutAction) {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        snackbar.getView().setBackgroundColor(appContext.getResources().getColor(R.color.snackbar_background_color));
        TextView tv = (TextView) snackbar.getView().findViewById(com.roughike.bottombar.R.id.snackbar_text);
        tv.setTextColor(appContext.getResources().getColor(R.color.snackbar_text_color));
        snackbar.setActionTextColor(appContext.getResources().getColor(R.color.snackbar_action_color));
        // The action button appears only with a non-empty label and a Runnable. For example, label
        // "" with a Runnable shows no button.
        if (null != action && !action.equals("") && null != onClickAction) {
            snackbar.setAction(action, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickAction.run();
                }
            });
        }

        // The dismiss callback is optional, and without it no Callback is registered.
        if (null != onDismissedOrTimeoutAction) {
            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // DISMISS_EVENT_ACTION is skipped, so clicking the action does not also run
                    // the dismiss action. Timeouts, swipes and replacement by another snackbar do
                    // run it.
                    if (event != DISMISS_EVENT_ACTION) {
                        onDismissedOrTimeoutAction.run();
                    }
                }
            });
        }

        snackbar.setDuration(Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Reports an event without parameters.
     */
    public void reportToMonitor(String evtId) {

        reportToMonitor(evtId, null);
    }

    /**
     * Events are dropped when offline, before initialization, or when the monitor is disabled or
     * the user has not allowed sending. Nothing is queued for later.
     */
    public void reportToMonitor(String evtId, HashMap<String, String> parameters) {

        // Checked first, so no controller lookup happens while offline.
        if (!PlatformFactory.createNetworkStatus().isConnected()) {
            return;
        }
        // A null controller means initialization has not finished, and the event is dropped.
        Controller controller = AppInitializer.i(appContext).getController();

        // Trying to send data only after initialization
        if((controller != null) && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if(Log.isLoggable(Log.TRACE)) {
                String params = (parameters == null) ? "N/A" : parameters.toString();
                Log.trace(TAG_LOG, "Monitor enabled: " + evtId + ", parameters: " + params);
            }

            // The event is sent through the shared Controller instance's monitor, not the
            // controller fetched above.
            Monitor monitor = Controller.getInstance().getMonitor();
            monitor.sendEvent(evtId, parameters);
        }
    }

    /**
     * Returns true when online. When offline it shows the message as a toast through the
     * application context and returns false, so callers can stop.
     */
    public boolean isConnectionAvailableOrDisplayMessage(String message) {
        boolean result = false;

        if (!PlatformFactory.createNetworkStatus().isConnected()) {
            showMessage(message);
            Log.debug(TAG_LOG, "Connection not available, message displayed");
        } else {
            Log.debug(TAG_LOG, "Connection available, carrying on");
            result = true;
        }
        return result;
    }

    /**
     * Uses the localized no-connection text.
     */
    public boolean isConnectionAvailableOrDisplayMessage() {
        return isConnectionAvailableOrDisplayMessage(Controller.getInstance().getLocalization().getLanguage("no_connection_toast"));
    }

    /**
     * Same check, but the toast goes through the screen's activity and is skipped for a null
     * screen or empty message.
     */
    public boolean isConnectionAvailableOrDisplayMessage(Screen screen, String message) {
        boolean result = false;

        if (!PlatformFactory.createNetworkStatus().isConnected()) {
            showMessage(screen, message);
            Log.debug(TAG_LOG, "Connection not available, message displayed");
        } else {
            Log.debug(TAG_LOG, "Connection available, carrying on");
            result = true;
        }
        return result;
    }

    /**
     * Same check with an Activity as toast host. The debug logs are guarded here, unlike the other
     * variants.
     */
    public boolean isConnectionAvailableOrDisplayMessage(Activity activity, String message) {
        boolean result = false;

        if (!PlatformFactory.createNetworkStatus().isConnected()) {
            showMessage(activity, message);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Connection not available, message displayed");
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Connection available, carrying on");
            }
            result = true;
        }
        return result;
    }
    
    
    /**
     * This shows a native dialog similar to Builder style dialog
     * but it's specially fitted for multiple options with respective execution runnables
     * @param controller
     * @param question
     * @param msgItems
     * @param runnables
     */
    public void nativeMultiOptionDialog(Controller controller,
                                        final String question,
                                        String [] msgItems,
                                        final Runnable [] runnables)
    {
        
        // There must be a visible activity, since it hosts the dialog and its UI thread.
        final Activity activity = getCurrentVisibleActivity();
        // Runs on the activity's UI thread, so this can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                final Dialog diag;
                View diagView = activity.
                        getLayoutInflater().
                        inflate(R.layout.native_dialog_line, null);
                ((TextView)diagView.findViewById(R.id.txtTitle)).setText(question);
                // The list items map one to one to the runnables by index, and the custom title
                // view with the question replaces the plain title.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(question).
                setItems(msgItems, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs the picked runnable on a new thread. runnables needs at least as many
                    // entries as msgItems.
                    Thread t = new Thread(runnables[which]);
                    t.start();
                }
                
                }).setCustomTitle(diagView);
               
                

                diag = builder.create();
               
                // Returning true from onKey consumes every key press, so only the back key has an
                // effect: it closes the list.
                diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
                
                @Override
                public boolean onKey(DialogInterface dialog, 
                                     int keyCode, 
                                     KeyEvent event) 
                {
                    // Back closes the dialog without running any runnable, then wakes one thread
                    // waiting on this manager's monitor.
                    if(keyCode==KeyEvent.KEYCODE_BACK) 
                    {
                        diag.dismiss();
                        
                        // notify requires holding the monitor of the object it is called on, hence
                        // the synchronized block on the outer instance.
                        synchronized(AndroidDisplayManager.this) 
                        {
                            AndroidDisplayManager.this.notify();
                        }
                    }
                        
                    // Returning true for every key means other keys are consumed too and do
                    // nothing.
                    return true;
                }
                });
               
                diag.show();
            }
        });
    }

    /**
     * This triggers native sharing
     * @param items Set of ids to share out
     * @param refreshablePlugin Class that handles the resource
     * @param controller Self evident
     */
    @Override
    public void nativeShare(Vector<Long> items,
                            final RefreshablePlugin refreshablePlugin,
                            final Controller controller,
                            final boolean isGetLink)
        
    {
        // Shares without a description.
        nativeShare(items, refreshablePlugin, controller, isGetLink, null);
    }


    @Override
    public void nativeShare(Vector<Long> items,
                            final RefreshablePlugin refreshablePlugin,
                            final Controller controller,
                            final boolean isGetLink,
                            String description)

    {

        // Builds the preparation task up front. It is only scheduled if there are items.
        final AndroidNativeSharePreparationTask 
        nativeSharePreparationTask = 
            new AndroidNativeSharePreparationTask(items, 
                                                  refreshablePlugin,
                                                  controller,
                                                  appContext,
                                                  this,
                                                  description);
        

        // Read now, while a visible activity exists, since the task completes later on another
        // path. This needs a visible activity even when the item list is empty.
        ClipboardManager clipboard =
                (ClipboardManager) getCurrentVisibleActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);

        // An empty item list shares nothing and shows nothing.
        if(items.size()!=0) {

            // Completion handler. A get-link share copies the URL; otherwise file sets are always
            // shared as a link, and media sets use whatever the task decided with isLink. Failures
            // show a toast for get-link or a permanent error notification otherwise.
            TaskListener delegate = new TaskListener() {

                final Localization localization = controller.getLocalization();

                @Override
                public void onTaskStarted() {

                }

                @Override
                public void onTaskCompleted(Result result) {

                    // Results other than SUCCESS do nothing here; onTaskFailed handles failures.
                    if (result == Result.SUCCESS) {

                        SuccessNotification.sendNew();
                        // Get-link only copies the URL and shows a toast; no share chooser opens.
                        if (isGetLink) {
                            getLinkBehaviour(nativeSharePreparationTask, clipboard, items, localization);
                        } else {
                            // Any file in the set makes the whole share a link, since shareTheLink
                            // is true here.
                            if (nativeSharePreparationTask.getItemsSetTypes().contains("file")) {
                                shareToBehaviour(refreshablePlugin, nativeSharePreparationTask, items, true, controller);
                            } else {
                                long setSize = nativeSharePreparationTask.getItemsSetSize();
                                if (Log.isLoggable(Log.DEBUG)) {
                                    Log.debug(TAG_LOG, "Sharing set size:" + setSize);
                                 }
                                // Media-only sets share as files or as a link depending on the
                                // task's own decision.
                                shareToBehaviour(refreshablePlugin, nativeSharePreparationTask, items, nativeSharePreparationTask.isLink(), controller);
                            }
                        }
                    }
                }

                @Override
                public void onTaskFailed() {

                    // Get-link failures show a short toast. Other failures post a permanent
                    // notification.
                    if (isGetLink) {
                        showMessage(localization.getLanguage("share_get_link_failed"));
                    } else {
                        String messageString =
                                localization.getLanguage("native_share_sent_to_failed_notification_detailed_message");

                        String errorMessage = "";

                        // A null small error message counts as empty.
                        if (nativeSharePreparationTask.getErrorSmallMessage() != null) {
                            errorMessage = nativeSharePreparationTask.getErrorSmallMessage();
                        }

                        // With an error detail, its placeholder is filled in. Without one, the
                        // text before the first "(" is cut off.
                        if (!errorMessage.equals("")) {
                            messageString = StringUtil.replaceAll(messageString, "${ERROR_DETAIL}", errorMessage);
                        } else {
                            messageString = messageString.substring(messageString.indexOf("("));
                        }

                        final String notificationTitleString =
                                localization.getLanguage("notification_action_native_share_sent_to");

                        // PERMANENT persistence keeps the failure visible until the user deals
                        // with it.
                        ErrorNotification.newInstance(notificationTitleString,
                                messageString,
                                ErrorNotification.PersistenceType.PERMANENT).send();

                    }
                }
            };

            // Link mode must be set before scheduling so the task prepares a link instead of
            // files.
            if (isGetLink) {
                nativeSharePreparationTask.setLink(true);
            }
            // The listener must be attached before scheduling, so completion always reaches the
            // delegate.
            nativeSharePreparationTask.initComponents(delegate);

            // Runs the preparation on the controller's network executor with the given priority
            // values.
            controller.getNetworkTaskExecutor().scheduleTaskWithPriority(nativeSharePreparationTask, 80, 4);
        }
    }

    /**
     * Copies the prepared share URL to the clipboard as plain text and confirms with a toast.
     */
    private void getLinkBehaviour(AndroidNativeSharePreparationTask nativeSharePreparationTask,
                                  ClipboardManager clipboard,
                                  Vector<Long> items,
                                  Localization localization) {
        String url = nativeSharePreparationTask.getUrl();

        // "simple text" is only the clip's label; the clipboard content is the URL.
        ClipData clip = ClipData.newPlainText("simple text", url);
        clipboard.setPrimaryClip(clip);

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Get share link done "
                    + (items.size() == 1 ? "with" : "without")
                    + " image");
        }
        showMessage(localization.getLanguage("share_get_link_done"));
    }


    /**
     * Builds the send intent: sets the MIME type from the item types and chooses single or
     * multiple send. It then downloads originals first if needed, or goes straight to attaching
     * files or sending the link.
     */
    public void shareToBehaviour(RefreshablePlugin refreshablePlugin,
                                 AndroidNativeSharePreparationTask nativeSharePreparationTask,
                                 Vector<Long> items, boolean shareTheLink,
                                 Controller controller) {
        final Localization localization = controller.getLocalization();
        final Intent shareIntent = new Intent();
        final Uri imageUri = nativeSharePreparationTask.getItemUri();
        final String url = nativeSharePreparationTask.getUrl();
        Vector<Long> vidsToDownload;
        // The task reports the set of item types, such as "picture", "video" or "file", which
        // decide the MIME type.
        Set<String> typesList = nativeSharePreparationTask.getItemsSetTypes();
        boolean hasFiles = typesList.contains("file") ;

        boolean multipleTypes;
        // More than one type means a mixed set, for example pictures and videos together.
        if (typesList.size() > 1) {
            multipleTypes = true;//both pictures and videos or mix files
        } else {
            multipleTypes = false;
        }

        if (shareTheLink) {
            shareIntent.setType("text/plain");
        } else {
            if(multipleTypes) {
                shareIntent.setType("*/*");
            } else if(hasFiles) {
                shareIntent.setType("text/plain");
            } else {
                // With exactly one type, that type is the iterator's only element.
                String type = typesList.iterator().next();
                switch (type) {
                case "video":
                    shareIntent.setType("video/*");
                    break;
                case "picture":
                    shareIntent.setType("image/*");
                    break;
                default:
                    break;
                }
            }
        }

        // ACTION_SEND_MULTIPLE only when several files are attached. A link is one piece of text,
        // so link shares always use ACTION_SEND.
        if (!shareTheLink && items.size() >= 2) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
        }

        // Items whose originals are not on the device must be downloaded before their files can be
        // attached.
        vidsToDownload = nativeSharePreparationTask.getOriginalsToDownload();
        // After the download, continueTask attaches the files. This path attaches files even when
        // shareTheLink is true.
        if (vidsToDownload.size() > 0) {
            saveItemsAndContinueTask(shareIntent, url, localization, items, refreshablePlugin,
                    controller, vidsToDownload, new Runnable() {
                        @Override
                        public void run() {
                            prepareFilesToShareBeforeComplete(shareIntent, url, localization, items, refreshablePlugin);
                        }
                    });
        } else if (url != null
                && (
                        (refreshablePlugin.supportPreviewsWhenSharingItems()
                        && items.size() == 1
                        && ((imageUri != null ) || shareTheLink))
                        || items.size() > 1
                        || !refreshablePlugin.supportPreviewsWhenSharingItems())) {

            // Media shares without a link attach the files; link shares and file sets send the URL
            // as text.
            if (!shareTheLink && !hasFiles) {
                prepareFilesToShareBeforeComplete(shareIntent, url, localization, items, refreshablePlugin);
            } else {
                completeShareTask(shareIntent, url, localization, items, refreshablePlugin);
            }
        }
    }


    /**
     * Downloads the given originals, then continues the share. When offline it shows the
     * no-connection toast and continues at once, so the share goes on with whatever local files
     * exist.
     */
    private void saveItemsAndContinueTask(Intent shareIntent,
                                          String url,
                                          Localization localization, 
                                          Vector<Long> allItems, 
                                          RefreshablePlugin refreshablePlugin,
                                          Controller controller,
                                          Vector<Long> itemsToDownload,
                                          Runnable continueTask) {
        
        // Downloads run through SaveItemsHandler, which takes continueTask to run after saving.
        SaveItemsHandler saveItemsHandler = new SaveItemsHandler(refreshablePlugin, controller);
        boolean isAvailable = isConnectionAvailableOrDisplayMessage((Screen) getCurrentUiScreen(),
                localization.getLanguage("no_connection_toast"));

        // The connection message and the download both use the current UI screen, which must be a
        // Screen.
        if (isAvailable) {
            Screen screen = (Screen)getCurrentUiScreen();
            saveItemsHandler.saveItems(itemsToDownload, true, screen, null, continueTask);
        } else {
            // The share still continues offline, with whatever local copies exist.
            continueTask.run();
        }
    }

    /**
     * Turns each item into a content URI a receiving app can read, then attaches them as
     * EXTRA_STREAM. The URL argument is dropped on the way to completeShareTask, so file shares
     * carry no link text.
     */
    private void prepareFilesToShareBeforeComplete(Intent shareIntent, String url, Localization localization, Vector<Long> items, RefreshablePlugin refreshablePlugin) {
        ArrayList<Uri> files = new ArrayList<Uri>();
        Table metadata = refreshablePlugin.getMetadataTable();
        // URIs are built in item order, so the attachments follow the selection order.
        for (Long id : items) {
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(id, metadata);
            Uri contentUri;
            // Pictures are shared from their preview file. Other media use the downloaded
            // transcoded copy if there is one, else the item's local file.
            if (MediaTypePluginManager.getMediaTypePluginForItem(itemTuple).getMediaType() == "picture") {

                contentUri = AndroidMediaUtils.getContentUri(new File(MediaMetadataUtils.getItemPreviewPath(itemTuple)), appContext);
            } else {
                // The transcoded path is a file URI string, so it is parsed with URI.create before
                // becoming a File.
                if (AndroidNativeSharePreparationTask.isTranscodedDownloaded(itemTuple)) {
                    contentUri = FileProvider.getUriForFile(
                            appContext,
                            PlatformEnvironmentImpl.getFileProviderAuthorityString(),
                            new File(URI.create(AndroidNativeSharePreparationTask.getTranscodedPath(itemTuple))));
                } else {
                    FileLocation fl = FileLocation.createItemLocationFromTuple(itemTuple);
                    contentUri = FileProvider.getUriForFile(
                            appContext,
                            PlatformEnvironmentImpl.getFileProviderAuthorityString(),
                            new File(fl.getLocalPath()));
                }
            }
            files.add(contentUri);
        }


        // Several URIs go as a parcelable list, matching ACTION_SEND_MULTIPLE. A single URI goes
        // as one extra, matching ACTION_SEND.
        if (files.size() > 1) {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        }

        // Passes null for the URL, so no link text is added to a file share.
        completeShareTask(shareIntent, null, localization, items, refreshablePlugin);
    }

    /**
     * Adds the URL as SMS body and EXTRA_TEXT when present, then opens the system chooser with the
     * localized title.
     */
    private void completeShareTask(Intent shareIntent, String url, Localization localization, Vector<Long> items, RefreshablePlugin refreshablePlugin) {
        // "sms_body" fills the message box in SMS apps, and EXTRA_TEXT is read by most other apps.
        if (url != null) {
            shareIntent.putExtra("sms_body", url);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        }
        // The chooser lets the user pick a target app each time.
        Intent new_intent = Intent.createChooser(shareIntent, localization.getLanguage("share_via"));
        // NEW_TASK is needed to start from the application context. GRANT_READ_URI_PERMISSION lets
        // the chosen app read the FileProvider URIs in EXTRA_STREAM.
        new_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).
                addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        appContext.startActivity(new_intent);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Share done "
                    + (items.size() == 1 ? "with" : "without")
                    + " image");
        }
    }

    /**
     * Opens settings with a layout resource id under the "layout" extra, so the settings screen
     * can show that section directly.
     */
    public void showSpecificSettingLayout(int layout) {
        Bundle extras = new Bundle();
        extras.putInt("layout", layout);
        showScreen(Controller.ScreenID.SETTINGS_SCREEN_ID, extras);
    }
}
