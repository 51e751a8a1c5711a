/*
 * Screen whose content is a source view narrowed by filters; it adds menu reloading and access to
 * the current full source view. The string constants are keys for filter criteria and the plugin
 * id, and the interface only declares them.
 */
package com.gallavio.client.ui;

import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.RefreshablePluginViewContainer;

public interface SourceFilteredView extends Screen, RefreshablePluginViewContainer {
	public static final String REFRSHABLE_PLUGIN_ID = "_sourceId";
	public static final String SHARED_FILTER = "_shared";
	public static final String FAVORITE_FILTER = "_favorite";
	public static final String DEVICE_FILTER = "_device";
	public static final String ARTIST_FILTER = "_artist";
	public static final String LABEL_FILTER = "_label";
    public static final String MEDIA_TYPE_FILTER = "_mediaType";
    public static final String SERVICE_FILTER = "_service";
    public static final String EXTENSION_FILTER = "_extensions";

	/**
	 * Lets callers rebuild the options menu when the available actions change.
	 */
	void reloadOptionsMenu();

	FullSourceView getCurrentFullSourceVIew();
}
