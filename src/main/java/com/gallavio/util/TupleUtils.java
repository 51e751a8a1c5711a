/*
 * Turns a storage Tuple into ordered lists of MetadataInfo entries (key, localized label, display
 * value) for basic files, pictures and videos, and offers small column readers and subtitle
 * builders. The three get*MetadataInfo methods reject a null tuple, then call a fixed sequence of
 * add* helpers that append to one shared list, so the call order sets the display order. Each add*
 * helper looks up its column and skips undefined, null or out-of-range values. It also catches,
 * logs and drops any Exception, so one bad field does not stop the rest. The subtitle builders
 * take localization from the Controller singleton rather than from a parameter.
 */
package com.gallavio.util;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.source.ExportsInfoHandler;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * Common helper methods acting on Tuple objects.
 */
public class TupleUtils {

    private static final String TAG_LOG = TupleUtils.class.getSimpleName();

    public static List<MetadataItemInfoFactory.MetadataInfo> getBasicMetadataInfo(Tuple t, Localization loc) {
        // Checked here because a null tuple inside the helpers would only be caught and logged,
        // which would quietly yield an empty list.
        if (t == null ) {
            throw new IllegalArgumentException("you passed a null parameter");
        }
        // The capacity is only an initial size hint, and the ArrayList grows if more entries are
        // added.
        List<MetadataItemInfoFactory.MetadataInfo> infoList = new ArrayList<>(5);
        addFileNameInfo(t, infoList, loc);
        addFileSizeInfo(t, infoList, loc);
        addLastModifiedInfo(t, infoList, loc);
        addPublishedToInfo(t, infoList, loc);
        addCopyrightedInfo(t, infoList, loc);
        return infoList;
    }
    /**
     * Builds the list of MetadataInfo objects describing a picture.
     *
     * @return the list of MetadataInfo
     */
    public static List<MetadataItemInfoFactory.MetadataInfo> getPicturesMetadataInfo(Tuple t, Localization loc, String placeTaken) {
        if (t == null ) {
            throw new IllegalArgumentException("you passed a null parameter");
        }
        List<MetadataItemInfoFactory.MetadataInfo> infoList = new ArrayList<MetadataItemInfoFactory.MetadataInfo>(7);
        addFileNameInfo(t, infoList, loc);
        addResolutionInfo(t, infoList, loc);
        addFileSizeInfo(t, infoList, loc);
        addDateTakenInfo(t, infoList, loc);
        // placeTaken comes from the caller rather than the tuple, and a null or empty value just
        // omits the entry.
        addPlaceTakenInfo(t, infoList, loc, placeTaken);
        addDeviceInfo(t, infoList, loc);
        addPublishedToInfo(t, infoList, loc);
        addCopyrightedInfo(t, infoList, loc);
        return infoList;
    }

    /**
     * Builds the list of MetadataInfo objects describing a video.
     *
     * @return the list of MetadataInfo
     */
    public static List<MetadataItemInfoFactory.MetadataInfo> getVideosMetadataInfo(Tuple t, Localization loc) {
        if (t == null ) {
            throw new IllegalArgumentException("you passed a null parameter");
        }
        List<MetadataItemInfoFactory.MetadataInfo> infoList = new ArrayList<MetadataItemInfoFactory.MetadataInfo>(6);
        // Same pattern as for pictures, but with duration in place of resolution and with no place
        // or device entries.
        addFileNameInfo(t, infoList, loc);
        addDurationInfo(t, infoList, loc);
        addFileSizeInfo(t, infoList, loc);
        addDateTakenInfo(t, infoList, loc);
        addPublishedToInfo(t, infoList, loc);
        addCopyrightedInfo(t, infoList, loc);
        return infoList;
    }

    /**
     * Adds the file name with a null label, unlike the other helpers, which pass a localized
     * label. If the column lookup throws, the error is only logged and no entry is added.
     */
    public static void addFileNameInfo(Tuple t, List<MetadataItemInfoFactory.MetadataInfo> infoList, Localization loc) {
        try {
            String fileName = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("name"));
            if (fileName != null) {
                MetadataItemInfoFactory.MetadataInfo fileNameInfo = new MetadataItemInfoFactory.MetadataInfo("name", null, fileName);
                infoList.add(fileNameInfo);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add filename info", ex);
        }
    }

    public static void addOriginInfo(Tuple t, List<MetadataItemInfoFactory.MetadataInfo> infoList, Localization loc) {
        try {
            String origin = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("origin"));
            if (origin != null) {
                // The stored origin value goes with the service_display_name key to
                // getLanguageWithService, whose result becomes the shown value.
                MetadataItemInfoFactory.MetadataInfo originInfo = new MetadataItemInfoFactory.MetadataInfo("origin", loc.getLanguage("open_item_file_source"), loc.getLanguageWithService("service_display_name",origin));
                infoList.add(originInfo);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed add origin info", ex);
        }
    }
    public static void addFileSizeInfo(Tuple t, List<MetadataItemInfoFactory.MetadataInfo> infoList, Localization loc) {
        try {
            Long fileSize = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("size"));
            // Only strictly positive sizes are shown. A size of 0 or less omits the entry, just as
            // a null one does.
            if (fileSize != null && fileSize.compareTo(0L) > 0) {
                MetadataItemInfoFactory.MetadataInfo sizeInfo = new MetadataItemInfoFactory.MetadataInfo("size", loc.getLanguage("open_item_file_size"), StringUtil.getFileSizeAsHuman(fileSize, loc));
                infoList.add(sizeInfo);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add file size info", ex);
        }
    }

    public static void addPublishedToInfo(Tuple t, List<MetadataItemInfoFactory.MetadataInfo> infoList, Localization loc) {
        try {
            String exported = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("exported"));
            if (exported != null) {
                // Decodes the exported column into service names and joins them with commas. For
                // example, a decoded ["a","b"] builds "a,b," and is then trimmed to "a,b".
                String[] servs = ExportsInfoHandler.decodeServices(exported);
                StringBuffer commaSep = new StringBuffer();
                for (String s : servs) {
                    commaSep.append(s).append(",");
                }
                // The length check keeps an empty decoded array from reaching substring(0, -1). In
                // that case the entry is still added, with an empty string as its value.
                if (commaSep.length() > 0) {
                    commaSep = new StringBuffer(commaSep.substring(0, commaSep.length() - 1));
                }
                MetadataItemInfoFactory.MetadataInfo sizeInfo = new MetadataItemInfoFactory.MetadataInfo("exported", loc.getLanguage("open_item_shared"), commaSep.toString());
                infoList.add(sizeInfo);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add exported info", ex);
        }
    }

    private static void addCopyrightedInfo(Tuple t, List<MetadataItemInfoFactory.MetadataInfo> infoList, Localization loc) {
        try {
            boolean copyrighted = MediaMetadataUtils.isCopyrighted(t);
            if (copyrighted) {
                MetadataItemInfoFactory.MetadataInfo copyrightedInfo = new MetadataItemInfoFactory.MetadataInfo("upload_content_status", loc.getLanguage("open_item_copyrighted_label"), loc.getLanguage("open_item_copyrighted_value"));
                infoList.add(copyrightedInfo);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add copyrighted info", ex);
        }
    }


    public static void addDeviceInfo(Tuple t, List<MetadataItemInfoFactory.MetadataInfo> infoList, Localization loc) {
        try {
            String deviceName = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("exif_device_model"));
            if (deviceName != null) {
                MetadataItemInfoFactory.MetadataInfo deviceInfo = new MetadataItemInfoFactory.MetadataInfo("exif_device_model", loc.getLanguage("open_picture_device"), deviceName);
                infoList.add(deviceInfo);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add device info", ex);
        }
    }

    public static void addDateTakenInfo(Tuple t, List<MetadataItemInfoFactory.MetadataInfo> infoList, Localization loc) {
        try {
            Long creationDate = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("creation_date"));
            // A creation date of 0 or less is treated as absent.
            if (creationDate != null && creationDate > 0) {
                MetadataItemInfoFactory.MetadataInfo dateTakenInfo = new MetadataItemInfoFactory.MetadataInfo("creation_date", loc.getLanguage("open_picture_date_taken"), loc.getDateFormattedLikeOSSettings(creationDate.longValue()));
                infoList.add(dateTakenInfo);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add date taken info", ex);
        }
    }

    public static void addResolutionInfo(Tuple t, List<MetadataItemInfoFactory.MetadataInfo> infoList, Localization loc) {
        try {
            Long width = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("exif_width"));
            Long height = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("exif_height"));
            // Both dimensions must be present and positive, otherwise nothing is added.
            if (width != null && height != null && height > 0 && width > 0) {
                String sizeVal = loc.getLanguage("open_picture_actual_size_value");
                // Fills the ${W} and ${H} placeholders of the localized template, so width 4000
                // and height 3000 put "4000" and "3000" in their places.
                sizeVal = StringUtil.replaceAll(sizeVal, "${W}", width.toString());
                sizeVal = StringUtil.replaceAll(sizeVal, "${H}", height.toString());
                // The entry is keyed exif_width even though its value carries both dimensions.
                MetadataItemInfoFactory.MetadataInfo sizeInfo = new MetadataItemInfoFactory.MetadataInfo("exif_width", loc.getLanguage("open_picture_actual_size"), sizeVal);
                infoList.add(sizeInfo);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add resolution info", ex);
        }
    }

    public static void addLastModifiedInfo(Tuple t, List<MetadataItemInfoFactory.MetadataInfo> infoList, Localization loc) {
        try {
            // Unlike the date-taken helper, this one formats and shows any non-null value,
            // including 0.
            Long latestModified = getLastModifiedDate(t);
            if (latestModified != null) {
                MetadataItemInfoFactory.MetadataInfo lastModifiedInfo = new MetadataItemInfoFactory.MetadataInfo("modification_date", loc.getLanguage("open_item_date_modified"), loc.getDateFormattedLikeOSSettings(latestModified.longValue()));
                infoList.add(lastModifiedInfo);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add last modified info", ex);
        }
    }

    /**
     * Returns null when the modification_date value is undefined, so callers that unbox it need to
     * check first.
     */
    public static Long getLastModifiedDate(Tuple t) {
        return t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("modification_date"));
    }

    public static Long getPostedToFamilyDate(Tuple t) {
        return t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("posting_date"));
    }

    public static void addDurationInfo(Tuple t, List<MetadataItemInfoFactory.MetadataInfo> infoList, Localization loc) {
        try {
            Long duration = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("duration"));
            // Any non-null duration is shown, including 0, and StringUtil.getStringDuration does
            // the formatting.
            if (duration != null) {
                MetadataItemInfoFactory.MetadataInfo durationInfo = new MetadataItemInfoFactory.MetadataInfo("duration", loc.getLanguage("open_video_duration"), StringUtil.getStringDuration(duration.longValue()));
                infoList.add(durationInfo);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add duration info", ex);
        }
    }

    public static void addPlaceTakenInfo(Tuple t, List<MetadataItemInfoFactory.MetadataInfo> infoList, Localization loc, String placeTaken) {
        try {
            if (StringUtil.isNotNullNorEmpty(placeTaken)) {
                // The key is the string form of the GEOLOCALIZED origin label, not a column name.
                MetadataItemInfoFactory.MetadataInfo placeTakenInfo = new MetadataItemInfoFactory.MetadataInfo(Labels.Origin.GEOLOCALIZED.toString(), loc.getLanguage("open_picture_place_taken"), placeTaken);
                infoList.add(placeTakenInfo);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add geolocation info", ex);
        }
    }

    /**
     * Returns the index of the "id" column, falling back to "_id".
     */
    public static int findIDColumnIndex(Tuple t) {
        int idIndex = -1;
        try {
            idIndex = t.getColIndexOrThrow("id");
        } catch (Exception e) {
            // This second lookup runs outside any try, so if it also throws, its exception reaches
            // the caller.
            idIndex = t.getColIndexOrThrow("_id");
        }
        return idIndex;
    }

    public static boolean isDeleted(Tuple tuple) {
        boolean result = false;
        try {
            // Any nonzero value counts as deleted. If the lookup or the read throws
            // IllegalStateException or IllegalArgumentException the result stays false, while
            // other exceptions propagate.
            result = tuple.getLongField(tuple.getColIndexOrThrow("deleted")) != 0;
        } catch (IllegalStateException | IllegalArgumentException e) {
        }

        return result;
    }

    public static boolean isDirty(Tuple tuple) {
        boolean result = false;
        try {
            // Unlike isDeleted, only exactly 1 counts, so a stored 2 reads as not dirty. The same
            // two exception types fall back to false.
            result = tuple.getLongField(tuple.getColIndexOrThrow("dirty")) == 1;
        } catch (IllegalStateException | IllegalArgumentException e) {
        }
        return result;
    }

    public static boolean isDirtyContent(Tuple tuple) {
        boolean result = false;
        try {
            // Same rules as isDirty, applied to the dirty_content column.
            result = tuple.getLongField(tuple.getColIndexOrThrow("dirty_content")) == 1;
        } catch (IllegalStateException | IllegalArgumentException e) {
        }
        return result;
    }

    public static CharSequence getSizeAsHuman(Tuple t) {
        String sizeRep = "";
        // Items for which ServicesUtils.isGmailItem is true get an empty size string, as do tuples
        // whose size column is undefined.
        if (!ServicesUtils.isGmailItem(t)) {
            if(!t.isUndefined(t.getColIndexOrThrow("size"))) {
                int sizeIdx = t.getColIndexOrThrow("size");
                Long size = t.getLongField(sizeIdx);
                sizeRep = StringUtil.getFileSizeAsHuman(size, Controller.getInstance().getLocalization());
            }
        }
        return sizeRep;
    }

    public static String getFileItemSubtitle(Tuple t) {
        String d = Controller.getInstance().getLocalization().getDateFormattedLikeOSSettings(getLastModifiedDate(t));
        String size = getSizeAsHuman(t).toString();
        StringBuffer ret = new StringBuffer(size);
        // The separator is added only when there is a size: "1 MB - <label> <date>" with a size,
        // but just "<label> <date>" when the size string is empty.
        if (ret.length() != 0) {
            ret.append(" - ");
        }
        ret.append(Controller.getInstance().getLocalization().getLanguage("open_item_date_modified")).append(" ").append(d);
        return ret.toString();
    }

    public static String getFamilyFileItemSubtitle(Tuple t) {
        // Same layout as getFileItemSubtitle, but with the posting date and the
        // family_item_date_posted label.
        String d = Controller.getInstance().getLocalization().getDateFormattedLikeOSSettings(getPostedToFamilyDate(t));
        String size = getSizeAsHuman(t).toString();
        StringBuffer ret = new StringBuffer(size);
        if (ret.length() != 0) {
            ret.append(" - ");
        }
        ret.append(Controller.getInstance().getLocalization().getLanguage("family_item_date_posted")).append(" ").append(d);
        return ret.toString();
    }
}
