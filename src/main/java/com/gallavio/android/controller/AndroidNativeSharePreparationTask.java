/*
 * Prepares a share of stored items by looking up each id in the plugin's metadata table, summing
 * estimated sizes and collecting media types, then deciding between sharing a link and sharing
 * content. When the set has no "file" type and exceeds 10000000 bytes, run asks the user through a
 * dialog and blocks until a choice arrives. Content sharing resolves a Uri per item. Pictures use
 * their stored preview path or start a preview download whose result comes back as a bus message
 * in receiveMessage; videos block on a transcoded download. A media set is then saved for the
 * items' guids and the outcome goes to the TaskListener as SUCCESS, WAITING or CANCELED, while
 * getNextSuggestedRescheduleTime reports failure once retries run out. initComponents must be
 * called before run so that delegate is set and preview messages are received.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.net.Uri;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.source.AndroidTranscodedDownloadToShareTask;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.TaskListener;
import com.gallavio.client.engine.BandwidthRescheduleStrategyProvider;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.ItemPreviewDownloaderMessage;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.engine.SmallRescheduleStrategyProvider;
import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.IMediaSetSapiManager;
import com.gallavio.sapisync.sapi.MediaSetSapiManagerFactory;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Runs on its own thread because run blocks on the dialog monitor and on transcoded video
 * downloads.
 */
public class AndroidNativeSharePreparationTask extends BasicTask implements BusMessageHandler{
    private static final String TAG_LOG = AndroidNativeSharePreparationTask.class.getSimpleName();
    private static final String PREVIEW_EXTENSION = ".jpg";
    
    /**
     * Landing page url from the saved media set; it stays null if saving returns null, and the
     * failure and error-message logic both key on that.
     */
    private String url;
    private Vector<Long> itemIds;
    /**
     * Overwritten for each item in downloadToGetContent, so with several items it holds the last
     * item's result; receiveMessage also sets it when a preview download succeeds.
     */
    private Uri itemUri = null;
    /**
     * Set when a picture preview download was started; run then reports WAITING instead of
     * SUCCESS, and the first matching bus message clears it.
     */
    private boolean isWaitingPreviewDownload = false;
    private String description;
    /**
     * Records whether run already got a non-empty url, so receiveMessage can report SUCCESS when
     * the preview arrives later.
     */
    private boolean isMainTaskCompleted = false;
    
    private TaskListener delegate;
    private RefreshablePlugin refreshablePlugin;
    private Set<String> itemsSetTypes;
    private Controller controller;
    /**
     * Set to null once the task succeeds, which makes getNextSuggestedRescheduleTime return -1
     * with no more tries.
     */
    private RescheduleStrategyProvider rescheduleStrategyProvider;
    /**
     * Sum of plugin size estimates in bytes, recomputed from zero on each run.
     */
    private long itemsSetSize = 0;
    private Context context;
    private AndroidDisplayManager adm;
    private AndroidTranscodedDownloadToShareTask downloadTranscodedTask;
    
    /**
     * Ids of videos for which no shareable Uri could be produced, so the caller must download
     * their originals.
     */
    private Vector<Long> originalsToDownload = new Vector<Long>();
    /**
     * Three states: null means undecided, so run asks the user or chooses content itself; true
     * means link share; false means content share.
     */
    private Boolean isLink = null;
    
    public AndroidNativeSharePreparationTask(Vector<Long> itemIds, RefreshablePlugin plugin,
            Controller controller, Context c, AndroidDisplayManager adm, String description) {
        this.itemIds = itemIds;
        this.description = description;
        this.refreshablePlugin = plugin;
        this.controller = controller;
        // The default strategy for retries; cleared to null on success.
        this.rescheduleStrategyProvider = new SmallRescheduleStrategyProvider();
        this.context = c;
        this.adm = adm;
    }
    
    public void initComponents(TaskListener mainActivityController) {
        this.delegate = mainActivityController;

        // Without this registration receiveMessage never sees preview download results;
        // getNextSuggestedRescheduleTime unregisters the handler once tries are exhausted.
        BusService.registerMessageHandler(ItemPreviewDownloaderMessage.class, this);
    }

    /**
     * Returns the preview uri of the item, or starts the preview download if it is not available.
     */
    private Uri downloadImagePreview(Tuple item) {
        Uri previewUri = null;
        String previewPath = item.getStringField(item.getColIndexOrThrow("preview_path"));
        // An empty preview_path means the item has no local preview yet.
        if(previewPath.equals("")){
            if(Log.isLoggable(Log.TRACE)){
                Log.trace(TAG_LOG, "We need to download the preview: id - "+ itemIds.get(0) 
                        + ", metadata: "+ refreshablePlugin.getMetadataTable().getName());
            }
            // The download runs asynchronously; its result arrives as an
            // ItemPreviewDownloaderMessage handled by receiveMessage.
            ItemPreviewDownloader downloader = refreshablePlugin.createItemPreviewDownloader(item);
            downloader.download();
            isWaitingPreviewDownload = true;
        }else{
            previewUri = Uri.parse(previewPath);
        }
        // Null when a download was started; in that case itemUri is filled in later by
        // receiveMessage.
        return previewUri;
    }

    /**
     * Synchronously download a video in order to get a Uri for content sharing
     */
    private Uri downloadVideoTrancoded(Tuple item, SourcePlugin sourcePlugin) {
        Uri uri = null;
        // Column 0 holds the item id, which is also passed to the transcoded download task.
        ItemLocation location = new ItemLocation(item.getLongField(0), refreshablePlugin);

        boolean mustDownloadOriginal = false;
        String urlToDownload = getTranscodedIfNeeded(item, sourcePlugin);
        // No transcoded url to fetch: a local item can still be shared from its local path, but a
        // remote one needs its original downloaded.
        if (urlToDownload == null || urlToDownload.isEmpty()) {
            if (!location.getFullItem().isLocal()) {
                mustDownloadOriginal = true;
            }
        } else {
            // Start the download process
            downloadTranscodedTask = new AndroidTranscodedDownloadToShareTask(urlToDownload,
                item.getStringField(2), item.getLongField(0),
                MediaTypePluginManager.getLocalDefaultDirectory(item).getAbsolutePath(),
                refreshablePlugin.getTempDirectory(), refreshablePlugin.getMetadataTable(),
                sourcePlugin, new BandwidthRescheduleStrategyProvider(), this.context);

            //schedule transcoded download at priority 80
            controller.getNetworkTaskExecutor().scheduleTaskWithPriority(downloadTranscodedTask, 80, 1);

            // Blocks this thread on the task's monitor, rechecking isCompleted after every wakeup;
            // an interrupt leaves the loop with the download possibly unfinished.
            synchronized (downloadTranscodedTask) {
                try {
                    while (!downloadTranscodedTask.isCompleted()) {
                        downloadTranscodedTask.wait();
                        Log.debug("wait have finished");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //now if the transcoded file is downloaded, then return it
        if (isTranscodedDownloaded(item)) {
            uri = Uri.parse(getTranscodedPath(item));
        } else if (!mustDownloadOriginal) {
            //else try get the local path
            uri = Uri.parse(FileLocation.createItemLocationFromTuple(item).getLocalPath());
        }
        //otherwise no uri is returned and the original must be downloaded
        return uri;
    }

    /**
     * returns the transcoded path of the item
     */
    public static String getTranscodedPath(Tuple item) {
        //get the transcoded path
        String path = MediaTypePluginManager.getLocalDefaultDirectory(item).getAbsolutePath();
        // Column 2 is used as the file name, the same name handed to the transcoded download task.
        path += "/" + item.getStringField(2);
        if (!path.startsWith("file://")) {
            path = "file://" + path;
        }
        //encode percent signs, hashes and spaces in the url
        return path.replaceAll("%", "%25").replaceAll("#", "%23").replaceAll(" ", "%20");
    }

    /**
     * return the transcoded is already downloaded
     */
    public static boolean isTranscodedDownloaded(Tuple item) {
        String path = getTranscodedPath(item);
        // URI.create needs the escaped form from getTranscodedPath, and File(URI) decodes it back
        // to the real path on disk.
        File transcoded = new File(URI.create(path));
        return transcoded.exists();
    }

    /**
     * return the transcoded url of the item is transcoded differenly of it has been downloaded, null otherwise
     */
    private String getTranscodedIfNeeded(Tuple item, SourcePlugin sourcePlugin) {
        // Returns null when the item has no guid, the remote lookup finds nothing or throws, or
        // the stored etag matches the server's and the transcoded file already exists.
        String url = null;
        try {
            //find the transcoded url
            int colIndex = item.getColIndexOrThrow("guid");
            if (!item.isUndefined(colIndex)) {
                //retrieve remote item
                SapiRemoteItemsRetriever retriever = ((SapiSyncSource) sourcePlugin.getSyncSource())
                            .createSapiRemoteItemsRetriever(new SapiSyncHandler(AppInitializer.i(context)
                                            .getController().getConfiguration()));
                //select url
                JSONArray selection = new JSONArray();
                // Only the etag and the playback url are requested from the server.
                selection.put("etag");
                selection.put("playbackurl");
                //retrieve the item info
                SapiRemoteItemsRetriever.RemoteItemInfo remoteItemInfo = retriever.getItem(item.getStringField(item.getColIndexOrThrow("guid")), selection);
                // Column 5 is compared with the server etag, and a changed etag or a missing local
                // file both lead to a fresh download of the playback url.
                if (remoteItemInfo != null && remoteItemInfo.singleItem != null) {
                    MediaJSONObject mediaJSONObect = new MediaJSONObject(remoteItemInfo.singleItem.item, remoteItemInfo.singleItem.serverUrl);
                    //if we have the same etag and the transcoded is already downloaded then do not set
                    if (!item.getStringField(5).equals(mediaJSONObect.getEtag()) || !isTranscodedDownloaded(item)) {
                        //get the playback url
                        url = mediaJSONObect.getPlaybackUrl();
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure falls back to null, which the caller treats as having no transcoded
            // version.
            Log.error(TAG_LOG, "Failed to fetch transcoding", ex);
            url = null;
        }
        return url;
    }

    private void updateDB(Tuple item, String path) {
        if(Log.isLoggable(Log.TRACE)){
            Log.trace(TAG_LOG, "Updating item preview path: "+ path);
        }
        // Writes the path into a fresh row keyed by the item's key rather than into the tuple
        // passed in.
        Table metadata = refreshablePlugin.getMetadataTable();
        Tuple newItem = metadata.createNewRow(item.getKey());
        
        // If no row can be created for the key, the update is skipped without notice.
        if(newItem!= null){
            if(!path.startsWith("file://")){
                path = "file://"+ path;
            }
            newItem.setField(item.getColIndexOrThrow("preview_path"), path);
            MediaMetadataUtils.updateItem(newItem, metadata);
        }
    }
    
    //--------------------------------------------------------------- public methods
    /**
     * Gets the url
     * @return the url to share
     */
    public String getUrl() {
        return url;
    }

    /**
     * Gets the itemUri
     * @return the itemUri to share items preview
     */
    public Uri getItemUri() {
        return itemUri;
    }

    /**
     * Gets the media types of the items to share
     */
    public Set<String> getItemsSetTypes() {
        return itemsSetTypes;
    }
    
    @Override
    public void receiveMessage(BusMessage message) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "receiveMessage " + message);
        }
        
        // Other message types are ignored even though the handler receives every bus message
        // routed to it.
        if (message instanceof ItemPreviewDownloaderMessage) {
            ItemPreviewDownloaderMessage ipdm = (ItemPreviewDownloaderMessage)message;
            
            //The message is for me?
            if(itemIds.contains(ipdm.getId())
                    && ipdm.getMetadataName().equals(refreshablePlugin.getMetadataTable().getName())){
                
                // A failed download still clears the waiting flag but leaves itemUri as it was.
                if (ipdm.isDownloadSuccessful()) {
                    Uri previewUri = Uri.parse(ipdm.getPath());
                    File path = new File(previewUri.getPath());
                    
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Preview added after download");
                    }
                    
                    // Rebuilt through File so the stored Uri uses the file scheme whatever form
                    // the message path had.
                    itemUri = Uri.fromFile(path);
                }

                // Item processed
                isWaitingPreviewDownload = false;

                // Reports success only if run already finished with a usable url; otherwise run's
                // own WAITING result stands.
                if (isMainTaskCompleted) {
                    // A null provider makes any later reschedule request return -1.
                    rescheduleStrategyProvider = null;
                    delegate.onTaskCompleted(TaskListener.Result.SUCCESS);
                }
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return true;
    }
 
    /**
     * the actual download happens here on demand
     */
    private void downloadToGetContent() {
        // Shows the user a notice before items are resolved and downloads may begin.
        adm.showMessage(controller.getLocalization().getLanguage(
            "native_share_sent_to_message_content"));
        
        // Items missing from the metadata table are skipped.
        for(Long id : itemIds){
            Tuple item = MediaMetadataUtils.retrieveItemTuple(id, refreshablePlugin.getMetadataTable());
            
            if(item != null){
                // The gallery source plugin is used for every item, whatever plugin holds its
                // metadata.
                SourcePlugin sourcePlugin = controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
                MediaTypePlugin plugin = MediaTypePluginManager.getMediaTypePluginForItem(item);
                switch(plugin.getMediaType()){
                    // If picture, get its preview or initiate its download
                    case "picture":
                        // May return null while a preview download runs; receiveMessage supplies
                        // the Uri later.
                        itemUri = downloadImagePreview(item);
                        break;
                    case "video":    
                        itemUri = downloadVideoTrancoded(item, sourcePlugin);
                        // A null Uri means the original video must be downloaded first, so its id
                        // is kept for getOriginalsToDownload.
                        if (itemUri == null) {
                            originalsToDownload.add(id);
                        }
                        break;
                    // If other, do not return uri
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Unboxes the field, so it is valid only once run or setLink has made a choice.
     */
    public boolean isLink() {
        return isLink;
    }

    public void setLink(boolean islink) {
        this.isLink = islink;
    }
    
    @Override
    public void run() {
        // All per-run state is rebuilt here, so a rerun does not add to earlier totals.
        itemsSetTypes = new HashSet<String>();
        List<Tuple> items = new ArrayList<Tuple>();
        List<String> itemsGuids = new ArrayList<String>();
        itemsSetSize = 0;
        
        // With no ids or no plugin, run ends without notifying the delegate.
        if (itemIds != null){
            if(refreshablePlugin != null){

                // Check each item to determine files types and size
                for (Long id: itemIds){
                    Tuple item = MediaMetadataUtils.retrieveItemTuple(id,
                        refreshablePlugin.getMetadataTable());
                    
                    if(item != null){
                        MediaTypePlugin plugin = MediaTypePluginManager.getMediaTypePluginForItem(item);
                        // Each plugin estimates its own item's share size; the sum drives the
                        // link-or-content question.
                        itemsSetSize += plugin.estimateContentSizeForSharing(item);
                        itemsSetTypes.add(plugin.getMediaType());
                        items.add(item);
                        // The guids collected here identify the items when the media set is saved.
                        itemsGuids.add(item.getStringField(item.getColIndexOrThrow("guid")));
                    }
                }
                
                // Check if there is need to ask user for link or content
                if (this.isLink == null) {
                    // Only sets without "file" items above 10000000 bytes trigger the question, so
                    // 15000000 bytes of pictures asks while 8000000 bytes goes straight to
                    // content.
                    if ( !itemsSetTypes.contains("file") &&
                        itemsSetSize > 10000000) {
                        Localization localization = controller.getLocalization();

                        String question = localization.getLanguage("native_share_link_or_content");

                        String linkOption = localization.getLanguage("native_share_link_action");
                        String contentOption = localization.getLanguage("native_share_content_action");
                        // The size is rounded to one decimal: 15000000 shows as "14.3".
                        contentOption = StringUtil.replaceAll(contentOption, "${MB}",
                            Double.toString(Math.round(itemsSetSize * 10.0 / (1024*1024)) / 10.0));

                        // The option order must match the runnables array: the first is link, the
                        // second is content.
                        String options[] = { linkOption, contentOption};

                        Runnable[] runnables = {
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Sets the choice before waking run, so run sees a non-null
                                    // isLink.
                                    AndroidNativeSharePreparationTask.this.setLink(true);
                                    AndroidNativeSharePreparationTask.this.notifyAdm();
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Content is resolved before the choice is set and run is
                                    // woken, so run resumes only after downloads finish.
                                    AndroidNativeSharePreparationTask.this.downloadToGetContent();
                                    AndroidNativeSharePreparationTask.this.setLink(false);
                                    AndroidNativeSharePreparationTask.this.notifyAdm();
                                }
                            },
                        };
                        // The dialog only shows the options; run then blocks on the adm monitor
                        // until a runnable calls notifyAdm.
                        adm.nativeMultiOptionDialog(controller,
                            question, options, runnables);
                        synchronized (adm) {
                            try {
                                adm.wait();
                                // Woken without a choice means the dialog was dismissed, so the
                                // task reports CANCELED and stops.
                                if (this.isLink == null) {
                                    delegate.onTaskCompleted(TaskListener.Result.CANCELED);
                                    return;
                                }
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        // Small sets and sets containing files are shared as content without
                        // asking.
                        downloadToGetContent();
                        this.setLink(false);
                    }
                }
                
                //show message for the link case
                if (isLink) {
                    // Link shares tell the user the link is being sent, while content shares
                    // already showed their notice in downloadToGetContent.
                    adm.showMessage(controller.getLocalization().getLanguage(
                        "native_share_sent_to_message"));
                }

                // Save media set
                IMediaSetSapiManager manager = MediaSetSapiManagerFactory.getNewInstance(refreshablePlugin)
                        .getMediaSetSapiManager();
                // The media set is saved for both link and content shares, and its url is what the
                // share uses.
                MediaSetLandingPageResponse mediaSet = manager.saveMediaSetForItems(itemsGuids, description);

                if (mediaSet != null) {
                    url = mediaSet.getUrl();
                }

                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, () -> "Share url is null? " + String.valueOf(url == null));
                }

                // Wait for the item previews. Images does not always have local preview.
                if(isWaitingPreviewDownload){
                    // A pending preview yields WAITING now, and the flag lets receiveMessage
                    // finish with SUCCESS when the preview arrives.
                    isMainTaskCompleted = url != null && !url.isEmpty();
                    delegate.onTaskCompleted(TaskListener.Result.WAITING);
                }else
                if (url != null && !url.isEmpty()) {
                    // With no pending preview and a non-empty url the task is done; a null or
                    // empty url reports nothing here.
                    isMainTaskCompleted = true;
                    rescheduleStrategyProvider = null;
                    delegate.onTaskCompleted(TaskListener.Result.SUCCESS);
                }
            }
        }
    }
    
    /**
     * Wakes run, which waits on the same adm monitor for the user's dialog choice.
     */
    private void notifyAdm() {
        synchronized (this.adm) {
            this.adm.notify();
        }
    }
    
    @Override
    public long getNextSuggestedRescheduleTime(final int numberOfPreviousTries, Throwable throwable) {
        long nextReschedule;
        // A null provider means the task already succeeded, so no retry is offered.
        if (rescheduleStrategyProvider != null) {
            nextReschedule = rescheduleStrategyProvider.computeNextRescheduleTime(numberOfPreviousTries);
        } else {
            nextReschedule = -1;
        }
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "Error: will be rescheduled for " + nextReschedule);
        }    
        
        // If -1, it means I am out of tries. We will notify the error if the url was not returned.
        // The task ends here, so it stops listening for preview downloads.
        if(nextReschedule == -1){
            // Once out of tries, the task stops listening for preview downloads.
            BusService.unregisterMessageHandler(ItemPreviewDownloaderMessage.class, this);
            // if we might need to downlead an origina, this is not a failure
            if (!originalsToDownload.isEmpty()) {
                // Videos that need their original downloaded are not treated as a failure.
                Log.info(TAG_LOG, "originals should be downloaded, this is not a failure");
            } else {
                if(url == null ||
                        (refreshablePlugin.supportPreviewsWhenSharingItems() &&
                         itemIds.size() == 1 &&
                         !isLink &&
                         itemUri == null)){
                    // Fails when there is no url, or when a single-item content share on a plugin
                    // that supports previews still has no Uri.
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Share failed. Url is null? "
                                + String.valueOf(url == null)
                                + ", supports previews: " + refreshablePlugin.supportPreviewsWhenSharingItems()
                                + ", items size: " + itemIds.size()
                                + ", itemUri is null? " + String.valueOf(itemUri == null));
                    }
                    // Failure is reported only here, when retries are exhausted, never from run.
                    delegate.onTaskFailed();
                }
            }
        }
        return nextReschedule;
    }
    
    @Override
    public String getId() {
        // The id is based on the class name and the item ids
        StringBuffer toHash = new StringBuffer();
        // Two items 5 and 9 give "AndroidNativeSharePreparationTask number of items: 5,9,", so
        // tasks for the same ids share one id.
        toHash.append(AndroidNativeSharePreparationTask.class.getSimpleName());
        toHash.append(" number of items: ");
        
        for (int i=0; i<itemIds.size(); i++) {
            toHash.append(itemIds.elementAt(i)).append(',');
        }
        return toHash.toString();
    }

    /**
     * Return the appropriate string message
     * Called in case of error
     */
    public String getErrorSmallMessage() {
        Localization localization = this.controller.getLocalization();
        String message = null;
        // Uses the same test as the failure check: no url, or a single item with no Uri, gives the
        // network error; any other case gives the generic one.
        if (this.url == null || (itemIds.size() == 1 && this.itemUri  == null)) {
            message = localization.getLanguage("native_share_sent_to_network_error");
        } else {
            message = localization.getLanguage("native_share_sent_to_generic_error");
        }
        return message;
    }

    /**
     * The same collection the task fills, not a copy.
     */
    public Vector<Long> getOriginalsToDownload() {
        return originalsToDownload;
    }

    /**
     * Returns the estimated size of the items to share
     * @return the content-size
     */
    public long getItemsSetSize() {
        // Holds 0 until run has computed it.
        return itemsSetSize;
    }
}
