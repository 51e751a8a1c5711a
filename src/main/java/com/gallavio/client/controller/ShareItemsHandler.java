package com.gallavio.client.controller;

import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * This class handles the multiple items share to a certain service.
 * It checks for availability of network and handles authentication of the service,
 * applying the bandwidth saver control when local-only items have to be uploaded.
 */
public class ShareItemsHandler {
    
    private static final String TAG_LOG = ShareItemsHandler.class.getSimpleName();
    
    private RefreshablePlugin refreshablePlugin;
    private Table metadata;
    private Screen screen;
    /** Reference to display manager. */
    private DisplayManager displayManager;
    
    private Localization localization;
    
    /** Reference to controller */
    private Controller controller;
    
    /**
     * Lists of more than 100 items get a cancellable progress dialog while sizes are computed.
     */
    private final int PROGRESS_DIALOG_MIN_SIZE = 100;

    /**
     * Create a new instance with all references needed
     *
     * @param refreshablePlugin
     * @param screen
     * @param controller
     */
    public ShareItemsHandler(RefreshablePlugin refreshablePlugin, Screen screen, Controller controller) {
	super();
	this.refreshablePlugin = refreshablePlugin;
        metadata = refreshablePlugin.getMetadataTable();
        this.screen = screen;
	displayManager = controller.getDisplayManager();
	localization = controller.getLocalization();
	this.controller = controller;
    }
    
    /**
     * Start to handle the share of the given items of the associated
     * refreshablePlugin to the service passed as a parameter.
     * 
     * @param itemsIds The identifiers of items to send
     * @param service The service to share with
     */
    public void shareItemsWithService(Vector<Long> itemsIds, Service service) {
	// The caller returns at once. The size scan and the share run on a new thread for each call.
	HandleShareItemsWithServiceThread thread = new HandleShareItemsWithServiceThread(itemsIds, service);
	thread.start();
    }
    
    /**
     * Get the maximum file size that need to be uploaded.
     */
    protected long getMaxFileSizeToBeUploaded(Vector<Long> items, Table metadata) {
		// Only local-only items without a pending upload count, and 0 means nothing needs
		// uploading. Example: local-only sizes 3 000 and 5 000 plus an already pending 9 000 give
		// 5 000.
		long maxSize = 0L;
		for (Long itemId : items) {
			Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
			if (itemTuple == null) {
				// The item may no longer be in the metadata table.
				continue;
			}
			/*
			 * Don't try to upload the item if upload is already pending
			 */
			if (isUploadPending(itemId)) {
				continue;
			}
			/*
			 * Don't try to upload the item if it's not a local-only item.
			 * Also don't try to upload item that's already uploaded.
			 */
			if (MediaMetadataUtils.isLocalOnlyItem(itemTuple)) {
				int sizeColIndex = itemTuple.getColIndexOrThrow("size");
				long size = itemTuple.getLongField(sizeColIndex);
				if (size > maxSize) {
					maxSize = size; 
				}
			}
		}
		return maxSize;
	}
    
    protected NetworkTaskExecutor getNetworkTaskExecutor() {
    	return controller.getNetworkTaskExecutor();
    }
    
    /**
     * Checks if the pending upload task for the specified item is present
     * in the NetworkTaskExecutor.
     * 
     * @param itemId ID of the item to check.
     * @return a boolean to identify if the upload is pending for the item
     */
    private boolean isUploadPending(Long itemId) {
		NetworkTaskExecutor networkTaskExecutor = getNetworkTaskExecutor();
		// An upload task already queued for this item on the plugin's sync source counts as
		// pending.
		return networkTaskExecutor.findItemUploadTask(itemId, 
			refreshablePlugin.getSyncSource()) != null;
	}
    
    /**
     * Shares the given items with the service: checks the network, authenticates
     * the service if needed and then sends the items.
     * 
     * @param itemsIds The identifiers of items to send
     * @param service The service to share with
     */
    private void shareItemsWithServiceCore(Vector<Long> itemsIds, Service service) {
	NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
	// Checked in order. No network shows a message and stops. An unauthorized service is
	// authenticated first, and the items are sent from the refresh callback. Otherwise the items
	// are sent at once.
	if ( !networkStatus.isConnected()) {
	    String msg = localization.getLanguage("share_error_no_network");
	    displayManager.showMessage(screen, msg);
	} else if (!service.getIsAuthorized()) {
	    if (Log.isLoggable(Log.DEBUG)) {
		Log.debug(TAG_LOG, "Service is not authorized. Starting authentication for service: " +
			service.getServiceName());
	    }
	    ServiceAuthenticatorScreenController auth = controller.getServiceAuthenticatorScreenController();
	    auth.authenticateService(service, new SendItemsToServiceAfterExternalServicesRefresh(service, itemsIds, controller, auth));
	} else {
	    if (Log.isLoggable(Log.DEBUG)) {
		Log.debug(TAG_LOG, "Service is authorized, proceeding with share");
	    }
	    SendItemScreenController shareScreenController = controller.getSendItemScreenController();
		shareScreenController.sendItemsToService(itemsIds,
			refreshablePlugin, service, screen);
	}
	
    }

    private class SendItemsToServiceAfterExternalServicesRefresh extends
	    ServiceAuthenticatorScreenController.RefreshExternalServicesAndClose {

	private Vector<Long> itemsIds;

	private SendItemsToServiceAfterExternalServicesRefresh(
		Service service, Vector<Long> itemsIds, Controller controller,
		ServiceAuthenticatorScreenController serviceAuthenticatorScreenController) {
	    super(service, controller, serviceAuthenticatorScreenController);
	    this.itemsIds = itemsIds;
	}

	public void onRefreshCompleted(boolean result) {
	    super.onRefreshCompleted(result);
	    // On success the service is looked up again by name, so the send uses the Service object
	    // from after the refresh rather than the one captured before authentication. On failure
	    // nothing is sent.
	    if (result) {
		ExternalServices externalServices = controller.getExternalServices();
		Service newService = externalServices.getService(service
			.getServiceName());
		SendItemScreenController shareScreenController = controller.getSendItemScreenController();
		shareScreenController.sendItemsToService(itemsIds, ShareItemsHandler.this.refreshablePlugin,
			newService, ShareItemsHandler.this.screen);
	    }
	}
    }

    /**
     * A class which manages the action of share a list of items with a certain service
     *
     */
    private class HandleShareItemsWithServiceThread extends Thread{

	private Vector<Long> itemsIds;
	private Service service;
	/**
	 * volatile because the cancel runnable writes it from the dialog's side, while this thread
	 * reads it.
	 */
	private volatile boolean actionCancelled = false;

	/**
	 * Instantiate a new thread with the item ids to send and the
	 * service to send to.
	 * 
	 * @param itemsToOpenIds
	 * @param service
	 */
	public HandleShareItemsWithServiceThread(Vector<Long> itemsToOpenIds, Service service) {
	    super();
	    this.itemsIds = itemsToOpenIds;
	    this.service = service;
	}

	/**
	 * Computes the size of the items to upload, showing a progress dialog
	 * for large lists, and then shares the items.
	 */
	
	@Override
	public void run() {
	    int pdialogId = -1;
	    if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
		pdialogId = displayManager.showProgressDialog(screen, localization.getLanguage("message_please_wait"),
			new Runnable() {
			    // The action to be performed when the progress dialog is cancelled.
			    public void run() {
				actionCancelled = true;
			    }
			});
	    }

	    final long maxSize = getMaxFileSizeToBeUploaded(itemsIds, metadata);
	    // The scan is not interrupted by a cancel; the cancel takes effect only once the scan
	    // ends. After a cancel nothing is shared, and the dialog is not dismissed here.
	    if (!actionCancelled) {
		// pdialogId stays -1 when no dialog was shown.
		if(pdialogId >= 0) {
		    displayManager.dismissProgressDialog(screen, pdialogId);
		}
		
		// The bandwidth saver check applies only when some local-only item must be uploaded.
		// Otherwise the share proceeds directly.
		if(maxSize > 0) {
		    BandwidthSaverController.ContinueTask doShareAction = new BandwidthSaverController.ContinueTask() {
			public void run(boolean bandwidthSaverCheckWasNeeded) {
			    shareItemsWithServiceCore(itemsIds, service);
			}

			// Lets the bandwidth saver compare its limit with the largest upload. Example: maxSize
			// 5 000 is bigger than 4 096 but not bigger than 5 000.
			public boolean transfersItemsBiggerThan(long size) {
			    return maxSize > size;										
			}

		    };
		    
		    BandwidthSaverController bsc = controller.getBandwidthSaverController();
		    bsc.performTaskUnderBandwidthSaverControl(screen, doShareAction, false, true, false);
		} else {
		    shareItemsWithServiceCore(itemsIds, service);
		}
	    }
	}
    }
}
