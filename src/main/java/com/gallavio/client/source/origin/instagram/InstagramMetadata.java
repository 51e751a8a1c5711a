package com.gallavio.client.source.origin.instagram;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Tuple;

/**
 * Helper class to manage Instagram data on the local storage.
 *
 */
public class InstagramMetadata implements OriginMetadata {

    private final String TAG_LOG = InstagramMetadata.class.getSimpleName();

	//
	// Fields to store instagram information.
	//
	public static final String INSTAGRAM_PUBLISHER    = "instagram_publisher";
	public static final String INSTAGRAM_POSTING_DATE = "instagram_posting_date";

	//
	// Instagram metadata table
	//
	private static final String METADATA_COL_NAMES[] = {
		"_id",
		"metadata_item_id",

		INSTAGRAM_PUBLISHER,
		INSTAGRAM_POSTING_DATE
	};

	/**
	 * This array is parallel to METADATA_COL_NAMES, with one entry per column in the same order.
	 * Adding or moving a column means editing both arrays.
	 */
	private static final int METADATA_COL_TYPES[] = {
		1, // ID
		1, //metadata_item_id

		0,

		1
	};

	private SQLTable table;

    public InstagramMetadata(String sourceTag) {
        // Each source gets its own table, named from its tag. For example, tag "pictures" gives
        // "pictures_instagram_metadata".
        table = (SQLTable)PlatformFactory.createTable(sourceTag
                                                      + "_instagram_metadata",
                                                      METADATA_COL_NAMES,
                                                      METADATA_COL_TYPES,
                                                      0, true);
    }

	public InstagramMetadata(SourcePlugin sourcePlugin) {
        this(sourcePlugin.getTag());
	}
	
	@Override
	public SQLTable getTable() {
		return table;
	}

	/**
	 * Fill the Tuple with JSON origin data.
	 * 
	 * @param item
	 * @param jsonOrigin
	 * @param id
	 */
	@Override
	public void fillTupleWithJSONOrigin(Tuple item, MediaJSONObject.JSONOrigin jsonOrigin, Long id) {
		// A null origin leaves the tuple untouched, including metadata_item_id.
		if (jsonOrigin != null) {
			item.setField(item.getColIndexOrThrow("metadata_item_id"), id);

			// Instagram data
			item.setField(item.getColIndexOrThrow(INSTAGRAM_PUBLISHER), jsonOrigin.getPublisher());
			item.setField(item.getColIndexOrThrow(INSTAGRAM_POSTING_DATE), jsonOrigin.getPostingDate());
		}
	}

    /**
     * Query the DB and return the related orig metadata related to this item.
     * If no metadata is present, null is returned.
     */
    @Override
    public Tuple getItemWithMetadataId(Long id) {
        // Rows are matched on metadata_item_id, which is the media item's key, not on this table's
        // own _id. Returns null when no row matches.
        Tuple metadata = MediaMetadataUtils.findItemWithValue("metadata_item_id", id, getTable());
        return metadata;
    }

}
