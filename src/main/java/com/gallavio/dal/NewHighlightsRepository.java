/*
 * Keeps a table of label ids marked as new highlights and offers counting, adding and clearing
 * over it. A single shared instance creates the table on first access. Each operation opens the
 * table, works on it and closes it again in a finally block, so no connection stays open between
 * calls. Failures are logged rather than thrown, and only a successful add announces a
 * NewHighlightsChangedMessage on the bus.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.NewHighlightsChangedMessage;
import com.gallavio.client.source.Label;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.io.IOException;

/**
 * Table that stores references to labels added as new highlights.
 */
public class NewHighlightsRepository {

    private static final String TAG_LOG = NewHighlightsRepository.class.getSimpleName();

    protected static final String NEW_HIGHLIGHTS_TABLE_NAME = "new_highlights";

    public static String ID = "_id";
    public static String LABEL_ID = "label_id";
    protected static final String[] COL_NAMES = new String[] {ID, LABEL_ID};

    protected static final int[] COL_TYPES = new int[] {TableSchema.TYPE_LONG, TableSchema.TYPE_LONG};

    private static NewHighlightsRepository instance;

    private Table table;

    /**
     * The foreign key to labels with ON DELETE CASCADE drops a highlight row whenever its label
     * row is deleted.
     */
    private NewHighlightsRepository() {
        // Create the associated table if it does not exist
        String creationDql = String.format("CREATE TABLE IF NOT EXISTS %s (%s integer PRIMARY KEY, %s integer REFERENCES %s(%s) ON DELETE CASCADE)",
            NEW_HIGHLIGHTS_TABLE_NAME, ID, LABEL_ID, "labels",
            "_id");
        PlatformFactory.execSQL(creationDql);
        // The returned handle is kept for the instance's lifetime but opened and closed around
        // every operation.
        table = PlatformFactory.createTable(NEW_HIGHLIGHTS_TABLE_NAME, COL_NAMES, COL_TYPES, 0);
    }

    public static NewHighlightsRepository getInstance() {
        if (instance == null) {
            instance = new NewHighlightsRepository();
        }
        return instance;
    }

    /**
     * Counts all rows in the table; if opening or sizing fails, 0 is returned.
     */
    public int getNewHighlightCount() {
        int count = 0;
        try {
            table.open();
            count = table.getSize();
        } catch (IOException e) {
            Log.error(TAG_LOG, "error getting new highlights table size", e);
            e.printStackTrace();
        } finally {
            closeTable();
        }
        return count;
    }

    /**
     * Close errors are logged only, so a failed close never hides the caller's result.
     */
    private void closeTable() {
        if (table != null) {
            try {
                table.close();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "error trying to close the table", ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * The row gets only the label id; the bus message is sent after the insert succeeds, so a
     * failed insert notifies nobody.
     */
    public void addAsNewHighlight(Label newLabel) {
        try {
            table.open();
            Tuple newTuple = table.createNewRow();
            newTuple.setField(newTuple.getColIndexOrThrow(LABEL_ID), newLabel.getId());
            table.insert(newTuple);
            sendBusMessage();
        } catch (Exception e) {
            Log.error(TAG_LOG, "error adding highlight to new highlights table", e);
            e.printStackTrace();
        } finally {
            closeTable();
        }
    }

    private void sendBusMessage() {
        Bus.getInstance().sendMessage(new NewHighlightsChangedMessage());
    }

    /**
     * Removes every row through reset; unlike adding, clearing posts no bus message, so listeners
     * see the new count only when they query again.
     */
    public void clear() {
        try {
            table.open();
            table.reset();
        } catch (Exception e) {
            Log.error(TAG_LOG, "error clearing new highlight table", e);
        } finally {
            closeTable();
        }
    }
}
