/*
 * Chronological view over "modification_date". Its criterion has no direction, so getSortDirection
 * sorts it as " DESC".
 */
package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;

public class ModificationDateOrderedView extends ChronologicalOrderedView {

    public ModificationDateOrderedView(Table table, SourcePlugin sourcePlugin, Controller controller) {
        super(table, sourcePlugin, controller, getCriterion());
    }

    public static MediaOrderingCriterion getCriterion() {
        return new MediaOrderingCriterion("modification_date");
    }
}
