/*
 * Builds the list of labelled details shown for an item that came from Facebook. getMetadataInfo
 * first adds the generic file name, origin and place-taken entries from the item's own tuple. It
 * then looks up the Facebook row whose metadata_item_id equals the item key and, when one exists,
 * appends resolution, posting date, publisher and album in that order. Each add method reads one
 * or two columns, skips absent values, and catches and logs its own exceptions, so one unreadable
 * column does not stop the others from being added.
 */
package com.gallavio.client.source.origin.facebook;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookMetadataItemInfoFactory implements MetadataItemInfoFactory {

    private static final String TAG_LOG = FacebookMetadataItemInfoFactory.class.getSimpleName();
    protected final OriginMetadata facebookMetadata;
    
    public FacebookMetadataItemInfoFactory(OriginMetadata facebookMetadata) {
        this.facebookMetadata = facebookMetadata;
    }
    
    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String placeTakenField, Localization loc) {

        List<MetadataInfo> result = new ArrayList<MetadataInfo>();

        TupleUtils.addFileNameInfo(item, result, loc); 
        TupleUtils.addOriginInfo(item, result, loc);        
        TupleUtils.addPlaceTakenInfo(item, result, loc, placeTakenField);

        // The item's key is cast to Long and used as the metadata_item_id. Without a matching
        // Facebook row, only the three generic entries are returned.
        Tuple facebookItem = facebookMetadata.getItemWithMetadataId((Long)item.getKey());
        if(facebookItem != null) {
            addResolutionInfo(facebookItem, result, loc);
            addFacebookDateInfo(facebookItem, result, loc);
            addFacebookPublisherInfo(facebookItem, result, loc);
            addFacebookAlbumInfo(facebookItem, result, loc);
        }

        return result;
    }

    /**
     * The publisher is added under the FACEBOOK_PUBLISHER id only when the column holds a value;
     * the album method below follows the same pattern.
     */
    protected void addFacebookPublisherInfo(Tuple facebookTuple, List<MetadataInfo> result, Localization loc) {
        try {
            String publisher = facebookTuple.getStringFieldOrNullIfUndefined(facebookTuple.getColIndexOrThrow(FacebookMetadata.FACEBOOK_PUBLISHER));
            if(publisher != null) {
                result.add(new MetadataInfo(FacebookMetadata.FACEBOOK_PUBLISHER, loc.getLanguage("open_item_info_facebook_publisher"), publisher));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add facebook publisher info", ex);
        }
    }

    protected void addFacebookAlbumInfo(Tuple facebookTuple, List<MetadataInfo> result, Localization loc) {
        try {
            String album = facebookTuple.getStringFieldOrNullIfUndefined(facebookTuple.getColIndexOrThrow(FacebookMetadata.FACEBOOK_ALBUM));
            if(album != null) {
                result.add(new MetadataInfo(FacebookMetadata.FACEBOOK_ALBUM, loc.getLanguage("open_item_info_facebook_album"), album));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add facebook album info", ex);
        }
    }

    protected void addFacebookDateInfo(Tuple facebookTuple, List<MetadataInfo> result, Localization loc) {
        try {
            Long date = facebookTuple.getLongFieldOrNullIfUndefined(facebookTuple.getColIndexOrThrow(FacebookMetadata.FACEBOOK_POSTING_DATE));
            // Zero or negative dates are treated as absent. A valid date is rendered by loc in the
            // device's date format.
            if(date != null && date > 0l) {
                String devType = loc.getDateFormattedLikeOSSettings(date);
                result.add(new MetadataInfo(FacebookMetadata.FACEBOOK_POSTING_DATE, loc.getLanguage("open_item_info_facebook_date"), devType));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add facebook date info", ex);
        }
    }

    protected void addResolutionInfo(Tuple facebookTuple, List<MetadataInfo> result, Localization loc) {
        try {
            Long width = facebookTuple.getLongFieldOrNullIfUndefined(facebookTuple.getColIndexOrThrow(FacebookMetadata.FACEBOOK_WIDTH));
            Long height = facebookTuple.getLongFieldOrNullIfUndefined(facebookTuple.getColIndexOrThrow(FacebookMetadata.FACEBOOK_HEIGHT));
            // Both dimensions must be present and positive. The localized template has ${W} and
            // ${H} replaced, e.g. with a template "${W} x ${H}", width 1024 and height 768 give
            // "1024 x 768". The entry is keyed under FACEBOOK_WIDTH alone.
            if(height != null && width != null && height > 0l && width > 0l) {
                String resolution = loc.getLanguage("open_picture_actual_size_value");
                resolution = StringUtil.replaceAll(resolution, "${W}", width.toString());
                resolution = StringUtil.replaceAll(resolution, "${H}", height.toString());
                result.add(new MetadataInfo(FacebookMetadata.FACEBOOK_WIDTH, loc.getLanguage("open_picture_actual_size"), resolution));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add resolution info", ex);
        }

    }

}
