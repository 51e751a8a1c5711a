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
 * Factory to be used to create the different platform specific objects.
 * Each platform has the requirement to create a specific implementation of this
 * interface and create there the platform specific objects.
 */
public interface IPlatformFactory {

    /**
     * Creation of the Controller.
     * The controller must be created by the platform.
     *
     * @return  the controller.
     */
    Controller getController();

    /**
     * Returns the item checker to be used on that platform.
     *
     * @return  the ItemChecker object
     */
    ItemChecker getItemChecker();

    /**
     * Creation of the Cast object.
     *
     * @return  the Cast object to be used to cast content from the app to other devices.
     */
    Cast getCastController();

    /**
     * Each platform uses a different implementation of the SpaceSaverController, so
     * it is up to the platform to return its specific implementation.
     *
     * @return  the SpaceSaver object to be used on that platform.
     */
    SpaceSaverController getSpaceSaver();

    /**
     * Executes the given SQL statement.
     */
    void execSQL(String sql);

    /**
     * Creates a timer handler.
     *
     * @return the timer handler object
     */
    TimerHandler getTimerHandler();

    /**
     * Creates a device information object.
     *
     * @return  the DeviceInfo object
     */
    DeviceInfo createDeviceInfo();

    /**
     * Creates a filesystem information object used to get to know the filesystem
     * properties.
     *
     * @return  the FileSystemInfo object
     */
    FileSystemInfo createFileSystemInfo();

    /**
     * Creates an HTTP connection adapter.
     *
     * @return  the HttpConnectionAdapter object
     */
    HttpConnectionAdapter createHttpConnectionAdapter();

    /**
     * Creates a data access object.
     *
     * @return  the Table object
     */
    Table createTable(String tableName, String[] columnNames, int[] columnTypes, int[] indexedColumnIndexes, int flags, boolean rebuild);

    /**
     * Creates a data access object.
     *
     * @return  the Table object
     */
    Table createTable(String tableName, String[] columnNames, int[] columnTypes, int flags, boolean rebuild);

    /**
     * Creates a data access object.
     *
     * @return  the Table object
     */
    Table createTable(String tableName, String[] columnNames, int[] columnTypes, int flags);

    /**
     * Creates a data access object.
     *
     * @return  the Table object
     */
    Table createTable(String tableName, int[] columnTypes, int flags);

    /**
     * Creates a string/key value store object.
     *
     * @return  the StringKeyValueStore object
     */
    StringKeyValueStore createStringKeyValueStore(String storeName);

    /**
     * Get the path of the private directory of the device.
     * This method is needed only for platforms whose documents stored are "private" by default.
     * For platforms whose filesystem is sharable, this method can be ignored.
     *
     * @return  the application private data directory.
     */
    String getPrivateDataDirectory();

    /**
     * Creates a PlatformPlayback to be used to play items on that platform.
     *
     * @return the Playback to be used to play items on that platform.
     */
    Playback createPlayback(QueryResult playlist, RefreshablePlugin queueListener);

    /**
     * Check if the device is running low on space which may cause the app to stop working.
     *
     * @return  true if is running low on space, false otherwise.
     */
    boolean isLowSpace();

    /**
     * Creates a MimeTypeMap that can be used to get mime types from file extensions
     *
     * @return the MimeTypeMap specific to that platform
     */
    MimeTypeMap createMimeTypeMap();

    /**
     * Creates a MediaUtils that can be used to get platform specific information about
     * a media item like the thumbnail, the framerate, etc.
     *
     * @return the MediaUtils specific to that platform
     */
    MediaUtils createMediaUtils();

    /**
     * Creates a NetworkStatus used to listen for network change events
     * and to check if there is network or not.
     *
     * @return the NetworkStatus specific to that platform
     */
    NetworkStatus createNetworkStatus();

    /**
     * Send the object to the clipboard (if the platform supports it). The
     * interpretation of the object depends on the platform.
     *
     * @param o the object to send to the clipboard
     */
    void sendToClipboard(Object o);

    /**
     * Get the object from the clipboard.
     */
    Object getFromClipboard();

    /**
     * Creates a UserDataDeleter specific to that platform.
     * This is responsible to delete app specific files.
     *
     * @return the UserDataDeleter specific to that platform
     */
    UserDataDeleter createUserDataDeleter(Controller controller);

    /**
     * Creates the AuthenticationController specific to that platform.
     * This is responsible for the platform-specific authentication.
     *
     * @return the AuthenticationController specific to that platform
     */
    AuthenticationController createAuthenticationController(Screen containerScreen, Controller controller);

    /**
     * Returns the dialog manager specific to that platform.
     *
     * @return the instance that will manage the dialogs shown on that platform
     */
    DialogManager getDialogManager();

    /**
     * Launches a task that detects faces in the image file at the given path.
     */
    void launchFaceDetectionTask(String path, Long syncItemKey, OnFaceDetectionListener listener);

    /**
     * Applies platform-specific processing to the Crouton content before it is displayed.
     */
    void tintCroutonContent(CroutonContent croutonContent);

    /**
     * @return the instance responsible to get the FCM token
     */
    GoogleCloudMessagingTokenProvider getGoogleCloudMessagingTokenProvider();
}
