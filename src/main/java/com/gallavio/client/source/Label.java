/*
 * Holds one label's identity, sharing state, cover and item count, and derives display strings
 * from them. buildLabelItemAndShareString reads this label's rows from the membership table and
 * looks up each item's creation date in the metadata table. It caches either one date or a date
 * range, which getDateRepresentation returns and which is empty until built. getLabelItemsAndState
 * and getOwnerInfoString compose localized counter, owner and sharing text, and isSupported maps
 * the origin string to capabilities through Labels.Origin. A setId of -1 means the label has no
 * share set.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.entity.Member;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.dal.CoverRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import sapi.models.label.Cover;

public class Label implements Serializable {

    private static final long serialVersionUID = 2865761305301366115L;

    private static final String TAG_LOG = Label.class.getSimpleName();

    protected long id;
    protected String guid;
    protected String name;
    /**
     * -1 marks a label with no share set; haveBeenShared tests exactly this value, and the main
     * constructor stores -1 when given a null set id.
     */
    protected long setId;
    protected String origin;
    private Cover cover;
    private String labelType;
    protected int itemsCount;
    private boolean isCollaborative;
    /**
     * Filled only by buildLabelItemAndShareString; until then it stays null and
     * getDateRepresentation reports it as an empty string.
     */
    private String dateRepresentation;

    public Cover getCover() {
        return cover;
    }

    public void setCover(Cover cover) {
        this.cover = cover;
    }

    /**
     * Leaves every field at its Java default, so setId is 0 rather than -1 and haveBeenShared
     * returns true until setSetId is called.
     */
    protected Label() {
        super();
    }

    @Deprecated
    public Label(long id, String guid, String name, Long setId, String origin, long coverId, String labelType) {
        // Delegates with zero items and a non-collaborative flag.
        this(id, guid, name, setId, origin, coverId, labelType, 0, false);
    }

    @Deprecated
    public Label(long id, String guid, String name, Long setId, String origin, long coverId, String labelType, int items, boolean isCollaborative) {
        // Passes a null cover to the main constructor, then replaces it with a Cover holding only
        // the given cover item id.
        this(id, guid, name, setId, origin, null, labelType, items, isCollaborative);
        Cover cover = new Cover();
        cover.setCoverItemId(coverId);
        this.cover = cover;
    }

    public Label(long id, String guid, String name, Long setId, String origin, Cover cover, String labelType, int items, boolean isCollaborative) {
        this.id = id;
        this.guid = guid;
        this.name = name;
        // A null set id is stored as -1, so the label counts as not shared.
        this.setId = setId != null ? setId : -1;
        this.origin = origin;
        this.cover = cover;
        this.labelType = labelType;
        this.itemsCount = items;
        this.isCollaborative = isCollaborative;
    }

    public Label(long id, String name) {
        // Builds a label with no guid, origin, cover or type; -1L keeps haveBeenShared false.
        this(id, null, name, -1L, null, null, null, 0, false);
    }

    public String getDateRepresentation() {
        return (dateRepresentation == null) ? "" : dateRepresentation;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public long getSetId() {
        return setId;
    }

    public void setSetId(long setId) {
        this.setId = setId;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public long getCoverId() {
        // Reports 0 when there is no cover, the same value getCoverItemTuple treats as "no cover
        // set".
        return cover != null ? cover.getCoverItemId(): 0;
    }

    public void setCoverId(long coverId) {
        // Creates the Cover lazily so an id can be stored on labels built without one.
        if (cover == null) {
            cover = new Cover();
        }

        cover.setCoverItemId(coverId);
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public boolean isCollaborative() {
        return isCollaborative;
    }

    public void setIsCollaborative(boolean isCollaborative) {
        this.isCollaborative = isCollaborative;
    }

    public boolean haveBeenShared() {
        return setId != -1;
    }

    @Override
    public String toString() {
        return "Label [id=" + id + ", name=" + name + ", guid=" + guid + ", setId=" + setId + ", origin=" + origin + "]";
    }

    /**
     * Rebuilds the cached date text from the creation dates of this label's items; it must run
     * before getDateRepresentation returns anything but an empty string.
     */
    public void buildLabelItemAndShareString(RefreshablePlugin refreshablePlugin) {

        Table membership = Controller.getInstance().getLabels().getLabelsMemberShipTable();
        QueryFilter qf = membership.createQueryFilter();

        // Restricts the query to membership rows whose label_id column holds this label's id.
        qf.setValueFilter(membership.getColIndexOrThrow("label_id"), true, 0, getId());

        QueryResult qr = null;

        String dateRepresentation = "";

        List<DateTime> itemDates = new ArrayList<>();

        try {

            membership.open();
            qr = membership.query(qf);

            while (qr.hasMoreElements()) {

                Tuple membershipTuple = qr.nextElement();
                String itemGuid = membershipTuple.getStringFieldOrNullIfUndefined(membership.getColIndexOrThrow("item_guid"));

                // Rows without an item guid are logged and skipped instead of aborting the whole
                // scan.
                if (itemGuid == null) {
                    Log.error(TAG_LOG, () -> ("Item guid from labels_membership is null! label_id: " + getId()));
                    continue;
                }

                Tuple itemTuple = MediaMetadataUtils.getItemFromGuid(itemGuid, refreshablePlugin.getMetadataTable());
                // Items missing from the metadata table are skipped silently, so they do not widen
                // the date range.
                if (itemTuple != null) {
                    long millis = itemTuple.getLongField(itemTuple.getColIndexOrThrow("creation_date"));
                    DateTime d = new DateTime(millis);
                    itemDates.add(d);
                }
            }

            if (itemDates.size() > 0) {

                // Ascending sort puts the earliest date first and the latest last; creation times
                // 300, 100 and 200 ms give bottom 100 and top 300.
                Collections.sort(itemDates);

                DateTime topDate = itemDates.get(itemDates.size() - 1);
                DateTime bottomDate = itemDates.get(0);
                Localization localization = Controller.getInstance().getLocalization();

                // A single item, or several items sharing one timestamp, falls to the single-date
                // format instead of a range.
                if (itemDates.size() > 1 && !topDate.equals(bottomDate)) {

                    dateRepresentation = getFormatedDateRepresentation(topDate, bottomDate, localization);

                } else {
                    dateRepresentation = localization.getDateFormattedLikeOSSettingsForCover(topDate.getMillis());
                }
            }

            // Assigned only when no IOException occurred, so a failed read keeps the previously
            // cached text.
            this.dateRepresentation = dateRepresentation;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The query result is closed before the table, and a failure while closing the table
            // is printed rather than thrown.
            if (qr != null) {
                qr.close();
            }
            try {
                membership.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getFormatedDateRepresentation(DateTime topDate, DateTime bottomDate, Localization localization) {
        // The range is passed earliest first, which reverses the parameter order of this method.
        return localization.getRangeDateFormattedLikeOSSettingsForCover(bottomDate.getMillis(), topDate.getMillis());
    }

    /**
     * Produces the item counter, followed by either owner information or joined/shared text,
     * depending on origin, share state and the label's owner.
     */
    public String getLabelItemsAndState(Localization localization) {
        String result;
        // Labels that are unshared and of DEFAULT origin show only the counter, without an owner
        // lookup.
        if (!haveBeenShared() && Labels.Origin.DEFAULT.toString().equals(origin)) {
            result = localization.getLanguageWithNumber("labels_view_counter", itemsCount);
        } else {
            try {
                // When an owner with a non-empty display string is found, the counter plus owner
                // info is returned and the origin-based text is skipped.
                Member owner = LabelUsersRepository.getInstance().getLabelOwner(id);

                if (owner != null && StringUtil.isNotNullNorEmpty(owner.toString())) {
                    return localization.getLanguageWithNumber("labels_view_counter", itemsCount)
                    + " " + getOwnerInfoString(owner);
                }
            } catch (IOException e) {
                // A read failure is logged and falls through to the origin-based text below.
                Log.error(TAG_LOG, () -> "Error getting the info of the label owner", e);
            }
            // SHARED origin gives "joined" text, any other shared label gives "shared" text, and
            // the rest gives the bare counter; for example, a SHARED label whose owner lookup
            // returns null yields the counter plus the joined text.
            if (Labels.Origin.SHARED.toString().equals(origin)) {
                result = localization.getLanguageWithNumber("labels_view_counter", itemsCount)
                + " " + localization.getLanguageWithTag("labels_view_joined", labelType);
            } else if (haveBeenShared()) {
                result = localization.getLanguageWithNumber("labels_view_counter", itemsCount)
                + " " + localization.getLanguageWithTag("labels_view_shared", labelType);
            } else {
                result = localization.getLanguageWithNumber("labels_view_counter", itemsCount);
            }
        }
        return result;
    }

    public String getOwnerInfoString(Member owner) {
        String owner_info = "labels_view_owner_info";
        //check if the label is mine
        if (owner.getUserId().equals(Controller.getInstance().getConfiguration().getProfileModel().getUserid())) {
            // The "mine" variant is used when the owner's user id equals the id in the current
            // profile model.
            owner_info = "labels_view_owner_info_mine";
        }
        String userPart = Controller.getInstance().getLocalization().getLanguageWithTag(
                owner_info, labelType);
        // The localized text carries a ${USER} placeholder that is replaced by the owner's display
        // string.
        return StringUtil.replaceAll(userPart, "${USER}", owner.toString());
    }

    public String getShortName() {
        String shortname = getName();
        // Geolocalized names keep only the text before the first comma, so "Paris, France" becomes
        // "Paris".
        if(null != getOrigin() && getOrigin().equals(Labels.Origin.GEOLOCALIZED.toString())) {
            shortname = getName().split(",")[0];
        }

        return shortname;
    }

    /**
     * Resolves the cover item, preferring a non-zero id on this label's own cover and otherwise
     * asking CoverRepository by label id; returns null when neither yields a positive id.
     */
    public Tuple getCoverItemTuple(SourcePlugin sourcePlugin) {
        Long coverId = 0L;
        // First, we check for sapi cover
        if (getCover() != null && getCover().getCoverItemId() != 0) {
            coverId = getCover().getCoverItemId();
        } else {
            // Otherwise, we fetch the local cover
            Cover cover = CoverRepository.getInstance().getCover(getId());
            if (cover != null) {
                coverId = cover.getCoverItemId();
            }
        }

        return coverId > 0
                ? MediaMetadataUtils.getItemFromGuid(coverId.longValue(), sourcePlugin.getMetadataTable())
                : null;
    }

    public boolean isAddAndRemoveItemsSupported() {
        // Both the add and the remove capability are required, so an origin offering only one of
        // them reports false.
        return isSupported(Capability.ADD_ITEMS_TO_LABEL) && isSupported(Capability.REMOVE_ITEMS_FROM_LABEL);
    }

    public boolean isHighlight() {
        return Labels.isHighlightOrigin(origin);
    }

    public void setOrigin(Labels.Origin origin) {
        this.origin = origin.toString();
    }

    /**
     * Origins that Labels.Origin.from rejects with InvalidOriginException report no capabilities,
     * so the result stays false.
     */
    public boolean isSupported(Capability capability) {
        boolean result = false;
        try {
            result = Labels.Origin.from(origin).getCapabilities().contains(capability);
        } catch (Labels.Origin.InvalidOriginException e) {
            // do nothing. Base result is false
        }
        return result;
    }

    public enum Capability {
        ADD_ITEMS_TO_LABEL, REMOVE_ITEMS_FROM_LABEL, DELETE_LABEL
    }
}
