/*
 * Imports content shared from another Android app into the digital life, as a background task that
 * reports back to the receiving activity when it finishes. doInBackground picks a route from the
 * intent. Several streams go through MediaShareHelper back into share, a contacts stream is copied
 * into a .vcf file, and plain text is written to a numbered .txt file via createFileAndShare.
 * share picks a media source plugin by extension, then resolves the content to a local file or
 * copies the stream to a cache file. Each successful route ends in handleFileShare, which adds the
 * file through a LocalOperationsHandler and shows the outcome to the user.
 */
package com.gallavio.android.source.media;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.android.source.media.gallery.GallerySourcePlugin;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.ExcludedItemsConstraint;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Holds the activity, controller, intent, screen and optional filename for one share; an AsyncTask
 * can be executed only once, so each incoming share needs a new instance.
 */
public class MediaShare extends AsyncTask<Void, Void, Void> implements FileCreatorAndSharer {

    private static final String TAG_LOG = MediaShare.class.getSimpleName();

    private final String FILE_PROTOCOL = "file://";
    private final String FILE_SAVED_FORMAT = ".txt";
    private final String FILE_SAVED_VCARD_FORMAT = ".vcf";

    private AndroidReceiveShare activity = null;
    private Controller controller = null;
    private Intent intent = null;
    private Screen screen = null;
    private Localization localization = null;

    private String filename;
    private AndroidDisplayManager manager;

    /**
     * filename may be null; it is used only for text shares, where MediaShareHelper falls back to
     * the text itself when the name is empty.
     */
    public MediaShare(@NonNull AndroidReceiveShare receiveShareActivity,
                      @NonNull Controller controller, @NonNull Intent intent,
                      @NonNull Screen screen, @Nullable String filename) {

        this.activity = receiveShareActivity;
        this.controller = controller;
        this.intent = intent;
        this.screen = screen;
        this.localization = controller.getLocalization();
        this.filename = filename;
        this.manager = new AndroidDisplayManager(receiveShareActivity.getApplicationContext());
    }

    @Override
    protected Void doInBackground(Void... aVoid) {
        // Checked first so a multi-item send is never read as a single stream; the literal equals
        // Intent.ACTION_SEND_MULTIPLE.
        if ("android.intent.action.SEND_MULTIPLE".equals(intent.getAction())) {
            MediaShareHelper.from(this).handleSendMultiple(intent);

        } else if (intent.getExtras().containsKey(Intent.EXTRA_STREAM)) { // handling the addition of a single file to the digital life
            Uri uri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
            if (uri != null && uri.getPath() != null) {
                // A stream whose path contains "contacts" is taken as a contact entry and stored
                // as a .vcf file; any other path goes through the extension-based share.
                if (!uri.getPath().contains("contacts")) {
                    share(uri);
                } else {
                    createFileAndShareVCard(uri);
                }
            }
        } else if (intent.getExtras().containsKey(Intent.EXTRA_TEXT)) { // handling text shared from other apps
            MediaShareHelper.from(this).handleExtraTextIntent(intent, filename);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the UI thread after doInBackground returns, unless the task is cancelled, so the
        // activity is told the share ended whatever the outcome of the import.
        activity.onShareComplete(intent);
    }

    /**
     * Copies the contact data behind the URI into the files plugin's default store directory,
     * named after the last path segment plus .vcf; a path ending in "/lookup/123" gives "123.vcf".
     * Nothing happens when the files plugin is absent, and any exception shows the generic share
     * error.
     */
    private void createFileAndShareVCard(Uri uri) {
        FileSourcePlugin sourcePlugin = (FileSourcePlugin) controller.getRefreshablePluginManager() .getSourcePlugin(RefreshablePluginManager.FILES_ID);
        if (sourcePlugin != null) {
            File directory = new File(sourcePlugin.getDefaultStoreToDirectory());
            try {
                String filename = uri.getPath().substring(uri.getPath().lastIndexOf("/") + 1);
                AssetFileDescriptor fd = activity.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (fd != null) {
                    File outputFile = new File(directory.getPath(), filename + FILE_SAVED_VCARD_FORMAT);
                    try (FileInputStream fis = fd.createInputStream();
                         BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len;
                        // The whole descriptor is buffered in memory before decoding, so the vCard
                        // is turned into one String using the platform default charset.
                        while ((len = fis.read(buf)) > 0) {
                            bos.write(buf, 0, len);
                        }
                        // An empty source leaves an empty .vcf file, which is still passed to
                        // handleFileShare once the try block has closed both streams.
                        if (bos.size() > 0) {
                            String vcard = new String(bos.toByteArray());
                            writer.write(vcard);
                        }
                    }
                    handleFileShare(outputFile, sourcePlugin);
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "An error occur when creating a vcard", e);
                manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
            }
        }
    }

    @Override
    public void share(@NonNull Uri uri) {
        // Rejects a null URI at runtime, since the @NonNull annotation itself is not enforced.
        if(uri == null) {
            throw new IllegalArgumentException("Uri cannot be null");
        }

        Log.trace(TAG_LOG, () -> "Found a share with the uri " + uri.toString());

        RefreshablePluginManager refreshablePluginManager = controller.getRefreshablePluginManager();
        // Without a plugin manager or a source plugin the share is dropped here without a message
        // of its own; retrieveSourcePlugin has already reported the null-extension case.
        if (refreshablePluginManager == null) {
            return;
        }
        MediaSourcePlugin sourcePlugin = retrieveSourcePlugin(uri, refreshablePluginManager);
        if(sourcePlugin == null) {
            return;
        }

        // A null path leads to the stream route below, which copies the content instead of reading
        // it in place.
        String filePath = getFilePathFromUri(uri, sourcePlugin);

        File file = getFileFromPath(sourcePlugin, filePath);

        try {
            if(file != null) {
                Log.trace(TAG_LOG, () -> "Handling current share as file.");
                handleFileShare(file, sourcePlugin);
            } else {
                Log.trace(TAG_LOG, () -> "Handling current share as stream.");
                handleStreamShare(uri, sourcePlugin);
            }
        } catch (Exception e) {
            // Any failure in either route, including stream copy errors, ends in the generic error
            // message rather than escaping from doInBackground.
            manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));

            Log.error(TAG_LOG, () -> "Something terrible happened while sharing file.");
            e.printStackTrace();
        }
    }

    private File getFileFromPath(MediaSourcePlugin sourcePlugin, @Nullable String filePath) {
        File file;
        if (filePath == null) {
            file = null;
        } else {
            file = new File(filePath);
            // A zero-length file is treated as a wrongly resolved path, so the path is resolved
            // again before falling back to the stream route.
            if(file.length() == 0) {

                //Here is not possible get the wright file for some reason
                file = retrieveCorrectFile(sourcePlugin, file);
            }
        }
        return file;
    }

    @Nullable
    private File retrieveCorrectFile(MediaSourcePlugin sourcePlugin, File file) {
        File correctFile;
        String filePath = getFilePathFromUri(Uri.fromFile(file), sourcePlugin);
        if(filePath == null) {
            printInvalidPathMessage();
            correctFile = null;
        } else {
            correctFile = new File(filePath);
            if (correctFile.length() == 0 || !correctFile.canRead()) {
                correctFile = null;
            }
        }
        return correctFile;
    }

    private void printInvalidPathMessage() {
        // Well, this is an error case. This should not happen but let's be prepared.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Not possible to share because of filepath not found");
        }
        manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
    }

    /**
     * Adds or updates the file through a LocalOperationsHandler built from the plugin's metadata
     * and twin and update detection policies, with the digital-life constraint marked as an
     * intentional operation and an exclusion constraint whose allowsItem answers false for every
     * file.
     */
    private void handleFileShare(File file, MediaSourcePlugin sourcePlugin) {
        LocalOperationsHandler localOperationsHandler = new LocalOperationsHandler(
                sourcePlugin.getMediaMetadata(), sourcePlugin,
                sourcePlugin.getSourceLocalTwinDetectionPolicy(),
                sourcePlugin.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(sourcePlugin, controller.getBandwidthSaverController(),
                        false).setIntentionalOperation(true),
                new ExcludedItemsConstraint() {
                    @Override
                    public boolean allowsItem(File file, boolean strictCheckOnParent) {
                        return false;
                    }
                });

        int result = localOperationsHandler.handleAddOrUpdateOperation(file);
        // Result codes as read here: -2 already present, 1 imported, -1 excluded; any other value
        // shows no message.
        if (result == -2) {
            Log.debug(TAG_LOG, "File is already part of the digital life.");
            manager.showMessage(screen, localization.getLanguage("share_error_file_already_added"));
        } else if (result == 1) {
            Log.debug(TAG_LOG, "File was correctly imported in digital life.");
            manager.showMessage(screen, localization.getLanguage("receive_share_import_completed"));
        }

        // Runs for every result, so the file's parent folder is registered with the plugin even
        // when the file was already present.
        sourcePlugin.addParentToMonitoredDrectory(file);

        if (result == -1) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File item was excluded, importing to digital life");
            }
            // An excluded item is imported explicitly instead, after its parent folder has been
            // registered above.
            localOperationsHandler.handleImportOperation(file);
        }
    }

    /**
     * Copies the content behind the URI into a new temp file in the activity's cache directory,
     * named shared_file_ plus random digits and the MIME subtype, then imports that copy;
     * image/png gives a name ending in .png.
     */
    private void handleStreamShare(Uri uri, MediaSourcePlugin sourcePlugin) throws Exception {
        ContentResolver contentResolver = activity.getContentResolver();
        InputStream inputStream = contentResolver.openInputStream(uri);
        String extension = getExtensionFromUri(uri);
        File cacheDir = activity.getCacheDir();
        File tempFile = File.createTempFile("shared_file_", "." + extension, cacheDir);
        copyInputStreamToFile(inputStream, tempFile);

        handleFileShare(tempFile, sourcePlugin);
    }

    @Nullable
    private String getExtensionFromUri(Uri uri) {
        String result = null;

        ContentResolver contentResolver = activity.getContentResolver();

        String mimeType = contentResolver.getType(uri);
        if (mimeType != null) {
            String[] mimeChunks = mimeType.split("/");
            if (mimeChunks.length == 2) {
                result = mimeChunks[1];
            }
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Retriving file extension from mime type: " + result);
            }
        }
        return result;
    }

    /**
     * Copies in 1 KB chunks until read reports the end of the stream, then closes the output and
     * the input.
     */
    private void copyInputStreamToFile(InputStream in, File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.close();
        in.close();
    }

    @Override
    public void createFileAndShare(String extraText, String filename) {
        try {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Creating a file with the shared text");
            }
            FileSourcePlugin sourcePlugin = (FileSourcePlugin) controller.getRefreshablePluginManager() .getSourcePlugin(RefreshablePluginManager.FILES_ID);
            if (sourcePlugin != null) {
                File directory = new File(sourcePlugin.getDefaultStoreToDirectory());
                // With "note.txt" and "note(1).txt" present, getFileNumber returns 2 and the file
                // becomes "note(2).txt"; with no match it returns 0 and "note.txt" is used.
                int fileNumber = getFileNumber(directory.getPath(), filename.trim());
                String auxFilename;
                if (fileNumber == 0) {
                    auxFilename = filename.trim() + FILE_SAVED_FORMAT;
                } else {
                    auxFilename = filename.trim() + "(" + String.valueOf(fileNumber) + ")" + FILE_SAVED_FORMAT;
                }
                // The name may come from the shared text itself, so it is checked to stay inside
                // the store directory before anything is written.
                File outputFile = fileInsideDirectory(directory, auxFilename);
                BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
                writer.write(extraText);
                writer.close();
                handleFileShare(outputFile, sourcePlugin);
            }
        } catch (IOException e) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.error(TAG_LOG, "An error occur when creating a file", e);
            }
            manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
        }
    }

    /**
     * Compares canonical paths, which resolves ".." segments and symbolic links, and throws
     * IOException when the target lands outside the directory.
     */
    private File fileInsideDirectory(File directory, String name) throws IOException {
        File file = new File(directory.getPath(), name);
        String basePath = directory.getCanonicalPath();
        // The trailing separator keeps a sibling such as /store2/x from passing the prefix test
        // for /store.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("File name outside of the store directory: " + name);
        }
        return file;
    }

    /**
     * Starts from the count of entries whose names begin with filename, whatever follows the
     * prefix, then moves past every existing filename(n).txt; 0 means nothing matched. list
     * returns null for a missing or unreadable directory, which also gives 0.
     */
    private int getFileNumber(String dirPath, String filename) {
        File directory = new File(dirPath);
        FilenameFilter filter = new FilterByName(filename);
        String[] myFiles;
        int number = 0;
        myFiles = directory.list(filter);
        if (myFiles != null) {
            number = myFiles.length;
        }
        while (number > 0 && new File(dirPath, filename + "(" + number + ")" + FILE_SAVED_FORMAT).exists()) {
            number++;
        }
        return number;
    }

    /**
     * The extension comes from the resolved file path, lowercased, when it has one, otherwise from
     * the MIME type. A null extension shows the generic error and returns null. Otherwise the
     * first enabled source that lists the extension is used, falling back to the files plugin,
     * which may itself be null.
     */
    private MediaSourcePlugin retrieveSourcePlugin(Uri uri,
                                                   RefreshablePluginManager refreshablePluginManager) {
        String filePath = ((AndroidMediaUtils)PlatformFactory.createMediaUtils()).getFilePathFromUri(uri);

        String extension;
        if(StringUtil.isNotNullNorEmpty(filePath) && StringUtil.getFileExtension(filePath) != null) {
            extension = StringUtil.getFileExtension(filePath).toLowerCase(Locale.ENGLISH);
        } else {
            extension = getExtensionFromUri(uri);
        }

        MediaSourcePlugin result;
        if (extension == null) {
            // Well, this is an error case. This should not happen but let's be prepared.
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Not possible to share because filepath is null");
            }
            manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
            result = null;
        } else {

            result = findMediaSourcePluginForExtension(refreshablePluginManager, extension);
            if(result == null) {

                // If no supported source is found, fallback to a known file source
                result = (MediaSourcePlugin) refreshablePluginManager .getSourcePlugin(RefreshablePluginManager.FILES_ID);
                //noinspection ConstantConditions
                if (Log.isLoggable(Log.DEBUG) && result != null) {
                    Log.debug(TAG_LOG, "Using fallback source " + result.getTag());
                }
            }
        }
        return result;
    }

    @Nullable
    private MediaSourcePlugin findMediaSourcePluginForExtension(RefreshablePluginManager refreshablePluginManager, String extension) {

        MediaSourcePlugin result = null;
        // Enumeration order decides which source wins when several list the same extension; the
        // match is an exact, case-sensitive list lookup.
        Enumeration<SourcePlugin> sourcesEnum = refreshablePluginManager.getEnabledAndWorkingSources();
        while (sourcesEnum.hasMoreElements()) {
            AndroidSourcePlugin sourcePlugin = (AndroidSourcePlugin)sourcesEnum.nextElement();
            if (!(sourcePlugin instanceof MediaSourcePlugin)) {
                continue;
            }

            GallavioMediaSyncSource fmss = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
            // Sources without a sync source or without an extension list are skipped.
            if (fmss == null || fmss.getSupportedExtensions() == null) {
                continue;
            }
            List<String> supportedExtensions = Arrays.asList(fmss.getSupportedExtensions());
            if (!supportedExtensions.contains(extension)) {
                continue;
            }
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Source "+ sourcePlugin .getTag() + " supports extension " + extension);
            }

            result = (MediaSourcePlugin)sourcePlugin;
            break;
        }
        return result;
    }

    @Nullable
    private String getFilePathFromUri(Uri uri, AndroidSourcePlugin sourcePlugin) {
        String[] projection = null;
        String columName = "";

        if ((sourcePlugin instanceof FileSourcePlugin) || uri.toString().startsWith(FILE_PROTOCOL)) {
            if (uri.toString().startsWith("file")) {
                return uri.getPath();
            } else if (uri.toString().startsWith("vcard")) {
                return uri.getPath();
            } else {
                projection = new String[] {MediaStore.Files.FileColumns.DATA};
                columName = MediaStore.Files.FileColumns.DATA;
            }
        }
        // Gallery and music plugins query their own DATA column, replacing any projection chosen
        // above.
        if (sourcePlugin instanceof GallerySourcePlugin) {
            projection = new String[] {MediaStore.Images.Media.DATA};
            columName = MediaStore.Images.Media.DATA;

        } else if (sourcePlugin instanceof MusicSourcePlugin) {
            projection = new String[] {MediaStore.Audio.Media.DATA};
            columName =  MediaStore.Audio.Media.DATA;
        }

        String result;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, projection, null, null, null);

            if(cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(columName);
                result = cursor.getString(column_index);
            } else {
                result = null;
            }
        } catch(Exception e) {
            result = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Prefix filter used by getFileNumber: for "note" it accepts "note.txt" and "note(1).txt", and
     * also "notebook.txt".
     */
    public class FilterByName implements FilenameFilter {

        private String filename;

        public FilterByName(String filename) {
            this.filename = filename;
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(filename);
        }
    }
}
