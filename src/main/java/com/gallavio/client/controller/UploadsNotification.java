/*
 * Shows the over-quota dialog when the network task executor has no tasks left and a finished
 * upload has reported a full server. A single shared instance keeps that state across calls.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.concurrent.Task;

import java.util.Vector;

/**
 * Singleton class that manages display of server full 
 * over quota dialog for uploads
 *
 */
public class UploadsNotification {
    
    
    private static final UploadsNotification instance = new UploadsNotification();
    
    /**
     * Stays true until the dialog has been shown, so a full server seen while no main screen
     * controller exists is reported on a later completion.
     */
    private boolean serverFull;
    
    private UploadsNotification(){
        this.serverFull = false; 
    }
    
    public static UploadsNotification getInstance() {
        return instance;
    }
    
    public void itemUploadCompleted(ItemUploadTask completedTask) { 
        Vector<Task> tasks = Controller.getInstance().getNetworkTaskExecutor().getTasks();
        // The completed task is checked only when no tasks remain. A server-full result from a
        // task that finishes while others are still queued is not recorded.
        if (tasks.size() == 0) {
            if (completedTask.isServerFull()) {  
                serverFull = true;
            }
            if (serverFull) {
                if (Controller.getInstance().getMainScreenController() != null)  {
                    Controller.getInstance().getMainScreenController().showOverQuotaDialog();
                    serverFull = false;
                }
            }
       }  
    }
}
