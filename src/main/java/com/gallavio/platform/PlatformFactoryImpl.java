/*
 * Android implementation of IPlatformFactory, building each platform service from Android classes.
 * Most services are built around the application Context and database name taken from the
 * PlatformEnvironment singleton, which must therefore already be a PlatformEnvironmentImpl when
 * they are requested. Most getters return a new object on every call; the cast controller is
 * cached per factory, and timer handling, the controller and the database helper come from their
 * own shared instances. Face detection runs off the UI thread on a static serialized executor and
 * reports the face count back through a listener.
 */
package com.gallavio.platform;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.android.controller.AndroidAuthenticationController;
import com.gallavio.android.controller.AndroidGoogleCloudMessagingTokenProvider;
import com.gallavio.android.controller.AndroidSpaceSaverControllerDeleteStrategy;
import com.gallavio.android.controller.AndroidUserDataDeleter;
import com.gallavio.android.controller.CursorPlayback;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OnFaceDetectionListener;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.net.AndroidNetworkStatus;
import com.gallavio.platform.net.OkHttpConnectionAdapter;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.storage.DatabaseHelper;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.platform.storage.StringKeyValueSQLiteStore;
import com.gallavio.platform.timer.AndroidTimerHandler;
import com.gallavio.platform.util.AndroidDeviceInfo;
import com.gallavio.platform.util.AndroidFileSystemInfo;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.platform.util.AndroidMimeTypeMap;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

public class PlatformFactoryImpl implements IPlatformFactory {

    private static final String TAG_LOG = PlatformFactoryImpl.class.getSimpleName();

    /**
     * Filled lazily by getCastController and reused for the lifetime of this factory instance.
     */
    private Cast castController;

 /**
  * Shared by all instances; it stays null below Honeycomb, and launchFaceDetectionTask then does
  * nothing.
  */
 private static com.gallavio.util.ClearableSerializedExecutor serializedExecutor;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            serializedExecutor = new com.gallavio.util.ClearableSerializedExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public HttpConnectionAdapter createHttpConnectionAdapter() {
        return new OkHttpConnectionAdapter(getAppContext());
    }

    /**
     * Every table and key-value store is created in the same database, whose name comes from the
     * platform environment.
     */
    public Table createTable(String tableName, int[] colsType, int keyCol) {
        return new SQLiteTable(getAppContext(), getDbName(),  tableName, colsType, keyCol);
    }

    public Table createTable(String tableName, String[] colsName, int[] colsType, int keyCol) {
        return new SQLiteTable(getAppContext(), getDbName(),  tableName, colsName, colsType, keyCol);
    }

    public Table createTable(String tableName, String[] colsName, int[] colsType, int keyCol, boolean autoincrement) {
        return new SQLiteTable(getAppContext(), getDbName(),  tableName, colsName, colsType, keyCol, autoincrement);
    }

    public Table createTable(String tableName, String[] colsName, int[] colsType, int[] colsAttr, int keyCol, boolean autoincrement) {
        return new SQLiteTable(getAppContext(), getDbName(),  tableName, colsName, colsType, colsAttr, keyCol, autoincrement);
    }

    public StringKeyValueStore createStringKeyValueStore(String storeName) {
        return new StringKeyValueSQLiteStore(getAppContext(), getDbName(), storeName);
    }

    public NetworkStatus createNetworkStatus() {
        return new AndroidNetworkStatus();
    }

    public DeviceInfo createDeviceInfo() {
        return new AndroidDeviceInfo(getAppContext());
    }

    public FileSystemInfo createFileSystemInfo() {
        return new AndroidFileSystemInfo();
    }

    public MediaUtils createMediaUtils() {
        return new AndroidMediaUtils(getAppContext());
    }

    public MimeTypeMap createMimeTypeMap() {
        return new AndroidMimeTypeMap();
    }

    public TimerHandler getTimerHandler() {
        return AndroidTimerHandler.getInstance();
    }

    public Playback createPlayback(QueryResult qr, RefreshablePlugin refreshablePlugin) {
        // Returns null for any QueryResult that is not cursor-backed, because playback needs the
        // underlying Cursor.
        Playback p = null;
        if(qr instanceof CursorQueryResult) {
            CursorQueryResult cqr = (CursorQueryResult)qr;
            p = new CursorPlayback(cqr.getCursor(), refreshablePlugin);
        }
        return p;
    }

    public ItemChecker getItemChecker() {
        // Devices older than Honeycomb get NoHTTPSItemChecker; all newer ones get
        // BasicItemChecker.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new NoHTTPSItemChecker();
        }
        return new BasicItemChecker();
    }

    public AuthenticationController createAuthenticationController(Screen screen, Controller controller) {
        return new AndroidAuthenticationController(screen, controller, getAppContext());
    }

    public Controller getController() {
        // Does not build a controller; it returns the one held by the AppInitializer obtained for
        // the application context.
        return AppInitializer.i(getAppContext()).getController();
    }

    public UserDataDeleter createUserDataDeleter(Controller controller) {
        return new AndroidUserDataDeleter(controller, getAppContext());
    }

    public String getPrivateDataDirectory() {
        return AndroidUtils.getPrivateDataDirectory();
    }

    private String getDbName() {
        return getPlatformEnvironment().getDbName();
    }
    
    private Context getAppContext() {
        return getPlatformEnvironment().getAppContext();
    }
    
    private PlatformEnvironmentImpl getPlatformEnvironment() {
        // The cast fails with ClassCastException if the environment singleton is some other
        // PlatformEnvironment subtype.
        return (PlatformEnvironmentImpl)PlatformEnvironment.getInstance();
    }

    public SpaceSaverController getSpaceSaver() {
        // A new SpaceSaverController with an Android delete strategy is built on every call, so
        // state does not carry over between calls.
        return new SpaceSaverController(new AndroidSpaceSaverControllerDeleteStrategy(getAppContext()));
    }

    public GoogleCloudMessagingTokenProvider getGoogleCloudMessagingTokenProvider() {
        return new AndroidGoogleCloudMessagingTokenProvider();
    }

    public DialogManager getDialogManager() {
        return new AndroidDialogManager();
    }

    @Override
    public void tintCroutonContent(CroutonContent croutonContent) {
        // Default notification-bar colours apply to every category that the switch below does not
        // override.
        int backgroundColor = ContextCompat.getColor(getAppContext(), R.color.notificationbar_background_default);
        int foregroundColor = ContextCompat.getColor(getAppContext(), R.color.notificationbar_foreground_default);

        switch (croutonContent.getCategory()) {
            // HINT and CHROMECAST_CASTING both switch to the action-bar colour and bar text
            // colour.
            case HINT:
                backgroundColor = ContextCompat.getColor(getAppContext(), R.color.custom_actionbar_color);
                foregroundColor = ContextCompat.getColor(getAppContext(), R.color.custom_bar_text_color);
                break;
            case CHROMECAST_CASTING:
                backgroundColor = ContextCompat.getColor(getAppContext(), R.color.custom_actionbar_color);
                foregroundColor = ContextCompat.getColor(getAppContext(), R.color.custom_bar_text_color);
                break;
        }

        croutonContent.setBackgroundColor(backgroundColor);
        croutonContent.setForegroundColor(foregroundColor);
        // The same background alpha is applied whatever the category.
        croutonContent.setAlphaOnBackground(200);
    }

    @Override
    public boolean isLowSpace() {
        IntentFilter lowstorageFilter = new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW");
        // Registering a null receiver only returns the current sticky intent for this action, so
        // the result is non-null while the low-storage broadcast is still in effect.
        return (getAppContext().registerReceiver(null, lowstorageFilter) != null);
    }


    @Override
    public void sendToClipboard(Object obj){
        // Any object is stored as plain text through its toString, under the label "simple text";
        // a null obj throws NullPointerException.
        android.content.ClipData clip =
            android.content.ClipData.newPlainText("simple text",obj.toString());
        ((android.content.ClipboardManager)getAppContext().getSystemService("clipboard")).setPrimaryClip(clip);
    }

    @Override
    public Object getFromClipboard(){
        android.content.ClipData clip =
            ((android.content.ClipboardManager)getAppContext().getSystemService("clipboard")).getPrimaryClip();
        // No primary clip means nothing was copied, so null is returned rather than an empty
        // string.
        if (clip == null) {
            return null;
        }
        // Only the first clip item is read, and its text is returned as a CharSequence.
        return clip.getItemAt(0).getText();
    }


    public void launchFaceDetectionTask(String filePath, Long itemId, OnFaceDetectionListener listener) {
        // A null or empty path starts no task and never calls the listener.
        if(!StringUtil.isNullOrEmpty(filePath)) {
            AsyncTask faceDetectionTask = new AsyncTask() {
                // This field shadows the method's itemId parameter and is only set from params[1]
                // in doInBackground, so onPostExecute reports the id actually passed to the
                // executor.
                public Long itemId = -1L;
                @Override
                protected Object doInBackground(Object[] params) {
                    // Starts at 0 so that a failure during counting is reported to the listener as
                    // zero faces instead of an error.
                    Integer result = 0;
                    try {
                        String filePath = (String) params[0];
                        itemId = (Long) params[1];
                        result = AndroidMediaUtils.countFaces(filePath);
                    } catch (Exception e) {
                        Log.error(TAG_LOG, "Exception while counting faces.", e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // Runs on the UI thread after doInBackground and unboxes the Integer it
                    // returned.
                    int faceCount = (int) result;
                    listener.onFacesDetected(itemId, faceCount);
                }
            };
            // The listener is never called when the executor is null, as on pre-Honeycomb devices.
            if (serializedExecutor != null) {
                // clearTasks runs on the static executor shared by every face-detection request,
                // immediately before this task is queued.
                serializedExecutor.clearTasks();
                faceDetectionTask.executeOnExecutor(serializedExecutor, filePath, itemId);
            }
        }
    }
    public Cast getCastController() {
        // The first call asks CastControllerFactory for a Cast bound to the application context;
        // later calls on the same factory return that cached object.
        if (castController == null) {
            CastControllerFactory factory = CastControllerFactory.getFactory();
            castController = factory.getCastByFactory(getAppContext());
        }
        return castController;
    }

    public void execSQL(String sql) {
        // Runs the statement on the writable database of the helper for the configured database
        // name, so it sees the same tables created through createTable.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getAppContext(), getDbName());
        dbHelper.getWritableDatabase().execSQL(sql);
    }
}
