/*
 * Plugs the device contacts into the sync engine as a vCard source, and sets up monitoring, the
 * source config and the sync source only when the contacts permission is granted. setupSyncSource
 * picks a change tracker. With native data sync enabled and the native address book available, it
 * uses a version-cache tracker backed by a SQLite key/value store named after the source.
 * Otherwise it uses a dirty-flag tracker. setupSourcePluginConfig migrates an already-synced
 * source to the dirty tracker and saves a flag so this happens once. One ContactManager is created
 * lazily and shared by the data store, trackers and sync source, and creating it may record native
 * address book support in the app configuration.
 */
package com.gallavio.android.source.pim.contact;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Settings;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.platform.storage.StringKeyValueSQLiteStore;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.syncml.spds.SyncMLAnchor;
import com.gallavio.syncml.spds.SyncMLSourceConfig;
import com.gallavio.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * Contact source plugin
 */
public class ContactSourcePlugin extends AndroidSourcePlugin {
    private static final String TAG_LOG = ContactSourcePlugin.class.getSimpleName();
    
    /**
     * Media type reported by getSapiMediaTypes as this source's only entry.
     */
    public static final String SAPI_MEDIA_TYPE = "contact";

    /**
     * Filled by getContactManager on first use, so every caller in this class shares one instance.
     */
    private ContactManager contactManager = null;

    public ContactSourcePlugin() {
        super(RefreshablePluginManager.CONTACTS_ID, "contacts");
    }

    @Override
    public void init(Controller controller) {
        super.init(controller);

        // Change monitoring on the contacts provider URI starts only with the permission; without
        // it no auto-sync trigger is registered for this plugin.
        if (Permissions.Check.from(getAppContext()).isContactsPermissionGranted()) {
            // Register to be monitored for changes
            AutoSyncServiceHandler handler = new AutoSyncServiceHandler(getAppContext());
            handler.startMonitoringUri(ContactsContract.Contacts.CONTENT_URI.toString(), getId());
        }

        // Setup is marked completed whether or not the permission was granted.
        getConfig().sourceSetupCompleted();
    }

    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        // Returning null leaves the plugin without a sync source until the contacts permission is
        // granted, the same guard used by createSourceConfig.
        if (!Permissions.Check.from(getAppContext()).isContactsPermissionGranted()) {
            return null;
        }
        
        ChangesTracker tracker = null;
        // This choice of tracker does not read the useDirtyChangesTracker flag kept in
        // ContactSourcePluginConfig.
        if(((AndroidCustomization)customization).isNativeDataSyncEnable() &&
                ((AndroidConfiguration) configuration)
                .isNativeAddressBookAvailable()) {
            // Native contacts sync is available: track changes against the
            // versions cached in the filter store.
            AndroidCustomization customization = AppInitializer.i(getAppContext()).getCustomization();

            // The store lives in the app's SQLite database under the source config's name, so each
            // source keeps its own cached versions.
            StringKeyValueSQLiteStore filterStore = new StringKeyValueSQLiteStore(getAppContext(),
                    customization.getGallavioSQLiteDbName(), sc.getName());

            tracker = new NativeAddressbookVersionCacheTracker(
                    filterStore, getAppContext(), getContactManager());
        } else {
            tracker = new DirtyChangesTracker(getAppContext(), getContactManager());
        }

        // The tracker and the sync source get the same ContactManager, so both work against one
        // view of the contacts.
        return new ContactSyncSource(sc, tracker, controller, this, getContactManager());
    }

    @Override
    public Widget createSourceDetailedWidget(){
        return new ContactView();
    }

    @Override
    public Widget createSourceSelectiveUploadWidget(){
        return null;
    }
    @Override
    protected SourceConfig createSourceConfig() {
        if (!Permissions.Check.from(getAppContext()).isContactsPermissionGranted()) {
            return null;
        }
        
        // Contacts are exchanged as vCard 2.1 text, and the data store is backed by the shared
        // ContactManager.
        SourceConfig sc = new SyncMLSourceConfig("contacts",
                "text/x-vcard",
                "card",
                createDataStore("contacts",
                        "text/x-vcard",
                        "2.1",
                        getContactManager()));
        // No transfer encoding is applied to the vCard payload.
        sc.setEncoding("none");
        sc.setSyncMode(200);

        // A fresh anchor is attached here; setupSourcePluginConfig later reads its last value to
        // decide whether a migration is needed.
        SyncMLAnchor anchor = new SyncMLAnchor();
        sc.setSyncAnchor(anchor);
        return sc;
    }

    @Override
    protected RefreshablePluginConfig setupSourcePluginConfig(SourceConfig sourceConfig) {
        // load must run before the flag is read, or getUseDirtyChangesTracker would return the
        // field default, false.
        ContactSourcePluginConfig config = new ContactSourcePluginConfig(this, customization, configuration);
        config.load(sourceConfig);

        if (Permissions.Check.from(getAppContext()).isContactsPermissionGranted() && !config.getUseDirtyChangesTracker()) {
            SyncMLAnchor anchor = (SyncMLAnchor)sourceConfig.getSyncAnchor();
            // A nonzero last anchor means the source has synced before, so its tracker data must
            // be migrated. A source that never synced (last is 0) skips straight to setting the
            // flag.
            if (anchor.getLast() != 0) {
                // The source has been synchronized with the old change tracker in the past, so
                // we must migrate all the info in the new change tracker store.
                try {
                    ContactSyncSource.migrateToDirtyChangesTracker(sourceConfig, getContactManager(), getAppContext());
                } catch(Throwable t) {
                    Log.error(TAG_LOG, "Failed to migrate changes tracker store", t);
                }
            }
            config.setUseDirtyChangesTracker(true);

            // Persisting the flag makes this whole block skip on later starts.
            config.save();
        }
        return config;
    }

    /**
     * Each newly created account gets its contacts made visible through the name/type overload.
     */
    @Override
    public void accountCreated(String accountName, String accountType){
        enableContactVisibility(accountName, accountType);
    }
    /**
     * This method changes the visibility settings of the account
     */
    public void enableContactVisibility() {
        Account account = AndroidAccountManager.getNativeAccount(getAppContext());
        enableContactVisibility(account);
    }

    /**
     * An existing Settings row for the account is left untouched. A row with ungrouped contacts
     * visible is inserted only when no row matches both name and type.
     */
    public void enableContactVisibility(Account account) {
        Cursor cursor = null;

        try {
            // put the visible entry only if we possess the needed permissions
            if (!Permissions.Check.from(getAppContext()).isContactsPermissionGranted()) {
                return;
            }

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Setting address book visibility");
            }

            // On some devices the account's settings might not be empty at this point
            long timeout=5000;
            while(!isAccountSettingsEmpty(account.type) && timeout>0){
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Account settings are not empty. Waiting 500ms");
                }
                try {
                    Thread.sleep(500);
                    timeout-=500;
                } catch(Exception ex) {
                }
            }

            ContentResolver cr = getAppContext().getContentResolver();

            // Only UNGROUPED_VISIBLE is projected, because the query just tests whether a row
            // exists for this exact name and type.
            cursor = cr.query(Settings.CONTENT_URI, new String[] { Settings.UNGROUPED_VISIBLE }, Settings.ACCOUNT_NAME + " = ? AND " + Settings.ACCOUNT_TYPE + " = ?", new String[] {account.name, account.type}, null);

            // A null cursor counts as no row, so the insert is still attempted.
            boolean exists = ((cursor != null) && (cursor.getCount() != 0));

            if (!exists) {
                ContentValues cv = new ContentValues();
                cv.put(Settings.ACCOUNT_NAME, account.name);
                cv.put(Settings.ACCOUNT_TYPE, account.type);
                cv.put(Settings.UNGROUPED_VISIBLE, 1);
                cr.insert(Settings.CONTENT_URI, cv);
            }

        } catch (Exception ex) {
            // Any failure is logged rather than thrown, so callers such as accountCreated carry
            // on.
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, ex.getMessage(), ex);
            }
        } finally {
            // Runs on every path, including the early return for a missing permission, when the
            // cursor is still null.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    public void enableContactVisibility(String accountName, String accountType){
        Account account = new Account(accountName, accountType);
        enableContactVisibility(account);
    }

    /**
     * Matches on account type only, so a row from any account of that type makes this false. A
     * null cursor is treated as empty.
     */
    private boolean isAccountSettingsEmpty(String accountType){
        boolean emptySetting = true;

        ContentResolver cr = getAppContext().getContentResolver();
        Cursor cursor= cr.query(Settings.CONTENT_URI, null, Settings.ACCOUNT_TYPE+"=?", new String[] {accountType}, null);
        if(cursor != null) {
            emptySetting = !cursor.moveToFirst();
            cursor.close();
        }
        return emptySetting;
    }

    private ContactManager getContactManager() {
        // Created once; later calls return the same instance.
        if (contactManager == null) {
            contactManager = createContactManager();
        }
        return contactManager;
    }

    /**
     * Creating the manager:
     * on an unsupported (Xiaomi) device the native sync is disabled.
     */
    private ContactManager createContactManager() {
        AndroidConfiguration configuration = AppInitializer.i(getAppContext()).getConfiguration();
        // On an excluded manufacturer the support status is forced to 0 and saved first, so the
        // native branch below cannot run there.
        if(!isDeviceSupported()) {
            configuration.setNativeAddressSupportStatus(0);
            configuration.save();
        }

        // Native handling is attempted only when the stored status is 2 and native data sync is
        // enabled in the customization.
        if(2 == configuration.getNativeAddressSupportStatus() &&
                ((AndroidCustomization)customization).isNativeDataSyncEnable()) {

            // Let's check if the user has already contacts on the app
            // account. In this case we won't manage them.
            // During this check, we can/should recognize the native account

            GallavioNativeContactManager contactManager =
                    new GallavioNativeContactManager(getAppContext());

            // If the app account already holds contacts, native handling is dropped by setting
            // status 3, and those contacts stay in the app's own store.
            if(!contactManager.hasContactsOnAppAccount()) {

                contactManager.loadNativeContactsAccount();

                Log.trace(TAG_LOG, "Native addressbook found:  " + contactManager.getAccountType());

                // Both account name and type must be found before the native address book is
                // recorded and the custom contacts editor is disabled.
                if((contactManager.getAccountName() != null) && (contactManager.getAccountType() != null)) {
                    // We have a valid native address book, let's write it to
                    // the configuration
                    configuration.setNativeAddressBookInfo(contactManager.getAccountName(),
                            contactManager.getAccountType());

                    Log.trace(TAG_LOG, "Disabling the custom contacts editor added by Examplesoft");
                    AppInitializer.i(getAppContext()).disableCustomContactsEditor(getAppContext());
                }
            } else {
                // The user already has contacts on the app account. For this
                // reason we disable the native support and simply sync in the
                // DB as always.
                configuration.setNativeAddressSupportStatus(3);
                Log.trace(TAG_LOG, "This device already contacts in ExampleHub account, we won't sync the native version");
            }
        }

        // The locally built native manager serves only for probing; the instance returned always
        // comes from ContactManagerFactory.
        return ContactManagerFactory.getInstance(getAppContext());
    }

    private boolean isDeviceSupported() {
        // Compares the manufacturer string with the single excluded value, ignoring case.
        return !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    /**
     * Contacts opt out of the media-browsing features: this override and those after it return
     * null or false, or do nothing.
     */
    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table table){
        return null;
    }

    @Override
    public MetadataItemInfoFactory getMetadataItemInfoFactory(Tuple item){
        return null;
    }

    @Override
    public boolean supportsItemCast() {
        return false;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutTypeDefault(){
        return null;
    }

    @Override
    public String getLabelCoverMediaType(){
        return null;
    }

    @Override
    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item){
        return null;
    }

    /**
     * Empty: no file monitoring is started for contacts.
     */
    @Override
    public void startFileStorageMonitorForItems(Collection<Tuple> items){

    }

    @Override
    public void startFileStorageMonitorForDirectory(String directoryPath){

    }

    @Override
    public com.gallavio.client.source.ContentResolver getContentResolver(){
        return null;
    }

    @Override
    public HashMap<String, Long> getGuidsIdsMapping(){
        return null;
    }

    @Override
    public Vector<String> getSapiMediaTypes(){
        // Capacity 1 fits the single contact media type.
        Vector<String> mimeTypes = new Vector<String>(1);
        mimeTypes.add(SAPI_MEDIA_TYPE);
        return mimeTypes;
    }

    @Override
    public String getLabelType(){
        return null;
    }

    @Override
    public String getTempDirectory(){
        return null;
    }

    @Override
    public String getDefaultStoreToDirectory(){
        return null;
    }
}
