package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;

public class ShareAbilityManager {

	ShareAbilityManager() {
	}

	/**
	 * Verifies if sharing is available, depending on the
	 * external services passed as parameter and
	 * on the plugin id of the source on which the item to share is
	 * located
	 * 
	 * @param sourcePluginId The source plugin identifier
	 * @param externalServices The ExternalService
	 * @param isLabelPicker true if the destination is a label picker and not a share
	 * @return true if sharing is available, false otherwise
	 */
	public static boolean isShareAvailable(int sourcePluginId, ExternalServices externalServices, boolean isLabelPicker) {
		// All three must hold: the plugin id is not 512, a "mail" service is known, and the
		// destination is not a label picker. Other services, such as mms, do not count here.
		return sourcePluginId != RefreshablePluginManager.MUSIC_ID && externalServices.getService("mail") != null && !isLabelPicker;
	}
}
