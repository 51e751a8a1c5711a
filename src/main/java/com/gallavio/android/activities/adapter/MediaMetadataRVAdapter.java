/*
 * Abstract RecyclerView adapter that shows media items from a metadata table, with one view type
 * per media kind. getItemViewType maps an item's type string to view type 1 to 4 through
 * PLUGIN_TO_VIEW_TYPE_MAP. onCreateViewHolder maps that number back to pick a per-type
 * ThumbnailViewFactory, leaving the view shape to createViewFromFactory. Binding and sections look
 * the item up by id with getItemTuple and delegate to the ThumbnailViewBinder and
 * MetadataSectionFactory, catching and logging exceptions. Until setMetadataTable is called, every
 * lookup returns null.
 */
package com.gallavio.android.activities.adapter;

import android.view.ViewGroup;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaMetadataRVAdapter extends BaseASyncCursorRVAdapter {
    // TODO: check if there is a way to make this constants from a central static class
    private static final int PICTURE_VIEW_TYPE = 1;
    private static final int VIDEO_VIEW_TYPE = 2;
    private static final int AUDIO_VIEW_TYPE = 3;
    private static final int FILE_VIEW_TYPE = 4;

    private static final String TAG_LOG = MediaMetadataRVAdapter.class.getSimpleName();

    /**
     * While null, getItemTuple returns null and both bind methods do nothing.
     */
    private Table mMetadata = null;

    private final ThumbnailViewFactoryProvider thumbnailViewFactoryProvider;
    private final ThumbnailViewBinder thumbnailViewBinder;
    private final MetadataSectionFactory mMetadataSectionFactory;

    /**
     * Read in both directions: getItemViewType looks types up by name, onCreateViewHolder searches
     * it by number; 0 is kept for unknown types.
     */
    protected static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP =
            new HashMap<>();

    static {
        PLUGIN_TO_VIEW_TYPE_MAP.put("picture", PICTURE_VIEW_TYPE);
        PLUGIN_TO_VIEW_TYPE_MAP.put("video", VIDEO_VIEW_TYPE);
        PLUGIN_TO_VIEW_TYPE_MAP.put("audio", AUDIO_VIEW_TYPE);
        PLUGIN_TO_VIEW_TYPE_MAP.put("file", FILE_VIEW_TYPE);
    }

    protected abstract ThumbnailView createViewFromFactory(ThumbnailViewFactory mediaTypeThumbFactory);

    public interface MetadataSectionFactory {
        SectionItem.Section createSectionForItem(Tuple item);
    }

    public MediaMetadataRVAdapter(
            ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
            ThumbnailViewBinder thumbnailViewBinder,
            MetadataSectionFactory metadataSectionFactory,
            boolean async) {
        super(null, async);
        this.thumbnailViewFactoryProvider = thumbnailViewFactoryProvider;
        this.thumbnailViewBinder = thumbnailViewBinder;
        mMetadataSectionFactory = metadataSectionFactory;
    }

    public void setMetadataTable(Table table) {
        mMetadata = table;
    }

    @Override
    protected boolean bindMetadataAndLocalThumbnail(ThumbnailView thumbnailView, Long id,
                                                    ThumbnailView.BindToken token,
                                                    Object metadata) {
        // False by default, so a missing item or a binder failure requests no remote fetch for
        // this view.
        boolean shouldRetrieveRemoteVariant = false;
        try {
            // The metadata argument is not consulted; the item is always read again by id.
            Tuple item = getItemTuple(id);
            if(item != null) {
                shouldRetrieveRemoteVariant = thumbnailViewBinder.bindMetadataAndLocalThumbnail(
                        thumbnailView, item, token);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to bind metadata", ex);
        }

        return shouldRetrieveRemoteVariant;
    }

    @Override
    protected void bindRemoteThumbnail(ThumbnailView thumbnailView, Long id,
                                       ThumbnailView.BindToken token,
                                       Object metadata) {
        try {
            Tuple item = getItemTuple(id);
            if(item != null) {
                thumbnailViewBinder.bindRemoteThumbnail(thumbnailView, item, token);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to bind thumbnail", ex);
        }
    }

    @Override
    public SectionItem.Section getItemSection(int position) {
        // Null means no section for this position: no factory, no item, or a failure while
        // creating it.
        SectionItem.Section section = null;
        if (mMetadataSectionFactory != null) {
            try {
                Tuple item = getItemTuple(getItemId(position));
                if(item != null) {
                    section = mMetadataSectionFactory.createSectionForItem(item);
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to create section for item at position: " + position, ex);
            }
        }
        return section;
    }

    @Override
    public Tuple getItemTuple(Long id) {
        // Delegates to MediaMetadataUtils.retrieveItemTuple on the current table; the family
        // subclasses replace this lookup.
        return mMetadata != null ?
                MediaMetadataUtils.retrieveItemTuple(id, mMetadata) :
                null;
    }

    @Override
    public BaseASyncCursorRVAdapter.MediaThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The getViewTypeMap cannot be reused because it creates a new instance
        ThumbnailView thumbnailView = null;

        String mediaType = null;
        // Reverse lookup over the four entries: viewType 2 finds "video", while view type 0
        // matches nothing and leaves mediaType null.
        for(Map.Entry<String,Integer> mapEntry : PLUGIN_TO_VIEW_TYPE_MAP.entrySet()) {
            if(mapEntry.getValue() == viewType) {
                mediaType = mapEntry.getKey();
                break;
            }
        }

        // With no media type the holder is built around a null view.
        if (mediaType != null) {
            ThumbnailViewFactory mediaTypeThumbFactory =
                    thumbnailViewFactoryProvider.getThumbnailViewFactoryForType(mediaType);
            thumbnailView = createViewFromFactory(mediaTypeThumbFactory);
        }

        return new MediaThumbnailViewHolder(thumbnailView);
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        // Four, one per media type; the unknown type 0 is not counted.
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public final int getItemViewType(int position) {
        int viewType;

        try {
            String mediaType = getItemType(position);
            // A type missing from the map yields null, and unboxing it throws
            // NullPointerException, which the catch turns into 0; an exception from getItemType
            // ends the same way.
            viewType = PLUGIN_TO_VIEW_TYPE_MAP.get(mediaType);
        } catch(Exception ex) {
            Log.error(TAG_LOG, () -> "Issue in getItemViewType at position "+position, ex);
            // Unknown media type
            viewType = 0;
        }
        return viewType;
    }
}
