package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The SetupScreenController used by the ui classes that
 * show the ui to initialize the first refresh
 *
 */
public abstract class SetupScreenController implements ScreenController {
	/**
	 * TAG_LOG to display log
	 */
	private final static String TAG_LOG = SetupScreenController.class.getSimpleName();
	
	protected final Controller controller; 
	protected final Configuration configuration;
	
	/**
	 * Constructor
	 * @param controller 
	 */
	public  SetupScreenController( Controller controller ) {
		this.controller=controller;
		this.configuration=controller.getConfiguration();
	}

	/**
	 * Set the screen as visualized and store it 
	 */
	public void setSetupScreenAsShown() {
		// Saved at once so the shown flag is stored without waiting for another save.
		configuration.setSetupAlreadyShown(true);
		configuration.save();
	}
	
	@Override
	public void onPause() {
	}

	@Override
	public void onResume(Screen screen) {	
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Setup the autouploading/autodownloading based on the selected option
	 * @param selectedOption
	 */
	public void setupAutoUpload(int selectedOption) {
		// The selected option is stored unchanged as the bandwidth saver status.
		configuration.setBandwidthSaverStatus(selectedOption);
		configuration.save();
	}

	/**
	 * This method is used to start initial import and the first sync
	 */
	public void start() {
		// Nothing starts while a credentials check is pending, or unless sync mode is 0.
		if(!configuration.isCredentialsCheckPending() &&  configuration.getSyncMode() == 0) {
			
			RefreshablePluginManager appManager = controller.getRefreshablePluginManager();
			Enumeration<RefreshablePlugin> refreshablePlugins = appManager.getRefreshablePlugins();

			// Copied into a Vector because the enumeration can be walked only once, and both start
			// calls need the same list.
			final Vector<RefreshablePlugin> refreshablePluginsToSync = new Vector<RefreshablePlugin>();
			while (refreshablePlugins.hasMoreElements()) {
				RefreshablePlugin refreshable = refreshablePlugins.nextElement();
				refreshablePluginsToSync.addElement(refreshable);
			}
			
			if(Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Start the initial import");
			}
			// The initial import is requested before the first sync is scheduled.
			startInitialImport(refreshablePluginsToSync);
			if(Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Start the first sync");
			}
			// 10*1000 = 10 000 ms, so the first sync starts about 10 seconds after this call.
			startFirstSync(refreshablePluginsToSync, 10*1000);
		}
	}

	/**
	 * Start the first sync for the given refreshable plugins
	 * @param refreshablePlugins
	 * @param delayInMillis delay (in milliseconds) before the refresh actually starts
	 */
	public abstract void startFirstSync(Vector<RefreshablePlugin> refreshablePlugins, int delayInMillis);

	/**
	 * Start the initial import for the given refreshable plugins
	 * @param refreshablePlugins
	 */
	public abstract void startInitialImport(Vector<RefreshablePlugin> refreshablePlugins);
}
