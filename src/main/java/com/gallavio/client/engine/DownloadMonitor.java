/*
 * Tracks downloads in two independent ways. Per plugin id, it keeps a list of item ids that are
 * scheduled or running, fed by bus messages (gallery download task events, save-items start, cloud
 * task cancellation) and queried for counts and membership. Separately, direct calls keyed by a
 * MetadataId global id move ids between scheduled and running lists, forward each event to a
 * weakly held per-item observer, and post a DownloadsStatusChangedMessage after schedule, start
 * and completion. The constructor registers on the bus, so each instance receives messages from
 * creation.
 */
package com.gallavio.client.engine;

import com.gallavio.client.collection.MetadataId;
import com.gallavio.client.source.scanner.OperationsMonitor;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadMonitor implements OperationsMonitor, BusMessageHandler {

    /**
     * Carries no data, so receivers learn the new state by querying isDownloadScheduled and
     * isDownloadRunning.
     */
    public static class DownloadsStatusChangedMessage extends BusMessage {}

    /**
     * Keyed by plugin id; each list holds item ids without duplicates because addToOperationList
     * checks contains before adding.
     */
    private Map<Integer, ArrayList<Long>> downloadingItems = new ConcurrentHashMap<Integer, ArrayList<Long>>();
    private final List<String> scheduledDownloads = new ArrayList<String>();
    private final List<String> runningDownloads = new ArrayList<String>();
    /**
     * Observers are held through WeakReference, so registering one does not keep it alive; once it
     * is collected, events for that item reach no observer while the map entry stays.
     */
    private final ConcurrentHashMap<String, WeakReference<ItemDownloadObserver>> itemDownloadObservers = new ConcurrentHashMap<String, WeakReference<ItemDownloadObserver>>();

    public DownloadMonitor(){
        registerToBus();
    }

    /**
     * unregisterFromBus is the counterpart that stops delivery of the same three message types.
     */
    protected final void registerToBus() {
        BusService.registerMessageHandler(DownloadTaskMessage.class, this);
        BusService.registerMessageHandler(SaveItemsTaskStartedMessage.class, this);
        BusService.registerMessageHandler(CancelCloudTasksMessage.class, this);
    }

    protected final void unregisterFromBus() {
        BusService.unregisterMessageHandler(DownloadTaskMessage.class, this);
        BusService.unregisterMessageHandler(SaveItemsTaskStartedMessage.class, this);
        BusService.unregisterMessageHandler(CancelCloudTasksMessage.class, this);
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Only download messages whose task is an ItemDownloadToGalleryTask are tracked by this
        // branch.
        if(message instanceof DownloadTaskMessage &&
                ((DownloadTaskMessage)message).getItemTask() instanceof ItemDownloadToGalleryTask) {

            DownloadTaskMessage msg = (DownloadTaskMessage) message;
            ItemDownloadToGalleryTask task = (ItemDownloadToGalleryTask)msg.getItemTask();
            // The checks are not exclusive; the removal runs before the adds, and the adds skip
            // ids already listed.
            if (msg.isCompletedMessage()) {
                removeFromOperationList(task.getRefreshablePlugin().getId(), msg.getItemId());
            }
            if (msg.isScheduledMessage()) {
                addToOperationList(task.getRefreshablePlugin().getId(), msg.getItemId());
            }

            // A start or restart adds the id again, but since duplicates are skipped, an item that
            // was scheduled and then started is counted once.
            if (msg.isStartMessage() || msg.isRestartMessage()) {
                addToOperationList(task.getRefreshablePlugin().getId(), msg.getItemId());
            }

        } else if(message instanceof SaveItemsTaskStartedMessage) {
            SaveItemsTaskStartedMessage saveItemsTaskStartedMessage = (SaveItemsTaskStartedMessage) message;
            Integer refreshablePluginId = saveItemsTaskStartedMessage.getRefreshablePlugin().getId();

            for (Long itemId : saveItemsTaskStartedMessage.getItemsIds()) {
                addToOperationList(refreshablePluginId, itemId);
            }

        } else if (message instanceof CancelCloudTasksMessage) {

            CancelCloudTasksMessage cancelTask = (CancelCloudTasksMessage) message;

            removeCloudItemsFromOperationList(cancelTask.getCloudSourceItems());
        }
    }

    /**
     * Handles the cancelTask request for the cloud items.
     */
    private void removeCloudItemsFromOperationList(Map<Integer, Set<Long>> cloudSourceItems) {
        // Only plugins present in both maps are touched, and the iterator removes ids while
        // walking the list; e.g. downloading {5:[1,2,3]} with cancel {5:{2,9}} leaves {5:[1,3]},
        // and an emptied list stays in the map.
        for (Integer refreshablePluginId : downloadingItems.keySet()){
            if (cloudSourceItems.containsKey(refreshablePluginId)) {
                ArrayList<Long> itemsToDownload = downloadingItems.get(refreshablePluginId);
                Set<Long> cloudItemsToCancel = cloudSourceItems.get(refreshablePluginId);

                for (Iterator<Long> iterator = itemsToDownload.iterator(); iterator.hasNext(); ) {
                    if (cloudItemsToCancel.contains(iterator.next())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public void addToOperationList(Integer sourceId, Long itemId) {
        // The per-plugin list is created on first add; calling add(5, 1) twice leaves [1].
        ArrayList<Long> items = downloadingItems.get(sourceId);
        if(items == null) {
            //create an entry in the downloading list for this source
            items = new ArrayList<Long>();
            downloadingItems.put(sourceId, items);
        }

        if (false == items.contains(itemId)) {
            downloadingItems.get(sourceId).add(itemId);
        }
    }

    @Override
    public void removeFromOperationList(Integer sourceId, Long itemId) {
        if (downloadingItems.containsKey(sourceId)) {
            if (downloadingItems.get(sourceId).contains(itemId)) {
                // Because itemId is a Long, this calls remove(Object) and removes by value rather
                // than by index; the list stays in the map even when it becomes empty.
                downloadingItems.get(sourceId).remove(itemId);
            }
        }
    }

    @Override
    public int getTotalNumberOfOperations() {
        // Sums the list sizes across plugins, e.g. {5:[1,3], 7:[4]} gives 3.
        int count = 0;
        for (Map.Entry<Integer, ArrayList<Long>> entry : downloadingItems.entrySet()) {
            count += entry.getValue().size();
        }
        return count;
    }

    @Override
    public boolean isItemScheduleToPreformOperation(Integer sourceId, Long itemId) {
        if (downloadingItems.containsKey(sourceId)) {
            ArrayList<Long> values = downloadingItems.get(sourceId);
            return values.contains(itemId);
        }
        return false;
    }

    public Map<Integer, ArrayList<Long>> getDownloadingList() {
        // Only the outer map is read-only; the inner ArrayLists are the live lists and are not
        // wrapped.
        return Collections.unmodifiableMap(downloadingItems);
    }

     public interface ItemDownloadObserver {
        public void downloadScheduled();
        public void downloadStarted();
        public void downloadProgress(final Progress progress);
        public void downloadCompleted(final File downloadedFile);
    }

    /**
     * A null observer removes the registration, and a new observer replaces any earlier one for
     * the same global id; metadataId itself must be non-null here, unlike in the event methods.
     */
    public void setDownloadObserverForItem(MetadataId metadataId, ItemDownloadObserver observer) {
        if(observer != null) {
            itemDownloadObservers.put(metadataId.getGlobalId(), new WeakReference<ItemDownloadObserver>(observer));
        } else {
            itemDownloadObservers.remove(metadataId.getGlobalId());
        }
    }

    /**
     * Each event method ignores a null metadataId entirely, including the status message; ids are
     * added to the scheduled list without a duplicate check.
     */
    public void downloadScheduled(MetadataId metadataId) {
        if (metadataId != null) {
            String itemGlobalId = metadataId.getGlobalId();
            scheduledDownloads.add(itemGlobalId);

            if(itemDownloadObservers.containsKey(itemGlobalId)) {
                // The weak reference may already be cleared, so the referent is checked for null
                // before the callback.
                final ItemDownloadObserver observer = itemDownloadObservers.get(itemGlobalId).get();
                if (observer != null) {
                    observer.downloadScheduled();
                }
            }

            downloadsStatusChanged();
        }
    }

    public void downloadStarted(MetadataId metadataId) {
        if (metadataId != null) {
            String itemGlobalId = metadataId.getGlobalId();
            // Starting moves the id from scheduled to running; a start with no earlier schedule
            // simply adds it to running.
            scheduledDownloads.remove(itemGlobalId);
            runningDownloads.add(itemGlobalId);

            if(itemDownloadObservers.containsKey(itemGlobalId)) {
                final ItemDownloadObserver observer = itemDownloadObservers.get(itemGlobalId).get();
                if (observer != null) {
                    observer.downloadStarted();
                }
            }

            downloadsStatusChanged();
        }
    }

    /**
     * Progress is forwarded to the observer only; it changes neither list and posts no status
     * message.
     */
    public void downloadProgress(MetadataId metadataId, final Progress progress) {
        if (metadataId != null) {
            String itemGlobalId = metadataId.getGlobalId();

            if(itemDownloadObservers.containsKey(itemGlobalId)) {
                final ItemDownloadObserver observer = itemDownloadObservers.get(itemGlobalId).get();
                if(observer != null) {
                    observer.downloadProgress(progress);
                }
            }
        }
    }

    public void downloadCompleted(MetadataId metadataId, final File downloadedFile) {
        if (metadataId != null) {
            String itemGlobalId = metadataId.getGlobalId();

            // Completion clears the id from both lists whichever state it was in, while the
            // observer registration is kept.
            scheduledDownloads.remove(itemGlobalId);
            runningDownloads.remove(itemGlobalId);

            if(itemDownloadObservers.containsKey(itemGlobalId)) {
                final ItemDownloadObserver observer = itemDownloadObservers.get(itemGlobalId).get();
                if(observer != null) {
                    observer.downloadCompleted(downloadedFile);
                }
            }

            downloadsStatusChanged();
        }
    }

    /**
     * A null id is reported as not scheduled; the same holds for running below.
     */
    public boolean isDownloadScheduled(MetadataId metadataId) {
        return (metadataId != null)? scheduledDownloads.contains(metadataId.getGlobalId()) : false;
    }

    public boolean isDownloadRunning(MetadataId metadataId) {
        return (metadataId != null)? runningDownloads.contains(metadataId.getGlobalId()) : false;
    }

    private void downloadsStatusChanged() {
        // Posted only after the lists are updated, so receivers that query state see the new
        // values.
        BusService.sendMessage(new DownloadsStatusChangedMessage());
    }
}
