/*
 * Feeds a tabbed pager for one refreshable plugin: it gives the number of tabs, builds each page,
 * provides localized titles and routes selection and back presses. Tab 0 shows all items, tab 1
 * shows labels and tab 2 shows artists. The artists tab exists only for the music plugin. Pages
 * are built by the plugin's own factory methods, and the total element count and search support
 * come from the all-items tab.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;

public class SourcePagerViewController extends AbstractSourcePagerViewController {

    public static final String TAG_LOG = SourcePagerViewController.class.getSimpleName();

    /**
     * Tab positions are the page indexes used by the pager, so every switch below depends on them.
     */
    public static final int TAB_ALL = 0;
    public static final int TAB_LABELS = 1;
    public static final int TAB_ARTISTS = 2;


    public SourcePagerViewController(RefreshablePlugin refreshablePlugin, Controller controller){
        super(refreshablePlugin, controller.getLocalization());
    }

    @Override
    public int getItemsCount(){
        // Only the plugin with id 512 has the artists tab
        return refreshablePlugin!=null && refreshablePlugin.getId()==RefreshablePluginManager.MUSIC_ID? 3 : 2;
    }

    @Override
    public Object createPageAtPosition(int position){
        Object o;
        switch (position){
            case TAB_ALL:
                o = createAllTabView();
                break;
            case TAB_LABELS:
                o = createLabelsTabView();
                break;
            case TAB_ARTISTS:
                o = createArtistsTabView();
                break;
            // An unknown position builds no page and returns null.
            default: o = null;break;
        }
        return o;
    }

    @Override
    public String getPageTitleAtPosition(int position){
        String languageWithSource;
        switch (position){
            case TAB_ALL:
                // Each title is a localized key combined with the plugin's tag. Unlike
                // getItemsCount, this needs a non-null plugin.
                languageWithSource = localization.getLanguageWithSource("sourcepagerview_all",refreshablePlugin.getTag());
                break;
            case TAB_LABELS:
                languageWithSource = localization.getLanguageWithSource("sourcepagerview_labels",refreshablePlugin.getTag());
                break;
            case TAB_ARTISTS:
                languageWithSource = localization.getLanguageWithSource("sourcepagerview_artists",refreshablePlugin.getTag());
                break;
            default:languageWithSource = null;break;
        }
        return languageWithSource;
    }



    @Override
    public void onPageSelected(int position){
        // The labels tab is not resumed on selection
        if(position!=TAB_LABELS) {
            resumeTabAtPosition(position);
        }
    }


    private Object createAllTabView() {
        return refreshablePlugin.createSourceDetailedWidget();
    }

    private Object createLabelsTabView() {
        return refreshablePlugin.createSourceLabelsView();
    }

    private Object createArtistsTabView() {
        return refreshablePlugin.createArtistsWidget();
    }


    @Override
    public ThumbnailsGridView getAllTabView(){
        // Position 0 matches TAB_ALL.
        return getTabViewAt(0);
    }


    @Override
    public boolean onBackPressed(int position){
        Widget page = getWidgetAt(position);
        // A page that is not a FullSourceView does not consume the back press, so false is
        // returned.
        return page instanceof FullSourceView? ((FullSourceView)page).onBackPressed():false;
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    @Override
    public int getInitialItem() {
        return TAB_ALL;
    }

    @Override
    public int[] getItemWithSearch() {
        // Search is offered only on the all-items tab.
        return new int[]{TAB_ALL};
    }

    @Override
    public int getTotalElementCount() {
        ThumbnailsGridView allTab = getAllTabView();
        // The count is the metadata size from the all-items tab's controller. If that tab is not a
        // FullSourceView, the count is 0.
        return allTab instanceof FullSourceView? ((FullSourceView)allTab).getController().getMetadataSize():0;

    }
}
