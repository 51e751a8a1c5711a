/*
 * Chronological view sorted on "creation_date". The two static factories supply "ASC" or "DESC",
 * and the constructor is private, so instances come only from those factories. getCriterion builds
 * the same criterion for callers that need it without a view.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;

public class CreationDateOrderedView extends ChronologicalOrderedView {

    public static final String DIRECTION_ASC = "ASC";
    public static final String DIRECTION_DESC = "DESC";

    public static CreationDateOrderedView createAscending(Table table, SourcePlugin sourcePlugin, Controller controller) {
        return new CreationDateOrderedView(table, sourcePlugin, controller, DIRECTION_ASC);
    }

    public static CreationDateOrderedView createDescending(Table table, SourcePlugin sourcePlugin, Controller controller) {
        return new CreationDateOrderedView(table, sourcePlugin, controller, DIRECTION_DESC);
    }

    private CreationDateOrderedView(Table table, SourcePlugin sourcePlugin, Controller controller, String direction) {
        // The criterion is built statically because it must be ready before the superclass
        // constructor runs.
        super(table, sourcePlugin, controller, getCriterion(direction));
    }

    public static MediaOrderingCriterion getCriterion(String direction) {
        return new MediaOrderingCriterion("creation_date", direction);
    }
}
