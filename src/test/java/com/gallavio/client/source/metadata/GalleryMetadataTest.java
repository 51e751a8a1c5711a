/*
 * Writes gallery rows through MediaMetadataUtils, restarts the app and reads the rows and their
 * info panel back. One test moves an item into a table that already holds its key, and another
 * opens a version 2 picture store through the current PictureMetadata. Both tables in the move
 * test live in one SQLite database file. The version 2 store is filled before the upgrade reads
 * it.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.PartsDriver;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * The gallery's metadata table (pictures and videos with their own columns) keeps an item across a
 * restart, and the item's info panel is read back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryMetadataTest {

    /**
     * Keys are taken from the first app's rows and looked up in the restarted app's table, so only
     * stored data can match.
     */
    @Test public void picturesAndVideosAreReadBackAfterARestart() throws Exception {
        Table table = gallery(PartsDriver.start()).getMetadataTable();
        Tuple picture = table.createNewRow();
        set(picture, "name", "beach.jpg");
        set(picture, "media_type", "picture");
        set(picture, "guid", "g-7");
        set(picture, "size", 2048L);
        set(picture, "exif_width", 4000L);
        set(picture, "exif_height", 3000L);
        set(picture, "exif_device_model", "Pixel");
        set(picture, "exif_orientation", "6");
        set(picture, "thumbnail_aspect_ratio", 133L);
        // addItem reports success with true; both rows must be stored before the restart.
        assertTrue(MediaMetadataUtils.addItem(picture, table));
        Tuple video = table.createNewRow();
        set(video, "name", "party.mp4");
        set(video, "media_type", "video");
        set(video, "duration", 61000L);
        assertTrue(MediaMetadataUtils.addItem(video, table));

        // Starting again builds a new Controller and gallery plugin over the same database.
        AppInitializer again = PartsDriver.start();
        MediaSourcePlugin gallery = gallery(again);
        Tuple back = MediaMetadataUtils.retrieveItemTuple(picture.getKey(), gallery.getMetadataTable());
        assertEquals("g-7", MediaMetadataUtils.getItemGuid(back));
        // The orientation column holds a string, so "6" comes back as text, not a number.
        assertEquals("6", MediaMetadataUtils.getItemStringValue("exif_orientation", back));
        assertEquals(Long.valueOf(133), MediaMetadataUtils.getItemLongValue("thumbnail_aspect_ratio", back));
        Map<String, String> panel = panel(gallery, back, again);
        assertEquals("beach.jpg", panel.get("name"));
        // The panel combines width and height into one row under the width column, e.g. 4000 and
        // 3000 give "4000 × 3000".
        assertEquals("4000 × 3000", panel.get("exif_width"));
        assertEquals("Pixel", panel.get("exif_device_model"));

        back = MediaMetadataUtils.retrieveItemTuple(video.getKey(), gallery.getMetadataTable());
        assertEquals(Long.valueOf(61000), MediaMetadataUtils.getItemLongValue("duration", back));
        // Only videos carry a duration column, and it appears in their panel.
        assertTrue(panel(gallery, back, again).containsKey("duration"));
    }

    private static MediaSourcePlugin gallery(AppInitializer app) {
        return (MediaSourcePlugin) app.getController().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
    }

    private static void set(Tuple t, String column, Object value) {
        t.setField(t.getColIndexOrThrow(column), value);
    }

    /** The info panel rows of the item, by column. */
    private static Map<String, String> panel(MediaSourcePlugin gallery, Tuple item, AppInitializer app) {
        Map<String, String> rows = new HashMap<String, String>();
        // Each info row is keyed by its column; a later row with the same column replaces an
        // earlier one.
        for (MetadataItemInfoFactory.MetadataInfo info : gallery.getMetadataInfo(item, null, app.getController().getLocalization())) {
            rows.put(info.column, info.value);
        }
        return rows;
    }

    @Test public void anItemTheTargetTableRefusesStaysWhereItWas() throws Exception {
        String[] cols = {"id", "name"};
        int[] types = {TableSchema.TYPE_LONG, TableSchema.TYPE_STRING};
        // Both tables share the database file "move.db" but have their own names, so one item can
        // sit in each.
        Table from = new SQLiteTable(RuntimeEnvironment.getApplication(), "move.db", "from_items", cols, types, 0, true);
        Table to = new SQLiteTable(RuntimeEnvironment.getApplication(), "move.db", "to_items", cols, types, 0, false);
        from.open();
        to.open();
        Tuple item = from.createNewRow();
        set(item, "name", "beach.jpg");
        from.insert(item);
        to.insert(item); // the target already holds this key, so the move's insert fails

        MediaMetadataUtils.moveItem(item, from, to);
        from.open();
        // The item still being in from after the failed insert shows that moveItem does not remove
        // it when the target refuses it.
        assertTrue(from.contains(item.getKey()));
    }

    @Test public void aVersion2PicturesStoreKeepsItsExifOnUpgrade() throws Exception {
        PartsDriver.start();
        // Writes a row in the old layout under the "pictures" name, which the upgrade then reads.
        Table old = new PictureMetadataVersion2("pictures").getMetadataTable();
        old.open();
        Tuple row = old.createNewRow();
        set(row, "name", "beach.jpg");
        set(row, "exif_width", 4000L);
        old.insert(row);

        PictureMetadata pictures = new PictureMetadata();
        // Upgrading from version 2 must carry the EXIF columns over into the current table.
        pictures.upgradeMetadata("2");
        Table table = pictures.getMetadataTable();
        table.open();
        // The table holds the single upgraded row, so the first element is it.
        Tuple back = table.query().nextElement();
        assertEquals(Long.valueOf(4000), MediaMetadataUtils.getItemLongValue("exif_width", back));
    }
}
