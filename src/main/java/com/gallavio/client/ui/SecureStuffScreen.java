/*
 * Screen that shows per-source item counts, sync progress, buttons, icon backgrounds and messages,
 * all keyed by an integer source id.
 */
package com.gallavio.client.ui;

public interface SecureStuffScreen extends Screen {
	
	public static final String SECURE_STUFF_INTENT_TAG       = "SECURE_STUFF";

	void reportUploadToAnalytics(String broadcastReceiverSource);

	void setSourceTitleCounter(int sourceId, int itemCount);

	void setSourceButtons(int sourceId, boolean itemsProtected, boolean itemsUnprotected);

	void setSourceSyncInProgress(int sourceId, boolean inProgress);
	void setSourceIconBackground(int sourceId, boolean itemsUnprotected);

	/**
	 * The message takes secured and unsecured counts separately, so the screen can word it from
	 * both numbers.
	 */
	void setSourceMessage(int sourceId, int securedItemsCount, int unsecuredItemsCount);
}
