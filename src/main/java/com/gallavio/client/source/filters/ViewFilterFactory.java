package com.gallavio.client.source.filters;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePlugin;

/**
 * Creates the view filters of a full source view. The platform subclass builds the filter for
 * each id; this class gives every filter the view controller, the plugin, the customization and
 * the main controller.
 */
public abstract class ViewFilterFactory {

    protected final FullSourceViewController controller;
    protected final RefreshablePlugin plugin;
    protected final Customization customization;
    protected final Controller mainController;

    public ViewFilterFactory(FullSourceViewController controller, RefreshablePlugin plugin,
            Customization customization, Controller mainController) {
        this.controller = controller;
        this.plugin = plugin;
        this.customization = customization;
        this.mainController = mainController;
    }

    /**
     * Returns a new filter of the given kind working on the given object (a Folder, a Device, a
     * Service, ...), set up for this view.
     */
    public ViewFilter createFilter(ViewFilter.ID filterId, Object filter) {
        ViewFilter viewFilter = createViewFilter(filterId, filter);
        viewFilter.setController(controller);
        viewFilter.setPlugin(plugin);
        viewFilter.setCustomization(customization);
        viewFilter.setMainController(mainController);
        return viewFilter;
    }

    /**
     * Builds the filter of the given kind for the object.
     */
    protected abstract ViewFilter createViewFilter(ViewFilter.ID filterId, Object filter);
}
