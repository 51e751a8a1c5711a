/*
 * Builds one preview fragment per collection item for a ViewPager. The fragment type comes from
 * the item's media-type plugin, and where that plugin supports previews, the fragment gets a
 * bitmap source that fetches on demand. Fragments created through getItem are also stored by
 * position so getFragment can return them, and instantiated page objects are mapped to their
 * positions. destroyItem removes the entries from both maps.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.android.activities.view.AndroidThumbnailViewRemoteBinder;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.ui.OpenItemRepresentation;

import java.util.HashMap;

/**
 * Adapter class to populate pages for a collection where items can be swiped
 * (and preview). Builds fragments to represent elements in a collection.
 */
public class CollectionViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page objects from instantiateItem mapped to their positions, removed again in destroyItem.
     */
    private final HashMap<Object, Integer> mObjectMap = new HashMap<>();

    /**
     * Fragments returned by getItem, indexed by position, until destroyItem removes that position.
     */
    private final SparseArray<Fragment> mPageReferences = new SparseArray<>();

    private final Collection mCollection;

    private final Long collectionId;

    private final Context mContext;

    public CollectionViewPagerAdapter(Context context, FragmentManager fm, Collection collection, Long collectionId) {
        super(fm);
        this.mCollection = collection;
        this.collectionId = collectionId;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mCollection.getItemsCount();
    }

    @Override
    public Fragment getItem(int position) {
         Fragment myFragment = createItem(position);
        // memorize the fragment in memory
        mPageReferences.put(position, myFragment);
        return myFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the object that was destroyed
        mObjectMap.remove(object);

        mPageReferences.remove(position);
        // Both maps are cleared before this call, and an IllegalStateException from the base class
        // is caught and ignored, so destroyItem does not throw it.
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        mObjectMap.put(obj, position);
        return obj;
    }

    /**
     * Create a fragment appropriate for the collection item being represented.
     *
     * @param position the position of the item in the collection
     */
    public CollectionItemPreviewFragment createItem(int position) {
        // The item's view-type ordinal is mapped to a media type to pick the plugin, the same
        // mapping used by the grid adapter.
        MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(
                ViewTypes.getMediaType(this.mCollection.getItemViewType(position).ordinal()));
        CollectionItemPreviewFragment fragment = (CollectionItemPreviewFragment) mediaTypePlugin.createCollectionItemPreviewFragment();

        fragment = fragment.withCollectionId(collectionId).withPosition(position);

        // Only plugins that support thumbnails and previews get a bitmap source.
        if(mediaTypePlugin.supportsThumbnailAndPreview()){
            this.bindPreviewDownloader(fragment, position);
        }

        return fragment;
    }

    /**
     * Prefers the big thumbnail URL and falls back to the small one when the big one is null. The
     * lambda only captures the URL, so the bitmap is fetched when the RemoteNeaterVersion is
     * invoked, not here.
     */
    protected void bindPreviewDownloader(CollectionItemPreviewFragment collectionItemPreviewFragment, int position) {
        String thumbnailUrl = this.mCollection.getBigThumbnailUrl(position);
        if(thumbnailUrl == null){
            thumbnailUrl = this.mCollection.getSmallThumbnailUrl(position);
        }

        final String finalThumbnailUrl = thumbnailUrl;
        OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion = () -> {
            return AndroidThumbnailViewRemoteBinder.getBitmap(finalThumbnailUrl);
        };
        OpenItemRepresentation item = new OpenItemRepresentation((String) null).withRemoteNeaterVersion(remoteNeaterVersion);
        collectionItemPreviewFragment.setResource(item);
    }

    /**
     * Returns the stored fragment for the position, or builds and stores a new one through
     * getItem. A fragment built here is not attached to the pager by this call.
     */
    public Fragment getFragment(int key) {
        Fragment f = this.mPageReferences.get(key);
        if(f == null){
            f = this.getItem(key);
        }
        return f;
    }

}
