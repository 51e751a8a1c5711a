/*
 * Extends a table with new columns. Each addColumn builds an ALTER TABLE statement from the table
 * name and its arguments and passes it to the subclass's execSQL, which runs it.
 */
package com.gallavio.storage;

import java.io.IOException;

public abstract class SQLTable extends Table {

    public SQLTable(String name, int[] colsType, int keyIdx, boolean autoincrement) {
        super(name, colsType, keyIdx, autoincrement);
    }

    public SQLTable(String name, String[] colsName, int[] colsType, int keyIdx, boolean autoincrement) {
        super(name, colsName, colsType, keyIdx, autoincrement);
    }

    public SQLTable(String name, String[] colsName, int[] colsType, int[] colsConstraint, int keyIdx, boolean autoincrement) {
        super(name, colsName, colsType, colsConstraint, keyIdx, autoincrement);
    }


    public void addColumn(String columnName, String type) throws IOException {
        // The table name, column name and type are pasted in verbatim, so each must already be
        // valid SQL text.
        String cmd = String.format("ALTER TABLE %s ADD %s %s;",
                getName(),
                columnName,
                type);

        execSQL(cmd);
    }

    public void addColumn(String columnName, String dataType, String defValue) throws IOException {
        // defValue is inserted verbatim too, so a text default must carry its own quotes, e.g.
        // "'none'" gives DEFAULT 'none'.
        String cmd = String.format("ALTER TABLE %s ADD %s %s DEFAULT %s;",
                getName(),
                columnName,
                dataType,
                defValue);

        execSQL(cmd);
    }

    /**
     * Declared to throw IOException, which both addColumn methods pass on to their callers.
     */
    public abstract void execSQL(String cmd) throws IOException;

}
