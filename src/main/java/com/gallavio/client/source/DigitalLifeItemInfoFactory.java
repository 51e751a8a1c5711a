package com.gallavio.client.source;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Info of an item of the user's own digital life: the rows of the source's factory, plus the date
 * the item was posted to the family hub when it was.
 */
public class DigitalLifeItemInfoFactory implements MetadataItemInfoFactory {

    private final MetadataItemInfoFactory sourceItemInfoFactory;
    private final FamilyItemsMetadata familyItemsMetadata;

    /**
     * @param sourceItemInfoFactory the factory of the item's source
     * @param familyItemsMetadata the family hub items, or null
     */
    public DigitalLifeItemInfoFactory(MetadataItemInfoFactory sourceItemInfoFactory,
            FamilyItemsMetadata familyItemsMetadata) {
        this.sourceItemInfoFactory = sourceItemInfoFactory;
        this.familyItemsMetadata = familyItemsMetadata;
    }

    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String placeTaken, Localization localization) {
        List<MetadataInfo> infos = sourceItemInfoFactory.getMetadataInfo(item, placeTaken, localization);
        if (infos == null) {
            infos = new ArrayList<MetadataInfo>();
        }
        String guid = MediaMetadataUtils.getItemGuid(item);
        if (familyItemsMetadata != null && StringUtil.isNotNullNorEmpty(guid)) {
            Tuple familyItem = familyItemsMetadata.getItemWithGuid(guid);
            if (familyItem != null) {
                Long postingDate = familyItem.getLongFieldOrNullIfUndefined(
                        familyItem.getColIndexOrThrow(FamilyItemsMetadata.METADATA_POSTING_DATE));
                if (postingDate != null) {
                    infos.add(new MetadataInfo(FamilyItemsMetadata.METADATA_POSTING_DATE,
                            localization.getLanguage("open_item_family_posted_on_label"),
                            localization.getDateFormattedLikeOSSettings(postingDate)));
                }
            }
        }
        return infos;
    }
}
