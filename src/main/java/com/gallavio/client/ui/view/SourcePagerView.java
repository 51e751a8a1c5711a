package com.gallavio.client.ui.view;

import com.gallavio.client.monitor.Monitorable;
import com.gallavio.client.ui.Scrollable;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * This interface provides the functionalities for a screen that displays the content of
 * a Source, grouped in folders.
 */
public interface SourcePagerView extends Monitorable, Scrollable, SourceView, TabbedView {
    /**
     * Gets the name of the report activity. Used only when the activities are hierarchical (for example, source >
     * all/last/event, etc.)
     * @return the report activity name
     */
    public String getReportActivityName();

    /**
     * Set the current tab
     * @param selectedTab the tab to select
     */
    void setCurrentTab(int selectedTab);

    /**
     * Get the current tab view
     * @return the tab view
     */
    ThumbnailsGridView getCurrentTabView();

    /**
     * Gets the all tab
     * @return all tab view if available, null otherwise
     */
    ThumbnailsGridView getAllTabView();
}
