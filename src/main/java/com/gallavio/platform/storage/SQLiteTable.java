/*
 * Maps the table operations of SQLTable onto one SQLite table. Every operation first calls
 * getDatabase, which opens the writable database for dbName. The first time on this instance,
 * getDatabase also runs the CREATE TABLE and CREATE INDEX statements built from the schema. Reads
 * turn a QueryFilter and an optional raw condition into an SQLiteQueryBuilder query, and the
 * cursor is wrapped in a CursorQueryResult. Writes turn tuples into ContentValues and match rows
 * on the schema's key column. SQLite errors come out as IOException, and constraint failures on
 * insert and update as ConstraintViolationException.
 */
package com.gallavio.platform.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * A table kept in an SQLite database of the app. The table is created (with its indexes) when
 * it is first opened. Closing it leaves the shared database open, so results already returned
 * stay readable.
 */
public class SQLiteTable extends SQLTable {

    /**
     * Static, so one value is shared by every SQLiteTable in the process; in this class only
     * getDBPath reads it.
     */
    private static String dbPath;

    private final Context context;
    private final String dbName;
    /**
     * Set only after createTable succeeds and kept per instance, so each new SQLiteTable for the
     * same name reruns the IF NOT EXISTS statements once; they are harmless when the table already
     * exists.
     */
    private boolean created = false;

    public SQLiteTable(Context context, String dbName, String tableName, int[] colsType, int keyCol) {
        super(tableName, colsType, keyCol, false);
        this.context = context;
        this.dbName = dbName;
    }

    public SQLiteTable(Context context, String dbName, String tableName, String[] colsName, int[] colsType, int keyCol) {
        this(context, dbName, tableName, colsName, colsType, keyCol, false);
    }

    public SQLiteTable(Context context, String dbName, String tableName, String[] colsName, int[] colsType,
                       int keyCol, boolean autoincrement) {
        super(tableName, colsName, colsType, keyCol, autoincrement);
        this.context = context;
        this.dbName = dbName;
    }

    public SQLiteTable(Context context, String dbName, String tableName, String[] colsName, int[] colsType,
                       int[] colsConstraint, int keyCol, boolean autoincrement) {
        super(tableName, colsName, colsType, colsConstraint, keyCol, autoincrement);
        this.context = context;
        this.dbName = dbName;
    }

    /**
     * Sets the directory of the database files for the tables opened from now on.
     */
    public static void setDBPath(String path) {
        dbPath = path;
    }

    static String getDBPath() {
        return dbPath;
    }

    /**
     * @return the database of this table, creating the table if needed
     */
    SQLiteDatabase getDatabase() throws IOException {
        try {
            // Every operation goes through here, so the table is created lazily by the first one.
            // If opening or creating throws SQLException, it is rethrown as an IOException naming
            // the table, created stays false, and the next call tries again.
            SQLiteDatabase db = DatabaseHelper.getInstance(context, dbName).getWritableDatabase();
            if (!created) {
                createTable(db);
                created = true;
            }
            return db;
        } catch (SQLException e) {
            throw new IOException("Cannot open table " + getName() + ": " + e.getMessage());
        }
    }

    /**
     * Builds the DDL from the schema. For example, columns id (TYPE_LONG, key) and name with
     * autoincrement give "CREATE TABLE IF NOT EXISTS t (id INTEGER PRIMARY KEY AUTOINCREMENT, name
     * TEXT)".
     */
    private void createTable(SQLiteDatabase db) {
        TableSchema schema = getSchema();
        StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ").append(getName()).append(" (");
        for (int i = 0; i < schema.getArity(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            // Only TYPE_LONG maps to INTEGER; every other column type is stored as TEXT.
            sql.append(schema.getColName(i)).append(schema.getColType(i) == TableSchema.TYPE_LONG ? " INTEGER" : " TEXT");
            if (i == schema.getKeyIdx()) {
                sql.append(" PRIMARY KEY");
                // SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY, so an autoincrement
                // key must be of TYPE_LONG or the CREATE fails.
                if (isAutoincrement()) {
                    sql.append(" AUTOINCREMENT");
                }
            }
        }
        sql.append(")");
        db.execSQL(sql.toString());
        int[] constraints = getColsConstraint();
        for (int i = 0; i < constraints.length; i++) {
            // Only columns whose constraint value is 1 get an index, named table_column_idx; for
            // table t and column name that is t_name_idx.
            if (constraints[i] == 1) {
                db.execSQL("CREATE INDEX IF NOT EXISTS " + getName() + "_" + schema.getColName(i) + "_idx ON "
                        + getName() + " (" + schema.getColName(i) + ")");
            }
        }
    }

    public void open() throws IOException {
        getDatabase();
    }

    /**
     * Leaves the shared database open, so the results already returned stay readable.
     */
    public void close() {
    }

    public void execSQL(String cmd) throws IOException {
        try {
            // Runs a raw statement with no result; a failure keeps only the SQLite message in the
            // IOException.
            getDatabase().execSQL(cmd);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    protected QueryResult query(QueryFilter filter, String rawSelection, String orderBy, String limit,
                                boolean distinct) throws IOException {
        Vector<String> args = new Vector<String>();
        String selection = null;
        String[] projection = null;
        Map<String, String> projectionMap = null;
        String groupBy = null;
        if (filter != null) {
            // buildSelection fills args with one value per '?' it writes, in order; with no
            // filter, args stays empty and an empty array is passed on.
            selection = filter.buildSelection(getSchema(), args);
            projection = filter.getQueryProjection();
            projectionMap = filter.getQueryProjectionMap();
            groupBy = filter.getGroupByColumn();
            // An orderBy given by the caller wins over the filter's own.
            if (orderBy == null) {
                orderBy = filter.getOrderBy();
            }
        }
        if (rawSelection != null) {
            // Both parts are parenthesised so an OR inside either keeps its meaning: "a=? OR b=?"
            // with raw "c=1" becomes "(a=? OR b=?) AND (c=1)".
            selection = selection != null ? "(" + selection + ") AND (" + rawSelection + ")" : rawSelection;
        }
        // Null tables makes rawQuery use this table's own name; no HAVING clause is built from a
        // filter.
        return query(projection, projectionMap, selection, args.toArray(new String[args.size()]), null,
                groupBy, null, orderBy, limit, distinct);
    }

    public QueryResult query(String[] projection, Map<String, String> projectionMap, String selection,
                             String[] selectionArgs, String tables, String groupBy, String having,
                             String orderBy, String limit, boolean distinct) throws IOException {
        Cursor cursor = rawQuery(projection, projectionMap, selection, selectionArgs, tables, groupBy,
                having, orderBy, limit, distinct);
        TableSchema schema = getSchema();
        if (projection != null) {
            String[] columns = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Each requested name is replaced by its projection map value when it has one, so
                // the result schema uses the mapped names; for example, projection {"n"} with n
                // mapped to "name" gives a sub-schema of column "name".
                String mapped = projectionMap != null ? projectionMap.get(projection[i]) : null;
                columns[i] = mapped != null ? mapped : projection[i];
            }
            schema = schema.createSubSchema(columns);
        }
        // The cursor is not closed here; it stays open inside the returned result.
        return new CursorQueryResult(cursor, schema);
    }

    /**
     * Same as {@link #query(String[], Map, String, String[], String, String, String, String, String, boolean)},
     * returning the Cursor itself.
     */
    public Cursor rawQuery(String[] projection, Map<String, String> projectionMap, String selection,
                           String[] selectionArgs, String tables, String groupBy, String having,
                           String orderBy, String limit, boolean distinct) throws IOException {
        SQLiteDatabase db = getDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // A caller may name other tables or a join; otherwise the query reads this table alone.
        builder.setTables(tables != null ? tables : getName());
        builder.setDistinct(distinct);
        if (projectionMap != null) {
            // The map gives, for each requested column name, the expression the builder writes
            // into the SQL.
            builder.setProjectionMap(projectionMap);
        }
        try {
            // The returned cursor is open and owned by the caller, who must close it.
            return builder.query(db, projection, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (SQLException e) {
            throw new IOException("Query failed on " + getName() + ": " + e.getMessage());
        }
    }

    /**
     * @return the number of rows matching the SQL condition
     */
    public int getCountOfField(String selection) throws IOException {
        try {
            // The selection is raw SQL with no bound arguments, and null counts every row; the
            // long count is narrowed to int.
            return (int) DatabaseUtils.queryNumEntries(getDatabase(), getName(), selection);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public boolean contains(Object key) throws IOException {
        try {
            // The key is bound as the text of String.valueOf(key) against the key column; true
            // when at least one row matches.
            return DatabaseUtils.queryNumEntries(getDatabase(), getName(), keyColumn() + " = ?",
                    new String[] {String.valueOf(key)}) > 0;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public int getSize() throws IOException {
        try {
            return (int) DatabaseUtils.queryNumEntries(getDatabase(), getName());
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void beginTransaction() throws IOException {
        // These three wrap the shared database's transaction and follow its rules:
        // beginTransaction, then setTransactionSuccessful, then endTransaction on the same thread;
        // ending without the success call rolls the work back.
        getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() throws IOException {
        getDatabase().setTransactionSuccessful();
    }

    public void endTransaction() throws IOException {
        getDatabase().endTransaction();
    }

    protected void insertTuple(Tuple tuple) throws IOException, ConstraintViolationException {
        // With autoincrement, the key is left out of the values so SQLite assigns it.
        ContentValues values = toContentValues(tuple, isAutoincrement());
        try {
            // SQLite cannot insert a row with no columns, so when values is empty the
            // nullColumnHack column is inserted as NULL.
            long rowId = getDatabase().insertOrThrow(getName(), nullColumnHack(), values);
            int keyIdx = tuple.getTableSchema().getKeyIdx();
            if (isAutoincrement() && keyIdx >= 0) {
                // For an INTEGER PRIMARY KEY, SQLite's row id is the key itself, so the new id is
                // written back into the tuple's key field.
                tuple.setField(keyIdx, Long.valueOf(rowId));
            }
        } catch (SQLiteConstraintException e) {
            throw new ConstraintViolationException(e.getMessage());
        } catch (SQLException e) {
            throw new IOException("Insert failed on " + getName() + ": " + e.getMessage());
        }
    }

    protected void updateTuple(Tuple tuple) throws IOException, ConstraintViolationException {
        // The key is always skipped here: it is never changed by an update, only used in the WHERE
        // clause.
        ContentValues values = toContentValues(tuple, true);
        // Nothing to set; Android's update rejects empty values, so the call is skipped.
        if (values.size() == 0) {
            return;
        }
        try {
            // The count of changed rows is ignored, so an update for a key with no row does
            // nothing and throws nothing.
            getDatabase().update(getName(), values, keyColumn() + " = ?", new String[] {String.valueOf(tuple.getKey())});
        } catch (SQLiteConstraintException e) {
            throw new ConstraintViolationException(e.getMessage());
        } catch (SQLException e) {
            throw new IOException("Update failed on " + getName() + ": " + e.getMessage());
        }
    }

    protected void deleteTuple(Object key) throws IOException {
        try {
            // A key with no row deletes nothing, silently.
            getDatabase().delete(getName(), keyColumn() + " = ?", new String[] {String.valueOf(key)});
        } catch (SQLException e) {
            throw new IOException("Delete failed on " + getName() + ": " + e.getMessage());
        }
    }

    protected void deleteAll() throws IOException {
        try {
            // A null WHERE clause deletes every row, while the table and its indexes stay.
            getDatabase().delete(getName(), null, null);
        } catch (SQLException e) {
            throw new IOException("Reset failed on " + getName() + ": " + e.getMessage());
        }
    }

    private String keyColumn() {
        // Assumes the schema has a valid key index.
        return getSchema().getColName(getSchema().getKeyIdx());
    }

    /**
     * Returns the first non-key column, for example "name" in (id, name), or null when the key is
     * the only column.
     */
    private String nullColumnHack() {
        TableSchema schema = getSchema();
        for (int i = 0; i < schema.getArity(); i++) {
            if (i != schema.getKeyIdx()) {
                return schema.getColName(i);
            }
        }
        return null;
    }

    /**
     * The fields set in the tuple that are columns of this table, but the key when skipKey.
     */
    private ContentValues toContentValues(Tuple tuple, boolean skipKey) {
        // Reads the tuple by its own schema, which may differ from this table's. For example, a
        // tuple with id=7 (key), name="x" and a column foo absent from the table, with skipKey
        // set, gives {name: "x"}.
        ContentValues values = new ContentValues();
        TableSchema schema = tuple.getTableSchema();
        for (int i = 0; i < schema.getArity(); i++) {
            String col = schema.getColName(i);
            // Skips fields that were never set, columns this table lacks, and the key column when
            // skipKey is set.
            if (!tuple.isSet(i) || getSchema().getColIndex(col) < 0 || (skipKey && col.equals(keyColumn()))) {
                continue;
            }
            Object value = tuple.getFieldOrNullIfUndefined(i);
            if (value == null) {
                // A set field holding null is written as SQL NULL, a Long as an integer, and any
                // other value as its toString text.
                values.putNull(col);
            } else if (value instanceof Long) {
                values.put(col, (Long) value);
            } else {
                values.put(col, value.toString());
            }
        }
        return values;
    }
}
