package com.gallavio.storage;

/**
 * Helpers to inspect tables.
 */
public class TableUtils {

    /**
     * @return the column names and then every row of the table, one line each, or the error met
     */
    public static String getContentAsString(Table table) {
        StringBuffer sb = new StringBuffer();
        sb.append(table.getName()).append('\n');
        for (int i = 0; i < table.getArity(); i++) {
            sb.append(i > 0 ? "|" : "").append(table.getColName(i));
        }
        sb.append('\n');
        QueryResult qr = null;
        try {
            table.open();
            qr = table.query();
            while (qr.hasMoreElements()) {
                Tuple row = qr.nextElement();
                for (int i = 0; i < row.getTableSchema().getArity(); i++) {
                    sb.append(i > 0 ? "|" : "").append(row.getFieldOrNullIfUndefined(i));
                }
                sb.append('\n');
            }
        } catch (Exception e) {
            sb.append("Cannot read the table: ").append(e.getMessage());
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
        return sb.toString();
    }
}
