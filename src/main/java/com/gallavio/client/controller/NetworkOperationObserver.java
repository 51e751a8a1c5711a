/*
 * Tracks the network transfer of one item in one sync source and republishes it as a stream of
 * START, UPDATE and END events. init creates the subject, subscribes to download and upload task
 * messages on the bus, and attaches itself as progress listener to any task the network executor
 * already holds for the item. A bus message for this item emits START or END, then looks the task
 * up again and attaches the listener. Progress callbacks emit UPDATE. init must run before the
 * other methods touch the subject, and destroy unregisters from the bus and completes the stream.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemTask;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.engine.ProgressListener;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class NetworkOperationObserver implements ProgressListener, BusMessageHandler {

    /**
     * A BehaviorSubject replays its latest event to each new subscriber, so a late observer at
     * once sees the current state, such as the last UPDATE; it stays null until init runs.
     */
    private BehaviorSubject<NetworkOperationEvent> publishSubject;
    private String TAG_LOG = NetworkOperationObserver.class.getSimpleName();
    private long itemId;
    private final SyncSource syncSource;


    public NetworkOperationObserver(long itemId, SyncSource syncSource) {
        this.itemId = itemId;
        this.syncSource = syncSource;
    }

    public void init() {
        publishSubject = BehaviorSubject.create();
        Bus.getInstance().registerMessageHandler(DownloadTaskMessage.class, this);
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, this);
        // Maybe.fromCallable defers the lookup to subscribe time: a null result completes empty
        // and attaches nothing, and a thrown exception reaches the error callback and is logged.
        // With no scheduler given, the lookup runs on the calling thread.
        findItemDownloadTask().subscribe(itemDownloadTask -> {
            attachProgressListener(itemDownloadTask);
        }, error -> {
            Log.error(TAG_LOG, "Error while retrieving item download task", error);
        });
        findItemUploadTask().subscribe(itemUploadTask -> {
            attachProgressListener(itemUploadTask);
        }, error -> {
            Log.error(TAG_LOG, "Error while retrieving item upload task", error);
        });
    }

    public void destroy() {
        Bus.getInstance().unregisterMessageHandler(DownloadTaskMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(UploadTaskMessage.class, this);
        // Completing the subject ends the stream for every subscriber, and it ignores any onNext
        // that arrives later.
        publishSubject.onComplete();
    }

    public long getItemId() {
        return itemId;
    }

    public Observable<NetworkOperationEvent> getNetworkOperationObservable() {
        return publishSubject;
    }

    /**
     * Pairs an event type with a Progress; only UPDATE events carry one, while START and END pass
     * null.
     */
    public static class NetworkOperationEvent {
        Type type;
        Progress progress;

        public NetworkOperationEvent(Type type, Progress progress) {
            this.type = type;
            this.progress = progress;
        }

        public Type getType() {
            return type;
        }

        public Progress getProgress() {
            return progress;
        }

        public enum Type {
            START,
            UPDATE,
            END
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof DownloadTaskMessage) {
            handleDownloadTaskMessage((DownloadTaskMessage) message);
        } else if (message instanceof UploadTaskMessage) {
            handleUploadTaskMessage((UploadTaskMessage) message);
        }
    }

    private void handleDownloadTaskMessage(DownloadTaskMessage message) {
        // The long field is boxed to Long for equals, so only messages for this item go on to emit
        // events.
        if (message.getItemId().equals(itemId)) {
            handleItemTaskMessage(message);
            // The lookup runs again after each matching message, so a task scheduled after init
            // also gets the listener.
            findItemDownloadTask().subscribe(itemDownloadTask -> {
                        attachProgressListener(itemDownloadTask);
                    }, error -> {
                        Log.error(TAG_LOG, "Error while retrieving item download task", error);
                    });
        }
    }

    // Message codes 0 and 1 are reported as START, code 3 as END; others are ignored
    private void handleItemTaskMessage(ItemTaskMessage message) {
        if ((message.getMessageCode() == ItemTaskMessage.MESSAGE_SCHEDULED) ||
                (message.getMessageCode() == ItemTaskMessage.MESSAGE_STARTED)) {
            publishSubject.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.START, null));
        } else if (message.getMessageCode() == ItemTaskMessage.MESSAGE_COMPLETED){
            publishSubject.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.END, null));
        }
    }

    private void handleUploadTaskMessage(UploadTaskMessage message) {
        if (message.getItemId().equals(itemId)) {
            handleItemTaskMessage(message);
            findItemUploadTask().subscribe(itemUploadTask -> {
                        attachProgressListener(itemUploadTask);
                    }, error -> {
                        Log.error(TAG_LOG, "Error while retrieving item upload task", error);
                    });
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    private void attachProgressListener(ItemTask itemTask) {
        // Registering this observer routes the task's progress reports into notifyProgress.
        itemTask.addProgressListener(this);
    }

    @Override
    public void notifyProgress(Progress progress) {
        // Each report is wrapped unchanged as an UPDATE event.
        publishSubject.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.UPDATE, progress));
    }

    private Maybe<ItemDownloadTask> findItemDownloadTask() {
        // The task is looked up by both item id and sync source.
        return Maybe.fromCallable(() -> Controller.getInstance().getNetworkTaskExecutor().findItemDownloadTask(itemId, syncSource));
    }

    private Maybe<ItemUploadTask> findItemUploadTask() {
        return Maybe.fromCallable(() -> Controller.getInstance().getNetworkTaskExecutor().findItemUploadTask(itemId, syncSource));
    }
}
