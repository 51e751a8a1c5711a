/*
 * Keeps the picture of the day in a cache folder as two JSON files: the picture's metadata and a
 * small state record holding its guid, a discarded flag and an is-new flag. When the network is
 * up, getPicOfTheDay parses the server's answer, drops it if the record marks that same guid as
 * discarded, and otherwise rewrites both files through updateCache. Offline, the cached metadata
 * is returned instead. Discard, undo-discard and the is-new calls only rewrite the state record,
 * keyed by the guid of the cached metadata, so they do nothing until a picture has been cached.
 */
package com.gallavio.dal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.IPicOfTheDaySapiManager;
import com.gallavio.sapisync.sapi.MetadataBasicInfoParser;
import com.gallavio.sapisync.sapi.PicOfTheDaySapiManager;
import com.gallavio.util.JsonParser;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import io.reactivex.Maybe;

import java.io.File;

/**
 * Implementation of IPicOfTheDayRepository interface
 */
public class PicOfTheDayRepository implements IPicOfTheDayRepository {

    private static final String TAG_LOG = PicOfTheDayRepository.class.getSimpleName();
    /**
     * Name of the subfolder under the media cache directory that holds both JSON files.
     */
    private static final String CACHE_FOLDER_NAME = "PIC_OF_THE_DAY";

    private final IPicOfTheDaySapiManager picOfTheDaySapiManager;
    private final MediaUtils              mediaUtils;
    private final JsonParser              jsonParser;
    private final NetworkStatus           networkStatus;

    /**
     * All collaborators are passed in, so tests can supply their own; getNewInstance wires the
     * default ones.
     */
    public PicOfTheDayRepository(IPicOfTheDaySapiManager picOfTheDaySapiManager,
                                 MediaUtils mediaUtils,
                                 JsonParser jsonParser,
                                 NetworkStatus networkStatus) {
        this.picOfTheDaySapiManager = picOfTheDaySapiManager;
        this.mediaUtils             = mediaUtils;
        this.jsonParser             = jsonParser;
        this.networkStatus          = networkStatus;
    }

    public static IPicOfTheDayRepository getNewInstance() {
        Controller controller = Controller.getInstance();
        return new PicOfTheDayRepository(PicOfTheDaySapiManager.getNewInstance(),
                                         controller.getMediaUtils(),
                                         JsonParserImpl.getNewInstance(),
                                         PlatformFactory.createNetworkStatus()
        );
    }

    @Override
    public Maybe<MetadataBasicInfo> getPicOfTheDay() throws Exception {
        final Maybe<MetadataBasicInfo> maybe;
        if (networkStatus.isConnected()) {
            Log.debug(TAG_LOG, () -> "There is internet connection. Going to take pic of the day from server");
            maybe =
            getPicOfTheDayFromServer()
                .filter(metadataBasicInfo -> !isPictureDiscarded(metadataBasicInfo))
                .doOnSuccess(metadataBasicInfo -> updateCache(metadataBasicInfo))
            ;
        }
        else{
            Log.debug(TAG_LOG, () -> "No internet connection. Going to take the pic for the day from cache");

            maybe = getPicOfTheDayFromCache();
        }
        return maybe;
    }

    /**
     * The old metadata and old state record must be read before saveIntoCache overwrites the
     * metadata file, since both are compared with the incoming guid. For example, with a record of
     * guid 5 and isNew false, a server guid of 5 keeps isNew false; a server guid of 7 over cached
     * metadata of guid 5 sets isNew true. A missing record over cached metadata already of guid 7
     * gives isNew false.
     */
    final void updateCache(MetadataBasicInfo metadataBasicInfo) throws Exception {
        MetadataBasicInfo oldPicFromCache = getPicOfTheDayFromCache().blockingGet();
        PicOfTheDayInfo   oldInfo         = getCurrentFileInfo();

        saveIntoCache(metadataBasicInfo);

        PicOfTheDayInfo newInfo = new PicOfTheDayInfo();
        newInfo.setGuid(metadataBasicInfo.getGuid());
        // Always stored as not discarded; getPicOfTheDay filters out discarded pictures before
        // calling here, so a server refresh never clears a discard set on the same guid.
        newInfo.setDiscarded(false);
        if (oldInfo != null && oldInfo.getGuid() == metadataBasicInfo.getGuid()) {
            // We haven't got a new pic but the current one.
            // The isNew should be the same as it was
            newInfo.setIsNew(oldInfo.isNew());
        } else {
            // The new pic has a different GUID from the old one.
            // If the old pic in cache was null or had a different GUID, it means it is "really" new
            boolean isOldPic = oldPicFromCache != null && oldPicFromCache.getGuid() == metadataBasicInfo.getGuid();
            newInfo.setIsNew(!isOldPic);
        }
        saveIntoCache(newInfo);
    }

    @Override
    public void updatePicOfTheDayInCache(JSONObject newVersion) {
        try {
            MetadataBasicInfoParser parser = new MetadataBasicInfoParser();
            // blockingGet returns null when the parser's Maybe is empty, and then the cache is
            // left untouched.
            MetadataBasicInfo metadataBasicInfo = parser.parseMetadataBasicInfo(newVersion).blockingGet();
            if (metadataBasicInfo != null) {
                updateCache(metadataBasicInfo);
            }
        }
        catch (Exception e){
            Log.error(TAG_LOG, () -> "Error updating the pic of the day cache", e);
        }
    }

    @Override
    public Maybe<MetadataBasicInfo> getPicOfTheDayFromCache() throws Exception {
        final Maybe maybe;
        if (!isPicOfTheDayExistInCache()) {
            Log.debug(TAG_LOG, () -> "There is no pic of the day in cache folder. Return empty");
            maybe = Maybe.empty();
        } else {
            MetadataBasicInfo metadataBasicInfo = jsonParser.fromJsonFile(getCompleteMetadataFilePath(), MetadataBasicInfo.class);
            maybe = (metadataBasicInfo == null) ? Maybe.empty() : Maybe.just(metadataBasicInfo);
        }
        return maybe;
    }

    @Override
    public void discardCurrentPicOfTheDay() throws Exception {
        Log.trace(TAG_LOG, () -> "Going to discard the current pic of the day");

        PicOfTheDayInfo info = getPicOfTheDayFromCache()
            .map(e -> createPicOfTheDayInfo(e.getGuid(), true))
            .blockingGet();
        if (info != null) {
            saveIntoCache(info);
        }

        Log.info(TAG_LOG, () -> "Pic of the day discarded");
    }

    @NonNull
    protected PicOfTheDayInfo createPicOfTheDayInfo(long guid, boolean discarded) {
        PicOfTheDayInfo info = new PicOfTheDayInfo();
        info.setGuid(guid);
        info.setDiscarded(discarded);
        return info;
    }

    @Override
    public void undiscardCurrentPicOfTheDay() throws Exception {
        Log.trace(TAG_LOG, () -> "Going to undo discard for the current pic of the day");

        PicOfTheDayInfo info = getPicOfTheDayFromCache()
            .map(e -> createPicOfTheDayInfo(e.getGuid(), false))
            .blockingGet();
        if (info != null) {
            saveIntoCache(info);
        }

        Log.info(TAG_LOG, () -> "Pic of the day: undo discard completed");
    }

    @Override
    public boolean isCurrentPicOfTheDayNew() throws Exception {
        PicOfTheDayInfo currentInfo = getCurrentFileInfo();
        return (currentInfo == null) ? false : currentInfo.isNew();
    }

    @Override
    public void setCurrentPicOfTheDayAsOld() throws Exception {
        PicOfTheDayInfo currentInfo = getCurrentFileInfo();
        if (currentInfo != null) {
            currentInfo.setIsNew(false);
            saveIntoCache(currentInfo);
        }
    }

    @Override
    public String getPicOfTheDayCacheFolder() {
        return   mediaUtils.getCacheDirectory().getPath()
               + File.separator
               + CACHE_FOLDER_NAME;
    }

    //
    // Private methods
    //
    private PicOfTheDayInfo getCurrentFileInfo() throws Exception {
        // Checks that the file exists first, so a missing record gives null rather than a parse
        // attempt.
        return (!new File(getCompleteInfoFilePath()).exists()) ? null : jsonParser.fromJsonFile(getCompleteInfoFilePath(), PicOfTheDayInfo.class);
    }

    /**
     * True only when the stored record refers to the same guid and is flagged; a discard on an
     * older guid does not hide a new picture.
     */
    private boolean isPictureDiscarded(MetadataBasicInfo metadataBasicInfo) throws Exception {
        boolean discarded = false;
        if (new File(getCompleteInfoFilePath()).exists()) {
            PicOfTheDayInfo info = jsonParser.fromJsonFile(getCompleteInfoFilePath(), PicOfTheDayInfo.class);
            if (info != null && info.getGuid() == metadataBasicInfo.getGuid() && info.isDiscarded) {
                discarded = true;
            }
        }
        return discarded;
    }

    @Nullable
    private Maybe<MetadataBasicInfo> getPicOfTheDayFromServer() throws Exception {
        JSONObject                metadata = picOfTheDaySapiManager.getPicOfTheDay();
        MetadataBasicInfoParser   parser   = new MetadataBasicInfoParser();
        return parser.parseMetadataBasicInfo(metadata);
    }

    private boolean isPicOfTheDayExistInCache() throws Exception {
        String completeMetadataFilePath = getCompleteMetadataFilePath();
        File picOfTheDayJsonFile = new File(completeMetadataFilePath);
        return picOfTheDayJsonFile.exists();
    }

    private void saveIntoCache(MetadataBasicInfo metadataBasicInfo) throws Exception {
        // Each save makes sure the folder exists, because the cache directory may have been
        // cleared since the last write.
        createCacheFolder();
        jsonParser.toJsonFile(metadataBasicInfo, getCompleteMetadataFilePath());
    }

    /**
     * Overload for the state record; it writes to the info file, while the MetadataBasicInfo
     * overload writes to the metadata file.
     */
    private void saveIntoCache(PicOfTheDayInfo picofTheDayInfo) throws Exception {
        createCacheFolder();
        jsonParser.toJsonFile(picofTheDayInfo, getCompleteInfoFilePath());
    }

    private String getCompleteMetadataFilePath() throws Exception {
        final String fileName = "pic_metadata";
        String cacheFolder = getPicOfTheDayCacheFolder();
        String completePath = cacheFolder + File.separator + fileName;
        return completePath;
    }

    private String getCompleteInfoFilePath() throws Exception {
        final String fileName = "info_pic";
        String cacheFolder = getPicOfTheDayCacheFolder();
        String completePath = cacheFolder + File.separator + fileName;
        return completePath;
    }

    private void createCacheFolder() throws Exception {
        String cacheFolder = getPicOfTheDayCacheFolder();
        File picOfTheDayFolder = new File(cacheFolder);
        // mkdirs also returns false for a folder that already exists, so existence is checked
        // first and only a real creation failure throws.
        if(!picOfTheDayFolder.exists()) {
            if (!picOfTheDayFolder.mkdirs()) {
                throw new Exception("Cannot create the folder for the pic of the day");
            }
        }
    }
    //
    // Utility classes
    //
    static class PicOfTheDayInfo {
        /**
         * State record persisted through jsonParser as the info file; guid ties it to the cached
         * metadata's picture.
         */
        private long    guid;
        private boolean isDiscarded;
        /**
         * Set when updateCache stores a guid not seen in the cached metadata, cleared by
         * setCurrentPicOfTheDayAsOld and by discard or undo-discard.
         */
        private boolean isNew = false;

        public long getGuid() {
            return guid;
        }

        public void setGuid(long guid) {
            this.guid = guid;
        }

        public boolean isDiscarded() {
            return isDiscarded;
        }

        public void setDiscarded(boolean discarded) {
            isDiscarded = discarded;
        }

        public void setIsNew(boolean isNew) {
            this.isNew = isNew;
        }

        public boolean isNew() {
            return this.isNew;
        }
    }

}
