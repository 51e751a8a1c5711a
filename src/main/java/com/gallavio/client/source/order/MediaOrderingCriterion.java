/*
 * Immutable pair of an ORDER BY column expression and an optional direction, which
 * ChronologicalOrderedView reads to build its sort clause.
 */
package com.gallavio.client.source.order;

public class MediaOrderingCriterion {

    private final String orderColumn;

    private final String orderDirection;

    public MediaOrderingCriterion(String orderColumn) {
        // An empty direction makes ChronologicalOrderedView fall back to DESC, unless the column
        // text already ends in ASC or DESC.
        this(orderColumn, "");
    }

    public MediaOrderingCriterion(String orderColumn, String orderDirection) {
        this.orderColumn = orderColumn;
        this.orderDirection = orderDirection;
    }

    public String getOrderColumn() {
        return orderColumn;
    }

    public String getOrderDirection() {
        return orderDirection;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Example: "MediaOrderingCriterion using creation_date ASC".
        sb.append(MediaOrderingCriterion.class.getSimpleName()).append(" using ");
        sb.append(orderColumn);
        sb.append(" ");
        sb.append(orderDirection);
        return sb.toString();
    }
}
