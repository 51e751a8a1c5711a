/*
 * Drives LocalOperationsHandler on real files under the external DCIM folder and reads back the
 * gallery's metadata and excluded-items tables. The first test follows one picture from add to
 * update to delete, and sets a second picture up as known to the server. The second test turns
 * automatic import off and checks the status each operation returns for refused files, excluded
 * files and imports. The handler here is built like the watch-folder one. A share-style handler
 * with an intentional constraint and a no-op excluded-items constraint is the only one that can
 * import.
 */
package com.gallavio.client.source.local;

import android.os.Environment;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.PartsDriver;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

/**
 * What the gallery's tables keep of the local pictures, through the handler the program builds
 * for a watched folder: added, changed and deleted files, and the files its constraints refuse or
 * keep out of the backup.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalOperationsHandlerTest {

    /**
     * Statuses are checked together with the table rows, so a wrong status and a wrong row both
     * show up.
     */
    @Test public void aPictureIsAddedUpdatedAndDeleted() throws Exception {
        Controller controller = PartsDriver.start().getController();
        MediaSourcePlugin gallery = gallery(controller);
        LocalOperationsHandler handler = handler(controller, gallery);
        Table table = gallery.getMetadataTable();
        File photo = jpeg("Camera/IMG_0002.jpg", 40);

        assertEquals(BaseOperationHandler.STATUS_ITEM_ADDED_TO_DIGITAL_LIFE, handler.handleAddOrUpdateOperation(photo));
        // The same unchanged file handled twice is recognised as its existing row, not added
        // again.
        assertEquals(BaseOperationHandler.STATUS_DIGITAL_LIFE_ITEM_UNTOUCHED, handler.handleAddOrUpdateOperation(photo));
        Object key = MediaMetadataUtils.findItemForLocalFile(photo, table).getKey();

        jpeg("Camera/IMG_0002.jpg", 400);
        // Both the size (width 400 instead of 40) and the modification time change, so the file
        // reads as updated under whichever of the two the update policy compares.
        photo.setLastModified(photo.lastModified() + 5000);
        assertEquals(BaseOperationHandler.STATUS_ITEM_UPDATED_TO_DIGITAL_LIFE, handler.handleAddOrUpdateOperation(photo));
        Tuple updated = MediaMetadataUtils.findItemForLocalFile(photo, table);
        // An update keeps the item's key; only its fields change.
        assertEquals(key, updated.getKey());
        // The stored size follows the new file length.
        assertEquals(Long.valueOf(photo.length()), MediaMetadataUtils.getItemSize(updated));

        File backedUp = jpeg("Camera/IMG_0003.jpg", 40);
        handler.handleAddOrUpdateOperation(backedUp);
        // A row built with the existing key, given a guid and an upload status, marks this picture
        // as known to the server.
        Tuple remote = table.createNewRow(MediaMetadataUtils.findItemForLocalFile(backedUp, table).getKey());
        remote.setField(table.getColIndexOrThrow("guid"), "g-3");
        remote.setField(table.getColIndexOrThrow("upload_content_status"), 2L);
        MediaMetadataUtils.updateItem(remote, table);

        // The files go first, as the watcher would see them: deletion is handled after the file is
        // gone.
        assertTrue(photo.delete() && backedUp.delete());
        handler.handleDeleteOperation(photo);
        handler.handleDeleteOperation(backedUp);
        assertNull("a local-only item goes", MediaMetadataUtils.retrieveItemTuple((Long) key, table));
        Tuple kept = MediaMetadataUtils.retrieveItemTuple((Long) remote.getKey(), table);
        // A deleted file whose item has a guid stays as a remote-only row, while a local-only item
        // is removed.
        assertTrue("a backed up item stays on the server", MediaMetadataUtils.isRemoteOnlyItem(kept));
    }

    @Test public void constraintsRefuseOrExcludeFilesUntilTheUserImportsThem() throws Exception {
        AppInitializer app = PartsDriver.start();
        Controller controller = app.getController();
        MediaSourcePlugin gallery = gallery(controller);
        LocalOperationsHandler handler = handler(controller, gallery);
        // With automatic import off, new pictures go to the excluded table instead of the backup.
        app.getConfiguration().setAutomaticImportItemsIntoDigitalLife(false);

        // A zero-byte picture and a non-picture file are both refused outright, before the import
        // setting matters.
        File empty = file("Camera/IMG_0004.jpg", 0);
        File text = file("Camera/notes.txt", 10);
        assertEquals(BaseOperationHandler.STATUS_ITEM_NOT_ALLOWED, handler.handleAddOrUpdateOperation(empty));
        assertEquals(BaseOperationHandler.STATUS_ITEM_NOT_ALLOWED, handler.handleAddOrUpdateOperation(text));

        File photo = jpeg("Camera/IMG_0005.jpg", 40);
        assertEquals(BaseOperationHandler.STATUS_ITEM_ADDED_TO_EXCLUDED_ITEMS, handler.handleAddOrUpdateOperation(photo));
        assertNull(MediaMetadataUtils.findItemForLocalFile(photo, gallery.getMetadataTable()));
        assertNotNull(MediaMetadataUtils.findItemForLocalFile(photo, gallery.getExcludedMetadataTable()));

        // The watch-folder handler is not intentional, so it cannot import the excluded picture.
        assertEquals("only the user may import it", BaseOperationHandler.STATUS_ITEM_NOT_ALLOWED,
                handler.handleImportOperation(photo));

        // The user shares the picture with the app, which imports it (as MediaShare does)
        LocalOperationsHandler share = new LocalOperationsHandler(gallery.getMediaMetadata(), gallery,
                gallery.getSourceLocalTwinDetectionPolicy(), gallery.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(gallery, controller.getBandwidthSaverController(), false)
                        .setIntentionalOperation(true),
                (file, update) -> false);
        // The picture already sits in the excluded table, and the share handler leaves it there on
        // add.
        assertEquals(BaseOperationHandler.STATUS_EXCLUDED_ITEM_UNTOUCHED, share.handleAddOrUpdateOperation(photo));
        // Import moves the row from the excluded table into the metadata table.
        assertEquals(BaseOperationHandler.STATUS_ITEM_ADDED_TO_DIGITAL_LIFE, share.handleImportOperation(photo));
        assertNotNull(MediaMetadataUtils.findItemForLocalFile(photo, gallery.getMetadataTable()));
        assertNull(MediaMetadataUtils.findItemForLocalFile(photo, gallery.getExcludedMetadataTable()));
        // A second import finds no excluded row left to move.
        assertEquals(BaseOperationHandler.STATUS_ITEM_NOT_FOUND, share.handleImportOperation(photo));
    }

    private static MediaSourcePlugin gallery(Controller controller) {
        return (MediaSourcePlugin) controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
    }

    /** The handler the watch folder controller builds for the source. */
    private static LocalOperationsHandler handler(Controller controller, MediaSourcePlugin source) {
        // Neither constraint is marked intentional, so this handler follows the automatic import
        // setting.
        return new LocalOperationsHandler(source.getMediaMetadata(), source,
                source.getSourceLocalTwinDetectionPolicy(), source.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(source, controller.getBandwidthSaverController(), false),
                new SourceExcludedItemsConstraint(source));
    }

    /**
     * A black JPEG 30 pixels high under DCIM; a larger width gives a larger file, which the update
     * step relies on.
     */
    private static File jpeg(String path, int width) throws Exception {
        File file = new File(new File(Environment.getExternalStorageDirectory(), "DCIM"), path);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Writes exactly size zero bytes, so size 0 yields an empty file.
     */
    private static File file(String path, int size) throws Exception {
        File file = new File(new File(Environment.getExternalStorageDirectory(), "DCIM"), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }
}
