/*
 * Turns a model of type T into a backup file and imports it into the local Files source.
 * performBackup gets the model, serializes it to JSON, and writes it gzip-compressed to an
 * app-private file. It then passes the resulting path to importBackupFile, which imports or
 * replaces the item and requests a refresh of the Files plugin. The injected AutoBackupManager
 * answers all auto-backup queries, so subclasses only supply the model, the file name and that
 * manager.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.functional.Supplier;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;
import com.gallavio.util.RxLog;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * This controller handles all things needed for creating backup files for a specific type of model and tries
 * to import them into the local file source
 */
public class SnapshotBackupController<T> {

    private String TAG_LOG = SnapshotBackupController.class.getSimpleName();
    private Context context;
    /**
     * Called when performBackup is called, not at subscription, while the file name supplier is
     * called later, inside the chain.
     */
    private Supplier<Single<T>> modelSupplier;
    private Supplier<String> fileNameSupplier;
    private AutoBackupManager autoBackupManager;

    public SnapshotBackupController(
            Context context,
            Supplier<Single<T>> modelSupplier,
            Supplier<String> fileNameSupplier,
            AutoBackupManager autoBackupManager) {
        this.context = context;
        this.modelSupplier = modelSupplier;
        this.fileNameSupplier = fileNameSupplier;
        this.autoBackupManager = autoBackupManager;
    }

    /**
     * Steps run in order: load, serialize, write, import. A failure in any step, including the
     * import in doOnSuccess, ends the Completable with an error, and subscription happens on the
     * io scheduler.
     */
    public Completable performBackup() {
        return modelSupplier.get()
                .doOnSubscribe(disposable -> Log.debug(TAG_LOG, "Staring snapshot backup process."))
                .map(backup -> JsonParserImpl.getNewInstance().toJson(backup))
                .map(content -> writeToBackupFile(content, fileNameSupplier.get(), context))
                .doOnSuccess(this::importBackupFile)
                .compose(RxLog.singleError(TAG_LOG, "Error while performing snapshot backup."))
                .toCompletable()
                .subscribeOn(Schedulers.io());
    }

    /**
     * The source plugin registered under FILES_ID is cast to MediaSourcePlugin, so any other
     * plugin type there makes this throw a ClassCastException. The handler is built from that
     * plugin's metadata and detection policies, with the digital-life constraint marked as an
     * intentional operation.
     */
    final void importBackupFile(final String backupFilePath) {

        Log.debug(TAG_LOG, () -> "Importing backup file: " + backupFilePath);

        File backupFile = new File(backupFilePath);

        MediaSourcePlugin sourcePlugin = (MediaSourcePlugin)Controller.getInstance()
                .getRefreshablePluginManager()
                .getSourcePlugin(RefreshablePluginManager.FILES_ID);

        LocalOperationsHandler localOperationsHandler = new LocalOperationsHandler(
                sourcePlugin.getMediaMetadata(),
                sourcePlugin,
                sourcePlugin.getSourceLocalTwinDetectionPolicy(),
                sourcePlugin.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(
                        sourcePlugin,
                        Controller.getInstance().getBandwidthSaverController(),
                        false
                ).setIntentionalOperation(true),
                new SourceExcludedItemsConstraint(sourcePlugin)
        );
        int importResult = localOperationsHandler.handleImportOperation(backupFile);

        // If the import fails because the item already exists, replace the existing item instead.
        if (importResult == -4) {
            // Any other import result takes no further action here.
            localOperationsHandler.handleAddOrUpdateOperation(backupFile);
        }

        // A refresh is requested whatever the import result was.
        requestFileRefresh();
    }

    private void requestFileRefresh() {
        // Only the Files plugin is refreshed, under the "manual" trigger.
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.FILES_ID));
        Controller.getInstance().getRefreshTrigger().start("manual", plugins);
    }

    /**
     * MODE_PRIVATE overwrites any earlier backup with the same name, and the OutputStreamWriter
     * uses the platform default charset. With the name "SMS_X1.smsbk" the result is the files-dir
     * path plus "/SMS_X1.smsbk".
     */
    private static String writeToBackupFile(String backupContent, String filename, Context context) throws Exception {
        String parentDirPath = context.getFilesDir().getPath();

        BufferedOutputStream bos =
                new BufferedOutputStream(new GZIPOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

        OutputStreamWriter osw = new OutputStreamWriter(bos);
        try {
            osw.write(backupContent);
        } finally {
            // Closing the writer closes the whole stream chain, which writes the gzip trailer;
            // skipping it would leave a truncated archive.
            osw.close();
        }
        return parentDirPath + "/" + filename;
    }

    /**
     * Delegates to the subclass's manager, which may also require a runtime permission.
     */
    public boolean isAutoBackupEnabled() {
        return autoBackupManager.isAutoBackupEnabled();
    }

    public void setAutoBackupEnabled(boolean newValue) {
        autoBackupManager.setAutoBackupEnabled(newValue);
    }

    /**
     * Implementations keep the flag in Configuration and may combine it with a permission check
     * when it is read.
     */
    interface AutoBackupManager {
        boolean isAutoBackupEnabled();
        void setAutoBackupEnabled(boolean newValue);
    }
}
