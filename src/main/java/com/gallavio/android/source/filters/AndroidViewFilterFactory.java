package com.gallavio.android.source.filters;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.filters.ViewFilterFactory;

/**
 * Creates the filters of the Android full source view: the service and shared filters have their
 * own texts, every other kind shows the source's default empty view texts.
 */
public class AndroidViewFilterFactory extends ViewFilterFactory {

    public AndroidViewFilterFactory(FullSourceViewController controller, RefreshablePlugin plugin,
                                    Customization customization, Controller mainController) {
        super(controller, plugin, customization, mainController);
    }

    @Override
    protected ViewFilter createViewFilter(ViewFilter.ID filterId, Object filter) {
        switch (filterId) {
            case SERVICE:
                return new ViewServiceFilter((Service) filter);
            case SHARED:
                return new ViewSharedFilter((Boolean) filter);
            default:
                return new DefaultViewFilter(filterId, filter);
        }
    }

    /**
     * A filter of the given kind with the source's default empty view texts.
     */
    private static class DefaultViewFilter extends AndroidViewFilter<Object> {

        private final ViewFilter.ID id;

        DefaultViewFilter(ViewFilter.ID id, Object filter) {
            super(filter);
            this.id = id;
        }

        @Override
        public ViewFilter.ID getFilterId() {
            return id;
        }

        @Override
        public String getTitle(Localization localization) {
            return localization.getLanguageWithSource("source_placeholder_fullview_title", plugin.getTag());
        }

        @Override
        public String getDescription(Localization localization) {
            return localization.getLanguageWithSource("source_placeholder_fullview_text", plugin.getTag());
        }

        /**
         * A media type filter is titled with the type's plural, e.g. "Videos".
         */
        @Override
        public String getActionBarTitle(Localization localization) {
            if (id == ViewFilter.ID.MEDIA_TYPE && filter instanceof String) {
                return localization.getLanguageWithMediaType("fullsourceview_filter_type",
                        MediaTypePluginManager.getMediaTypeMultiple((String) filter));
            }
            return super.getActionBarTitle(localization);
        }
    }
}
