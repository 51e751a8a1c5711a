/*
 * Opens SQLiteTable instances on one test database, inserts audio rows through insert, and reads
 * their names back through names, which closes each result. The first test runs value, key, LIKE,
 * grouping and projection filters and deletes by filter. The second registers an observer and
 * checks the exact order of events for inserts, partial updates, bulk operations, deletes and
 * reset. The third makes a bulk batch fail part-way and checks that none of it was applied.
 */
package com.gallavio.platform.storage;

import android.content.Context;
import android.database.Cursor;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.*;

/**
 * The tables the app keeps its items in: filters, order and projections as the callers pass them,
 * partial updates, and the observers told of each change.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteTableTest {

    private static final String[] COLS = {"id", "name", "size", "deleted", "trackArtist", "media_type"};
    private static final int[] TYPES = {TableSchema.TYPE_LONG, TableSchema.TYPE_STRING, TableSchema.TYPE_LONG, TableSchema.TYPE_LONG, TableSchema.TYPE_STRING, TableSchema.TYPE_STRING};

    private SQLiteTable table(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Key column index 0; each test uses its own table name, so rows from other tests do not
        // mix in.
        SQLiteTable table = new SQLiteTable(context, "test.db", name, COLS, TYPES, 0, true);
        table.open();
        return table;
    }

    /**
     * Field 0 is left unset so that the store assigns the key on insert; the returned tuple then
     * carries that key.
     */
    private Tuple insert(Table table, String name, long size, long deleted, String artist) throws Exception {
        Tuple row = table.createNewRow();
        row.setField(1, name);
        row.setField(2, size);
        row.setField(3, deleted);
        row.setField(4, artist);
        row.setField(5, "audio");
        table.insert(row);
        return row;
    }

    private static List<String> names(QueryResult qr) {
        List<String> names = new ArrayList<String>();
        try {
            while (qr.hasMoreElements()) {
                names.add(qr.nextElement().getStringField(1));
            }
        } finally {
            // Closed in finally so that the result is closed even if reading throws.
            qr.close();
        }
        return names;
    }

    @Test public void filtersOrderAndProjectionSelectTheRightRows() throws Exception {
        SQLiteTable table = table("tracks");
        Tuple a = insert(table, "a", 300, 0, "Zed");
        Tuple b = insert(table, "b", 100, 0, "Amy");
        insert(table, "c", 200, 1, "Amy");
        Tuple d = insert(table, "d", 500, 0, "Amy");
        insert(table, "e", 400, 0, "");
        assertNotEquals("the store assigns the keys", a.getKey(), b.getKey());

        // Value filters are joined with AND; numbers compare as numbers; order by a column
        QueryFilter filter = table.createQueryFilter();
        filter.setValueFilter(3, true, 0, 0);
        filter.setValueFilter(2, false, 2, 150L);
        // Rows not deleted are a 300, b 100, d 500 and e 400. The 150 bound drops b, and ordering
        // on column 2 with false gives 500, 400, 300.
        assertEquals(Arrays.asList("d", "e", "a"), names(table.query(filter, 2, false)));
        // With true the order is 300, 400, 500, and the extra arguments leave only the first row,
        // a.
        assertEquals(Arrays.asList("a"), names(table.query(filter, 2, true, 1, false)));

        // Keys, and LIKE
        Vector keys = new Vector();
        keys.add(b.getKey());
        keys.add(d.getKey());
        assertEquals(Arrays.asList("b", "d"), names(table.query(table.createQueryFilter(keys), 1, true)));
        QueryFilter like = table.createQueryFilter();
        like.setValueFilter(4, true, 6, "A%");
        QueryResult liked = table.query(like);
        // "A%" matches the three Amy rows, including the deleted c, since no deleted filter is
        // set; Zed and the empty artist are left out.
        assertEquals(3, liked.getCount());
        liked.close();

        // The artists view: aliases, IS, grouping and a counted column, read from the cursor
        QueryFilter artists = table.createQueryFilter();
        // The projection names the cursor's columns and the map gives the SQL for each, so id
        // comes out under the alias _id.
        artists.setProjection(new String[] {"_id", "media_type"});
        Map<String, String> map = new HashMap<String, String>();
        map.put("_id", "id AS _id");
        map.put("media_type", "media_type");
        artists.setProjectionMap(map);
        artists.setGroupByColumn("trackArtist");
        artists.setCountColumn("count", "COUNT(trackArtist) AS trackNumber");
        artists.setOrderBy("COALESCE(trackArtist,\"Various\")");
        artists.setValueFilter(4, true, 8, "NOT ''");
        artists.setValueFilter(3, true, 0, 0);
        // The cast reaches the raw cursor, because the alias columns here are not in the table
        // schema.
        Cursor cursor = ((CursorQueryResult) table.query(artists)).getCursor();
        // The rows kept are a Zed, b Amy and d Amy: e is dropped by NOT '' and c by the deleted
        // filter. Grouping by artist gives two groups, with Amy first under the COALESCE order.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        // Amy's group counts b and d, so 2; Zed's group, next, counts 1.
        assertEquals(2, cursor.getInt(cursor.getColumnIndexOrThrow("trackNumber")));
        assertTrue(cursor.getColumnIndex("_id") >= 0);
        cursor.moveToNext();
        assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("trackNumber")));
        cursor.close();

        // A projected row has only the asked columns, and keeps its key
        QueryFilter projected = table.createQueryFilter(a.getKey());
        projected.setProjection(new String[] {"id", "size"});
        QueryResult qr = table.query(projected);
        Tuple row = qr.nextElement();
        qr.close();
        assertEquals(a.getKey(), row.getKey());
        // Column positions follow the projection, so size is looked up by name instead of being
        // read at index 2.
        assertEquals(Long.valueOf(300), row.getLongField(row.getColIndexOrThrow("size")));
        assertFalse(row.containsColumn("name"));

        // Matching rows are deleted
        QueryFilter removed = table.createQueryFilter();
        removed.setValueFilter(3, true, 0, 1L);
        // Only c has deleted 1, so one row goes and four of the five remain.
        assertEquals(1, table.deleteMatching(removed));
        assertEquals(4, table.getSize());
    }

    @Test public void changesReachTheObserversAndWriteOnlyTheSetFields() throws Exception {
        SQLiteTable table = table("observed");
        final List<String> events = new ArrayList<String>();
        TableObserver observer = new TableObserver() {
            public void tupleInserted(Tuple tuple) { events.add("insert " + tuple.getStringField(1)); }
            public void tupleUpdated(Tuple tuple) { events.add("update " + tuple.getKey()); }
            public void tupleDeleted(Object key) { events.add("delete " + key); }
            public void tableReset() { events.add("reset"); }
            public void tableDropped() { events.add("drop"); }
            public void operationsPerformed(List<Table.BulkOperation> operations) { events.add("bulk " + operations.size()); }
        };
        // Observers belong to the table, whatever instance makes the change
        table("observed").registerObserver(observer);

        Tuple a = insert(table, "a", 10, 0, "x");
        // A row built on an existing key with only field 3 set; the update writes that field and
        // leaves name and size as stored, as the reads below check.
        Tuple update = table.createNewRow(a.getKey());
        update.setField(3, 1L);
        table.update(update);
        QueryResult qr = table.query(table.createQueryFilter(a.getKey()));
        Tuple stored = qr.nextElement();
        qr.close();
        assertEquals("a", stored.getStringField(1));
        assertEquals(Long.valueOf(10), stored.getLongField(2));
        assertEquals(Long.valueOf(1), stored.getLongField(3));

        Tuple b = table.createNewRow();
        b.setField(1, "b");
        Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>();
        ops.add(table.new BulkOperation(0, b));
        ops.add(table.new BulkOperation(2, a.getKey()));
        // Operation 0 with a row inserts it and operation 2 with a key deletes it, as the checks
        // below show. The observer gets one event for the whole batch, "bulk 2", not one event per
        // operation.
        table.bulkOperations(ops);
        assertNotNull("a bulk insert gets its key", b.getKey());
        assertTrue(table.contains(b.getKey()));
        assertFalse(table.contains(a.getKey()));

        table.delete(b.getKey());
        table.reset();
        // Unregistered before c is inserted, so c adds no event.
        table.unregisterObserver(observer);
        insert(table, "c", 1, 0, "x");

        assertEquals(Arrays.asList("insert a", "update " + a.getKey(), "bulk 2", "delete " + b.getKey(), "reset"),
                events);
        // reset emptied the table, so the only row left is c.
        assertEquals(1, table.getSize());
    }

    @Test public void failedBulkOperationsChangeNothing() throws Exception {
        SQLiteTable table = table("bulk");
        Tuple a = insert(table, "a", 1, 0, "x");
        // Built on a's key, so inserting it clashes with the existing row.
        Tuple dup = table.createNewRow(a.getKey());
        dup.setField(1, "dup");
        Tuple c = table.createNewRow();
        c.setField(1, "c");
        Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>();
        ops.add(table.new BulkOperation(0, c));
        ops.add(table.new BulkOperation(2, a.getKey()));
        try {
            // an insert of an existing key, which the store refuses, as the second step
            ops.add(1, table.new BulkOperation(0, dup));
            new SQLiteTable(RuntimeEnvironment.getApplication(), "test.db", "bulk", COLS, TYPES, 0, false)
                    .bulkOperations(ops);
            fail("the duplicate key must be refused");
        } catch (Table.BulkOperationException expected) {
        }
        // Only a remains: c's insert is not kept and a's delete never took effect.
        assertEquals(Arrays.asList("a"), names(table.query()));
    }
}
