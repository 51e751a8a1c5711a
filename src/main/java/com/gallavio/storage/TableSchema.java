package com.gallavio.storage;

/**
 * Names and types of the columns of a table (or of a query result), and the position of the
 * key column. Types are 0 for strings, 1 for longs and 2 for text; -1 marks a result column
 * that is not a column of the table (an alias or an expression), whose type is taken from the
 * data when it is read.
 */
public class TableSchema {

    /** Column holding a string */
    public static final int TYPE_STRING = 0;
    /** Column holding a long */
    public static final int TYPE_LONG = 1;
    /** Column holding a (long) text */
    public static final int TYPE_TEXT = 2;
    /** Result column whose type is not known from the table */
    public static final int TYPE_UNKNOWN = -1;

    private final String[] colsName;
    private final int[] colsType;
    private final int keyIdx;

    public TableSchema(String[] colsName, int[] colsType, int keyIdx) {
        this.colsName = colsName;
        this.colsType = colsType;
        this.keyIdx = keyIdx;
    }

    /**
     * @return the number of columns
     */
    public int getArity() {
        return colsName.length;
    }

    public String getColName(int idx) {
        return colsName[idx];
    }

    public int getColType(int idx) {
        return colsType[idx];
    }

    /**
     * @return the index of the key column, or -1 if the schema has no key column
     */
    public int getKeyIdx() {
        return keyIdx;
    }

    /**
     * @return the index of the named column, or -1 if there is none
     */
    public int getColIndex(String name) {
        for (int i = 0; i < colsName.length; i++) {
            if (colsName[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @throws IllegalArgumentException if there is no column with this name
     */
    public int getColIndexOrThrow(String name) {
        int idx = getColIndex(name);
        if (idx < 0) {
            throw new IllegalArgumentException("Unknown column: " + name);
        }
        return idx;
    }

    /**
     * Builds the schema of a result holding the given columns, in that order. A column may be
     * written as "table.col" or "expression AS alias"; the result column is then named "col" or
     * "alias". Columns of this schema keep their type, the others get TYPE_UNKNOWN.
     */
    public TableSchema createSubSchema(String[] columns) {
        String[] names = new String[columns.length];
        int[] types = new int[columns.length];
        int subKeyIdx = -1;
        for (int i = 0; i < columns.length; i++) {
            names[i] = resultName(columns[i]);
            int idx = getColIndex(names[i]);
            types[i] = idx >= 0 ? colsType[idx] : TYPE_UNKNOWN;
            if (idx >= 0 && idx == keyIdx) {
                subKeyIdx = i;
            }
        }
        return new TableSchema(names, types, subKeyIdx);
    }

    /**
     * The name a projection entry gets in a result: the alias after AS, or the column name
     * without its table prefix.
     */
    private static String resultName(String column) {
        String name = column.trim();
        int as = name.toUpperCase().lastIndexOf(" AS ");
        if (as >= 0) {
            name = name.substring(as + 4).trim();
        } else if (name.indexOf('(') < 0) {
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        if (name.length() > 1 && (name.charAt(0) == '"' || name.charAt(0) == '`')) {
            name = name.substring(1, name.length() - 1);
        }
        return name;
    }
}
