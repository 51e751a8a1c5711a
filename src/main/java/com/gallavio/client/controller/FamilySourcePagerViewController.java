package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.util.bus.BusService;

import java.io.IOException;

/**
 * Pager with exactly two tabs, gallery and docs, both backed by the family plugin.
 */
public class FamilySourcePagerViewController extends AbstractSourcePagerViewController {

    /**
     * Tab positions. They must stay in the range 0 to getItemsCount() - 1.
     */
    private static final int GALLERY = 0;
    private static final int DOCS = 1;

    /**
     * Bus listeners for notifications on metadata table updates
     */
    private final MetadataChangeListener metadataChangeListener;
    MetadataTableEventHandler metadataTableEventHandler;


    private final FamilyPlugin mFamilyPlugin;
    /**
     * Stays -1 until a page is created or fetched through getWidgetAt.
     */
    private int lastPosition = -1;

    protected void registerBusListener() {
        metadataTableEventHandler = new MetadataTableEventHandler(mFamilyPlugin.getMetadataTable(), mFamilyPlugin);
        metadataTableEventHandler.setListener(metadataChangeListener);
        BusService.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
    }

    public FamilySourcePagerViewController(RefreshablePlugin refreshablePlugin, Controller controller,
                                           MetadataChangeListener metadataChangeListener) {
        super(refreshablePlugin, controller.getLocalization());
        // Throws ClassCastException if the plugin passed in is not a FamilyPlugin.
        mFamilyPlugin = (FamilyPlugin) refreshablePlugin;
        this.metadataChangeListener = metadataChangeListener;
        // Called last, after metadataChangeListener is assigned, because the handler is wired to
        // that listener.
        registerBusListener();
    }


    @Override
    final public int getItemsCount() {
        return 2;
    }

    @Override
    public Object createPageAtPosition(int position) {
        // Remembers the last tab created or fetched.
        lastPosition = position;

        Object widget = null;
        switch (position) {
            case GALLERY:
                widget = createGalleryTabView();
                break;
            case DOCS:
                widget = createDocsTabView();
        }
        return widget;
    }

    /**
     * Returns -1 for any position other than the two tabs.
     */
    public int getRefreshablePluginIdForCurrentTab(int currentItemPosition) {
        switch (currentItemPosition) {
            case GALLERY:
                return RefreshablePluginManager.GALLERY_ID;
            case DOCS:
                return RefreshablePluginManager.FILES_ID;
        }
        return RefreshablePluginManager.NO_SOURCE_ID;
    }

    @Override
    public void onPageSelected(int position) {
        resumeTabAtPosition(position);
    }

    private Object createGalleryTabView() {
        return (Object) mFamilyPlugin.createGalleryDetailedWidget();
    }

    private Object createDocsTabView() {
        return (Object) mFamilyPlugin.createDocsDetailedWidget();
    }

    /**
     * Get the view related to the gallery tab
     * @return the view related to the gallery tab
     */
    @Override
    public ThumbnailsGridView getAllTabView() {
        return getTabViewAt(GALLERY);
    }

    /**
     * Manage onBackPressed event
     * @param currentTab contain the position of the current tab
     * @return true if the current tab handled the event
     */
    @Override
    public boolean onBackPressed(int currentTab) {
        // Uses currentTab. Returns false when no tab view is available.
        ThumbnailsGridView tabView = getTabViewAt(currentTab);
        return tabView != null && tabView.onBackPressed();

    }
    /**
     * Return the the refreshable plugin
     */
    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return mFamilyPlugin;
    }

    /**
     * Method: getInitialItem Get the initial selected item on load.
     * @return 0 to indicate that the gallery tab is selected.
     * */
    @Override
    public int getInitialItem() {
        return GALLERY;
    }

    /**
     * if you want the search to be active for any item in position; add the item position to the array.
     * @return An array where every element specifies the position of an item that should use the search instead of filter.
     * */
    @Override
    public int[] getItemWithSearch() {
        // Empty, so no tab uses search in place of the filter.
        return new int[0];
    }

    @Override
    public int getTotalElementCount() {
        int total = 0;
        try {
            // The long size is narrowed to int. It stays 0 if reading the size throws IOException.
            total = Long.valueOf(mFamilyPlugin.getMetadataTable().getSize()).intValue();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Method: getPageTitleAtPosition Set the tab title.
     * @param position index to refer to a single tab.
     * @return String name of the tab.
     * */
    @Override
    public String getPageTitleAtPosition(int position) {
        // Null for positions other than the two tabs.
        String title = null;
        switch (position) {
            case GALLERY:
                title = localization.getLanguageWithSource("sourcepagerview_gallery", refreshablePlugin.getTag());
                break;
            case DOCS:
                title = localization.getLanguageWithSource("sourcepagerview_docs", refreshablePlugin.getTag());
                break;

        }
        return title;
    }

    @Override
    public Widget getWidgetAt(int position) {
        // Same bookkeeping as createPageAtPosition.
        lastPosition = position;
        return super.getWidgetAt(position);
    }
}
