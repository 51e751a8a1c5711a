package com.gallavio.client.source.filters;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;

/**
 * Classes that should derive from ViewFilter are those that want to make
 * available some filtering options in the UI and make the views change their
 * content/behaviour according to these options.
 *
 * A ViewFilter can be created to work on a particular {@link FilterType filterType}
 * and always provider a way to return that {@link FilterType filterType}
 * (see {@link ViewFilter#getFilter()} method).
 */
abstract public class ViewFilter<FilterType> {


    /** This tag is used to identify un-tagged elements for the view */
    protected Object EMPTY_VIEW_TAG = new Object();

    /**
     * Identifies the kind of filter. equals() and every ViewFilterManager lookup compare only this
     * value.
     */
    public static enum ID {
        NONE,
        LABEL,
        DEVICE,
        FOLDER,
        FOLDER_TREE,
        SERVICE,
        SHARED,
        FILE_EXTENSION,
        FAVORITE,
        MEDIA_TYPE,
        ARTISTS,
        LOCAL_ONLY;
    }

    protected FilterType filter;

    protected Controller mainController;
    protected RefreshablePlugin plugin;
    protected FullSourceViewController controller;
    protected Customization customization;

    private boolean mIsActive;

    /**
     * @param filter the object that describes the effect of this filter. It will
     * be used internally by the view to enable various behaviours or needs to
     * be passed further in the process of filtering items
     */
    public ViewFilter(FilterType filter) {
        this.filter = filter;
    }

    /**
     * @param newFilter the new filter to replace the current one
     */
    public void updateFilter(FilterType newFilter) {
        this.filter = newFilter;
    }

    /**
     * The setters return this so that configuration calls can be chained.
     */
    public ViewFilter setController(FullSourceViewController controller) {
        this.controller = controller;
        return this;
    }

    public ViewFilter setMainController(Controller mainController) {
        this.mainController = mainController;
        return this;
    }

    public ViewFilter setPlugin(RefreshablePlugin plugin) {
        this.plugin = plugin;
        return this;
    }

    public ViewFilter setCustomization(Customization customization) {
        this.customization = customization;
        return this;
    }

    /**
     * @return the object that describes the effect of this filter. It can be
     * satisfy various needs of the view.
     */
    public FilterType getFilter() {
        return filter;
    }

    /**
     * @return an object to be used for identifying better the elements. It will
     * be set as view tag of the object
     */
    public Object getViewTag() {
        // EMPTY_VIEW_TAG is an instance field, so the default tags of two different filters are
        // never the same object.
        return EMPTY_VIEW_TAG;
    }

    /**
     * @return the id of the resource that should be used as main view of the filter
     */
    public int getResource() {
        // Subclasses supply the resource by overriding getResourceById. The default result is 0.
        return getResourceById(getFilterId());
    }

    public String getTitle(Localization localization) {
        return "";
    }

    public String getDescription(Localization localization) {
        return "";
    }

    public String getActionBarTitle(Localization localization) {
        return "";
    }

    /**
     * Subclasses that do not override this all report NONE, so they are equal to one another.
     */
    public ID getFilterId() {
        return ID.NONE;
    }

    protected int getResourceById(ID id) {
        return 0;
    }

    @Override
    public boolean equals(Object viewFilter) {
        // Equality ignores the wrapped filter object. Two filters of the same kind with different
        // contents are equal, and the manager relies on this to replace one with the other.
        return viewFilter instanceof ViewFilter && (this == viewFilter || getFilterId() == ((ViewFilter)viewFilter).getFilterId());
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * The active flag is separate from the filter contents. Nothing in this class stops several
     * filters from being active at once.
     */
    public void setActive(boolean active) {
        this.mIsActive = active;
    }
}
