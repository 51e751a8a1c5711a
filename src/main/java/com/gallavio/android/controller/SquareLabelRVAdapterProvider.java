/*
 * Supplies the square-cell label adapter. It ignores isLabelSharingAvailable, so the same adapter
 * type comes back whether label sharing is available or not.
 */
package com.gallavio.android.controller;

import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.android.activities.adapter.SquareLabelRVAdapter;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

public class SquareLabelRVAdapterProvider implements AdapterProvider {

    @Override
    public LabelsRVAdapter createAdapter(Screen context, LabelsViewController viewController, SourcePlugin sourcePlugin, boolean isLabelSharingAvailable) {
        return new SquareLabelRVAdapter(context, viewController, sourcePlugin);
    }
}
