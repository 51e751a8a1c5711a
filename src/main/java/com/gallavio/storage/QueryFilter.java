package com.gallavio.storage;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The conditions, columns, grouping and order of a query on a {@link Table}. Value filters are
 * kept per column (setting a column again replaces its condition) and are joined with AND.
 */
public class QueryFilter {

    /**
     * Operators by code: 0 equal, 1 not equal, 2 greater, 3 greater or equal, 4 less, 5 less or
     * equal, 6 LIKE, 7 NOT LIKE, 8 IS. With IS the value is SQL written as is (e.g. "NOT NULL");
     * every other value is passed to the query as a parameter.
     */
    private static final String[] OPERATORS = {"=", "<>", ">", ">=", "<", "<=", "LIKE", "NOT LIKE", "IS"};
    private static final int OPERATOR_IS = 8;

    private final Vector<Integer> filterCols = new Vector<Integer>();
    private final Hashtable<Integer, Object[]> filters = new Hashtable<Integer, Object[]>();
    private Vector keys;
    private String[] projection;
    private Map<String, String> projectionMap;
    private String groupByColumn;
    private String countColumnName;
    private String countColumnExpression;
    private String orderBy;

    public QueryFilter() {
    }

    /**
     * A filter selecting the row with the given key.
     */
    public QueryFilter(Object key) {
        this.keys = new Vector();
        this.keys.addElement(key);
    }

    /**
     * A filter selecting the rows with the given keys.
     */
    public QueryFilter(Vector keys) {
        this.keys = keys;
    }

    /**
     * Restricts the rows to those whose column colIdx compares to value with the operator.
     *
     * @param colIdx the column index in the table
     * @param required the condition must hold; all the conditions are joined with AND
     * @param operator the operator code (see {@link #OPERATORS}: 0 is equal)
     * @param value the value to compare to
     */
    public void setValueFilter(int colIdx, boolean required, int operator, Object value) {
        Integer key = Integer.valueOf(colIdx);
        if (!filters.containsKey(key)) {
            filterCols.addElement(key);
        }
        filters.put(key, new Object[] {Integer.valueOf(operator), value});
    }

    /**
     * Limits the result to these columns (names of the table, or keys of the projection map).
     */
    public void setProjection(String[] projection) {
        this.projection = projection;
    }

    /**
     * Maps the projection names to the SQL written for them (e.g. "_id" to "id AS _id").
     */
    public void setProjectionMap(Map<String, String> projectionMap) {
        this.projectionMap = projectionMap;
    }

    public void setGroupByColumn(String column) {
        this.groupByColumn = column;
    }

    public String getGroupByColumn() {
        return groupByColumn;
    }

    /**
     * Adds to the projection a column computed by an aggregate expression, e.g. ("count",
     * "COUNT(trackArtist) AS trackNumber").
     */
    public void setCountColumn(String name, String expression) {
        this.countColumnName = name;
        this.countColumnExpression = expression;
    }

    /**
     * @param orderBy an SQL ORDER BY clause, without the keywords
     */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /**
     * The projection to query, with the count column if one was set, or null for all columns.
     */
    public String[] getQueryProjection() {
        if (countColumnName == null) {
            return projection;
        }
        int n = projection != null ? projection.length : 0;
        String[] result = new String[n + 1];
        for (int i = 0; i < n; i++) {
            result[i] = projection[i];
        }
        result[n] = projectionMap != null ? countColumnName : countColumnExpression;
        return result;
    }

    /**
     * The projection map to query, with the count column if one was set.
     */
    public Map<String, String> getQueryProjectionMap() {
        if (projectionMap == null || countColumnName == null) {
            return projectionMap;
        }
        Map<String, String> map = new HashMap<String, String>(projectionMap);
        map.put(countColumnName, countColumnExpression);
        return map;
    }

    /**
     * Builds the WHERE clause of this filter for a table with the given schema, adding the
     * parameters to args.
     *
     * @return the clause, or null if the filter has no condition
     */
    public String buildSelection(TableSchema schema, Vector<String> args) {
        StringBuffer sb = new StringBuffer();
        if (keys != null) {
            sb.append(schema.getColName(schema.getKeyIdx())).append(" IN (");
            for (int i = 0; i < keys.size(); i++) {
                sb.append(i > 0 ? ",?" : "?");
                args.addElement(String.valueOf(keys.elementAt(i)));
            }
            sb.append(')');
        }
        Enumeration<Integer> cols = filterCols.elements();
        while (cols.hasMoreElements()) {
            Integer col = cols.nextElement();
            Object[] filter = filters.get(col);
            int operator = ((Integer) filter[0]).intValue();
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(schema.getColName(col.intValue())).append(' ').append(OPERATORS[operator]).append(' ');
            if (operator == OPERATOR_IS) {
                sb.append(filter[1]);
            } else {
                sb.append('?');
                args.addElement(String.valueOf(filter[1]));
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
