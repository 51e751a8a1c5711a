/*
 * Shows family media items in a RecyclerView, choosing a thumbnail view per media type and binding
 * each item's metadata tuple. getItemViewType turns an item's type string into one of four view
 * type numbers, and onCreateViewHolder turns the number back into a type to build the view. The
 * type string also travels as the binding extras, which the overrides cast back to String. Those
 * extras decide whether binding may run asynchronously and pick how local and remote thumbnails
 * are bound. Tuples for binding and for sections come from one per-adapter metadata store, looked
 * up by item id.
 */
package com.gallavio.android.activities.adapter;

import android.database.Cursor;
import android.view.ViewGroup;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FamilyRVAdapter extends BaseASyncCursorRVAdapter {

    private static final String TAG_LOG = FamilyRVAdapter.class.getSimpleName();

    private static final int PICTURE_VIEW_TYPE = 11;
    private static final int VIDEO_VIEW_TYPE = 12;
    private static final int AUDIO_VIEW_TYPE = 13;
    private static final int FILE_VIEW_TYPE = 14;

    /**
     * Keys are the media type strings reported per item, and values are the view type numbers 11
     * to 14. getViewTypeMap and getViewTypeCount expose this same map, and onCreateViewHolder asks
     * the thumbnail factory provider for a factory by each key.
     */
    private static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP;

    static {
        PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();
        PLUGIN_TO_VIEW_TYPE_MAP.put("picture", PICTURE_VIEW_TYPE);
        PLUGIN_TO_VIEW_TYPE_MAP.put("video", VIDEO_VIEW_TYPE);
        PLUGIN_TO_VIEW_TYPE_MAP.put("audio", AUDIO_VIEW_TYPE);
        PLUGIN_TO_VIEW_TYPE_MAP.put("file", FILE_VIEW_TYPE);
    }

    private final ThumbnailViewFactoryProvider thumbnailViewFactoryProvider;
    private final ThumbnailViewBinder thumbnailViewBinder;
    private final MetadataSectionFactory metadataSectionFactory;
    /**
     * Created empty with the adapter and read only through getItemTuple; every caller skips the
     * item when that lookup gives null.
     */
    private final FamilyItemsMetadata familyItemsMetadata = new FamilyItemsMetadata();
    
    public FamilyRVAdapter(ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
                           ThumbnailViewBinder thumbnailViewBinder,
                           MetadataSectionFactory metadataSectionFactory,
                           boolean useAsyncBinder) {
        super(null, useAsyncBinder);
        this.thumbnailViewFactoryProvider = thumbnailViewFactoryProvider;
        this.thumbnailViewBinder = thumbnailViewBinder;
        this.metadataSectionFactory = metadataSectionFactory;
    }

    @Override
    public void onBindViewHolder(MediaThumbnailViewHolder viewHolder, int position) {
        // Both checks throw instead of letting the holder be bound while the cursor is invalid or
        // sitting on another row.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        super.onBindViewHolder(viewHolder, position);
    }

    @Override
    protected Object getExtras(Cursor cursor) {
        // The extras are the item's media type string, for example "video"; the overrides below
        // cast them back to String.
        return (Object) getItemType(cursor);
    }

    @Override
    protected boolean getUseAsyncBinderForItem(Long itemId, Object extras) {
        boolean result = super.getUseAsyncBinderForItem(itemId, extras);
        // Async binding needs both the base decision and a non-file type, so with extras "file"
        // the result is false whatever the base returns. The non-short-circuit & still evaluates
        // both sides.
        return result & useAsyncBinderForItemType((String) extras);
    }

    private boolean useAsyncBinderForItemType(String itemType) {
        return !"file".equals(itemType);
    }

    @Override
    protected boolean bindMetadataAndLocalThumbnail(ThumbnailView thumbnailView, Long itemId, ThumbnailView.BindToken bindToken, Object extras) {
        // Returns whether a local thumbnail was bound; this is false when the tuple is missing or
        // the binding throws.
        return bindMetadataForType(thumbnailView, (String) extras, itemId, bindToken);
    }

    @Override
    protected void bindRemoteThumbnail(ThumbnailView thumbnailView, Long itemId, ThumbnailView.BindToken bindToken, Object extras) {
        bindThumbnailForType(thumbnailView, (String) extras, itemId, bindToken);
    }

    private ThumbnailView createViewForType(String mediaType) {
        if (mediaType == null) {
            return null;
        }
        return thumbnailViewFactoryProvider.getThumbnailViewFactoryForType(mediaType).createFamilyThumbnailView();
    }

    private boolean bindMetadataForType(ThumbnailView thumbnailView, String viewType, Long itemId, ThumbnailView.BindToken bindToken) {
        boolean bindToLocalThumbnail = false;
        try {
            Tuple tuple = getItemTuple(itemId);
            if (tuple != null) {
                bindToLocalThumbnail = thumbnailViewBinder.bindMetadataAndLocalThumbnail(thumbnailView, tuple, bindToken);
            }
        } catch (Exception e) {
            // Errors from the lookup or the binder are logged and not rethrown, so the caller just
            // sees false.
            Log.error(TAG_LOG, "Failed to bind view", e);
        }
        return bindToLocalThumbnail;
    }

    private void bindThumbnailForType(ThumbnailView thumbnailView, String viewType, Long itemId, ThumbnailView.BindToken bindToken) {
        try {
            Tuple tuple = getItemTuple(itemId);
            if (tuple != null) {
                thumbnailViewBinder.bindRemoteThumbnail(thumbnailView, tuple, bindToken);
            }
        } catch (Exception e) {
            // As with metadata binding, a failure is only logged and the view is left as it was.
            Log.error(TAG_LOG, "Failed to bind view", e);
        }
    }

    @Override
    public Tuple getItemTuple(Long itemId) {
           return familyItemsMetadata.getItem(itemId);
    }

    @Override
    public SectionItem.Section getItemSection(int position) {
        SectionItem.Section section = null;
        // With no factory, a missing tuple or an exception, the item has no section and null is
        // returned.
        if(metadataSectionFactory != null) {
            try {
                Tuple item = getItemTuple(getItemId(position));
                if(item != null) {
                    // Get section to display
                    section = metadataSectionFactory.createSectionForItem(item);
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to create section for item at position: " + position, e);
            }
        }
        return section;
    }

    @Override
    public BaseASyncCursorRVAdapter.MediaThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (Map.Entry<String, Integer> mapEntry : PLUGIN_TO_VIEW_TYPE_MAP.entrySet()) {
            // The Integer is unboxed, so this compares numbers. An unknown view type, including
            // the fallback 0, gets a holder with a "file" thumbnail view.
            if (mapEntry.getValue() == viewType) {
                String mediaType = mapEntry.getKey();
                return new BaseASyncCursorRVAdapter.MediaThumbnailViewHolder(createViewForType(mediaType));
            }
        }
        // Reached for 0 and for any number that is not a value in the map.
        return new BaseASyncCursorRVAdapter.MediaThumbnailViewHolder(createViewForType("file"));
    }

    @Override
    public final int getItemViewType(int position) {
        // An unknown or null media type makes get return null, and unboxing that throws
        // NullPointerException. The catch logs it and 0 is returned, which onCreateViewHolder
        // turns into a file view.
        int itemType = 0;
        try {
            String mediaType = getItemType(position);
            itemType = PLUGIN_TO_VIEW_TYPE_MAP.get(mediaType);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Issue in getItemViewType at position " + position, e);
        }
        return itemType;
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        // Always 4, one for each entry in the map.
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }

    /**
     * Supplies the section header for an item's tuple. It is optional, since getItemSection
     * returns null when none is given.
     */
    public interface MetadataSectionFactory {
        SectionItem.Section createSectionForItem(Tuple item);
    }
}
