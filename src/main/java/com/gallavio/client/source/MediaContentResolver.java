package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;

/**
 * Retrieves the items modified and deleted on the server
 */
public interface MediaContentResolver {
	
	/**
	 * Get the items modified and deleted on the server
	 * @param refreshablePlugin
	 * @param controller
	 */    
	boolean getModifiedAndDeletedItems(RefreshablePluginManager refreshablePlugin, Controller controller);

}
