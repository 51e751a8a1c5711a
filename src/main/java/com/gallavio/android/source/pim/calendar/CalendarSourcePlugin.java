/*
 * Connects device calendar events to the sync engine, with each setup step gated on the calendar
 * permission. setupSourcePluginConfig loads the stored calendar id and, when a native account
 * exists, recreates the account calendar if that id is unset or no longer exists, then saves the
 * new id. createSourceConfig and setupSyncSource build the vCalendar SyncML configuration and the
 * event sync source; both return null without the permission. init registers change monitors on
 * the event and reminder URIs. One lazily built CalendarManager is shared by all of these steps.
 */
package com.gallavio.android.source.pim.calendar;

import android.accounts.Account;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.platform.storage.IntKeyValueSQLiteStore;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.syncml.spds.SyncMLAnchor;
import com.gallavio.syncml.spds.SyncMLSourceConfig;
import com.gallavio.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class CalendarSourcePlugin extends AndroidSourcePlugin {

    private static final String TAG_LOG = CalendarSourcePlugin.class.getSimpleName();

    /**
     * The SA API media type associated with Calendar items
     */
    public static final String SAPI_MEDIA_TYPE = "calendar";
    /**
     * Colour handed to createGallavioCalendar whenever this plugin creates the account calendar.
     */
    private static final int GALLAVIO_CALENDAR_COLOR = -13386256;

    /**
     * Null until the first getCalendarManager call, so code here reads it through that getter
     * rather than the field.
     */
    private CalendarManager calendarManager;

    public CalendarSourcePlugin() {
        super(RefreshablePluginManager.EVENTS_ID, SAPI_MEDIA_TYPE);
    }

    @Override
    public void init(Controller controller) {
        super.init(controller);
        // Both monitored URIs are registered under this plugin's id, so a change to events or to
        // reminders is reported against this one source.
        AutoSyncServiceHandler autoSyncServiceHandler = new AutoSyncServiceHandler(getAppContext());

        // Monitor changes for the calendar events
        autoSyncServiceHandler.startMonitoringUri(getCalendarManager().getEventsContentURI().toString(), getId());
        // Monitor changes for the calendar reminders
        autoSyncServiceHandler.startMonitoringUri(getCalendarManager().getRemindersContentURI().toString(), getId());

        // Marks setup complete only after both monitors have been registered.
        getConfig().sourceSetupCompleted();
    }

    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        // Without the calendar permission no sync source is built, and the caller receives null.
        if(!Permissions.Check.from(getAppContext()).isCalendarPermissionGranted()) {
            return null;
        }
        SyncSource source;
        // The changes store lives in the Gallavio SQLite database and is keyed by the source name.
        IntKeyValueSQLiteStore kvStore = new IntKeyValueSQLiteStore(
            getAppContext(),
            ((AndroidCustomization)customization).getGallavioSQLiteDbName(),
            sc.getName());
        // The cast assumes the plugin config is a CalendarSourcePluginConfig, which is the type
        // setupSourcePluginConfig builds.
        CalendarChangesTracker changesTracker = new CalendarChangesTracker(getAppContext(), kvStore, (CalendarSourcePluginConfig) getConfig());
        // The sync source, the changes tracker and this plugin all use the same CalendarManager
        // instance.
        source = new EventSyncSource(sc, changesTracker, controller, this, getCalendarManager());
        return source;
    }

    @Override
    protected SourceConfig createSourceConfig() {
        if(!Permissions.Check.from(getAppContext()).isCalendarPermissionGranted()) {
            return null;
        }
        // The source is named after the media type, and its data store is built with the same
        // vCalendar MIME type at version 1.0, backed by the calendar manager.
        SourceConfig sc = new SyncMLSourceConfig(
            SAPI_MEDIA_TYPE,
            "text/x-vcalendar",
            "event",
            createDataStore(SAPI_MEDIA_TYPE,
                    "text/x-vcalendar",
                    "1.0",
                    getCalendarManager())
        );

        sc.setEncoding("none");
        sc.setSyncMode(200);
        // Each call gives the new config its own fresh SyncMLAnchor object.
        SyncMLAnchor anchor = new SyncMLAnchor();
        sc.setSyncAnchor(anchor);
        return sc;
    }

    @Override
    protected RefreshablePluginConfig setupSourcePluginConfig(SourceConfig sc) {
        // The config object is built before the permission check, so this method returns a
        // non-null config even when the permission is missing.
        CalendarSourcePluginConfig sourceConfig = new CalendarSourcePluginConfig(this, customization, configuration);
        if(!Permissions.Check.from(getAppContext()).isCalendarPermissionGranted()) {
            // Without the permission the configuration is returned without being loaded
            return sourceConfig;
        }
        sourceConfig.load(sc);

        // The manager receives the loaded id before the existence check, so it holds -1 if no id
        // was ever saved, or a stale id if that calendar was deleted.
        getCalendarManager().setCalendarId(sourceConfig.getCalendarId());

        // Check that the reference calendar exists, if not we just recreate it

        // Only if an account exists
        if(AndroidAccountManager.getNativeAccount(getAppContext()) != null){
            boolean createCalendar = false;
            long configCalendarId = sourceConfig.getCalendarId();
            // -1 is the default from CalendarSourcePluginConfig.load, meaning no calendar id has
            // been stored yet.
            if (configCalendarId == -1) {
                createCalendar = true;
            } else {
                // A stored id such as 12 is checked as the string "12".
                boolean calendarExist = getCalendarManager().exists(String.valueOf(configCalendarId));
                if (!calendarExist) {
                    createCalendar = true;
                }
            }

            if (createCalendar) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating account calendar because it does not exist");
                }
                try {
                    // If no account or descriptor is found, createCalendar returns -1 without
                    // throwing, and that -1 is then saved, so isWorking stays false. A successful
                    // call returning, say, 7 stores 7 in both the config and the manager.
                    configCalendarId = createCalendar();
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Calendar created with id " + configCalendarId);
                    }
                    // Save the configuration
                    sourceConfig.setCalendarId(configCalendarId);
                    // save writes the calendar id key before delegating to the base save.
                    sourceConfig.save();
                    getCalendarManager().setCalendarId(configCalendarId);
                } catch (Exception excp) {
                    // Any exception is logged and swallowed, leaving the config and the manager on
                    // the id set before the creation attempt.
                    Log.error(TAG_LOG, "Cannot create account calendar", excp);
                }
            }
        }
        return sourceConfig;
    }


    /**
     * Returns true if the source is fully working, false otherwise.
     * @return true if the source is working, false otherwise
     */
    @Override
    public boolean isWorking() {

        CalendarSourcePluginConfig config = (CalendarSourcePluginConfig) getConfig();
        // While no calendar has been created, the base class checks are skipped and the source
        // reports that it is not working.
        if(config.getCalendarId() == -1) {
            // The calendar has not been created
            return false;
        } else {
            return super.isWorking();
        }
    }

    @Override
    public Widget createSourceDetailedWidget() {
        // The detailed view of this source is a CalendarView, which resolves this plugin again
        // through the events id.
        return new CalendarView();
    }

    @Override
    public Widget createSourceSelectiveUploadWidget() {
        return null;
    }

    @Override
    public MetadataItemInfoFactory getMetadataItemInfoFactory(Tuple item) {
        return null;
    }

    @Override
    public String getTempDirectory() {
        return null;
    }

    @Override
    public String getDefaultStoreToDirectory() {
        return null;
    }

    @Override
    public boolean supportsItemCast() {
        return false;
    }

    @Override
    public String getLabelCoverMediaType() {
        return null;
    }

    @Override
    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        return null;
    }

    @Override
    public HashMap<String, Long> getGuidsIdsMapping() {
        return null;
    }

    @Override
    public void startFileStorageMonitorForDirectory(String path) {

    }

    @Override
    public void startFileStorageMonitorForItems(Collection<Tuple> items) {

    }

    @Override
    public ContentResolver getContentResolver() {
        return null;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutTypeDefault() {
        return null;
    }

    @Override
    public Vector<String> getSapiMediaTypes() {
        // A one-element list holding only the calendar media type.
        Vector<String> mediaTypes = new Vector<String>(1);
        mediaTypes.add(SAPI_MEDIA_TYPE);
        return mediaTypes;
    }

    @Override
    public String getLabelType() {
        return null;
    }

    @Override
    public void accountCreated(String accountName, String accountType) {
        // Adds only a trace message on top of the base account handling.
        super.accountCreated(accountName, accountType);
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Setting calendar to sync");
        }
    }

    /**
     * Create the Calendar native collection to be used by Gallavio source for
     * the native account.
     *
     * @return the id of the newly created collection, -1 if the collection was
     *         not created for any reason.
     */
    public long createCalendar() {

        // Remains -1 when there is no native account or when the manager returns no descriptor.
        long id = -1;

        Account account = AndroidAccountManager.getNativeAccount(getAppContext());

        if (account != null) {
            // Uses the native account's name and type as the owner of the new calendar.
            CalendarManager.CalendarDescriptor res = createCalendar(account.name, account.type);

            if (res == null) {
                Log.error(TAG_LOG, "unable to create calendar, as res is null, returning -1");
            } else {
                id = res.getId();
            }
        }
        return id;
    }

    private CalendarManager.CalendarDescriptor createCalendar(String accountName, String accountType) {
        if ( Log.isLoggable(Log.INFO) ) {
            Log.info(TAG_LOG, "On this version of Android we create a separate calendar");
        }
        CalendarManager calendarManager = getCalendarManager();

        // The descriptor's id becomes the calendar id that setupSourcePluginConfig saves.
        CalendarManager.CalendarDescriptor cd = calendarManager.createGallavioCalendar(accountName, accountType, GALLAVIO_CALENDAR_COLOR);

        return cd;
    }

    public CalendarManager getCalendarManager() {
        // Built on the first call and reused by every later call.
        if (calendarManager == null) {
            calendarManager = createCalendarManager();
        }
        return calendarManager;
    }

    private CalendarManager createCalendarManager() {
        return new CalendarManager(getAppContext());
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table table) {
        return null;
    }

}
