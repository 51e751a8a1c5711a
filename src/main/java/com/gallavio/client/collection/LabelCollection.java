package com.gallavio.client.collection;

import com.gallavio.client.entity.LabelBasicInfo;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Collections;

import javax.inject.Inject;

/**
 * Items of one label, loaded from the server in a single call by load. Each item's full metadata
 * is fetched separately per position.
 */
public class LabelCollection implements Collection {
    private static final String TAG_LOG = LabelCollection.class.getSimpleName();
    private LabelBasicInfo labelBasicInfo;
    private String labelGuid = null;

    private boolean isSharedLabel = false;

    private final ILabelSapiManager labelSapiManager;

    @Inject
    public LabelCollection(ILabelSapiManager labelSapiManager) {
        this.labelSapiManager = labelSapiManager;
    }

    /**
     * Sets the Guid of the label represented in this collection.
     * Can only be called once.
     * Method load must then be called, to load and preload data
     * from the collection.
     *
     * @param labelGuid
     * @throws Exception
     */
    public void setLabelGuid(String labelGuid, boolean isSharedLabel) throws Exception {
        // The guid can be set only once per instance, and only before load.
        if(StringUtil.isNullOrEmpty(labelGuid))
            throw new IllegalArgumentException("argument 'labelGuid' cannot be null or empty");

        if(this.labelGuid != null) {
            throw new Exception("setLabelGuid method can be called only once");
        }
        this.labelGuid = labelGuid;
        this.isSharedLabel = isSharedLabel;

    }

    /**
     * Returns the Guid of the label represented in this collection
     * or null if it was never set.
     *
     * @return
     */
    public String getLabelGuid() {
        return labelGuid;
    }

    /**
     * Load the label from server, and preload data otherwise you would have to wait
     * several time when calling getMetadataId, getMetadataItem,
     * getSmallThumbnailUrl, getBigThumbnailUrl.
     *
     */
    public LoadCollectionResult load() throws Exception {

        // A missing guid throws here, but a failing server call is reported through an Error
        // result with a localization key instead.
        if(StringUtil.isNullOrEmpty(labelGuid))
            throw new Exception("Cannot call 'load' without a valid Label guid: call setlabelGuid");

        LoadCollectionResult result;

        try {
            labelBasicInfo = labelSapiManager.getLabelsBasicInfo(labelGuid, isSharedLabel);
            sortItems();
            result =  new LoadCollectionResult();
        } catch (Exception ex) {
            if(Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Error loading the label items", ex);
            }
            result = new LoadCollectionResult(LoadCollectionResult.Status.Error, "label_collection_load_error");
        }

        return result;
    }

    /**
     * gallery puts the oldest creation date first, with items lacking a creation date last; docs puts
     * the newest modification date first. Otherwise a missing date or a tie falls back to the higher
     * SAPI id first. Other label types keep server
     * order. Errors are only logged, so load still succeeds.
     */
    private void sortItems() {
        try {
            if (labelBasicInfo.getLabelType().equals("gallery")) {
                Collections.sort(labelBasicInfo.getItems(), (MetadataBasicInfo m1, MetadataBasicInfo m2) -> {
                    int result;
                    if (m1.getCreationDate() != null && m2.getCreationDate() != null) {
                        result = m1.getCreationDate().compareTo(m2.getCreationDate());
                        if (result != 0)
                            return result;
                    } else if (m1.getCreationDate() != null || m2.getCreationDate() != null) {
                        // Items without a creation date go after dated ones.
                        return m1.getCreationDate() == null ? 1 : -1;
                    }
                    // The operands are reversed, so a higher SAPI id sorts first.
                    result = new Long(m2.getMetadataId().getSapiId()).compareTo(m1.getMetadataId().getSapiId());
                    return result;
                });
            } else if (labelBasicInfo.getLabelType().equals("docs")) {
                Collections.sort(labelBasicInfo.getItems(), (MetadataBasicInfo m1, MetadataBasicInfo m2) -> {
                    int result;
                    if(m2.getModificationDate() != null && m1.getModificationDate() != null){
                        result = m2.getModificationDate().compareTo(m1.getModificationDate());
                        if (result != 0)
                            return result;
                    }
                    result = new Long(m2.getMetadataId().getSapiId()).compareTo(m1.getMetadataId().getSapiId());
                    return result;
                });
            }
        } catch (Exception e){
            Log.error(TAG_LOG, () -> "Error sorting the collection: no sort will be applied", e);
        }
    }

    @Override
    public int getItemsCount() {
        // 0 until a load has succeeded.
        return labelBasicInfo == null ? 0 : labelBasicInfo.getItems().size();
    }

    @Override
    public MetadataId getMetadataId(int position) {
        // The positional getters require a successful load and a position below getItemsCount.
        return labelBasicInfo.getItems().get(position).getMetadataId();
    }

    @Override
    public ViewTypes.ViewType getItemViewType(int position) {
        return labelBasicInfo.getItems().get(position).getViewType();
    }

    public double getItemAspectRatio(int position) {
        return labelBasicInfo.getItems().get(position).getAspectRatio();
    }

    @Override
    public MetadataItem getMetadataItem(int position) {
        JSONObject json;
        // For a shared label the label guid is also passed when requesting the item's metadata.
        if (isSharedLabel){
            json = labelSapiManager.getItemMetadata(getMetadataId(position).getSapiId(),
                    JSONMetadataItem.JSON_METADATA_FIELDS,
                    labelGuid);
        } else {
            json = labelSapiManager.getItemMetadata(getMetadataId(position).getSapiId(),
                    JSONMetadataItem.JSON_METADATA_FIELDS);
        }

        // Null when the server returns no metadata.
        return json != null ? MetadataItemFactory.fromJSON(json) : null;
    }

    @Override
    public String getSmallThumbnailUrl(int position) {
        return labelBasicInfo.getItems().get(position).getSmallThumbUrl();
    }

    @Override
    public String getBigThumbnailUrl(int position) {
        return labelBasicInfo.getItems().get(position).getBigThumbUrl();
    }

    public String getMetadataOwnerId(int position) {
        return labelBasicInfo.getItems().get(position).getOwnerId();
    }
}
