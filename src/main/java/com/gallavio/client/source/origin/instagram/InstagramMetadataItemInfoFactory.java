/*
 * Produces the info entries for an Instagram item. File name, origin and place taken come from the
 * item tuple, then posting date and publisher are read from the Instagram metadata row found by
 * the item's key. Each Instagram entry is added by its own helper, which catches and logs any
 * failure. A missing column or bad value therefore drops only that entry, and the rest of the list
 * is still returned.
 */
package com.gallavio.client.source.origin.instagram;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A MetadataInfoFactory that adds Instagram information about the item (instagram data).
 *
 */

public class InstagramMetadataItemInfoFactory implements MetadataItemInfoFactory {

    /**
     * Uses InstagramMetadata's class name, so this factory's log lines carry the same tag as that
     * class.
     */
    private static final String TAG_LOG = InstagramMetadata.class.getSimpleName();

    private final OriginMetadata instagramMetadata;

	public InstagramMetadataItemInfoFactory(OriginMetadata instagramMetadata) {
        this.instagramMetadata = instagramMetadata;
	}

	@Override
	public List<MetadataInfo> getMetadataInfo(Tuple item, String placeTaken,
                                              Localization localization)
    {
		List<MetadataInfo> infos = new ArrayList<MetadataItemInfoFactory.MetadataInfo>();

		// File name
		TupleUtils.addFileNameInfo(item, infos, localization);

		// Origin
		TupleUtils.addOriginInfo(item, infos, localization);

		// Place taken
		TupleUtils.addPlaceTakenInfo(item, infos, localization, placeTaken);

		// Instagram metadata
		Tuple instagramItem = instagramMetadata.getItemWithMetadataId((Long)item.getKey());

        // A null row means no Instagram metadata is stored for this item, and only the three
        // generic entries are returned.
        if (instagramItem != null) {
            // Date of the post on Instagram
            addInstagramDate(instagramItem, infos, localization);

            // Instagram publisher
            addInstagramPublisherInfo(instagramItem, infos, localization);
        }

		return infos;
	}

    private void addInstagramDate(Tuple tuple,
                                  List<MetadataInfo> infos,
                                  Localization localization)
    {
        try {
            Long date = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow(InstagramMetadata.INSTAGRAM_POSTING_DATE));

            // Undefined, zero or negative dates are skipped; for example, a stored 0 adds nothing.
            if (date != null && date > 0) {
                infos.add(new MetadataInfo(InstagramMetadata.INSTAGRAM_POSTING_DATE,
                                           localization.getLanguage("open_item_info_instagram_date"),
                                           localization.getDateFormattedLikeOSSettings(date)));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add instagram date info", ex);
        }
    }

    private void addInstagramPublisherInfo(Tuple tuple,
                                           List<MetadataInfo> infos,
                                           Localization localization)
    {
        // getColIndexOrThrow throws when the column is absent, and the catch below turns that into
        // a log line instead of failing the whole list.
        try {
            String publisher = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(InstagramMetadata.INSTAGRAM_PUBLISHER));
            // Only null is filtered out, so an empty publisher string still yields an entry.
            if (publisher != null) {
                infos.add(new MetadataInfo(InstagramMetadata.INSTAGRAM_PUBLISHER,
                                           localization.getLanguage("open_item_info_instagram_publisher"),
                                           publisher));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add instagram publisher info", ex);
        }
    }
}
