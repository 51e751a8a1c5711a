/*
 * Builds display strings about an item's labels from membership data and a label-users repository.
 * Both are injected, so tests or callers can supply their own, while getNewInstance wires the
 * Controller's membership and the repository singleton. One method joins the names of the
 * geolocalized labels an item belongs to; the other resolves a user within a label to a display
 * name.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.entity.Member;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.dal.ILabelUsersRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.List;

public class LabelsItemInfoFactory {

    private static final String TAG_LOG = LabelsItemInfoFactory.class.getSimpleName();

    private final LabelsMembership labelsMembership;
    private final ILabelUsersRepository labelUsersRepository;

    public LabelsItemInfoFactory(LabelsMembership labelsMembership, ILabelUsersRepository labelUsersRepository) {
        this.labelsMembership = labelsMembership;
        this.labelUsersRepository = labelUsersRepository;
    }

    public static LabelsItemInfoFactory getNewInstance() {
        return new LabelsItemInfoFactory(Controller.getInstance().getLabels().getLabelsMemberShip(),
                LabelUsersRepository.getInstance());
    }

    public String getPlaceTakenFromLabelsAndMemberships(Tuple item) {
        // Returns null when the item has no id column, and an empty string when it has one but no
        // geolocalized labels.
        String result = null;
        if (item.containsColumn("id")) {
            result = "";
            String guid = MediaMetadataUtils.getItemGuid(item);
            if (StringUtil.isNotNullNorEmpty(guid)) {
                // The item guid is parsed with Long.valueOf, so it must be numeric.
                List<Long> labelsIds = labelsMembership.getAllLabelsIdsFromItemGuid(Long.valueOf(guid));
                if (labelsIds != null) {
                    Labels labels = new Labels();

                    for (Long id : labelsIds) {
                        Tuple labelTuple = labels.getLabelWithLabelId(id);
                        if (labelTuple != null && Labels.Origin.GEOLOCALIZED.toString().equals(labelTuple.getStringFieldOrNullIfUndefined(
                                labelTuple.getColIndexOrThrow("origin")))) {
                            // The first name is stored as is and later ones are appended after ";
                            // ", so labels named Rome and Lazio give "Rome; Lazio".
                            if (StringUtil.isNullOrEmpty(result)) {
                                result = labelTuple.getStringFieldOrNullIfUndefined(labelTuple.getColIndexOrThrow("name"));
                            } else {
                                final String stringSeparator = "; ";
                                result = result + stringSeparator + labelTuple.getStringFieldOrNullIfUndefined(
                                        labelTuple.getColIndexOrThrow("name"));
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns an empty string both when the lookup fails with an IOException and when no matching
     * user exists.
     */
    public String getLabelItemOwner(long labelId, String itemOwner) {
        Member user = null;
        try {
            user = labelUsersRepository.getUserByUserIdAndLabelId(itemOwner, labelId);
        } catch (IOException e) {
            Log.error(TAG_LOG, () -> "Error reading the user by userId", e);
            return "";
        }
        return user == null ? "" : user.toString();
    }

}
