package com.gallavio.client.source.scanner;

import android.os.Environment;

import com.gallavio.android.PartsDriver;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

/**
 * The gallery's scanner of the device's camera folders, as the program runs it when a storage is
 * mounted: a new picture becomes an item, and a picture moved to another folder is found as the
 * twin of its item instead of a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaFileSystemScannerTest {

    @Test public void aNewPictureBecomesAnItemAndAMovedOneIsItsTwin() throws Exception {
        MediaSourcePlugin gallery = (MediaSourcePlugin) PartsDriver.start().getController()
                .getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        File photo = jpeg(new File(dcim, "Camera/IMG_0001.jpg"));
        File hidden = jpeg(new File(dcim, "Camera/.thumbnails/IMG_9999.jpg"));
        new File(dcim, "100ANDRO").mkdirs();

        scan(gallery);
        Table table = gallery.getMetadataTable();
        Tuple item = MediaMetadataUtils.findItemForLocalFile(photo, table);
        assertNotNull("the picture was found", item);
        assertEquals("IMG_0001.jpg", MediaMetadataUtils.getItemStringValue("name", item));
        assertEquals(Long.valueOf(photo.length()), MediaMetadataUtils.getItemSize(item));
        assertEquals("picture", MediaMetadataUtils.getItemStringValue("media_type", item));
        assertNull("hidden folders are not scanned", MediaMetadataUtils.findItemForLocalFile(hidden, table));

        // It is backed up: the server knows it by its id
        Tuple uploaded = table.createNewRow(item.getKey());
        uploaded.setField(table.getColIndexOrThrow("guid"), "g-1");
        uploaded.setField(table.getColIndexOrThrow("upload_content_status"), 2L);
        MediaMetadataUtils.updateItem(uploaded, table);

        File moved = new File(dcim, "100ANDRO/IMG_0001.jpg");
        assertTrue(photo.renameTo(moved));
        scan(gallery);
        Tuple twin = MediaMetadataUtils.findItemForLocalFile(moved, table);
        assertNotNull("the moved picture is known", twin);
        assertEquals("the same item", item.getKey(), twin.getKey());
        assertEquals("g-1", MediaMetadataUtils.getItemGuid(twin));
        table.open();
        assertEquals("no second item", 1, table.getSize());
    }

    /** Scans the file system as on a storage mount (with the integrity check) and waits for the end. */
    private static void scan(MediaSourcePlugin gallery) throws Exception {
        PartsDriver.Messages<ScanMessage> messages = new PartsDriver.Messages<ScanMessage>(ScanMessage.class);
        MediaScannerOptions options = new MediaScannerOptions();
        options.scanFromFileSystem = true;
        options.checkMetadataIntegrity = true;
        options.numberOfImportsOnFirstScan = NumberOfItemToImport.createInstanceForAllItems();
        assertTrue(gallery.getMediaScanner().scan(options));
        assertNotNull("the scan ended", messages.await(m -> m.getCode() == 1 && m.getSourcePlugin() == gallery, 10000));
        messages.stop();
    }

    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }
}
