/*
 * Builds the title and the list of labelled detail rows shown for a MetadataItem, choosing a
 * per-media-type builder once in createMetadataItemInfo. Each builder keeps the localization and
 * item it was created with and assembles a fresh list on every getInfo call from shared helpers in
 * the base class. Each helper adds a row only when its value is present. Labels come from
 * localization keys, and values are formatted through localization or StringUtil.
 */
package com.gallavio.client.collection;

import com.gallavio.client.localization.Localization;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for {@link MetadataItemInfo} objects.
 * 
 */
public class MetadataItemInfoFactory {

    public static MetadataItemInfo createMetadataItemInfo(MetadataItem metadataItem, 
                                                          Localization localization)
    {
        // Select the correct implementation according to the metadata item
        // media type
        BaseMetadataItemInfo info;
        // The media type must be non-null, since a switch on a null String throws
        // NullPointerException. "audio" and any unknown type fall to the default, which shows only
        // the file size.
        switch (metadataItem.getMediaType()) {            
            case "picture":
                info = new PictureMetadataItemInfo(localization, metadataItem);
                break;
            case "video":
                info = new VideoMetadataItemInfo(localization, metadataItem);
                break;
            case "file":
                info = new FileMetadataItemInfo(localization, metadataItem); 
                break;
            default:
                info = new BaseMetadataItemInfo(localization, metadataItem);
        }
        return info;
    }

    /**
     * Default builder: the title is the item name and the info holds just the size row. Subclasses
     * override getInfo and reuse the protected add helpers.
     */
    private static class BaseMetadataItemInfo implements MetadataItemInfo {

        protected final Localization localization;
        protected final MetadataItem metadataItem;

        public BaseMetadataItemInfo(Localization localization, MetadataItem metadataItem) {
            this.localization = localization;
            this.metadataItem = metadataItem;
        }

        public String getTitle() {
            return metadataItem.getName();
        }

        public List<MetadataInfo> getInfo() {
            List<MetadataInfo> info = new ArrayList<MetadataInfo>();
            // Add file size
            addFileSizeInfo(metadataItem, info);
            return info;
        }

        protected void addFileSizeInfo(MetadataItem metadataItem, List<MetadataInfo> info) {
            int size = metadataItem.getSize();
            // Zero, which tuple-backed items return for an undefined size, and negative sizes add
            // no row.
            if (size > 0) {
                // The int is boxed to Long for the human-readable size formatter.
                info.add(new MetadataInfo(localization.getLanguage("open_item_file_size"), StringUtil.getFileSizeAsHuman(Long.valueOf(size), localization)));
            }
        }

        /**
         * Reads the creation date for the date-taken row; like the last-modified helper, it skips
         * any timestamp of zero or less.
         */
        protected void addDateTakenInfo(MetadataItem metadataItem, List<MetadataInfo> info) {
            long date = metadataItem.getCreationDate();
            if (date > 0) {
                info.add(new MetadataInfo(localization.getLanguage("open_picture_date_taken"), localization.getDateFormattedLikeOSSettings(date)));
            }
        }

        protected void addLastModifiedInfo(MetadataItem metadataItem, List<MetadataInfo> info) {
            long date = metadataItem.getLastModificationDate();
            if (date > 0) {
                info.add(new MetadataInfo(localization.getLanguage("open_item_date_modified"), localization.getDateFormattedLikeOSSettings(date)));
            }
        }
    }

    private static class PictureMetadataItemInfo extends BaseMetadataItemInfo {

        public PictureMetadataItemInfo(Localization localization, MetadataItem metadataItem) {
            super(localization, metadataItem);
        }

        /**
         * Rows appear in the order resolution, size, date taken, device model. An item of media
         * type "picture" that does not implement PictureMetadataItem gets an empty list, not even
         * the size row.
         */
        public List<MetadataInfo> getInfo() {
            List<MetadataInfo> info = new ArrayList<MetadataInfo>();
            if (metadataItem instanceof PictureMetadataItem) {
                PictureMetadataItem pictureMetadataItem = (PictureMetadataItem)metadataItem;
                addResolutionInfo(pictureMetadataItem, info);
                addFileSizeInfo(pictureMetadataItem, info);
                addDateTakenInfo(pictureMetadataItem, info);
                addDeviceModelInfo(pictureMetadataItem, info);
            }

            return info;
        }

        protected void addDeviceModelInfo(PictureMetadataItem metadataItem, List<MetadataInfo> info) {
            String deviceModel = metadataItem.getExifDeviceModel();
            if (deviceModel != null) {
                info.add(new MetadataInfo(localization.getLanguage("open_picture_device"), deviceModel));
            }
        }

        protected void addResolutionInfo(PictureMetadataItem metadataItem, List<MetadataInfo> info) {
            String width = metadataItem.getExifWidth();
            String height = metadataItem.getExifHeight();
            // Both dimensions must be present or no row is added. For example, width "4000" and
            // height "3000" replace every ${W} and ${H} in the localized template.
            if (width != null && height != null) {
                String resolutionValue = localization.getLanguage("open_picture_actual_size_value");
                resolutionValue = StringUtil.replaceAll(resolutionValue, "${W}", width);
                resolutionValue = StringUtil.replaceAll(resolutionValue, "${H}", height);
                info.add(new MetadataInfo(localization.getLanguage("open_picture_actual_size"), resolutionValue));
            }
        }

    }

    private static class VideoMetadataItemInfo extends BaseMetadataItemInfo {

        public VideoMetadataItemInfo(Localization localization, MetadataItem metadataItem) {
            super(localization, metadataItem);
        }

        /**
         * Shows size and date taken only; an item that is not a VideoMetadataItem yields an empty
         * list.
         */
        public List<MetadataInfo> getInfo() {
            List<MetadataInfo> info = new ArrayList<MetadataInfo>();
            if (metadataItem instanceof VideoMetadataItem) {
                VideoMetadataItem videoMetadataItem = (VideoMetadataItem)metadataItem;

                addFileSizeInfo(videoMetadataItem, info);
                addDateTakenInfo(videoMetadataItem, info);
            }

            return info;
        }
    }

    private static class FileMetadataItemInfo extends BaseMetadataItemInfo {

        public FileMetadataItemInfo(Localization localization, MetadataItem metadataItem) {
            super(localization, metadataItem);
        }

        /**
         * Shows size and last modification date; the creation date is not used for files.
         */
        public List<MetadataInfo> getInfo() {
            List<MetadataInfo> info = new ArrayList<MetadataInfo>();
            if (metadataItem instanceof FileMetadataItem) {
                FileMetadataItem fileMetadataItem = (FileMetadataItem)metadataItem;
                addFileSizeInfo(fileMetadataItem, info);
                addLastModifiedInfo(fileMetadataItem, info);
            }
            return info;
        }
    }
}
