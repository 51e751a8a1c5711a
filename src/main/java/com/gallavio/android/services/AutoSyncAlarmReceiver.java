/*
 * Runs when its broadcast arrives and, only if AutoSyncService is not already running, prepares
 * and restarts it. Before the restart it asks the content resolver for modified and deleted items,
 * unless no modification time has been stored yet. It then stores the current time as the last
 * modification date and saves the configuration. Finally it starts the service through
 * AutoSyncServiceHandler, which may still decline to start it.
 */
package com.gallavio.android.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.util.Log;

public class AutoSyncAlarmReceiver extends BroadcastReceiver{
	
	private static final String TAG_LOG = AutoSyncAlarmReceiver.class.getSimpleName();
	
	private Controller controller;
	
	private Configuration configuration;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	if (Log.isLoggable(Log.INFO)) {
    		Log.info(TAG_LOG, "onReceive");
		}

    	if(!isMyServiceRunning(context, AutoSyncService.class)) {
    				
			AppInitializer appInitializer = AppInitializer.i(context);
			controller = appInitializer.getController();		
			configuration = controller.getConfiguration();
			
			// Zero means no time has been recorded yet, so the first alarm skips the scan and only
			// stores the current time for the next one.
			if(configuration.getLastItemModificationDate()!= 0) {
				RefreshablePluginManager pluginManager = controller.getRefreshablePluginManager();
				MediaContentResolver contentResolver = controller.getContentResolver();
				contentResolver.getModifiedAndDeletedItems(pluginManager, controller);
			}
									
			// Runs whether or not the scan ran, and is saved before the service start is
			// attempted.
			configuration.setLastItemModificationDate(System.currentTimeMillis());
			configuration.save();
			
			// startService does nothing while a credentials check is pending, but the timestamp
			// above has already been saved by then.
			AutoSyncServiceHandler serviceHandler = new AutoSyncServiceHandler(context);
			serviceHandler.startService();
    	}
    	else {
    		if(Log.isLoggable(Log.DEBUG)){
        		Log.debug(TAG_LOG, AutoSyncService.class.getSimpleName() + " is still running, no need for restart");
    		}
    	}    	
    }

    /**
     * 
     * @param context
     * @param serviceClass
     * @return true if the service is still running, false otherwise 
     */
	private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		boolean toReturn = false;
		
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service the system reports. The match compares
		// fully qualified class names, so the first service of that class found ends the loop.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				toReturn = true;
				break;
			}
		}
		return toReturn;
	}

}
