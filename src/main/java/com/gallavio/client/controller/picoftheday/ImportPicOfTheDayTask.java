/*
 * Runs a background task that brings the pic of the day into the user's gallery. It first reads
 * the cached pic of the day. If that pic's origin is "omh", it counts as already imported: the
 * task may show a message and passes the existing local id to the callback. Otherwise, when a
 * connection is available, it asks the server to import the pic. On a non-null reply it updates
 * the cache, inserts a gallery metadata row and passes the new row key to the callback. On a null
 * reply it does a second repository lookup, which shows an error unless that pic is already
 * imported.
 */
package com.gallavio.client.controller.picoftheday;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.dal.IPicOfTheDayRepository;
import com.gallavio.dal.PicOfTheDayRepository;
import com.gallavio.functional.Consumer;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.IPicOfTheDaySapiManager;
import com.gallavio.sapisync.sapi.PicOfTheDaySapiManager;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import io.reactivex.Maybe;

import java.util.UUID;

public class ImportPicOfTheDayTask extends BasicTask {

    private final static String TAG_LOG = ImportPicOfTheDayTask.class.getSimpleName();

    private final IPicOfTheDaySapiManager picOfTheDaySapiManager;
    private final DisplayManager displayManager;
    private final Localization localization;
    private final RefreshTrigger refreshTrigger;
    /**
     * Optional listener that receives the local gallery row key of the imported or already present
     * pic; it stays null unless set.
     */
    private Consumer<Long> callbackOnImported;
    /**
     * Only gates the "already imported" message; the progress and error messages are shown
     * regardless.
     */
    private boolean showImportedMessages = true;
    private final RefreshablePluginManager refreshablePluginManager;
    private final IPicOfTheDayRepository picOfTheDayRepository;

    public ImportPicOfTheDayTask(IPicOfTheDaySapiManager picOfTheDaySapiManager,
                                 DisplayManager displayManager,
                                 Localization localization,
                                 RefreshTrigger refreshTrigger,
                                 RefreshablePluginManager refreshablePluginManager,
                                 IPicOfTheDayRepository picOfTheDayRepository
    ) {
        this.picOfTheDaySapiManager = picOfTheDaySapiManager;
        this.displayManager = displayManager;
        this.localization = localization;
        this.refreshTrigger = refreshTrigger;
        this.refreshablePluginManager = refreshablePluginManager;
        this.picOfTheDayRepository = picOfTheDayRepository;
    }

    /**
     * Builds a task from the Controller singleton's collaborators, with a new sapi manager and
     * repository for each instance.
     */
    public static ImportPicOfTheDayTask getNewInstance() {
        Controller controller = Controller.getInstance();
        return new ImportPicOfTheDayTask(PicOfTheDaySapiManager.getNewInstance(),
                controller.getDisplayManager(),
                controller.getLocalization(),
                controller.getRefreshTrigger(),
                controller.getRefreshablePluginManager(), PicOfTheDayRepository.getNewInstance());
    }

    /**
     * Fluent setters return this so they can be chained after construction and before run.
     */
    public ImportPicOfTheDayTask withCallbackOnImported(Consumer<Long> consumer) {
        callbackOnImported = consumer;
        return this;
    }

    public ImportPicOfTheDayTask withImportedMessagesDisabled() {
        showImportedMessages = false;
        return this;
    }

    @Override
    public void run() {
        // Any exception from the import is logged and turned into the localized import error
        // message instead of leaving run.
        try {
            Log.info(TAG_LOG, () -> "Start import pic of the day");
            importPicOfTheDay();
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error importing picture", ex);
            showPicImportError();
        }
    }

    private void importPicOfTheDay() throws Exception {

        Maybe<MetadataBasicInfo> picOfTheDayFromCache = picOfTheDayRepository.getPicOfTheDayFromCache();
        // Blocks the task thread until the cache lookup completes; an empty Maybe gives null,
        // which the next check treats as not imported.
        MetadataBasicInfo metadataBasicInfo = picOfTheDayFromCache.blockingGet();

        if (showMessageIfAlreadyImported(metadataBasicInfo)) {
            if (callbackOnImported != null) {
                // Maps the server guid to the local key in the gallery metadata table; if no local
                // row matches, the callback is skipped.
                final Long itemId = MediaMetadataUtils.getLuidFromGuid(String.valueOf(metadataBasicInfo.getGuid()), getGalleryPlugin().getMetadataTable());
                if (itemId != null) {
                    callbackOnImported.accept(itemId);
                }
            }

        } else {

            // The check shows the no-connection message itself when it returns false, so this
            // branch only logs.
            if (!displayManager.isConnectionAvailableOrDisplayMessage()) {
                Log.info(TAG_LOG, () -> "No connection: cannot import the pic of the day");
                return;
            }

            displayManager.showMessage(localization.getLanguage("pic_of_the_day_import_in_progress"));
            JSONObject importedObject = picOfTheDaySapiManager.importPicOfTheDay();

            // A null server reply is the only failure signal here; exceptions thrown by the call
            // go to run.
            boolean success = importedObject != null;

            if (success) {
                handleSuccessfulImport(importedObject);
            } else {
                handleFailedImport();
            }
        }
    }

    @Override
    public String getId() {
        // A random UUID is appended on every call, so repeated calls on the same task return
        // different ids, e.g. "ImportPicOfTheDayTask-" followed by a UUID.
        return String.format("%s-%s", ImportPicOfTheDayTask.class.getSimpleName(), UUID.randomUUID().toString());
    }

    private void handleSuccessfulImport(JSONObject importedObject) {
        try {
            // The cache is updated before the row insert. A failure in either step or in the
            // callback is only logged, with no message to the user.
            picOfTheDayRepository.updatePicOfTheDayInCache(importedObject);
            Long itemId = addToDB(importedObject);
            if (callbackOnImported != null) {
                callbackOnImported.accept(itemId);
            }
            Log.info(TAG_LOG, () -> "Pic of the day imported");

        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error handle post import of the day", ex);
        }
    }

    private void handleFailedImport() throws Exception {
        Log.info(TAG_LOG, () -> "Fail to import pic of the day: does it already exist?");
        // Looks the pic up again. The filter's call shows the "already imported" message as a side
        // effect, so the error message appears only for a found pic whose origin is not "omh". An
        // empty result shows nothing.
        picOfTheDayRepository
                .getPicOfTheDay()
                .filter(pic -> !showMessageIfAlreadyImported(pic))
                .subscribe(pic -> showPicImportError());
    }

    private void showPicImportError() {
        displayManager.showMessage(localization.getLanguage("pic_of_the_day_import_error"));
    }

    private boolean showMessageIfAlreadyImported(MetadataBasicInfo metadataBasicInfo) {
        if (metadataBasicInfo != null) {
            // Only the exact origin "omh" counts as already in the user's library; any other
            // origin falls through to false.
            boolean existsInDL = metadataBasicInfo.getOrigin().equals("omh");
            if (existsInDL) {
                Log.info(TAG_LOG, () -> "Pic of the day already exists in the DL of the user");
                if (showImportedMessages) {
                    displayManager.showMessage(localization.getLanguage("pic_of_the_day_already_imported"));
                }
                return true;
            }
        }

        return false;
    }

    private Long addToDB(JSONObject picOfTheDayFromServer) throws Exception {
        Long itemId = null;
        if (picOfTheDayFromServer == null) {
            Log.error(TAG_LOG, () -> "Cannot save into DB the imported pic of the day: null value");

        } else {
            // The media type selects the tuple filler that maps the server JSON into metadata
            // columns.
            String mediaType = picOfTheDayFromServer.optString("mediatype");
            if (mediaType == null) {
                Log.error(TAG_LOG, () -> "MediaType is null for item with GUID " + picOfTheDayFromServer.optString("id") + ": cannot fill the metadata tuple");
            } else {
                Table galleryTable = getGalleryPlugin().getMetadataTable();
                Tuple newTuple = galleryTable.createNewRow();
                TupleFiller tupleFiller = MediaTypePluginManager.createTupleFiller(mediaType, null, Controller.getInstance().getMediaUtils());

                // Unlike the optString lookups above, getString is used here. If it throws, the
                // exception surfaces in handleSuccessfulImport's catch and is only logged.
                String guid = picOfTheDayFromServer.getString("id");
                MediaSyncItem mediaSyncItem = new MediaSyncItem(guid, mediaType, 'N', null, picOfTheDayFromServer, null);
                mediaSyncItem.setGuid(guid);
                tupleFiller.populateTupleWithMetadata(newTuple, null, mediaSyncItem);
                galleryTable.insert(newTuple);
                // The key is available only after the insert; it is cast to Long and returned to
                // the caller.
                itemId = (Long) newTuple.getKey();
            }
        }

        // Stays null when nothing was inserted; handleSuccessfulImport passes that null to the
        // callback unchanged.
        return itemId;
    }

    private RefreshablePlugin getGalleryPlugin() {
        // The gallery plugin is looked up by GALLERY_ID on each call rather than being stored.
        return refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
    }
}
