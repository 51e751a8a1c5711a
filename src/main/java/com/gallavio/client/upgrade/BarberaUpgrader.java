/*
 * Moves picture and video data into the gallery store as a one-time upgrade, guarded by a
 * configuration flag that is cleared and saved once the work returns. The migration first upgrades
 * each source's metadata schema when a stored version exists. It then builds one gallery sync
 * anchor from the two sources' saved anchors. Next it copies the main and excluded metadata rows
 * into the gallery tables, keeping an old-id to new-id map for each source. Those maps are used to
 * repoint the rows of the per-origin tables at the new gallery ids.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.metadata.GalleryMetadata;
import com.gallavio.client.source.metadata.PictureMetadata;
import com.gallavio.client.source.metadata.VideoMetadata;
import com.gallavio.client.source.origin.dropbox.DropboxMetadata;
import com.gallavio.client.source.origin.facebook.FacebookMetadata;
import com.gallavio.client.source.origin.gmail.GmailMetadata;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

public class BarberaUpgrader {

    private static final String TAG_LOG = BarberaUpgrader.class.getSimpleName();

    // Returns true if upgrade was done
    public boolean upgradeIfNeeded() {
        if (getConfiguration().isBarberaUpgradePending()) {
            Log.info(TAG_LOG, "Performing Barbera upgrade");
            upgrade();
            Log.info(TAG_LOG, "Barbera upgrade completed");
            getConfiguration().setBarberaUpgradePending(false);
            getConfiguration().save();
            return true;
        }
        return false;
    }

    /**
     * Kept protected, apart from the flag handling, so a subclass can replace the migration work.
     */
    protected void upgrade() {
        migratePicturesAndVideosToGallery();
    }

    private void migratePicturesAndVideosToGallery() {
        // Both anchors start at 0 so that updateGalleryAnchor treats them as unset and takes the
        // first source value it sees.
        RefreshablePlugin galleryPlugin = Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
        SapiSyncAnchor galleryAnchor = new SapiSyncAnchor();
        galleryAnchor.setDownloadAnchor(0);
        galleryAnchor.setUploadAnchor(0);
        try {
            PictureMetadata pictureMetadata = getPictureMetadata();
            // The key suffixes 16 and 128 match the ids passed to getSapiSyncAnchor for pictures
            // and videos. Schemas are upgraded before any rows are read so the copied rows have
            // the current columns.
            String pictureMetadataVersion = getConfiguration().loadStringKey("CONF_KEY_METADATA_VERSION-16", null);
            if (pictureMetadataVersion != null) {
                pictureMetadata.upgradeMetadata(pictureMetadataVersion);
            }
            VideoMetadata videoMetadata = getVideoMetadata();
            String videoMetadataVersion = getConfiguration().loadStringKey("CONF_KEY_METADATA_VERSION-128", null);
            if (videoMetadataVersion != null) {
                videoMetadata.upgradeMetadata(videoMetadataVersion);
            }

            SapiSyncAnchor pictureAnchor = getSapiSyncAnchor(16);
            SapiSyncAnchor videoAnchor = getSapiSyncAnchor(128);
            // Either source anchor may be null when its config is missing or unreadable;
            // updateGalleryAnchor skips nulls, so with both missing the gallery keeps 0/0.
            updateGalleryAnchor(pictureAnchor, galleryAnchor);
            updateGalleryAnchor(videoAnchor, galleryAnchor);
            // The anchor is stored before the rows are copied. The table migrations log and
            // swallow their own errors, so only failures outside them reach the catch below.
            galleryPlugin.getSyncSource().getConfig().setSyncAnchor(galleryAnchor);

            //Migrate metadata from pictures and videos to gallery
            GalleryMetadata galleryMetadata = new GalleryMetadata();
            // The picture and video mappings are kept apart because their old ids come from
            // different tables and could coincide. Excluded rows get no mapping because the origin
            // tables are remapped only through the main-table maps.
            Map<Long, Long> picturesMapping = migrateMetadataTableToGallery(pictureMetadata.getMetadataTable(), galleryMetadata.getMetadataTable(), true);
            migrateMetadataTableToGallery(pictureMetadata.getExcludedMetadataTable(), galleryMetadata.getExcludedMetadataTable(), false);
            Map<Long, Long> videosMapping = migrateMetadataTableToGallery(videoMetadata.getMetadataTable(), galleryMetadata.getMetadataTable(), true);
            migrateMetadataTableToGallery(videoMetadata.getExcludedMetadataTable(), galleryMetadata.getExcludedMetadataTable(), false);

            FacebookMetadata picturesFacebookMetadata = new FacebookMetadata("pictures");
            FacebookMetadata videosFacebookMetadata = new FacebookMetadata("videos");
            FacebookMetadata galleryFacebookMetadata = new FacebookMetadata("gallery");
            DropboxMetadata picturesDropboxMetadata = new DropboxMetadata("pictures");
            DropboxMetadata videosDropboxMetadata = new DropboxMetadata("videos");
            DropboxMetadata galleryDropboxMetadata = new DropboxMetadata("gallery");
            GmailMetadata picturesGmailMetadata = new GmailMetadata("pictures");
            GmailMetadata videosGmailMetadata = new GmailMetadata("videos");
            GmailMetadata galleryGmailMetadata = new GmailMetadata("gallery");

            // Each origin table's rows are appended to the gallery table of the same origin, and
            // pictures are merged before videos.
            migrateOriginMetadataTableToGallery(picturesFacebookMetadata.getTable(), galleryFacebookMetadata.getTable(), picturesMapping);
            migrateOriginMetadataTableToGallery(picturesDropboxMetadata.getTable(), galleryDropboxMetadata.getTable(), picturesMapping);
            migrateOriginMetadataTableToGallery(picturesGmailMetadata.getTable(), galleryGmailMetadata.getTable(), picturesMapping);
            migrateOriginMetadataTableToGallery(videosFacebookMetadata.getTable(), galleryFacebookMetadata.getTable(), videosMapping);
            migrateOriginMetadataTableToGallery(videosDropboxMetadata.getTable(), galleryDropboxMetadata.getTable(), videosMapping);
            migrateOriginMetadataTableToGallery(videosGmailMetadata.getTable(), galleryGmailMetadata.getTable(), videosMapping);

        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to migrate pictures and videos to gallery", e);
            // A failure resets the gallery anchor to 0/0 and stores it, replacing the merged
            // anchor that may already have been set.
            galleryAnchor.setDownloadAnchor(0);
            galleryAnchor.setUploadAnchor(0);
            galleryPlugin.getSyncSource().getConfig().setSyncAnchor(galleryAnchor);
        }
    }

    protected PictureMetadata getPictureMetadata() {
        return new PictureMetadata();
    }

    protected VideoMetadata getVideoMetadata() {
        return new VideoMetadata();
    }

    /**
     * Returns null when the "SOURCE_CONFIG"+id key is absent or when reading or deserializing
     * fails. The failure is logged without the exception.
     */
    private SapiSyncAnchor getSapiSyncAnchor(int sourceId) {
        SapiSyncAnchor syncAnchor = null;
        try {
            byte[] pictureSourceConfig = getConfiguration().loadByteArrayKey("SOURCE_CONFIG" + sourceId, null/* nullValue */);
            if (pictureSourceConfig != null) {
                // The config is seeded with a SapiSyncAnchor before deserializing, and the result
                // is cast back to that type.
                SourceConfig sourceConfig = new SourceConfig("", "", "");
                sourceConfig.setSyncAnchor(new SapiSyncAnchor());
                DataInputStream temp = new DataInputStream(new ByteArrayInputStream(pictureSourceConfig));
                sourceConfig.deserialize(temp);
                temp.close();
                syncAnchor = (SapiSyncAnchor) sourceConfig.getSyncAnchor();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to retrieve sync anchor for source: " + sourceId);
        }
        return syncAnchor;
    }

    /**
     * Worked example: the gallery starts at 0, the picture upload anchor is 500, so it becomes
     * 500; a video upload anchor of 300 is lower and replaces it. A source value of 0 is also
     * taken once the gallery is non-zero, since 0 compares below any positive anchor.
     */
    private void updateGalleryAnchor(SapiSyncAnchor anchor, SapiSyncAnchor galleryAnchor) {
        if (anchor != null) {
            // Use the lowest non-zero anchor of the sources for gallery
            if (galleryAnchor.getUploadAnchor() == 0 || anchor.getUploadAnchor() < galleryAnchor.getUploadAnchor()) {
                galleryAnchor.setUploadAnchor(anchor.getUploadAnchor());
            }
            if (galleryAnchor.getDownloadAnchor() == 0 || anchor.getDownloadAnchor() < galleryAnchor.getDownloadAnchor()) {
                galleryAnchor.setDownloadAnchor(anchor.getDownloadAnchor());
            }
        }
    }

    /**
     * Migrates the content of a metadata table (pictures or videos) into the related gallery metadata table. Return the mapping between metadata id and gallery id.
     *
     * @param aTable
     * @param galleryTable
     * @param computeMapping if true computes the mapping between old id (picture/video) and new id (gallery)
     * @return the mapping between metadata id and gallery id. If computeMapping is set to <code>false</code> then returns an empty map.
     */
    private Map<Long, Long> migrateMetadataTableToGallery(Table aTable, Table galleryTable, boolean computeMapping) {
        // Errors are logged and not rethrown. If a row fails, the transaction is not marked
        // successful, and the map still holds the entries for rows handled before the failure.
        QueryResult qr = null;
        Map<Long, Long> idsMapping = new HashMap<Long, Long>();
        try {
            galleryTable.open();
            aTable.open();
            galleryTable.beginTransaction();
            qr = aTable.query();
            while (qr.hasMoreElements()) {
                Tuple aTuple = qr.nextElement();
                Tuple galleryTuple = galleryTable.createNewRow();
                // Columns are matched by name against the gallery schema. Gallery columns missing
                // from the source row stay unset, except thumbnail_aspect_ratio, which is derived
                // from the EXIF fields.
                TableSchema tableSchema = galleryTuple.getTableSchema();
                for (int i = 0; i < tableSchema.getArity(); i++) {
                    String col = tableSchema.getColName(i);
                    if (aTuple.containsColumn(col)) {
                        galleryTuple.setField(i, aTuple.getFieldOrNullIfUndefined(aTuple.getColIndexOrThrow(col)));
                    } else if ("thumbnail_aspect_ratio".equals(col)) {
                        // Compute thumbnail aspect ratio based on EXIF info
                        galleryTuple.setField(i, computeAspectRatioFromTuple(aTuple));
                    }
                }
                galleryTable.insert(galleryTuple, false);
                if (computeMapping) {
                    // Both keys are read after the insert, and each old row key maps to the key of
                    // its gallery copy.
                    idsMapping.put((Long) aTuple.getKey(), (Long) galleryTuple.getKey());
                }
            }
            // Reached only after every source row has been inserted.
            galleryTable.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to migrate metadata to cloud gallery", ex);
        } finally {
            // Each cleanup step is wrapped on its own, so a failure in one does not skip the rest.
            // The transaction is ended before the cursor and tables are closed.
            try {
                galleryTable.endTransaction();
            } catch (Exception e) {
                //do nothing
            }
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception e) {
                    //do nothing
                }
            }
            try {
                aTable.close();
            } catch (Exception e) {
                //do nothing
            }
            try {
                galleryTable.close();
            } catch (Exception e) {
                //do nothing
            }
        }
        return idsMapping;
    }

    /**
     * Returns 0 unless both exif_width and exif_height columns exist. Width and height are swapped
     * for rotated images, then narrowed to int before being passed to ThumbnailCreationInfo. For
     * example, width 4000, height 3000 and orientation "6" go in as 3000 by 4000.
     */
    private long computeAspectRatioFromTuple(Tuple aTuple) {
        long databaseAspectRatioInfo = 0;
        if (aTuple.containsColumn("exif_width") && aTuple.containsColumn("exif_height")) {

            long w = aTuple.getLongField(aTuple.getColIndexOrThrow("exif_width"));
            long h = aTuple.getLongField(aTuple.getColIndexOrThrow("exif_height"));
            if (isRotated(aTuple)) {
                long tmp = w;
                w = h;
                h = tmp;
            }
            ThumbnailCreationInfo tmpInfo = new ThumbnailCreationInfo(null).withAspectRatioInfo((int) w, (int) h);
            databaseAspectRatioInfo = tmpInfo.getDatabaseAspectRatioInfo();
        }
        return databaseAspectRatioInfo;
    }

    private boolean isRotated(Tuple aTuple) {
        boolean rotated = false;
        // The orientation is read as a string and parsed. A non-numeric value such as "abc" throws
        // NumberFormatException, which is ignored, so the image is treated as not rotated.
        if (aTuple.containsColumn("exif_orientation") && !aTuple.isUndefined(aTuple.getColIndexOrThrow("exif_orientation"))) {
            // According to EXIF specs values from 5 to 8 correspond to rotate of 90/270 degrees
            try {
                long orentationValue = Long.parseLong(aTuple.getStringField(aTuple.getColIndexOrThrow("exif_orientation")));
                if (orentationValue > 4) {
                    rotated = true;
                }
            } catch (NumberFormatException nfe) {
                // Do nothing
            }
        }
        return rotated;
    }

    /**
     * The fields are copied by position, so this expects the origin table's columns to sit at the
     * same indexes as the gallery schema's. A metadata_item_id with no entry in the map, including
     * a null id, is written as null.
     */
    private void migrateOriginMetadataTableToGallery(Table aTable, Table galleryTable, Map<Long, Long> idsMapping) {
        QueryResult qr = null;
        try {
            galleryTable.open();
            aTable.open();
            galleryTable.beginTransaction();
            qr = aTable.query();
            while (qr.hasMoreElements()) {
                Tuple aTuple = qr.nextElement();
                Tuple galleryTuple = galleryTable.createNewRow();
                TableSchema tableSchema = galleryTuple.getTableSchema();
                // Only metadata_item_id is translated, and it is read as a Long at the same index.
                for (int i = 0; i < tableSchema.getArity(); i++) {
                    String col = tableSchema.getColName(i);
                    if ("metadata_item_id".equals(col)) {
                        Long itemId = aTuple.getLongFieldOrNullIfUndefined(i);
                        Long newItemId = idsMapping.get(itemId);
                        galleryTuple.setField(i, newItemId);
                    } else {
                        galleryTuple.setField(i, aTuple.getFieldOrNullIfUndefined(i));
                    }
                }
                galleryTable.insert(galleryTuple, false);
            }
            // This step mirrors migrateMetadataTableToGallery: the transaction is marked
            // successful only after every row was inserted, and failures are logged, not rethrown.
            galleryTable.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to migrate origin metadata to cloud gallery", ex);
        } finally {
            try {
                galleryTable.endTransaction();
            } catch (Exception e) {
                //do nothing
            }
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception e) {
                    //do nothing
                }
            }
            try {
                aTable.close();
            } catch (Exception e) {
                //do nothing
            }
            try {
                galleryTable.close();
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    /**
     * Looks up the configuration from the Controller singleton on each call instead of caching it.
     */
    private Configuration getConfiguration() {
        return Controller.getInstance().getConfiguration();
    }
}
