/*
 * Builds cursors from an in-memory SQLite join and from MatrixCursor rows, wraps them in
 * CursorQueryResult with a two-column schema, and reads every row back as "id:name" strings
 * through read. It also checks that AndroidDataUtils.seekId moves a cursor to the row whose id
 * column matches.
 */
package com.gallavio.platform.storage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Rows read from cursors the way the album, face and viewer screens hand them over: a label table
 * joined with its memberships, a cursor already on its first row, and the open-item cursor sought
 * by item id.
 */
@RunWith(RobolectricTestRunner.class)
public class CursorQueryResultTest {

    /**
     * Key column 0 holds the long _id and column 1 the name; the joined cursor has extra columns
     * this schema does not list.
     */
    private static final TableSchema LABELS = new TableSchema(new String[]{"_id", "name"},
            new int[]{TableSchema.TYPE_LONG, TableSchema.TYPE_STRING}, 0);

    /** The labels joined with their memberships, as SELECT * of the two tables gives them (two "_id"). */
    private static Cursor joined() {
        // A null path gives a database that lives only in memory, so each call to joined starts
        // from the same two rows.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE labels_membership (_id INTEGER PRIMARY KEY, label_id INTEGER)");
        db.execSQL("INSERT INTO labels VALUES (3, 'Existing'), (5, 'Other')");
        db.execSQL("INSERT INTO labels_membership VALUES (4, 3), (9, 5)");
        return db.rawQuery("SELECT * FROM labels, labels_membership WHERE labels._id = label_id ORDER BY labels._id", null);
    }

    private static List<String> read(CursorQueryResult result) {
        List<String> rows = new ArrayList<String>();
        while (result.hasMoreElements()) {
            Tuple t = result.nextElement();
            rows.add(t.getLongField(0) + ":" + t.getStringField(1));
        }
        return rows;
    }

    @Test public void joinedRowsTakeTheirOwnTablesColumns() {
        // The first joined row has labels._id 3 and labels_membership._id 4; reading "3:Existing"
        // shows the schema's _id comes from the labels columns, not from the later duplicate.
        assertEquals(java.util.Arrays.asList("3:Existing", "5:Other"), read(new CursorQueryResult(joined(), LABELS)));
    }

    @Test public void cursorOnItsFirstRowIsReadFromThatRow() {
        Cursor cursor = joined();
        // Moving to the first row before wrapping must not make the result skip that row: both
        // rows still come out.
        cursor.moveToFirst();
        assertEquals(java.util.Arrays.asList("3:Existing", "5:Other"), read(new CursorQueryResult(cursor, LABELS)));

        MatrixCursor one = new MatrixCursor(new String[]{"_id", "name"});
        one.addRow(new Object[]{7L, "Face"});
        one.moveToFirst();
        assertTrue(new CursorQueryResult(one, LABELS).hasMoreElements());
        // With no rows added, hasMoreElements is false from the start.
        assertFalse(new CursorQueryResult(new MatrixCursor(new String[]{"_id"}), LABELS).hasMoreElements());
    }

    @Test public void openItemCursorIsSoughtByItsIdColumn() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "media_type"});
        cursor.addRow(new Object[]{11L, "picture"});
        cursor.addRow(new Object[]{12L, "picture"});
        assertTrue(AndroidDataUtils.seekId(cursor, 12L));
        // Position 1 is the second row, the one with id 12.
        assertEquals(1, cursor.getPosition());
        assertFalse(AndroidDataUtils.seekId(cursor, 13L));
        // When no id matches, seekId returns false and leaves the cursor past its last row.
        assertTrue(cursor.isAfterLast());
    }
}
