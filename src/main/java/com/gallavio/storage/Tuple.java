package com.gallavio.storage;

/**
 * One row of a table: the typed fields of the row, by column index. A field that was never set
 * (or holds NULL) is undefined. Only the fields that were set are written when the tuple is
 * inserted or updated, so a tuple made with {@link Table#createNewRow(Object)} and a few fields
 * updates just those fields.
 */
public class Tuple {

    private final TableSchema schema;
    private final Object[] fields;
    private final boolean[] set;

    public Tuple(TableSchema schema) {
        this.schema = schema;
        this.fields = new Object[schema.getArity()];
        this.set = new boolean[schema.getArity()];
    }

    public TableSchema getTableSchema() {
        return schema;
    }

    /**
     * @return the value of the key column (a Long or a String), or null if there is none
     */
    public Object getKey() {
        int keyIdx = schema.getKeyIdx();
        return keyIdx >= 0 ? fields[keyIdx] : null;
    }

    /**
     * @throws IllegalArgumentException if the tuple has no such column
     */
    public int getColIndexOrThrow(String name) {
        return schema.getColIndexOrThrow(name);
    }

    public boolean containsColumn(String name) {
        return schema.getColIndex(name) >= 0;
    }

    public boolean isUndefined(int idx) {
        return fields[idx] == null;
    }

    /**
     * @return true if the field was set on this tuple, also when it was set to null
     */
    public boolean isSet(int idx) {
        return set[idx];
    }

    /**
     * Sets a field. Numbers stored in a long column become Long and values stored in a string
     * column become String; null clears the field.
     */
    public void setField(int idx, Object value) {
        int type = schema.getColType(idx);
        if (value != null) {
            if (type == TableSchema.TYPE_LONG && value instanceof Number) {
                value = Long.valueOf(((Number) value).longValue());
            } else if ((type == TableSchema.TYPE_STRING || type == TableSchema.TYPE_TEXT)
                    && !(value instanceof String)) {
                value = value.toString();
            } else if (type == TableSchema.TYPE_UNKNOWN && value instanceof Integer) {
                value = Long.valueOf(((Integer) value).longValue());
            }
        }
        fields[idx] = value;
        set[idx] = true;
    }

    /**
     * @throws IllegalStateException if the field is undefined
     */
    public Object getField(int idx) {
        Object value = fields[idx];
        if (value == null) {
            throw new IllegalStateException("Field " + schema.getColName(idx) + " is undefined");
        }
        return value;
    }

    public Object getFieldOrNullIfUndefined(int idx) {
        return fields[idx];
    }

    /**
     * @throws IllegalStateException if the field is undefined or is not a number
     */
    public Long getLongField(int idx) {
        return toLong(getField(idx), idx);
    }

    public Long getLongFieldOrNullIfUndefined(int idx) {
        return fields[idx] == null ? null : toLong(fields[idx], idx);
    }

    public long getLongFieldOrDefault(int idx, long defaultValue) {
        return fields[idx] == null ? defaultValue : toLong(fields[idx], idx);
    }

    /**
     * @throws IllegalStateException if the field is undefined
     */
    public String getStringField(int idx) {
        return getField(idx).toString();
    }

    public String getStringFieldOrNullIfUndefined(int idx) {
        return fields[idx] == null ? null : fields[idx].toString();
    }

    private Long toLong(Object value, int idx) {
        if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Number) {
            return Long.valueOf(((Number) value).longValue());
        }
        try {
            return Long.valueOf(Long.parseLong(value.toString()));
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Field " + schema.getColName(idx) + " is not a number");
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(schema.getColName(i)).append('=').append(fields[i]);
        }
        return sb.append(']').toString();
    }
}
