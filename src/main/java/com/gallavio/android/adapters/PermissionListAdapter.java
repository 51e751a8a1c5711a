package com.gallavio.android.adapters;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.util.StringUtil;

import java.util.List;

/**
 * Fills a ListView with permission rows, each showing an icon and one line of text that starts
 * with the permission name in bold, followed by its description. getView inflates a fresh row on
 * every call, ignoring convertView, and bound writes one PermissionInfo into it.
 */
public class PermissionListAdapter extends BaseAdapter {

    /**
     * Held by reference; count, items and rows are read from it directly.
     */
    private List<PermissionInfo> permissionInfos;

    /**
     * An immutable holder for one row's icon resource id, name and description.
     */
    public static class PermissionInfo {
        private int imageId;
        private String name;
        private String description;

        public PermissionInfo(int imageId, String name, String description) {
            this.imageId = imageId;
            this.name = name;
            this.description = description;
        }

        public int getImageId() {
            return imageId;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }

    public PermissionListAdapter(List<PermissionInfo> permissionInfos) {
        this.permissionInfos = permissionInfos;
    }

    @Override
    public int getCount() {
        return permissionInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return permissionInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused; every row is inflated anew.
        return bound(createView(parent), permissionInfos.get(position));
    }

    private View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v = inflater.inflate(R.layout.single_permission_layout, parent, false);

        return v;
    }

    private View bound(View convertView, PermissionInfo permissionInfo) {
        // For name "Camera" and description "Take photos", the text is "Camera Take photos". A
        // null description would appear as "null" through string concatenation.
        String text = permissionInfo.getName() + " " + permissionInfo.getDescription();
        StyleSpan style = new StyleSpan(Typeface.BOLD);
        // The name is passed as the part of the text to receive the bold span.
        SpannableStringBuilder spannableStringBuilder = StringUtil.setTextWithSpan(text, permissionInfo.getName(), style);

        TextView permissionDescription = (TextView) convertView.findViewById(R.id.permission_description);
        permissionDescription.setText(spannableStringBuilder);

        ImageView permissionImage = (ImageView) convertView.findViewById(R.id.permission_image);
        // imageId must be a valid drawable resource id.
        permissionImage.setImageResource(permissionInfo.getImageId());

        return convertView;
    }
}
