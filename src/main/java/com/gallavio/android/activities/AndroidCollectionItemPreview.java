package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.gallavio.android.activities.adapter.CollectionViewPagerAdapter;
import com.gallavio.android.activities.view.CollectionItemPreviewViewPager;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.CollectionProvider;
import com.gallavio.util.Log;

/**
 * Full-screen pages of the items of a collection (e.g. of a shared label), swiped one to the
 * next. The collection is the one registered under EXTRA_PARAM_COLLECTION_ID and the first page
 * shown is the item at EXTRA_PARAM_COLLECTION_POSITION.
 */
public abstract class AndroidCollectionItemPreview extends BaseOpenCollectionScreen {

    private static final String TAG_LOG = AndroidCollectionItemPreview.class.getSimpleName();

    /** Activity input: the id of the collection in the CollectionProvider. */
    public static final String EXTRA_PARAM_COLLECTION_ID = "EXTRA_PARAM_COLLECTION_ID";

    /** Activity input: the position of the item to show first. */
    public static final String EXTRA_PARAM_COLLECTION_POSITION = "EXTRA_PARAM_COLLECTION_POSITION";

    private CollectionItemPreviewViewPager viewPager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long collectionId = getIntent().getLongExtra(EXTRA_PARAM_COLLECTION_ID, -1);
        Collection collection = CollectionProvider.getCollection(collectionId);
        if (collection == null) {
            // The collection lives only as long as the screen that registered it.
            Log.error(TAG_LOG, "Collection not found: " + collectionId);
            finish();
            return;
        }
        viewPager = (CollectionItemPreviewViewPager) findViewById(R.id.collection_item_preview_pager);
        viewPager.setAdapter(new CollectionViewPagerAdapter(this, getSupportFragmentManager(),
                collection, collectionId));
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_PARAM_COLLECTION_POSITION, 0));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_collection_item_preview;
    }

    @Override
    protected BasicFragment getCurrentFragment() {
        return viewPager != null ? viewPager.getCurrentCollectionItemPreviewFragment() : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
