package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

public class ShareDialogController extends OpenItemDialogController {
    
    static final String TAG_LOG = ShareDialogController.class.getSimpleName();
    
    /**
     * Client-side allow-list checked by isServiceEnabled with exact, case-sensitive name matches,
     * so a service missing here is dropped even if it supports the media types.
     */
    protected static final  String[] ENABLED_SERVICES = {"mail", "mms"};
    
    /**
     * Indicate if there is any copyrighted items
     */
    protected boolean hasAnyCopyrightedItem;

	/**
     * Constructor
     */
    public ShareDialogController(
	    final Vector<Long> itemsIds,
	    final RefreshablePlugin refreshablePlugin,
	    final Screen screen,
	    final Controller controller,
	    final boolean hasAnyCopyrightedItem) {
		super(itemsIds, refreshablePlugin, screen, controller);
		this.hasAnyCopyrightedItem = hasAnyCopyrightedItem;
    }

    /**
     * Returns the share options, one for each supported service.
     */
    public ShareDialogOption[] getDropdownShareOptions() {
        
	Vector<Service> services = getSupportedServices();
        // Only a null result, meaning the external service list itself was empty, triggers the
        // refresh; an empty non-null list (services exist but none qualify) just yields zero
        // options without a retry.
        if (services == null) {
            // We begin a new refresh.
            ExternalServices externalServices = controller.getExternalServices();
            externalServices.refreshAllServices(null);
            DisplayManager displayManager = controller.getDisplayManager();
            displayManager.showMessage(screen, localization
        	    .getLanguage("share_via_service_retrying"));
	    services = new Vector<Service>();
        }
        int optionsCount = services.size();
        
        // The array is sized to the supported count and each option's value is its index, so value
        // 0 is the mail service whenever mail is supported, because getSupportedServices puts it
        // first.
        ShareDialogOption[] options = new ShareDialogOption[optionsCount];
        String label = "";
        String serviceName = "";
        
        for (int i=0; i < services.size(); ++i) {
            Service s = services.get(i);
            
            // mms gets a fixed label, while the other branches substitute the service's display
            // name for the ${SERVICE_NAME} placeholder.
            if (s.getServiceName().equals("mms") ) {
		label = localization
			.getLanguage("share_option_send_to_mms_service");
            } else if (s.getServiceName().equals("mail")) {
		label = localization
			.getLanguage("share_option_share_via_service");
		serviceName = s.getDisplayName();
		label = StringUtil.replaceAll(label, "${SERVICE_NAME}",
			serviceName);
	    } else {
		label = localization
			.getLanguage("share_option_share_to_service");
		serviceName = s.getDisplayName();
		label = StringUtil.replaceAll(label, "${SERVICE_NAME}",
			serviceName);
	    }
            
	    options[i] = getOptionForShareService(i, s, label);
	}

        return options;
    }
    
    private ShareDialogOption getOptionForShareService(int value, final Service s, String label) {
    	return new ShareDialogOption(displayManager, screen, label, value, s) {
            public void onClick(Vector<Long> itemsParam) {
                if (hasAnyCopyrightedItem) {
					String msg = localization.getLanguageWithSource(
							"copyright_item_share_error_long", refreshablePlugin.getTag());
			        Log.error(TAG_LOG, () -> "Cannot share item");
					String dialogOK = localization.getLanguage("dialog_ok");
			        displayManager.showOkDialog(screen, msg, dialogOK);
                } else {
                	ShareItemsHandler shareItemsHandler = new ShareItemsHandler(
                			refreshablePlugin, screen, controller);
                	// The handler does the work on its own thread, checking network, authorization
                	// and bandwidth saver before sending.
                	shareItemsHandler.shareItemsWithService(itemsParam, s);
                }
            }

            public void onClick() {
            	Vector<Long> items = new Vector<Long>();
            	items.addAll(itemsIds);
                onClick(itemsIds);
            }
    	};
    }
    
    private Vector<Service> getSupportedServices() {
        Vector<Service> services = controller.getExternalServices().getAllServices();
		Vector<Service> supported = new Vector<Service>();
		// Returning null here, rather than an empty vector, is what tells getDropdownShareOptions
		// to refresh the external services.
		if(services.isEmpty()) { 
		    return null;
		} else {
		    for (Service s : services) {
			//checking if service is enabled on client side. Right now 'mms' and 'mail'
			//are enabled
			if(!isServiceEnabled(s)) {
			    if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Service not enabled client side: " + s.getServiceName());
			    }
			    continue;
			}
			Vector<String> sapiMediaTypes = refreshablePlugin.getSapiMediaTypes();
			// A service qualifies only if supportSources accepts this plugin's SAPI media types.
			if (s.supportSources(sapiMediaTypes)) {
				// Put email service at top of list, if it is in list
				if (s.getServiceName().equals("mail")) {
					// Inserting at index 0 keeps mail first wherever it appears in the full list;
					// for example, services [mms, mail] become [mail, mms].
					supported.add(0, s);
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG_LOG, s.getDisplayName() + " service added and moved to first in list");
					}
				} else {
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG_LOG, s.getDisplayName() + " service added");
					}
					supported.add(s);
				}
			}
		    }
		    return supported;
		}
    }

    /**
     * verify if the service is in the list of services enabled on client side
     * @param s
     * @return true if the service is enabled
     */
    private boolean isServiceEnabled(Service s) {
	for(int i=0;i<ENABLED_SERVICES.length;i++) {
	    if(ENABLED_SERVICES[i].equals(s.getServiceName())) {
		return true;
	    }
	}
	return false;
    }
}
