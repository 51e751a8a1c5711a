/*
 * Adds family-specific details to the metadata list produced by another factory. It takes the base
 * factory's list, or an empty one, and removes the "exported" entry. It also removes
 * "creation_date" for Facebook and Gmail items. Finally it appends who posted the item and when,
 * when those values are known. Both the base factory and the members table may be null.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;

import java.util.ArrayList;
import java.util.List;

public class FamilyItemInfoFactory implements MetadataItemInfoFactory {
    private MetadataItemInfoFactory baseTypedItemFactory;
    private FamilyMembers familyMembers;
    
    public FamilyItemInfoFactory(MetadataItemInfoFactory baseTypedItemFactory,
                                 FamilyMembers familyMembers) {
        this.baseTypedItemFactory = baseTypedItemFactory;
        this.familyMembers = familyMembers;
    }

    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String placeTaken, Localization localization) {
        List<MetadataInfo> baseInfo = null;
        if (baseTypedItemFactory != null) {
            baseInfo = baseTypedItemFactory.getMetadataInfo(item, placeTaken, localization);
        }
        
        // A null base factory or a null result from it both start from an empty list, so the
        // family entries are still added.
        if (baseInfo == null) {
            baseInfo = new ArrayList<MetadataInfo>();
        }
        
        removePublishedToInfo(baseInfo);
        
        if (MediaMetadataUtils.isFacebookItem(item) || MediaMetadataUtils.isGmailItem(item)) {
            // Don't show the date taken field for facebook and gmail items
            removeDateTakenInfo(baseInfo);
        }
        
        // The same list instance is mutated and returned, so a list from the base factory is
        // changed in place.
        return putFamilyInfo(baseInfo, item, localization);
    }

    private List<MetadataInfo> putFamilyInfo(List<MetadataInfo> infos, Tuple item, Localization localization) {
        if (familyMembers != null) {
            // set posted by
            String owner = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("owner"));
            if (owner != null) {
                Tuple member = familyMembers.getMemberWithUserId(owner);
                if (member != null) {
                    infos.add(new MetadataInfo(
                            "owner",
                            localization.getLanguage("open_item_family_posted_by_label"),
                            FamilyMembers.formatMemberDisplayName(member)));
                }
            }
        }

        // set posting date
        Long postingDate = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(FamilyItemsMetadata.METADATA_POSTING_DATE));
        // When the posting date is undefined, nothing is added; otherwise it is formatted
        // according to the OS date settings.
        if (postingDate != null) {
            infos.add(new MetadataInfo(
                    FamilyItemsMetadata.METADATA_POSTING_DATE,
                    localization.getLanguage("open_item_family_posted_on_label"),
                    localization.getDateFormattedLikeOSSettings(postingDate)));
        }
        return infos;
    }
        
    private List<MetadataInfo> removePublishedToInfo(List<MetadataInfo> infos) {
        for (MetadataInfo metadataInfo : infos) {
            if ("exported".equals(metadataInfo.column)) {
                // The break is needed because removing from a list during a for-each loop and then
                // advancing the iterator throws ConcurrentModificationException; as a result, only
                // the first match is removed.
                infos.remove(metadataInfo);
                break;
            }
        }
        return infos;
    }
    
    private List<MetadataInfo> removeDateTakenInfo(List<MetadataInfo> infos) {
        for (MetadataInfo metadataInfo : infos) {
            if ("creation_date".equals(metadataInfo.column)) {
                // Same pattern as removePublishedToInfo: only the first "creation_date" entry is
                // removed, and the loop stops right after.
                infos.remove(metadataInfo);
                break;
            }
        }
        return infos;
    }
}
