/*
 * Restores a snapshot backup for one file item. The item is made local first, by downloading it
 * through a network task if needed, and then read as gzip-compressed text. That text is turned
 * into a model by the supplied parser and handed to the supplied saver, whose observable of UI
 * states is returned. The file read runs only after the preparation step completes, and the whole
 * chain is subscribed on the io scheduler.
 */
package com.gallavio.android.controller;

import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.SaveItemsTask;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.RxLog;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class SnapshotRestoreController<T> {

    private final String TAG_LOG = SnapshotRestoreController.class.getSimpleName();

    private Function<String, T> modelParser;
    private Function<T, Observable<SnapshotBackupScreenController.UIState>> modelSaver;
    protected RefreshablePlugin filesPlugin;

    public SnapshotRestoreController(Function<String, T> modelParser,
                                     Function<T, Observable<SnapshotBackupScreenController.UIState>> modelSaver) {
        // The files plugin is looked up once, from the controller singleton; its metadata table is
        // queried again on every restore.
        filesPlugin =  Controller.getInstance()
                .getRefreshablePluginManager()
                .getRefreshablePlugin(RefreshablePluginManager.FILES_ID);
        this.modelParser = modelParser;
        this.modelSaver = modelSaver;
    }

    protected Observable<SnapshotBackupScreenController.UIState> performRestore(long itemId) {
        // andThen with fromCallable keeps the file read lazy, so it starts only when
        // prepareBackupFile completes. An error at any stage skips the parser and saver and passes
        // through RxLog.error. subscribeOn moves the lookup, the task scheduling and the read off
        // the caller's thread.
        return prepareBackupFile(itemId)
                .doOnSubscribe(disposable -> Log.debug(TAG_LOG, "Starting snapshot restore process."))
                .andThen(Single.fromCallable(() -> retrieveFileContent(itemId)))
                .map(modelParser)
                .flatMapObservable(modelSaver)
                .compose(RxLog.error(TAG_LOG, "Error in snapshot restore"))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Completes immediately for local items, otherwise downloads the item first.
     */
    private Completable prepareBackupFile(long itemId) {
        // The emitter completes either at once or later from the SaveItemsTask callback. Any
        // exception thrown during the lookup or the scheduling becomes onError.
        return Completable.create(e -> {
            try {
                Table metadataTable = filesPlugin.getMetadataTable();
                Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadataTable);
                if (MediaMetadataUtils.isLocalItem(tuple)) {
                    e.onComplete();
                } else {
                    List<Long> items = new ArrayList<>();
                    items.add(itemId);
                    SaveItemsTask saveItemsTask = new SaveItemsTask(items, null, filesPlugin, () -> e.onComplete(), Controller.getInstance());
                    // Nothing completes here; the Completable stays pending until the task's
                    // completion lambda runs.
                    Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(saveItemsTask, 80, 0);
                }
            } catch (Exception exception) {
                e.onError(exception);
            }
        });
    }

    private String retrieveFileContent(long itemId) throws IOException {
        Table metadataTable = filesPlugin.getMetadataTable();
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadataTable);

        String path = tuple.getStringField(tuple.getColIndexOrThrow("item_path"));
        Uri uri = Uri.parse(path);
        return readFileContent(uri);
    }

    private String readFileContent(Uri uri) throws IOException {
        StringBuilder text = new StringBuilder();
        // The finally block closes fis on every exit, including a bad gzip header thrown by the
        // GZIPInputStream constructor.
        FileInputStream fis = new FileInputStream(uri.getPath());
        try {
            BufferedInputStream is = new BufferedInputStream(new GZIPInputStream(fis));
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line;
            // readLine strips line terminators, and each line gets '\n' back. So "a\r\nb" becomes
            // "a\nb\n", and an empty stream gives "". Decoding uses the platform default charset.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            return text.toString();
        } finally {
            fis.close();
        }
    }

}
