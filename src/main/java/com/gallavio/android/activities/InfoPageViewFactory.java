/*
 * Inflates small label/value rows for an item info page. A metadata row gets fixed key and value
 * colors, and a copy row keeps the colors from its layout. Rows are inflated without a parent and
 * returned for the caller to add.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.util.StringUtil;

public class InfoPageViewFactory {

    public static View createMetadataView(Activity activity, String key, String value) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null root means the root element's layout params are not applied until
        // the caller adds the view to a container.
        View view = inflater.inflate(R.layout.vwopenitemdetail, null);

        TextView lblLabel = (TextView)view.findViewById(R.id.openitemdetail_lblLabel);
        TextView lblValue = (TextView)view.findViewById(R.id.openitemdetail_lblValue);

        lblLabel.setText(key);
        lblLabel.setTextColor(activity.getResources().getColor(R.color.common_info_text_key_color));
        lblValue.setText(value);
        lblValue.setTextColor(activity.getResources().getColor(R.color.common_info_text_value_color));

        return view;
    }

    /**
     * This has the same label/value shape as the metadata row, but it uses another layout and
     * leaves its text colors to that layout.
     */
    public static View createCopyView(Activity activity, String label, String value) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.vwopenitemcopyrighted, null);

        TextView lblLabel = (TextView)view.findViewById(R.id.openitemcopyrighted_lbllabel);
        TextView lblValue = (TextView)view.findViewById(R.id.openitemcopyrighted_lblvalue);
        lblLabel.setText(label);
        lblValue.setText(value);

        return view;
    }

    /**
     * Returns null for a null or empty string, and also when splitting leaves no items: "," splits
     * into a zero-length array because trailing empty strings are dropped. Otherwise it returns
     * one metadata row with the localized exported text; the service names themselves are not
     * shown, so "a,b" gives the same row as "a".
     */
    private View createPublishedToView(Activity activity,  String label, String exportedServices) {
        View view = null;
        if (!StringUtil.isNullOrEmpty(exportedServices)) {
            String[] exportedServicesValues = exportedServices.split(",");
            if (exportedServicesValues != null && exportedServicesValues.length != 0) {
                String publishedLabel = AppInitializer.i(activity).getLocalization().getLanguage("open_item_info_exported");
                view = createMetadataView(activity, label, publishedLabel);
            }
        }
        return view;
    }
}
