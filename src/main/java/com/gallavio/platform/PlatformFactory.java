/*
 * Exposes platform services (HTTP, SQL tables, key-value stores, device and file-system info,
 * clipboard, timers, controllers, face detection) through static methods that each forward to one
 * shared IPlatformFactory. The delegate is created lazily on the first call by loading a fixed
 * implementation class by reflection, unless setInstance has already supplied one. Callers
 * therefore never reference the platform implementation directly, and every static method shares
 * the same delegate.
 */
package com.gallavio.platform;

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
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.Table;
import com.gallavio.util.MediaUtils;

/**
 * Provider of commodity classes specific on each platform
 */
public class PlatformFactory {

    /**
     * Loaded reflectively in createInstance, so moving or renaming the implementation class
     * requires updating this string by hand; the compiler will not catch a mismatch.
     */
    private static final String IMPL_CLASS_NAME = "com.gallavio.platform.PlatformFactoryImpl";

    /**
     * Shared delegate behind every static method; it stays null until the first getInstance call
     * or an explicit setInstance.
     */
    private static IPlatformFactory instance = null;
    private static String privateDataDirectory;

    /**
     * Like every forwarding method here, this goes through getInstance, so whichever static call
     * comes first pays the cost of the reflective load.
     */
    public static HttpConnectionAdapter createHttpConnectionAdapter() {
        return getInstance().createHttpConnectionAdapter();
    }

    /**
     * The four createTable overloads only differ in how many column settings they pass through;
     * the delegate receives the arguments unchanged.
     */
    public static Table createTable(String tableName, int[] colsType, int keyCol) {
        return getInstance().createTable(tableName, colsType, keyCol);
    }

    public static Table createTable(String tableName, String[] colsName, int[] colsType, int keyCol) {
        return getInstance().createTable(tableName, colsName, colsType, keyCol);
    }

    public static Table createTable(String tableName, String[] colsName, int[] colsType, int keyCol, boolean autoincrement) {
        return getInstance().createTable(tableName, colsName, colsType, keyCol, autoincrement);
    }

    public static Table createTable(String tableName, String[] colsName, int[] colsType, int[] colsAttr, int keyCol, boolean autoincrement) {
        return getInstance().createTable(tableName, colsName, colsType, colsAttr, keyCol, autoincrement);
    }

    public static StringKeyValueStore createStringKeyValueStore(String storeName) {
        return getInstance().createStringKeyValueStore(storeName);
    }

    public static NetworkStatus createNetworkStatus() {
        return getInstance().createNetworkStatus();
    }

    public static DeviceInfo createDeviceInfo() {
        return getInstance().createDeviceInfo();
    }

    public static FileSystemInfo createFileSystemInfo() {
        return getInstance().createFileSystemInfo();
    }

    public static MimeTypeMap createMimeTypeMap() {
        return getInstance().createMimeTypeMap();
    }

    public static TimerHandler getTimerHandler() {
        return getInstance().getTimerHandler();
    }

    public static MediaUtils createMediaUtils() {
        return getInstance().createMediaUtils();
    }

    /**
     * Whether a Playback can be built depends on the delegate and the concrete QueryResult type;
     * callers should be ready for a null result.
     */
    public static Playback createPlayback(QueryResult qr, RefreshablePlugin refreshablePlugin) {
        return getInstance().createPlayback(qr, refreshablePlugin);
    }
    public static void sendToClipboard(Object obj){
        getInstance().sendToClipboard(obj);
}

    public static Object getFromClipboard(){
        return getInstance().getFromClipboard();
    }


    /**
     * Lazy creation happens only while instance is null, so calling setInstance beforehand means
     * the reflective lookup never runs.
     */
    public static IPlatformFactory getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Instantiate the proper PlatformFactory.
     * <br/>
     * Search for the class using the known package and class name.
     *
     * @return the platform specific factory instance
     */
    private static IPlatformFactory createInstance() {
        // Class.newInstance needs an accessible no-argument constructor; any exception, including
        // a failed cast to IPlatformFactory, is reported as an IllegalStateException that names
        // the class.
        try {
            return (IPlatformFactory) Class.forName(IMPL_CLASS_NAME).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can't find " + IMPL_CLASS_NAME + " class");
        }
    }

    public static ItemChecker getItemChecker() {
        return getInstance().getItemChecker();
    }

    public static AuthenticationController createAuthenticationController(Screen screen, Controller controller) {
        return getInstance().createAuthenticationController(screen, controller);
    }

    public static Controller getController() {
        return getInstance().getController();
    }

    public static String getPrivateDataDirectory() {
        return getInstance().getPrivateDataDirectory();
    }

    /**
     * Replaces the delegate for all later static calls; passing null makes the next getInstance
     * fall back to the reflective load.
     */
    public static void setInstance(IPlatformFactory newInstance) {
        instance = newInstance;
    }

    public static SpaceSaverController getSpaceSaver() {
        return getInstance().getSpaceSaver();
    }

    public static GoogleCloudMessagingTokenProvider getGoogleCloudMessagingTokenProvider() {
        return getInstance().getGoogleCloudMessagingTokenProvider();
    }

    public static DialogManager getDialogManager() {
        return getInstance().getDialogManager();
    }

    public static void tintCroutonContent(CroutonContent croutonContent) {
        getInstance().tintCroutonContent(croutonContent);
    }

    public static boolean isLowSpace() {
        return getInstance().isLowSpace();
    }

    public static UserDataDeleter createUserDataDeleter(Controller controller) {
        return getInstance().createUserDataDeleter(controller);
    }

    public static void launchFaceDetectionTask(String filePath, Long itemId, OnFaceDetectionListener listener) {
        getInstance().launchFaceDetectionTask(filePath, itemId, listener);
    }

    public static Cast getCastController() {
        return getInstance().getCastController();
    }

    /**
     * Hands the raw SQL string to the delegate unchanged; it is executed without any parameter
     * binding.
     */
    public static void execSQL(String sql) {
        getInstance().execSQL(sql);
    }
}
