/*
 * Sends commands to AutoSyncService as explicit intents delivered through Context.startService.
 * Each command carries an "OPERATION" extra naming the request, plus that request's arguments as
 * extras. The service must read the key strings exactly as they are written here, including
 * "REFRSHABLE_PLUGIN_ID" for single ids and "REFRESHABLE_PLUGINS_ID" for the id array.
 * startService sends a bare intent with no operation and is skipped while a credentials check is
 * pending, and stopService stops the service with the same intent.
 */
package com.gallavio.android.services;

import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.Log;

import java.util.Vector;

public class AutoSyncServiceHandler {
	
	private static final String TAG_LOG = AutoSyncServiceHandler.class.getSimpleName();
	private Context context;
	
	public AutoSyncServiceHandler(Context context){
		this.context = context;
	}
	
	/**
	 * Starts the service and start the sync.
	 * 
	 * @param syncMode; the sync mode
	 * @param refreshablePlugins; the refreshable plugins on which the sync should be begun
	 */
	public void startSync(String syncMode, Vector<RefreshablePlugin> refreshablePlugins) {
		// Delegates with a delay of 0.
		startSync(syncMode, refreshablePlugins, 0);
	}
	
	/**
	 * Starts the service and start the sync.
	 * @param syncMode; the sync mode
	 * @param refreshablePlugins; the refreshable plugins on which the sync should be begun
	 * @param delay; the delay passed to the service along with the sync request
	 */
	public void startSync(String syncMode, Vector<RefreshablePlugin> refreshablePlugins, int delay) {
		
		Intent i = getAutoSyncServiceIntent();
		i.putExtra("OPERATION", "com.gallavio.android.START_SYNC");
		
		if(Log.isLoggable(Log.TRACE)) {
			// refreshablePlugins must not be null, because size() is called on it here and again
			// below.
			Log.trace(TAG_LOG, "startSync " + refreshablePlugins.size());
		}		
		
		// The ids keep the order of the vector. For example, plugins with ids 3 and 7 give {3, 7}.
		// An empty vector gives an empty array, and the intent is still sent.
		int[] ids = new int[refreshablePlugins.size()];
		
		for(int index = 0; index < refreshablePlugins.size(); index++) {
			RefreshablePlugin refreshablePlugin = refreshablePlugins.elementAt(index);
			ids[index] = refreshablePlugin.getId();
		}
		
		i.putExtra("REFRESHABLE_PLUGINS_ID", ids);
		i.putExtra("SYNC_MODE", syncMode);
		// Passed as an int. The service decides its unit and how it is applied.
		i.putExtra("DELAY", delay);
		
		context.startService(i);
	}
	
	public void startMonitoringUri(String uriString, int id) {
		Intent i = getAutoSyncServiceIntent();
		i.putExtra("OPERATION", "com.gallavio.android.START_MONITORING_URI");
		i.putExtra("URI", uriString);
		// One plugin id per request, under a different key from the id array used by startSync.
		i.putExtra("REFRSHABLE_PLUGIN_ID", id);
		context.startService(i);
	}

	public void startMonitoringDirectories(String[] directories, int id) {
		Intent i = getAutoSyncServiceIntent();
		i.putExtra("OPERATION", "com.gallavio.android.START_MONITORING_DIRECTORIES");
		i.putExtra("DIRECTORIES", directories);
		i.putExtra("REFRSHABLE_PLUGIN_ID", id);
		context.startService(i);
	}

	protected Intent getAutoSyncServiceIntent() {
		Intent i = new Intent(context, AutoSyncService.class);
		// The component is already explicit, and the action adds the service's canonical class
		// name as well.
		i.setAction(AutoSyncService.class.getCanonicalName());
		return i;
	}
	
	/**
	 * Stop requests carry only the directories, with no plugin id.
	 */
	public void stopMonitoringDirectories(String[] directories) {
		Intent i = getAutoSyncServiceIntent();
		i.putExtra("OPERATION", "com.gallavio.android.STOP_MONITORING_DIRECTORIES");
		i.putExtra("DIRECTORIES", directories);			
		context.startService(i);
	}
	
	public void startMonitoringSubfolders(String directory, int id) {
		Intent i = getAutoSyncServiceIntent();
		i.putExtra("OPERATION", "com.gallavio.android.START_MONITORING_SUBFOLDERS");
		i.putExtra("DIRECTORY", directory);
		i.putExtra("REFRSHABLE_PLUGIN_ID", id);
		context.startService(i);
	}
	
	/**
	 * Carries only the directory, mirroring startMonitoringSubfolders without the id.
	 */
	public void stopMonitoringSubfolders(String directory) {
		Intent i = getAutoSyncServiceIntent();
		i.putExtra("OPERATION", "com.gallavio.android.STOP_MONITORING_SUBFOLDERS");
		i.putExtra("DIRECTORY", directory);
		context.startService(i);
	}

	public void logMonitoredDirectories() {
		Intent i = getAutoSyncServiceIntent();
		i.putExtra("OPERATION", "com.gallavio.android.LOG_MONITORED_DIRECTORIES");
		context.startService(i);
	}
	
	public void logMonitoredUris() {
		Intent i = getAutoSyncServiceIntent();
		i.putExtra("OPERATION", "com.gallavio.android.LOG_MONITORED_URIS");
		context.startService(i);
	}
	
	public void stopService(){
		Intent i = getAutoSyncServiceIntent();
		context.stopService(i);
	}

	public void startService() {
		Intent i;
		AppInitializer appInitializer = AppInitializer.i(context);
		Configuration configuration = appInitializer.getConfiguration();
		// While a credentials check is pending, nothing is sent and the caller gets no signal that
		// the start was skipped.
		if (!configuration.isCredentialsCheckPending()) {
			i = getAutoSyncServiceIntent();
			context.startService(i);
		}
	}
	
	
	
}
