/*
 * Supplies the display strings and filter ID for a source view filtered by one service. The title
 * switches to an "importing" text while that service's import is still running, and both titles
 * put the service's display name in place of the ${SERVICE_NAME} placeholder.
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.util.StringUtil;

/**
 * The Android full source view filter used to filter by service.
 *
 */
public class ViewServiceFilter extends AndroidViewFilter<Service> {

    public ViewServiceFilter(Service filter) {
        super(filter);
    }

    /**
     * Get the title of the filter
     * @return the title
     */
    @Override
    public String getTitle(Localization localization) {
        String title;
        // The import check is given both the service and this plugin's media types. Either way,
        // the chosen text goes through the same name substitution below.
        if(mainController.getServicesImportMonitor().isImportInProgress(filter, plugin.getSapiMediaTypes())) {
            title = localization.getLanguageWithSource("source_placeholder_fullview_servicetext_importing", plugin.getTag());
        } else {
            title = localization.getLanguageWithSource("source_placeholder_fullview_servicetext", plugin.getTag());
        }
        title = StringUtil.replaceAll(title, "${SERVICE_NAME}", filter.getDisplayName());
        return title;
    }

    @Override
    public String getActionBarTitle(Localization localization) {
        // The localized text is picked with the controller's metadata size as its number, and the
        // service name is then filled in.
        String title = localization.getLanguageWithNumber("actionbar_items_filtered_with_service", this.controller.getMetadataSize());
        title = StringUtil.replaceAll(title, "${SERVICE_NAME}", this.filter.getDisplayName());
        return title;
    }

    @Override
    public ViewFilter.ID getFilterId() {
        return ViewFilter.ID.SERVICE;
    }
}
