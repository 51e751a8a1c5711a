package com.gallavio.storage;

import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A table of typed rows ({@link Tuple}) identified by a key column. Subclasses keep the rows in
 * a store; this class holds the schema, builds rows and filters, and tells the observers of the
 * table of every change. Observers belong to the table name, so they are told of changes made
 * through any instance of the same table.
 */
public abstract class Table {

    private static final String TAG_LOG = Table.class.getSimpleName();

    /** Bulk operation types */
    private static final int OP_INSERT = 0;
    private static final int OP_UPDATE = 1;
    private static final int OP_DELETE = 2;

    private static final Hashtable<String, Vector<TableObserver>> observers = new Hashtable<String, Vector<TableObserver>>();
    private static final Hashtable<String, Integer> prioritizedCounts = new Hashtable<String, Integer>();

    private final String name;
    private final TableSchema schema;
    private final int[] colsConstraint;
    private final boolean autoincrement;

    /**
     * A table whose columns are named col0, col1, ...
     */
    public Table(String name, int[] colsType, int keyIdx, boolean autoincrement) {
        this(name, defaultNames(colsType.length), colsType, keyIdx, autoincrement);
    }

    public Table(String name, String[] colsName, int[] colsType, int keyIdx, boolean autoincrement) {
        this(name, colsName, colsType, new int[colsType.length], keyIdx, autoincrement);
    }

    /**
     * @param colsConstraint per column: 1 makes the column indexed, 0 nothing
     * @param autoincrement the store assigns the key of every inserted row
     */
    public Table(String name, String[] colsName, int[] colsType, int[] colsConstraint, int keyIdx, boolean autoincrement) {
        this.name = name;
        this.schema = new TableSchema(colsName, colsType, keyIdx);
        this.colsConstraint = colsConstraint;
        this.autoincrement = autoincrement;
    }

    private static String[] defaultNames(int count) {
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = "col" + i;
        }
        return names;
    }

    public String getName() {
        return name;
    }

    public TableSchema getSchema() {
        return schema;
    }

    public int getArity() {
        return schema.getArity();
    }

    public String getColName(int idx) {
        return schema.getColName(idx);
    }

    /**
     * @throws IllegalArgumentException if the table has no such column
     */
    public int getColIndexOrThrow(String colName) {
        return schema.getColIndexOrThrow(colName);
    }

    protected int[] getColsConstraint() {
        return colsConstraint;
    }

    protected boolean isAutoincrement() {
        return autoincrement;
    }

    /**
     * @return an empty row of this table
     */
    public Tuple createNewRow() {
        return new Tuple(schema);
    }

    /**
     * @return a row of this table with only the key set
     */
    public Tuple createNewRow(Object key) {
        Tuple tuple = new Tuple(schema);
        tuple.setField(schema.getKeyIdx(), key);
        return tuple;
    }

    /**
     * @return a filter selecting all the rows
     */
    public QueryFilter createQueryFilter() {
        return new QueryFilter();
    }

    /**
     * @return a filter selecting the row with this key
     */
    public QueryFilter createQueryFilter(Object key) {
        return new QueryFilter(key);
    }

    /**
     * @return a filter selecting the rows with these keys
     */
    public QueryFilter createQueryFilter(Vector keys) {
        return new QueryFilter(keys);
    }

    /**
     * Opens the table, creating it in the store if needed.
     */
    public abstract void open() throws IOException;

    public abstract void close() throws IOException;

    /**
     * Removes all the rows.
     */
    public void reset() throws IOException {
        deleteAll();
        Vector<TableObserver> obs = getObservers();
        for (int i = 0; i < obs.size(); i++) {
            obs.elementAt(i).tableReset();
        }
    }

    public QueryResult query() throws IOException {
        return query(null, null, null, null, false);
    }

    public QueryResult query(QueryFilter filter) throws IOException {
        return query(filter, null, null, null, false);
    }

    /**
     * @param distinct return each distinct row once
     */
    public QueryResult query(QueryFilter filter, boolean distinct) throws IOException {
        return query(filter, null, null, null, distinct);
    }

    /**
     * @param orderCol the index of the column to order by
     * @param ascending ascending or descending order
     */
    public QueryResult query(QueryFilter filter, int orderCol, boolean ascending) throws IOException {
        return query(filter, null, orderClause(orderCol, ascending), null, false);
    }

    /**
     * @param limit the maximum number of rows
     */
    public QueryResult query(QueryFilter filter, int orderCol, boolean ascending, int limit, boolean distinct) throws IOException {
        return query(filter, null, orderClause(orderCol, ascending), String.valueOf(limit), distinct);
    }

    /**
     * Queries the rows matching both the filter and the given SQL condition.
     */
    public QueryResult queryWithRawSelection(QueryFilter filter, String selection) throws IOException {
        return query(filter, selection, null, null, false);
    }

    private String orderClause(int orderCol, boolean ascending) {
        return schema.getColName(orderCol) + (ascending ? " ASC" : " DESC");
    }

    /**
     * Runs a query built from the filter (which may be null), an extra SQL condition, an order
     * and a limit (both may be null).
     */
    protected abstract QueryResult query(QueryFilter filter, String rawSelection, String orderBy,
                                         String limit, boolean distinct) throws IOException;

    /**
     * Runs a query over one or more tables.
     *
     * @param projection the result columns, or null for all
     * @param projectionMap maps the projection names to SQL, or null
     * @param selection the WHERE clause, with ? for the selectionArgs
     * @param tables the FROM clause, or null for this table
     */
    public abstract QueryResult query(String[] projection, java.util.Map<String, String> projectionMap,
                                      String selection, String[] selectionArgs, String tables,
                                      String groupBy, String having, String orderBy, String limit,
                                      boolean distinct) throws IOException;

    public void insert(Tuple tuple) throws IOException, ConstraintViolationException {
        insert(tuple, true);
    }

    /**
     * Stores a new row. On an autoincrement table the store assigns the key, which is then set in
     * the tuple.
     */
    public void insert(Tuple tuple, boolean notifyObservers) throws IOException, ConstraintViolationException {
        insertTuple(tuple);
        if (notifyObservers) {
            Vector<TableObserver> obs = getObservers();
            for (int i = 0; i < obs.size(); i++) {
                obs.elementAt(i).tupleInserted(tuple);
            }
        }
    }

    public void update(Tuple tuple) throws IOException, ConstraintViolationException {
        update(tuple, true);
    }

    /**
     * Writes the fields set in the tuple to the row with the tuple's key.
     */
    public void update(Tuple tuple, boolean notifyObservers) throws IOException, ConstraintViolationException {
        updateTuple(tuple);
        if (notifyObservers) {
            Vector<TableObserver> obs = getObservers();
            for (int i = 0; i < obs.size(); i++) {
                obs.elementAt(i).tupleUpdated(tuple);
            }
        }
    }

    /**
     * Removes the row with this key.
     */
    public void delete(Object key) throws IOException {
        deleteTuple(key);
        Vector<TableObserver> obs = getObservers();
        for (int i = 0; i < obs.size(); i++) {
            obs.elementAt(i).tupleDeleted(key);
        }
    }

    /**
     * Removes the rows matching the filter.
     *
     * @return the number of rows removed
     */
    public int deleteMatching(QueryFilter filter) throws IOException {
        Vector<BulkOperation> ops = getDeleteOperations(filter);
        if (ops.size() > 0) {
            try {
                bulkOperations(ops);
            } catch (BulkOperationException e) {
                throw new IOException(e.getMessage());
            }
        }
        return ops.size();
    }

    /**
     * @return one delete operation for each row matching the filter
     */
    public Vector<BulkOperation> getDeleteOperations(QueryFilter filter) throws IOException {
        Vector<BulkOperation> ops = new Vector<BulkOperation>();
        QueryResult qr = query(filter);
        try {
            while (qr.hasMoreElements()) {
                ops.addElement(new BulkOperation(OP_DELETE, qr.nextElement().getKey()));
            }
        } finally {
            qr.close();
        }
        return ops;
    }

    /**
     * Applies the operations in one transaction, then tells the observers of them all at once.
     * The keys assigned to inserted rows are set in their tuples.
     */
    public void bulkOperations(List<BulkOperation> operations) throws BulkOperationException {
        try {
            beginTransaction();
            try {
                for (int i = 0; i < operations.size(); i++) {
                    BulkOperation op = operations.get(i);
                    switch (op.getType()) {
                        case OP_INSERT:
                            insertTuple(op.getTuple());
                            break;
                        case OP_UPDATE:
                            updateTuple(op.getTuple());
                            break;
                        case OP_DELETE:
                            deleteTuple(op.getDeleteKey());
                            break;
                    }
                }
                setTransactionSuccessful();
            } finally {
                endTransaction();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Bulk operations failed on " + name, e);
            throw new BulkOperationException(e.getMessage());
        }
        Vector<TableObserver> obs = getObservers();
        for (int i = 0; i < obs.size(); i++) {
            obs.elementAt(i).operationsPerformed(operations);
        }
    }

    /**
     * @return true if there is a row with this key
     */
    public abstract boolean contains(Object key) throws IOException;

    /**
     * @return the number of rows
     */
    public abstract int getSize() throws IOException;

    public abstract void beginTransaction() throws IOException;

    public abstract void setTransactionSuccessful() throws IOException;

    public abstract void endTransaction() throws IOException;

    protected abstract void insertTuple(Tuple tuple) throws IOException, ConstraintViolationException;

    protected abstract void updateTuple(Tuple tuple) throws IOException, ConstraintViolationException;

    protected abstract void deleteTuple(Object key) throws IOException;

    protected abstract void deleteAll() throws IOException;

    /**
     * Registers an observer of this table.
     */
    public void registerObserver(TableObserver observer) {
        synchronized (observers) {
            Vector<TableObserver> obs = observersOf(name);
            if (!obs.contains(observer)) {
                obs.addElement(observer);
            }
        }
    }

    /**
     * Registers an observer told of the changes before the ordinary ones.
     */
    public void registerPrioritizedObserver(TableObserver observer) {
        synchronized (observers) {
            Vector<TableObserver> obs = observersOf(name);
            if (!obs.contains(observer)) {
                Integer count = prioritizedCounts.get(name);
                int n = count != null ? count.intValue() : 0;
                obs.insertElementAt(observer, n);
                prioritizedCounts.put(name, Integer.valueOf(n + 1));
            }
        }
    }

    public void unregisterObserver(TableObserver observer) {
        synchronized (observers) {
            Vector<TableObserver> obs = observersOf(name);
            int idx = obs.indexOf(observer);
            if (idx >= 0) {
                Integer count = prioritizedCounts.get(name);
                if (count != null && idx < count.intValue()) {
                    prioritizedCounts.put(name, Integer.valueOf(count.intValue() - 1));
                }
                obs.removeElementAt(idx);
            }
        }
    }

    private static Vector<TableObserver> observersOf(String tableName) {
        Vector<TableObserver> obs = observers.get(tableName);
        if (obs == null) {
            obs = new Vector<TableObserver>();
            observers.put(tableName, obs);
        }
        return obs;
    }

    /**
     * @return a copy of the observers, so they may (un)register while being told
     */
    protected Vector<TableObserver> getObservers() {
        synchronized (observers) {
            return new Vector<TableObserver>(observersOf(name));
        }
    }

    /**
     * An insert (type 0), update (type 1) or delete (type 2) to apply with
     * {@link Table#bulkOperations(List)}.
     */
    public class BulkOperation {
        private final int type;
        private final Tuple tuple;
        private final Object deleteKey;

        /**
         * An insert or an update of the tuple.
         */
        public BulkOperation(int type, Tuple tuple) {
            this.type = type;
            this.tuple = tuple;
            this.deleteKey = null;
        }

        /**
         * A delete of the row with this key.
         */
        public BulkOperation(int type, Object deleteKey) {
            this.type = type;
            this.tuple = null;
            this.deleteKey = deleteKey;
        }

        public int getType() {
            return type;
        }

        public Tuple getTuple() {
            return tuple;
        }

        public Object getDeleteKey() {
            return deleteKey;
        }
    }

    /**
     * A row breaks a constraint of the table (e.g. a duplicate key).
     */
    public static class ConstraintViolationException extends Exception {
        public ConstraintViolationException(String message) {
            super(message);
        }
    }

    /**
     * A set of bulk operations failed; none of them was applied.
     */
    public static class BulkOperationException extends Exception {
        public BulkOperationException(String message) {
            super(message);
        }
    }
}
