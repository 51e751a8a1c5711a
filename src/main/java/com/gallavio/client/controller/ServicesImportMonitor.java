package com.gallavio.client.controller;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.ServiceImportStatusChangedMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This manager keeps track of all incoming refresh and import 
 * status messages in order to be able to tell if an import operation
 * is currently running.
 */
public class ServicesImportMonitor implements BusMessageHandler {

    /**
     * This contains a mapping from service name to its import status.
     */
    private Map<String, ImportStatus> servicesImportStatus = new HashMap<String, ImportStatus>();
    
    /**
     * A reference to the Localization object.
     */
    private final Localization localization;
    
	/**
	 * The RefreshablePluginManager
	 */
	private final RefreshablePluginManager refreshablePluginManager;

	
	/**
	 * Handle the importStatus
	 */
	private class ImportStatus {
		
		/**
		 * The service is kept only so status change messages can name it. All other state is
		 * tracked per SAPI media type.
		 */
		public ImportStatus(Service service) {
			this.service = service;
		}

		private final Service service;

		/**
		 * This flag is set true once an import for this service has started.
		 */
		boolean importStarted = false;
		
		/**
		 * Media types for which a refresh has already started.
		 */
		final Vector<String> refreshStartedForTypes = new Vector<String>();
		
		/**
		 * Media types for which a refresh is pending.
		 */
		final Vector<String> refreshPendingForTypes = new Vector<String>();
		
		/**
		 * Media types for which a remote import is in progress.
		 */
		final Vector<String> remoteImportInProgressForTypes = new Vector<String>();
		    	
    	/**
    	 * True while any media type has a pending refresh or a remote import, whether or not that
    	 * refresh has started.
    	 */
    	public boolean isImportInProgress() {
            return !refreshPendingForTypes.isEmpty() || !remoteImportInProgressForTypes.isEmpty();
    	}

        /**
         * Checks if an import is in progress both local (refresh) or remote:
         * client side and remote import inside SAPI are considered.
         * @return true if an import is in progress for any of the given media types
         */
		public boolean isImportInProgress(Vector<String> sapiMediaTypes) {
			// Both kinds of activity count: a remote import or a pending local refresh for any
			// requested type. An empty list yields false.
			for (String type : sapiMediaTypes) {
				if (remoteImportInProgressForTypes.contains(type)) {
					return true;
				}
				if (refreshPendingForTypes.contains(type)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Checks if a remote import is in progress: a remote import, or a
		 * pending refresh that has not started yet.
		 * @return True if the remote import is in progress
		 */
		public boolean isRemoteImportInProgress(Vector<String> sapiMediaTypes) {
			for (String type : sapiMediaTypes) {
				if (remoteImportInProgressForTypes.contains(type)) {
					return true;
				}
				// A pending refresh counts as remote only until a refresh start marks the type
				// started. After that, the local refresh messages track it.
				if (refreshPendingForTypes.contains(type)
						&& !refreshStartedForTypes.contains(type)) {
					return true;
				}
			}
			return false;
		}
    	
        /**
         * This is called when an import operation has been started for this service.
         * @param importStartedMediaTypes the sapi mediatypes for which a service
         * import has been started
         */
        public void importStarted(Vector<String> importStartedMediaTypes) {
            // The pending set is replaced, not merged, so types from an earlier import that are
            // not repeated here are dropped. Setting the flag stops remoteServiceStatusChanged
            // from rebuilding the pending set while this import runs.
            importStarted = true;
            refreshPendingForTypes.clear();
            refreshPendingForTypes.addAll(importStartedMediaTypes);
            // One message is sent per started type, after the pending set is updated.
            for (String type : importStartedMediaTypes) {
            	sendServiceImportStatusChangedMessageForType(type);
            }
        }
        
        public void refreshStartedForTypes(Vector<String> mediaTypes) {
        	for (String type : mediaTypes) {
	            // Only types with a pending import are marked started. Refreshes of other types
	            // are ignored, and a type already marked is not added twice.
	            if (refreshPendingForTypes.contains(type) && !refreshStartedForTypes.contains(type)) { 
	            	refreshStartedForTypes.add(type);
	            }
        	}
        }
        
        public void refreshSucceededForTypes(Vector<String> mediaTypes) {
        	for (String type : mediaTypes) {
	            // A success clears the pending type only if its refresh was seen to start, and
	            // only then is a status message sent. The started mark is dropped in every case,
	            // so the next refresh must start again.
	            if (refreshPendingForTypes.contains(type) && refreshStartedForTypes.contains(type)) {
                    //otherwise ignore
                    refreshPendingForTypes.remove(type);
                    sendServiceImportStatusChangedMessageForType(type);
	            }
	            refreshStartedForTypes.remove(type);
        	}
        }
        
        /**
         * Same bookkeeping as a success, including the status message.
         */
        public void refreshFailedForTypes(Vector<String> mediaTypes) {
        	for (String type : mediaTypes) {
	            if (refreshPendingForTypes.contains(type) && refreshStartedForTypes.contains(type)) {
	            	refreshPendingForTypes.remove(type);
	            	sendServiceImportStatusChangedMessageForType(type);
	            }
	            refreshStartedForTypes.remove(type);
        	}
        }
        
        /**
         * This is called when we are notified of a change in the remote import status.
         * Local refresh is not considered, it is handled by its own methods.
         * @param service The remote externalService status that has changed.
         * @param sapiMediaTypes The media types (sources) handled in this status change
         */
        public void remoteServiceStatusChanged(Service service, Vector<String> sapiMediaTypes) {
			Vector<String> newImportedMediaTypes = service.getImportedSources();
	        // The remote set is rebuilt from the service on every call. A status other than
	        // "importing", or no imported sources, leaves it empty.
	        remoteImportInProgressForTypes.clear();
			if ("importing".equals(service.getImportStatus())
					&& newImportedMediaTypes != null) {
				remoteImportInProgressForTypes.addAll(newImportedMediaTypes);
	        }
			// A remote import seen without a local importStarted marks the types that are both
			// remote and requested as started and pending. They then stay in progress until a
			// refresh success or failure for them.
			if (!remoteImportInProgressForTypes.isEmpty()) {
				//at least one mediatype import in progress
				if (!importStarted) {
					//if the user started an import a refresh thread has already started 
					//and thus refresh is in progress
					refreshPendingForTypes.clear();
			        for (String type : sapiMediaTypes) {
			        	if (remoteImportInProgressForTypes.contains(type)) {
					        refreshStartedForTypes.add(type);
					        refreshPendingForTypes.add(type);
			        	}
			        }
			        importStarted = true;
				}
			} else {
				// No remote import is left. Clearing the flag lets a later remote import rebuild
				// the pending set; pending entries themselves are kept.
				importStarted = false;
			}
			// Every requested type is marked started even without a pending refresh. This stops
			// isRemoteImportInProgress from counting a pending refresh for these types, and the
			// next success or failure clears it.
			for (String type : sapiMediaTypes) {
		        if (!refreshStartedForTypes.contains(type)) { 
                    //consider a pending refresh even if it has not started
                    refreshStartedForTypes.add(type);
                }
			}
        }
        
        private void sendServiceImportStatusChangedMessageForType(String type) {
            // Notify all listeners of the change in the service import status
            BusService.sendMessage(new ServiceImportStatusChangedMessage(service, type));
        }

        private int getItemsWithOrigin(SourcePlugin sourcePlugin, String origin) {
            return MediaMetadataUtils.getItemsCountWithValue("origin", origin, sourcePlugin.getMetadataTable());
        }
    }
	
    /**
     * Constructor
     * @param controller a reference to the controller
     */
    public ServicesImportMonitor(Controller controller) {
        this.localization = controller.getLocalization();
		this.refreshablePluginManager = controller.getRefreshablePluginManager();
        // Only RefreshMessage is subscribed. Remote status changes arrive through
        // remoteServiceStatusChanged calls instead.
        BusService.registerMessageHandler(RefreshMessage.class, this);
    }    
    
    /**
     * This is called to obtain a notification that the import status of a service 
     * has changed. Only remote import status considered and only on certain mediatypes
     * @param service The Service for which the import status has changed
     * @param sapiMediaTypes The media types (SAPI media types) concerned in this change
     */
    public void remoteServiceStatusChanged(Service service, Vector<String> sapiMediaTypes) {
    	getImportStatus(service).remoteServiceStatusChanged(service, sapiMediaTypes);
    }
    
    /**
     * This is called by the controller when an import is started for the 
     * given service
     * @param service The service for which the import has been started. It cannot be null.
     */
    public void importStarted(Service service) {
    	// The media types come from the service's own imported sources, not from a caller-supplied
    	// list.
    	getImportStatus(service).importStarted(service.getImportedSources());    	
    }
    
    /**
     * Checks if a remote import is in progress for the given media types in any service.
     * @param mediaTypes The media types we want to check
     * @return true if a remote import is in progress.
     */
    public boolean isRemoteImportInProgress(Vector<String> mediaTypes) {
    	// No service seen yet means an empty map, and the result is false.
    	for (ImportStatus importStatus : servicesImportStatus.values()) {
        	if (importStatus.isRemoteImportInProgress(mediaTypes)) {
        		return true;
        	}
    	}
        return false;
    }

    /**
     * Checks if a service import is in progress for any mediatype. It considers both
     * pending refreshes and remote imports.
     * @param service The service we want to check the import status. It cannot be null.
     * @return true if the service is being imported.
     */
    public boolean isImportInProgress(Service service) {
    	// Asking about a service not seen before creates and stores an empty status for it, so
    	// queries also add entries.
    	return getImportStatus(service).isImportInProgress();
    }
    
    /**
     * Checks if a service import is in progress for the given media types. 
     * It considers both local import: refresh triggered client side 
     * and remote import triggered inside SAPI.
     * @param service The service we want to check the import status. It cannot be null.
     * @param mediaTypes The media types we want to check
     * @return true if the service is being imported for any of the media types.
     */
    public boolean isImportInProgress(Service service, Vector<String> mediaTypes) {
        return getImportStatus(service).isImportInProgress(mediaTypes);
    }
        
    /* (non-Javadoc)
     * @see com.gallavio.util.bus.BusMessageHandler#receiveMessage(com.gallavio.util.bus.BusMessage)
     */
    public void receiveMessage(BusMessage message) {
        if (message instanceof RefreshMessage) {
            RefreshMessage msg = (RefreshMessage)message;
            RefreshablePlugin refreshablePlugin = msg.getRefreshablePlugin();
            if (refreshablePlugin == null) {
                return;
            }
            Vector<String> sapiMediaTypes = refreshablePlugin.getSapiMediaTypes();
            // A plugin without SAPI media types cannot change any import state.
            if (sapiMediaTypes == null || sapiMediaTypes.isEmpty()) {
                return;
            }
            // A refresh is not tied to a service, so every tracked service receives the update for
            // this plugin's SAPI media types.
            for (ImportStatus importStatus : servicesImportStatus.values()) {
                int code = msg.getCode();
                // A cancelled refresh is treated as a failure whatever its code. Codes other than
                // 0, 1 and 2 change nothing.
                if (code == RefreshMessage.SOURCE_FAILURE || msg.isCancelled()) {
                    importStatus.refreshFailedForTypes(sapiMediaTypes);
                } else if (code == RefreshMessage.SOURCE_SUCCESS) {
                    importStatus.refreshSucceededForTypes(sapiMediaTypes);
                } else if (code == RefreshMessage.SOURCE_START) {
                    importStatus.refreshStartedForTypes(sapiMediaTypes);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.gallavio.util.bus.BusMessageHandler#runOnSeparateThread()
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    private ImportStatus getImportStatus(Service service) {
    	ImportStatus importStatus = null;
		// Keyed by service name, so two Service objects with the same name share one status. The
		// first one seen is the one named in status messages.
		if (!servicesImportStatus.containsKey(service.getServiceName())) {
			importStatus = new ImportStatus(service);
			servicesImportStatus.put(service.getServiceName(), importStatus);
		} else {
			importStatus = servicesImportStatus.get(service.getServiceName());
		}
		return importStatus;
	}
}
