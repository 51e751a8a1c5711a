/*
 * Row thumbnail for files that differs from the plain row only in its subtitle, which comes from
 * the family variant of the metadata subtitle helper.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;

import com.gallavio.client.collection.MetadataItem;
import com.gallavio.util.MetadataItemUtils;

public class FamilyFileRowThumbnailView extends FileRowThumbnailView {

    public FamilyFileRowThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected String getFileItemSubtitle(MetadataItem metadataItem) {
        return MetadataItemUtils.getFamilyFileItemSubtitle(metadataItem);
    }
}
