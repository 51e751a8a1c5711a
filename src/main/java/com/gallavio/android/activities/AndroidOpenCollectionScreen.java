package com.gallavio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.activities.view.BasicSourceHolderViewPager;
import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenCollectionScreenController;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.OpenCollectionScreen;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.util.Log;

import java.lang.ref.WeakReference;

/**
 * Full-screen pages of the pictures and videos of a source (e.g. the gallery), swiped one to the
 * next. The items are those of the query result provider of the screen that opened this one,
 * starting at the item it is positioned at. The page shown puts its actions in the bottom bar;
 * when the items are those of a label that can lose items, the top bar offers to remove the item
 * from it.
 */
public class AndroidOpenCollectionScreen extends BaseOpenCollectionScreen implements OpenCollectionScreen {

    private static final String TAG_LOG = AndroidOpenCollectionScreen.class.getSimpleName();

    private RefreshablePlugin refreshablePlugin;
    private QueryResultProvider queryResultProvider;
    private BasicSourceHolderViewPager viewPager;
    private Cursor cursor;
    private OpenCollectionScreenController openCollectionScreenController;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        refreshablePlugin = AppInitializer.i(this).getRefreshablePluginManager()
                .getRefreshablePlugin(extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM"));
        queryResultProvider = extras.getParcelable("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM");
        if (queryResultProvider == null) {
            Log.error(TAG_LOG, "No items to show");
            finish();
            return;
        }
        cursor = ((CursorQueryResult) queryResultProvider.provideQueryResult(getApplicationContext())).getCursor();
        if (cursor.getCount() == 0) {
            finish();
            return;
        }
        int firstPage = Math.max(0, cursor.getPosition());

        openCollectionScreenController = new OpenCollectionScreenController(this);

        viewPager = (BasicSourceHolderViewPager) findViewById(R.id.open_collection_pager);
        Label label = queryResultProvider.getLabelFilter();
        viewPager.setAdapter(label != null
                ? new LabelItemStatePagerAdapter(this, getSupportFragmentManager(), cursor, refreshablePlugin, label)
                : new MediaItemStatePagerAdapter(this, getSupportFragmentManager(), cursor, refreshablePlugin));
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(firstPage);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                SourceHolderFragment fragment = getShownFragment();
                if (fragment != null) {
                    fragment.onFragmentDisplayed();
                }
                invalidateOptionsMenu();
            }
        });
        // The page shown first is displayed too (e.g. cast), once the pager has added it.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                SourceHolderFragment fragment = getShownFragment();
                if (fragment != null) {
                    fragment.onFragmentDisplayed();
                }
            }
        });
        new JITTipsController().showJitTips(this, JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_SHARE,
                JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_EDIT, JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_FAVORITE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_open_collection;
    }

    @Override
    protected BasicFragment getCurrentFragment() {
        return getShownFragment();
    }

    /**
     * @return the page on screen, or null before it has been added
     */
    private SourceHolderFragment getShownFragment() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return null;
        }
        SourceHolderFragment fragment = viewPager.getCurrentSourceHolderFragment();
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        Label label = getLabelFilter();
        if (label != null && label.isAddAndRemoveItemsSupported()) {
            menu.add(Menu.NONE, R.id.menuid_removefromlabel, Menu.NONE,
                    AppInitializer.i(this).getLocalization().getLanguage("multiselect_btnRemoveFromLabel"));
        }
        return result;
    }

    /**
     * The bottom bar holds the actions of the page shown.
     */
    @Override
    protected void setupBottomBarMenu() {
        super.setupBottomBarMenu();
        SourceHolderFragment fragment = getShownFragment();
        if (fragment == null) {
            return;
        }
        Menu bottomMenu = getBottomBarMenuView().getMenu();
        fragment.onCreateBottomOptionsMenu(bottomMenu, getMenuInflater());
        fragment.onPrepareBottomOptionsMenu(bottomMenu);

        // The listeners do not keep the page alive.
        final WeakReference<SourceHolderFragment> reference = new WeakReference<>(fragment);
        for (int i = 0; i < bottomMenu.size(); i++) {
            bottomMenu.getItem(i).setOnMenuItemClickListener(item -> {
                SourceHolderFragment page = reference.get();
                return page != null && page.onOptionsItemSelected(item);
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuid_removefromlabel:
                openCollectionScreenController.onRemoveFromLabelPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Tells the screen that opened this one which item was shown last, so it can scroll to it.
     */
    @Override
    public void onBackPressed() {
        if (viewPager != null) {
            Intent result = new Intent();
            result.putExtra("RESULT_POSITION", viewPager.getCurrentItem());
            setResult(RESULT_OK, result);
        }
        super.onBackPressed();
    }

    /**
     * Cast devices are looked for while the screen is shown, so that its cast button offers them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CastControllerFactory.getFactory().getCastByFactory(this).startMediaDiscovery();
    }

    @Override
    protected void onPause() {
        CastControllerFactory.getFactory().getCastByFactory(null).stopMediaRouterDiscovery();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public Long getCurrentItemId() {
        return cursor.moveToPosition(viewPager.getCurrentItem()) ? cursor.getLong(0) : null;
    }

    @Override
    public Label getLabelFilter() {
        return queryResultProvider != null ? queryResultProvider.getLabelFilter() : null;
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OPEN_ITEM_SCREEN_ID;
    }
}
