/*
 * Drives the screen for sending a set of items to an external service: upload services named in
 * SENT_TO_SERVICES, or mail and MMS, which share to recipients. A sendItemsToService overload
 * stores the items, plugin, service, optional label and description in fields, then asks the
 * display manager to open the send screen. The screen must be supplied through setScreen before
 * initScreen runs. initScreen fills in titles, selectors and up to 25 thumbnails and, for album
 * services, may start a background album refresh. When the user confirms, sendItems checks
 * connectivity and recipients, and commitItemsToService starts the upload on a new thread; remote
 * thumbnails are fetched on a fixed pool of six threads.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.Album;
import com.gallavio.client.services.ContactShareViaService;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServiceUtils;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SendItemScreen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SendItemScreenController {
	
	/**
	 * Key for a non-empty email subject in the extras map handed to the display manager when the
	 * send screen opens.
	 */
	public static final String EMAIL_SUBJECT_TEXT_PARAM = "EMAIL_SUBJECT_TEXT_PARAM"; 
	
	private static final String TAG_LOG = SendItemScreenController.class.getSimpleName();
	
	private static final Vector NO_RECIPIENTS = new Vector();

	/**
	 * Service names that take an upload. sendItems compares getServiceName with these using
	 * equals, so the match is case-sensitive, and a service in neither list is never committed.
	 */
	public static final String[] SENT_TO_SERVICES = {
		"facebook",
		"youtube",
		"twitter",
		"flickr",
		"picasa"
	};
	
	/**
	 * Names of the services that share to recipients instead of uploading. isShareViaService and
	 * getMonitorEventTag read this list, and sendItems requires valid recipient text for these
	 * services.
	 */
	public static final ArrayList<String> SHARE_VIA_SERVICES = new ArrayList<String>(Arrays.asList(
            "mms",
			"mail" ));
	
	/**
	 * Id of the open progress dialog, or -1 when none is open. Because it is static, it is a
	 * single slot shared by every instance, and hideProgressDialog resets it after dismissing.
	 */
	private static int pDialogId = -1;
	
	protected Controller controller;
	protected DisplayManager displayManager;
	protected Localization localization;
	protected SendItemScreen screen;
	
	/**
	 * The most recently started album refresh. initScreen deprecates it so that an older refresh
	 * still running does not overwrite albums and defaultAlbum.
	 */
	private RefreshAlbumsThread refreshAlbumsThread;
	/**
	 * Albums offered in the album selector. initScreen or the refresh thread replaces the whole
	 * vector, and it becomes null when the handler's fetch returns null.
	 */
	private Vector albums;
	private Album defaultAlbum;
	/**
	 * Privacy chosen last. When it is null, initBasicScreen loads it from the service's last used
	 * privacy type.
	 */
	private String defaultPrivacy;
	
	/**
	 * Ids of the items being sent, set by sendItemsToService. The account text, the sending
	 * message and the thumbnails all read its size, so it must be non-null before initScreen.
	 */
	private Vector<Long> itemsIds;
    
	protected RefreshablePlugin refreshablePlugin;
	protected Service service;
	ExternalServiceHandler serviceHandler;
	private UploadAndShareTrigger uploadAndShareTrigger;
	private Label label;
	private String description;

	/**
	 * Contacts picked as MMS recipients. Each initScreen empties it, and
	 * getServiceRecipientNumbers reads it.
	 */
	private Vector serviceRecipients = new Vector();
	
    private String recipientText = "";
    /**
     * Contacts chosen as mail recipients. setRecipient keeps it free of entries equal to one
     * already present, and isRecipientValid also adds typed addresses to it.
     */
    private Vector<ContactShareViaService> recipients = new Vector<ContactShareViaService>();
    
    /**
     * Cap on the thumbnails that are built. Items past the first 25 are only counted, through the
     * total passed to addItemsThumbnails.
     */
    private final int MAX_THUMBNAILS_TO_SHOW = 25;
    
	/**
	 * Unbounded queue feeding the thumbnail executor, so tasks beyond the six running threads wait
	 * here instead of being rejected.
	 */
	private final BlockingQueue<Runnable> bindRemoteThumbnailsQueue;
	private final Executor bindRemoteThumbnailsExecutor;
	
    /**
     * Gives every thread it creates the same priority. The constructor passes Thread.MAX_PRIORITY
     * for the thumbnail pool.
     */
    private static class PriorityThreadFactory implements ThreadFactory {
        private final int mPriority;

        public PriorityThreadFactory(int priority) {
            mPriority = priority;
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(mPriority);
            return t;
        }
    }
    
    /**
     * Takes the display manager and localization from the controller singleton and builds the
     * service handler through the overridable factory. The upload trigger shares that handler.
     * Core and maximum pool size are both six and core threads are not set to time out, so pool
     * threads stay alive once started.
     */
    public SendItemScreenController(TaskExecutor taskExecutor, int sendTaskPriority, int sendTaskType) {
        controller = Controller.getInstance();
        displayManager = controller.getDisplayManager();
		localization = controller.getLocalization();
		serviceHandler = createExternalServiceHandler(controller, taskExecutor, sendTaskPriority, sendTaskType);
		uploadAndShareTrigger = new UploadAndShareTrigger(controller, serviceHandler);
	
		bindRemoteThumbnailsQueue = new LinkedBlockingQueue<Runnable>();
		bindRemoteThumbnailsExecutor = new ThreadPoolExecutor(6, 6, 0, TimeUnit.MILLISECONDS, 
				bindRemoteThumbnailsQueue, new PriorityThreadFactory(Thread.MAX_PRIORITY));	
    }

    public Vector<Long> getItemsIds() {
		return itemsIds;
	}
	
	/**
	 * Subclasses override this to supply another handler. It runs from the constructor, before any
	 * subclass field initialisers have run.
	 */
	protected ExternalServiceHandler createExternalServiceHandler(Controller controller, 
			TaskExecutor taskExecutor, int sendTaskPriority, int sendTaskType) {
		return new ExternalServiceHandler(controller, taskExecutor, sendTaskPriority, sendTaskType);
	}
	
	/**
	 * True only when sendItemsToService received a label, which switches the sending and account
	 * texts to the label wording.
	 */
	public boolean isLabelSharing() {
		return (label != null);
	}

	/**
	 * Entry with a description and an optional email subject, and with no label or parent screen.
	 */
	public void sendItemsToService(Vector<Long> itemsIds, RefreshablePlugin refreshablePlugin,
			Service service, String description, String emailSubject) {
		sendItemsToService(itemsIds, refreshablePlugin, service, null, null, description, emailSubject);
	}

	/**
	 * Opens the send screen as a child of fromScreen, with no description or subject.
	 */
	public void sendItemsToService(Vector<Long> itemsIds, RefreshablePlugin refreshablePlugin,
			Service service, Screen fromScreen) {
		sendItemsToService(itemsIds, refreshablePlugin, service, null, fromScreen, null, null);
	}

	/**
	 * Label sharing entry; the label's name later fills ${ALBUM_NAME} in the sending message.
	 */
	public void sendItemsToService(Vector<Long> itemsIds, RefreshablePlugin refreshablePlugin,
			Service service, Label label, String emailSubject) {
		sendItemsToService(itemsIds, refreshablePlugin, service, label, null, null, emailSubject);
	}

	/**
	 * Stores every argument in fields before showing the screen, because initScreen and
	 * commitItemsToService read the fields later rather than taking parameters. A null or empty
	 * subject is left out of extras, so the screen sees no EMAIL_SUBJECT_TEXT_PARAM key at all. If
	 * showing throws, the generic error is shown and the screen hidden; service must be non-null,
	 * since that message reads its display name.
	 */
	private void sendItemsToService(Vector<Long> itemsIds, RefreshablePlugin refreshablePlugin,
			Service service, Label label, Screen fromScreen, String description, String emailSubject) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "sendItemsToService");
		}
		this.service = service;
		this.refreshablePlugin = refreshablePlugin;
 		this.itemsIds = itemsIds;
 		this.label = label;
 		this.description = description;
 		
 		Map<String, Object> extras = new HashMap<String, Object>();
 		if (!StringUtil.isNullOrEmpty(emailSubject)) {
 			extras.put(EMAIL_SUBJECT_TEXT_PARAM, emailSubject);
 		}
	    try {
			if( fromScreen != null ) {
				// Both branches pass the same extras; the only difference is whether the screen is
				// opened from a parent.
				displayManager.showScreenFromParent(Controller.ScreenID.SEND_ITEM_SCREEN_ID, fromScreen, extras);
			} else {
				displayManager.showScreen(Controller.ScreenID.SEND_ITEM_SCREEN_ID, extras);
			}
	    } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to show send item screen");
	    	sendItemsFailed(false);
	    }
	}
 	
	@SuppressWarnings("unchecked")
    protected void commitItemsToService() {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "commitItemsToService");
		}
		final Album album = screen.getSelectedAlbum();
		final String privacy = screen.getSelectedPrivacy();
		
		Vector<String> itemAttributesAvailable = service.getSupportedItemAttributes();
		final Vector itemAttributes = getItemAttributes(itemAttributesAvailable);
		
		// Mail gets the addresses of the recipients and MMS the numbers of the picked contacts.
		// Every other service gets the shared empty NO_RECIPIENTS vector, which must never be modified.
		final Vector recipients = (service.getServiceName().equals("mail"))? getRecipientsShareViaContact(getRecipients())
				: (service.getServiceName().equals("mms"))? getServiceRecipientNumbers() : NO_RECIPIENTS ;
		
		// The anonymous Runnable reads the fields itemsIds, service, refreshablePlugin, label and
		// description when it runs, not when it is created. A new sendItemsToService call made
		// before the thread starts therefore changes what is sent.
		new Thread(
			new Runnable() {
				public void run() {
					uploadAndShareTrigger.start(itemsIds, service, album, 
							itemAttributes, privacy, recipients, 0,
							refreshablePlugin, label, description);
			 }
		}).start();
		
		showSendingMessage();
    }
	
	/**
	 * With label sharing, the message names the source and puts the label name in ${ALBUM_NAME}.
	 * Otherwise the message is looked up with the item count, so sending three items passes 3.
	 */
	private void showSendingMessage() {
		String message;
		if (isLabelSharing()) {
			String messageKey = "share_label_sending_toast"; 
			message = localization.getLanguageWithSource(messageKey,refreshablePlugin.getTag());
			message = StringUtil.replaceAll(message, "${ALBUM_NAME}", label.getName());	
		} else {
			String messageKey = "share_via_sending_message"; 
			message = localization.getLanguageWithNumber(messageKey,  refreshablePlugin.getTag(), itemsIds.size());				
		}
		displayManager.showMessage(screen, message);			
	}	
	
	@SuppressWarnings("unchecked")
	public void initScreen(boolean firstStartOfScreen) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "initScreen");
		}
		getServiceRecipients().clear();
		if (refreshAlbumsThread != null) {
			refreshAlbumsThread.deprecateCallback();
		}
		initBasicScreen(firstStartOfScreen);
		if (firstStartOfScreen && service.getHasAlbums()) {
			defaultAlbum =  service.getLastUsedAlbum();
			if (defaultAlbum == null || StringUtil.isNullOrEmpty(defaultAlbum.getId()) || StringUtil.isNullOrEmpty(defaultAlbum.getName())) {
				if (Log.isLoggable(Log.DEBUG)) {
				    Log.debug(TAG_LOG, "Default album is null. Load albums information from the server");
				}
				refreshAlbumsInformation(null, true);
			} else {
				albums = new Vector();
				albums.add(defaultAlbum);
				updateAlbums(true);
			}
		} else {
			updateAlbums(true);
		}
	}
	
    /**
     * Replaces the tracked thread with a new one. The previous thread keeps running and stops
     * writing shared state only if deprecateCallback was called on it, as initScreen does.
     * callback may be null.
     */
    public void refreshAlbumsInformation(RefreshCompletedCallback callback, boolean closeScreenOnCancel) {
    	refreshAlbumsThread = new RefreshAlbumsThread(callback, closeScreenOnCancel);
    	refreshAlbumsThread.start();
    }
    
	/**
	 * Only changes the selection passed to the next updateAlbums call; the screen is not redrawn
	 * here.
	 */
	public void updateDefaultAlbum(Album album) {
	    defaultAlbum = album;
	}

	/**
	 * Also stores the choice on the service, making it the starting privacy on later sends.
	 */
	public void updateDefaultPrivacy(String privacy) {
	    defaultPrivacy = privacy;
	    
	    service.setLastUsedItemPrivacyType(privacy);
	}

	/**
	 * Builds the texts and widgets by service name: mms and mail get a recipient field, mail also
	 * gets a subject, and every service except mail gets a description. Placeholders such as
	 * ${SERVICE_NAME} and ${ACCOUNT_NAME} are filled by plain text replacement. reloadContent is
	 * only logged.
	 */
	private void initBasicScreen(boolean reloadContent) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "initBasicScreen: " + reloadContent);
		}

		String title = "";
		String accountInfo = "";
		if (service.getServiceName().equals("mms")) {
			title = localization.getLanguage("share_option_share_via_mms");
			accountInfo = localization.getLanguage("senditem_to_recipient_tapmessage");
		} else 	if (service.getServiceName().equals("mail")) {
			title = localization.getLanguage("share_option_share_via_email");
			if (isLabelSharing()) {	
				accountInfo = localization.getLanguageWithSource("share_label_context_message", refreshablePlugin.getTag());
				accountInfo = StringUtil.replaceAll(accountInfo, "${SERVICE_NAME}", service.getDisplayName());	
			} else {				
				accountInfo = localization.getLanguageWithNumber("send_item_account_info_recipients", refreshablePlugin.getTag(), itemsIds.size());
				accountInfo = StringUtil.replaceAll(accountInfo, "${SERVICE_NAME}", service.getDisplayName());
			}
		} else {
			title = localization.getLanguage("share_option_share_to_service");
		    title = StringUtil.replaceAll(title, "${SERVICE_NAME}", service.getDisplayName());
			accountInfo = localization.getLanguageWithNumber("send_item_account_info", refreshablePlugin.getTag(), itemsIds.size());
			accountInfo = StringUtil.replaceAll(accountInfo, "${ACCOUNT_NAME}", service.getAccountName());
			accountInfo = StringUtil.replaceAll(accountInfo, "${SERVICE_NAME}", service.getDisplayName());
		}	
	    screen.setTitle(title);
	    screen.setAccountInfo(accountInfo,service.getServiceName());
		
		String terms = localization.getLanguageWithSource("send_item_terms", refreshablePlugin.getTag());
		terms = StringUtil.replaceAll(terms, "${TERMS_OF_USE}", localization.getLanguage("send_item_terms_of_use"));
		screen.setTermsInfo(terms, localization.getLanguage("send_item_terms_of_use"), 
							controller.getCustomization().getTermsAndConditionsUrl());
		
		if (service.getServiceName().equals("mms")){
			screen.addToRecipient("mms");
		}
		if (service.getServiceName().equals("mail")){	
			screen.addToRecipient("mail");
			screen.addSubject();
	    }
		if (!service.getServiceName().equals("mail")){	
			screen.addDescription();
	    }		
	    
	    if (service.getHasAlbums()) {
    		screen.addAlbumSelector();
    	}
    	if (service.getHasPrivacy()) {
    		// Once set, the privacy survives later initScreen calls; only updateDefaultPrivacy
    		// changes it afterwards.
    		if (defaultPrivacy == null) {
    		    defaultPrivacy = service.getLastUsedItemPrivacyType();
    	    }
    		screen.addPrivacySelector(service.getItemPrivacyTypes(), this.defaultPrivacy);
    	}
	   
		Vector<Long> itemsIdsToDisplay;
		// For example, 40 ids build thumbnails for the first 25, while addItemsThumbnails still
		// receives 40 as the total. Copying into a new Vector means later changes to itemsIds do
		// not alter the displayed list.
		if (itemsIds.size() > MAX_THUMBNAILS_TO_SHOW) {
			itemsIdsToDisplay = new Vector<Long>(itemsIds.subList(0, MAX_THUMBNAILS_TO_SHOW));
		} else {
			itemsIdsToDisplay = new Vector<Long>(itemsIds);
		}
		// Looks up the metadata rows for the displayed ids, passing the index of the creation_date
		// column from the plugin's metadata table.
		Vector<Tuple> itemsTuples = MediaMetadataUtils.retrieveItemsTuples(
					itemsIdsToDisplay, refreshablePlugin.getMetadataTable(),
					Integer.valueOf(refreshablePlugin.getMetadataTable().getColIndexOrThrow("creation_date")), 
					true);		
	 	screen.addItemsThumbnails(itemsTuples, itemsIds.size());
	}

	/**
	 * fromUI is not read by this implementation; initScreen passes true and the refresh thread
	 * passes false.
	 */
	protected void updateAlbums(boolean fromUI) {
		screen.updateAlbums(albums, defaultAlbum);
	}

	/**
	 * Overwrites pDialogId, so hideProgressDialog can dismiss only the most recently shown dialog.
	 */
	protected void showProgressDialog(String message, Runnable onCancelAction) {
		pDialogId = displayManager.showProgressDialog(screen, message, onCancelAction);
	}

	/**
	 * Does nothing when no dialog is recorded, so repeated calls dismiss the dialog at most once.
	 */
	protected void hideProgressDialog() {
		if (pDialogId != -1) {
			displayManager.dismissProgressDialog(screen, pDialogId);
			pDialogId = -1;
		}
	}
	/**
	 * Fetches the service's albums off the calling thread behind a cancellable progress dialog.
	 * Once deprecated, it stops writing albums and defaultAlbum, but it still shows its dialog and
	 * reports to the callback with deprecated true. A cancel from the dialog suppresses the
	 * callback and the success or failure handling.
	 */
	private class RefreshAlbumsThread extends Thread {
		private final String TAG_LOG = RefreshAlbumsThread.class.getSimpleName();

		/**
		 * Guards deprecated and the writes to albums and defaultAlbum, so a deprecation cannot
		 * land between the check and the assignment.
		 */
		private final Object callbackLock = new Object();
		private boolean cancelled = false;
		private boolean deprecated = false;
		private RefreshCompletedCallback callback;
		private boolean closeScreenOncancel;
		
		public RefreshAlbumsThread(RefreshCompletedCallback callback, boolean closeScreenOncancel) {
			this.callback = callback;
			this.closeScreenOncancel = closeScreenOncancel;
		}
		
		public void run() {
			String lastUsedAlbumId = null;
			if (Log.isLoggable(Log.DEBUG)) {
		        Log.debug(TAG_LOG, "Refreshing albums information");
		    }
			// Clears the albums before fetching, so a failed fetch leaves no stale albums behind.
			synchronized (callbackLock) {
				if (!deprecated) {
					albums = new Vector();
					defaultAlbum = null;
				}
			}

			try {
				reloadAlbumsStarted();
				
				// A null result from the handler is kept as the album list and skips the search
				// for the default album.
				Vector fetchedAlbums = serviceHandler.getServiceAlbums(service);
				Album fetchedDefaultAlbum = null;
				
				Album lastAlbum = service.getLastUsedAlbum();
				if (lastAlbum != null) {
					lastUsedAlbumId = lastAlbum.getId();
				}
				// Picks the fetched album whose id matches the last used one. The loop does not
				// stop at a match, so with duplicate ids the last match wins; with no match,
				// defaultAlbum becomes null.
				if (lastUsedAlbumId != null && fetchedAlbums != null) {
					for (int i = 0; i < fetchedAlbums.size(); ++i) {
						Album album = (Album)fetchedAlbums.get(i);
						if (lastUsedAlbumId.equals(album.getId())) {

							fetchedDefaultAlbum = album;
						}
					}
				}
				synchronized (callbackLock) {
					if (!deprecated) {
						albums = fetchedAlbums;
						defaultAlbum = fetchedDefaultAlbum;
					}
				}
				reloadAlbumsSucceded();
			} catch (Exception ex) {
				Log.error(TAG_LOG, "Failed to retrieve albums from the server", ex);
				// An IOException gets the network error text and any other exception the generic
				// one. Unless the user cancelled, both close the screen.
				reloadAlbumsFailed(ex instanceof IOException);
			} finally {
				// Runs after both success and failure, and tells the callback whether initScreen
				// had superseded this refresh.
				synchronized (callbackLock) {
					if (callback != null && !cancelled) {
						callback.refreshCompleted(deprecated);
					}
				}
			}
		}
		
		public void deprecateCallback() {
			synchronized (callbackLock) {
				this.deprecated = true;
			}
		}
		
		/**
		 * Cancelling marks the thread cancelled, which suppresses the later dialog dismissal,
		 * error handling and album update. With closeScreenOncancel set, the send screen is hidden
		 * as well. The fetch itself keeps running.
		 */
		private void reloadAlbumsStarted() {
			Runnable onCancelAction = new Runnable() {
				public void run() {
					cancelled = true;
					if (closeScreenOncancel) {
						displayManager.hideScreen(screen);
					}
				}
			};
			String message = localization.getLanguage("message_please_wait");
			showProgressDialog(message, onCancelAction);
		}
		
		private void reloadAlbumsFailed(boolean networkError) {
			if (!cancelled) {
				hideProgressDialog();
				sendItemsFailed(networkError);
			}
		}
		private void reloadAlbumsSucceded() {
			if (!cancelled) {
				hideProgressDialog();
				updateAlbums(false);
			}
		}
	}
	
	/**
	 * Invoked on the refresh thread once for each refresh the user did not cancel; deprecated is
	 * true when initScreen superseded that refresh.
	 */
	public static interface RefreshCompletedCallback {
		void refreshCompleted(boolean deprecated);
	}
	
    /**
     * Tracks the checkbox states for one contact's email addresses. choices is the same array
     * given to the dialog and is indexed in the same order as contactEmails.
     */
    private class ContactEmailsClickListener implements DisplayManager.MultipleSelectionClickListener {

        private Vector<ContactShareViaService> contactEmails;
        
        private boolean[] choices ;
        
        private SendItemScreen screen;
        
        public ContactEmailsClickListener(boolean[] choices, Vector<ContactShareViaService> contactEmails, 
        		SendItemScreen screen) {
            this.choices = choices;
            this.contactEmails = contactEmails;
            this.screen = screen;
        }

		/**
		 * whichButton serves as the index of the entry that was toggled.
		 */
		public void onSelectionClick(Object dialog, int whichButton, boolean isChecked) {
			choices[whichButton] = isChecked;
			Log.trace(TAG_LOG,"is checked?: "+ isChecked);	
		}

		/**
		 * Adds every checked address to the recipients, skipping any already present, then
		 * rebuilds the chips on the screen.
		 */
		public void onPositiveButtonClick(Object dialog) {
		    Vector<ContactShareViaService> contactsToImport = new Vector<ContactShareViaService>();
		    for (int i = 0; i< contactEmails.size(); ++i) {
				if (choices[i]) {
					 contactsToImport.add(contactEmails.get(i));
				}
		    }
		    setRecipient(contactsToImport);
		    screen.addChips();
		}

		/**
		 * Cancelling leaves the recipients unchanged.
		 */
		public void onNegativeButtonClick(Object dialog) {
		}
    }
    
	public void showNoMailForSelectedContact() {
		String message = localization.getLanguage("share_via_email_recipient_without_email_in_address_book");
		displayManager.showMessage(screen, message);
	}
	
	/**
	 * Asks the user which of a contact's addresses to use. contactEmails must hold at least one
	 * entry, because the first one supplies the contact's name for the prompt.
	 */
	public void setRecipientFromEmailsOfSelectedContact(Vector<ContactShareViaService> contactEmails) {
	    String message =(contactEmails.get(0)).getName() + " have multiple Email, please choose which to import:";
 	    String okButtonLabel = localization.getLanguage("dialog_continue");
 	    String cancelButtonLabel = localization.getLanguage("dialog_cancel");
		
 	    int choicesCount = contactEmails.size();
   		String[] choices = new String[choicesCount];
   		boolean[] checkedChoices = new boolean[choicesCount];
   		
   		for (int i = 0; i < contactEmails.size() ; i++) {
  		    ContactShareViaService contact = contactEmails.get(i);
  		    choices[i] = contact.getAttribute();
   		}
   		// The first address starts checked both in the dialog and in the listener's shared array,
   		// so confirming without changes imports it.
   		checkedChoices[0] = true;
   		ContactEmailsClickListener listener = new ContactEmailsClickListener(checkedChoices, contactEmails, this.screen);
   		displayManager.promptMultiChoiceSelection(screen, message, 
   				okButtonLabel, cancelButtonLabel, choices, checkedChoices, listener);
   	}

	/**
	 * Builds a grid thumbnail for one item through its media type plugin. A local thumbnail path
	 * is set at once. Otherwise, if the item has a remote thumbnail, the download is queued on the
	 * thumbnail pool and the view is updated from a pool thread. With no local thumbnail info, the
	 * view is returned without an image.
	 */
	public ThumbnailView createThumbnailView(Tuple itemTuple) {
		ThumbnailView thumbView = MediaTypePluginManager.getMediaTypePluginForItem(itemTuple).createThumbnailViewFactory(this.screen).createGridThumbnailView();
		thumbView.setMarksEnabled(false);
		thumbView.setItemMetadata(itemTuple, this.getRefreshablePlugin());

		ThumbnailsProvider thumbnailsProvider = new ThumbnailsProvider(refreshablePlugin.getSapiRemoteItemsRetriever(), 
				refreshablePlugin.getThumbnailsNameProvider(), controller);
		ThumbnailsProvider.ThumbnailInfo thumbnailInfo = ThumbnailsProvider.getLocalThumbnails(itemTuple); 
        if (thumbnailInfo != null) {
            if (thumbnailInfo.thumbnailPath != null) {
                thumbView.setThumbnailPath(thumbnailInfo.thumbnailPath, null);
            } else if (thumbnailInfo.remoteThumbnailAvailable) {
                BindRemoteTask bindRemoteTask = new BindRemoteTask(thumbView, itemTuple,
                        refreshablePlugin.getMetadataTable(), thumbnailsProvider);
                bindRemoteThumbnailsExecutor.execute(bindRemoteTask);
            }
        }

		return thumbView;
	}
	
	/**
	 * Runs on a pool thread and sets whatever path getRemoteThumbnail returns on the view from
	 * that thread.
	 */
	private class BindRemoteTask implements Runnable {
		
		private final ThumbnailView thumbnailView;
		private final Tuple item;
		private final Table metadata;
		private final ThumbnailsProvider thumbnailsProvider;
		
	    public BindRemoteTask(ThumbnailView thumbnailView, Tuple item,
	            Table metadata, ThumbnailsProvider thumbnailsProvider) {
	        this.thumbnailView = thumbnailView;
	        this.item = item;
	        this.metadata = metadata;
	        this.thumbnailsProvider = thumbnailsProvider;
	    }
		
		public void run() {
            String path = thumbnailsProvider.getRemoteThumbnail(item, metadata);
            thumbnailView.setThumbnailPath(path, null);
		}		
	}
	
	/**
	 * Picks the share-via or share-to template, then fills ${SOURCE} and ${SERVICE}, using
	 * "unknown" for any that is unset. Before any sendItemsToService call, both become unknown,
	 * and the share-to template is used because isShareViaService(null) is false.
	 */
	public String getMonitorEventTag() {
		String tag;
		if (isShareViaService(service)) {
			tag = controller.getLocalization().getLanguage("monitor_tag_share_via_flow_started");
    	} else {
    		tag = controller.getLocalization().getLanguage("monitor_tag_share_to_flow_started");
    	}
		String plugin = "unknown";
		if (refreshablePlugin != null) {
			plugin = refreshablePlugin.getLabel();
		}
		String serviceLabel = "unknown";
		if (service != null) {
			serviceLabel = service.getDisplayName();
		}
		return StringUtil.replaceAll(StringUtil.replaceAll(tag, "${SOURCE}", plugin), "${SERVICE}", serviceLabel);
	}
	
	/**
	 * Must be called before initScreen and before any other method that reads screen.
	 */
	public void setScreen(SendItemScreen sendMediaItemScreen) {
		this.screen = sendMediaItemScreen;
	}
	
	/**
	 * Shows the error text and then hides the send screen. It runs when opening the screen fails
	 * and when an uncancelled album refresh fails.
	 */
	private void sendItemsFailed(boolean networkError) {
		String message;
		if (networkError) {
			message = localization.getLanguage("send_item_network_error_message");
		} else {
			message = localization.getLanguage("send_item_generic_error_message");
		}
		message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
		displayManager.showMessage(screen, message);
		displayManager.hideScreen(screen);
	}
	
	/**
	 * Returns values in the order of the service's attribute list, one for each handled attribute.
	 * title takes the subject for mail, the description for facebook and an empty string
	 * elsewhere. description takes a fixed placeholder for mail and the screen description
	 * elsewhere. set_id adds a placeholder only for mail. For mail with title, description and
	 * set_id, the result is the subject, bodyPlaceholder and idPlaceholder.
	 */
	private Vector<String> getItemAttributes(Vector<String> itemAttributesAvailable) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "itemAttributesAvailable for this service: " + itemAttributesAvailable.toString());
		}
		Vector<String> committedItemAttributes = new Vector<String>();
		for(int j = 0; j < itemAttributesAvailable.size(); j++){
			if (itemAttributesAvailable.elementAt(j).equals("title")) {
				if (service.getServiceName().equals("mail")) {
					committedItemAttributes.addElement(screen.getSubject());
				} else if (service.getServiceName().equals("facebook")) {
					committedItemAttributes.addElement(screen.getDescription());
				} else {
					committedItemAttributes.addElement("");
				}
			} 
			if (itemAttributesAvailable.elementAt(j).equals("description")) {
				if (service.getServiceName().equals("mail")) {
					committedItemAttributes.addElement("bodyPlaceholder");
				} else {
					committedItemAttributes.addElement(screen.getDescription());
				}
			}
			// These branches are empty, so these attribute names add nothing and the result can be
			// shorter than the input.
			if (itemAttributesAvailable.elementAt(j).equals("tags")) {
			}
			if (itemAttributesAvailable.elementAt(j).equals("safety_level")) {
			}
			if (itemAttributesAvailable.elementAt(j).equals("content_type")) {
			}
			if (itemAttributesAvailable.elementAt(j).equals("hidden")) {
			}
			if (itemAttributesAvailable.elementAt(j).equals("location")) {
			}
			if (itemAttributesAvailable.elementAt(j).equals("set_id")) {
				if (service.getServiceName().equals("mail")) {
					committedItemAttributes.addElement("idPlaceholder");
				}
			}
		}
		return committedItemAttributes;
	}
	/**
	 * Keeps, in order, each attribute that passes isValidEmail and is not already kept. Two
	 * contacts sharing one address yield it once, and an attribute that fails validation is only
	 * logged.
	 */
	public Vector getRecipientsShareViaContact(Vector<ContactShareViaService> recipients) {
		int arraySize = recipients.size();
		Vector out = new Vector();
		if (arraySize > 0) {
			for(int i=0; i<arraySize; i++) {
				String mail = recipients.get(i).getAttribute();
				if (StringUtil.isValidEmail(mail) &&  !out.contains(mail)) {
					if (Log.isLoggable(Log.DEBUG)) {
					    Log.debug(TAG_LOG, "mail achived and validated: "+mail);
					}
					out.add(mail);
				} else {
					if (Log.isLoggable(Log.DEBUG)) {
					    Log.debug(TAG_LOG, "mail not valid: "+mail);
					}
				}
			}
		}
		return out;
	}
	
	/**
	 * The numbers of the contacts picked as MMS recipients.
	 */
	private Vector getServiceRecipientNumbers() {
		Vector numbers = new Vector();
		for (int i = 0; i < serviceRecipients.size(); i++) {
			numbers.add(((ContactShareViaService) serviceRecipients.get(i)).getAttribute());
		}
		return numbers;
	}

	public void updateRecipientText(String recipientText) {
		this.recipientText = recipientText;
	}
    
    /**
     * Adds the contact unless an equal one is already present.
     */
    public void setRecipient(ContactShareViaService recipient) {	
    	if (recipients == null) {
    		recipients.add(recipient);
    	} else if (!recipients.contains(recipient)) {
    		recipients.add(recipient);
    	}
    }
    
    /**
     * Adds each contact in order through the single-contact setRecipient, so repeats within the
     * argument or among existing recipients are dropped.
     */
    public void setRecipient(Vector<ContactShareViaService> recipients) {
    	if (this.recipients == null) {
    		this.recipients.addAll(recipients);
    	} else {
    		int arraySize = recipients.size();
    		for (int i=1; i<= arraySize; i++){
    			setRecipient(recipients.get(i-1));
    		}	
    	}
    }
    
	public Vector<ContactShareViaService> getRecipients() {
		return recipients;
	}
   
	public Vector getServiceRecipients() {
		return serviceRecipients;
	}
	
	/**
	 * Returns true only when commitItemsToService was started. Upload services commit right away.
	 * Mail and MMS first need non-empty recipient text that isRecipientValid accepts, and each of
	 * those two rejections shows a message. A share-via service with no supported item attributes
	 * clears both recipient lists instead. service must be non-null.
	 */
	public boolean sendItems() {
	boolean result = false;
		if (isConnectionAvailableOrDisplayMessage()) {
			if (isSentToService(service)) {
				commitItemsToService();
				result = true;
			} else if (isShareViaService(service)) {
				String recipientUserInsert = screen.getToRecipients();
				screen.getSubject();
				if (StringUtil.isNullOrEmpty(recipientUserInsert)) {
					String message = localization.getLanguage("share_via_recipient_empty");
					displayManager.showMessage(screen, message);
				} else if ( !isRecipientValid(recipientUserInsert) ) {
					String message = localization.getLanguage("share_via_recipient_wrong");
					displayManager.showMessage(screen, message);
				} else {
					if ((service != null) && (service.getSupportedItemAttributes() != null)
						&& (service.getSupportedItemAttributes().size() != 0)){
						commitItemsToService();
						result = true;
					} else {
						getServiceRecipients().clear();
						getRecipients().clear();
					}
				}
			}
		}
		return result;
	}
	
	private boolean isConnectionAvailableOrDisplayMessage() {
		return displayManager.isConnectionAvailableOrDisplayMessage(screen, 
				localization.getLanguage("no_connection_toast"));
	}

	public boolean isRecipientValid(String recipientUserInsert) {
		String[] token;
		boolean recipientsValidated = false;
		Vector<String> recipientsPresentsInList = new Vector<String>(getRecipients().size());
		for ( int i=0; i<getRecipients().size();i++) {
			recipientsPresentsInList.add(getRecipients().get(i).getAttribute());
		}
		token = recipientUserInsert.toString().split( " " );
		for (int i = 0; i<token.length; i++) {
			if (StringUtil.isValidEmail(token[i]) &&  !recipientsPresentsInList.contains(token[i])) {

				ContactShareViaService recipientUserManualInserted = new ContactShareViaService(token[i],token[i]);
				setRecipient(recipientUserManualInserted);
			}
			Vector namePresentsInList = new Vector(getRecipients().size());
			for ( int j=0; j<getRecipients().size();j++) {

				String[] nameWithSpace = getRecipients().get(j).getName().split( " " );
				if (nameWithSpace.length > 1) {
					for (int k = 0; k< nameWithSpace.length; k++) {
						namePresentsInList.add(nameWithSpace[k]);
					}
				} else {
					namePresentsInList.add(getRecipients().get(j).getName());
				}
			}
			if (namePresentsInList.contains(token[i])) {
				recipientsValidated = true;
			} else {
				recipientsValidated = false;
				break;
			}
		}
		return recipientsValidated;
	
	}
	
	/**
	 * Exact, case-sensitive match against SENT_TO_SERVICES; unlike isShareViaService, it needs a
	 * non-null service.
	 */
	private boolean isSentToService(Service serviceToCheck) {
		for (int i = 0; i < SENT_TO_SERVICES.length; ++i) {
			if (SENT_TO_SERVICES[i].equals(serviceToCheck.getServiceName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts null because getMonitorEventTag may call it before any service is set.
	 */
	public static boolean isShareViaService(Service s) {
		if  (s == null) {
			return false;
		}
		return (SHARE_VIA_SERVICES.contains(s.getServiceName()));
	}

	public Service getService() {
		return service;
	}

	public RefreshablePlugin getRefreshablePlugin() {
		return refreshablePlugin;
	}
	
	public boolean isAlbumCreationPossible() {
		return ExternalServiceUtils.isAlbumCreationPossible(service);
	}

}
