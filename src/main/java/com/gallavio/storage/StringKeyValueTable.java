package com.gallavio.storage;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.util.Hashtable;

/**
 * String values by string key, kept in a table of the platform.
 */
public class StringKeyValueTable {

    private static final String TAG_LOG = StringKeyValueTable.class.getSimpleName();

    private static final String[] COLS_NAME = {"key", "value"};
    private static final int[] COLS_TYPE = {TableSchema.TYPE_STRING, TableSchema.TYPE_TEXT};

    private final Table table;
    private final Hashtable<String, String> cache;

    /**
     * @param name the table name
     * @param cached keep the values read or written in memory, so that reading them again does not
     *               query the table
     */
    public StringKeyValueTable(String name, boolean cached) {
        table = PlatformFactory.createTable(name, COLS_NAME, COLS_TYPE, 0);
        cache = cached ? new Hashtable<String, String>() : null;
    }

    /**
     * Stores the value of the key; a null value removes the key.
     */
    public void put(String key, String value) {
        try {
            table.open();
            if (table.contains(key)) {
                table.delete(key);
            }
            if (value != null) {
                Tuple row = table.createNewRow(key);
                row.setField(1, value);
                table.insert(row);
            }
            if (cache != null) {
                if (value != null) {
                    cache.put(key, value);
                } else {
                    cache.remove(key);
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot store key " + key, e);
        } finally {
            closeTable();
        }
    }

    /**
     * @return the value of the key, or null
     */
    public String get(String key) {
        if (cache != null && cache.containsKey(key)) {
            return cache.get(key);
        }
        String value = null;
        QueryResult qr = null;
        try {
            table.open();
            qr = table.query(table.createQueryFilter(key));
            if (qr.hasMoreElements()) {
                value = qr.nextElement().getStringFieldOrNullIfUndefined(1);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read key " + key, e);
        } finally {
            if (qr != null) {
                qr.close();
            }
            closeTable();
        }
        if (cache != null && value != null) {
            cache.put(key, value);
        }
        return value;
    }

    /**
     * Removes all the keys.
     */
    public void reset() {
        try {
            table.open();
            table.reset();
            if (cache != null) {
                cache.clear();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot reset " + table.getName(), e);
        } finally {
            closeTable();
        }
    }

    private void closeTable() {
        try {
            table.close();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot close " + table.getName(), e);
        }
    }
}
