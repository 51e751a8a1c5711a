/*
 * Settings screen for roaming, bandwidth saver, monitoring and logging. Each setting has a setter
 * or creator for display and a getter that reads back the user's choice, and whole sections can be
 * hidden.
 */
package com.gallavio.client.ui;

public interface SyncSettingsScreen extends Screen {
	
	void hideAnalyticsSettings();

	void setRoamingMode(int roamingMode);
	
	int getRoamingStatus();
	
	/**
	 * Builds the bandwidth saver setting item, shown or hidden according to the flag.
	 */
	SettingsUIItem createBandwidthSaverSetting(boolean visible);

	boolean getBandwidthSaverLargeItemCheckBoxStatus();

	int getBandwidthSaverStatus();

	void enableSendLogCommand(boolean enabled);
	
	void setMonitorStatus(int monitorStatus);

	int getMonitorStatus();
	
	void setViewLogLevel(int logLevel);
	
	int getViewLogLevel();

    void hideSendLogCommand();

    void hideLogsSection();

    void hideRoamingSection();
    
    // Removing all the items
    void removeAllItems();

}
