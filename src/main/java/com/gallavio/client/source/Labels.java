/*
 * Manages the local labels table. It defines the table's columns and their types, builds SQL
 * selection and ORDER BY fragments that join labels with their membership table, turns stored rows
 * into Label objects and maps each label to a source plugin by its type. Data methods open the
 * shared table field, work on it and close it in a finally block, so callers do not open it first.
 * A group of upgrade methods add columns to the table, or rebuild it, during schema migrations.
 * The nested Origin enum parses stored origin strings and attaches to each origin the capabilities
 * its labels allow.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.dal.CoverRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import sapi.models.label.Cover;

public class Labels {
    private static final String TAG_LOG = Labels.class.getSimpleName();

    public static final String LABEL_TABLE_NAME = "labels";

    public static final String LABEL_ID = "_id";
    public static final String LABEL_GUID = "guid";
    public static final String LABEL_NAME = "name";

    public static final String LABEL_TYPE_MUSIC = "music";
    public static final String LABEL_TYPE_GALLERY = "gallery";
    public static final String LABEL_TYPE_DOCS = "docs";
    public static final String LABEL_TYPE_COLLECTION = "collection";

    /**
     * Origins whose labels count as highlights; isHighlightOrigin checks parsed origins against
     * this list, so adding an origin here changes that check directly.
     */
    public static List<Origin> HighlightsOrigins = Arrays.asList(Origin.FLASHBACK, Origin.EVENT);

    /**
     * This column contains the id of the server-side instance of the label.
     */
    public static final String LABEL_SETID = "set_id";

    /**
     * This column contains the number of item in the label
     */
    public static final String LABEL_ITEM_COUNT = "item_count";

    /**
     * This column contains synchronized flag.
     */
    public static final String LABEL_SYNCHRONIZED = "synchronized";

    /**
     * This column contains delete flag.
     */
    public static final String LABEL_DELETED = "deleted";

    /**
     * This column contains last updated date.
     */
    public static final String LABEL_LAST_UPDATED = "last_updated";

    /**
     * This column contains the cover id
     */
    public static final String LABEL_COVERID = "cover_id";

    /**
     * This column contains suggested flag.
     */
    public static final String LABEL_SUGGESTED = "suggested";

    /**
     * This column indicates that the label is updated locally and the updates
     * are not sent to the server yet.
     */
    public static final String LABEL_DIRTY = "dirty";

    /**
     * This column contains the type of this label.
     */
    public static final String LABEL_TYPE = "type";

    /**
     * This column contains the origin of this label (see {@link Origin}).
     */
    public static final String LABEL_ORIGIN = "origin";

    /**
     * A stored value of exactly 1 marks a collaborative label; getLabel reads null or any other
     * value as false, and the selections below test for "= 1".
     */
    public static final String LABEL_COLLABORATIVE = "collaborative";

    /**
     * This column stores the cover boundary.
     */
    public static final String LABEL_COVER_BOUNDARY = "cover_boundary";

    /**
     * Column names of the labels table
     */
    protected static final String COL_NAMES[] = { LABEL_ID, LABEL_NAME, LABEL_GUID, LABEL_SETID,
            LABEL_ITEM_COUNT, LABEL_ORIGIN,LABEL_DIRTY, LABEL_SYNCHRONIZED, LABEL_DELETED, LABEL_LAST_UPDATED, LABEL_COVERID, LABEL_SUGGESTED,
            LABEL_TYPE, LABEL_COLLABORATIVE, LABEL_COVER_BOUNDARY };

    /**
     * Holds one type code per entry in COL_NAMES, in the same order; both arrays hold 15 entries
     * and must be changed together when a column is added.
     */
    protected static final int COL_TYPES[] = {
            1, 2, 0, 1,
            1, 0, 1, 1, 1, 1, 1, 1,
            0, 1, 0};

    /**
     * Reassigned by upgradeDBWithOrigin when it drops and recreates the table, so code should read
     * this field each time rather than keep its own reference.
     */
    protected Table table;

    /**
     * Owns the membership table that the selection builders join against and that updateLabelCount
     * counts from.
     */
    private LabelsMembership labelsMembership;
    /**
     * Initialize Labels object:
     */
    public Labels() {
        // The labels table is described here at construction, before any method opens it.
        table = PlatformFactory.createTable(LABEL_TABLE_NAME, COL_NAMES, COL_TYPES, 0, true);
        labelsMembership = new LabelsMembership();
    }

    /**
     * Origin.from throws on null or unknown strings, and the catch turns those into false.
     * Matching ignores case: "EVENT" gives EVENT and returns true, "omh" gives DEFAULT and returns
     * false, and null returns false.
     */
    public static boolean isHighlightOrigin(String origin) {
        boolean isHighlight = false;

        try {
            isHighlight = HighlightsOrigins.contains(Origin.from(origin));
        } catch (Exception e) {
          //Exception thrown on purpose. Nothing to do here
        }

        return isHighlight;
    }

    /**
     * The empty string also parses to DEFAULT, so "" returns true while null or an unknown origin
     * returns false.
     */
    public static boolean isDefaultOrigin(String origin) {
        boolean isDefaultOrigin = false;

        try {
            isDefaultOrigin = Origin.DEFAULT.equals(Origin.from(origin));
        } catch (Exception e) {
            //Exception thrown on purpose. Nothing to do here
        }

        return isDefaultOrigin;
    }

    /**
     * Maps the media types of a label's items to a label type. ["picture"] or ["video"] gives
     * gallery, ["audio"] gives music and ["file"] gives docs. ["picture","video"] in either order
     * gives gallery. ["picture","audio"], ["picture","picture"], any other single value and any
     * three or more values give collection. A null or empty list gives null.
     */
    public static String getLabelTypeFromMediaTypes(List<String> typesList) {
        if (typesList == null || typesList.isEmpty()) {
            return null;
        }

        if (typesList.size() == 1) {
            if (typesList.get(0).equals("picture") || typesList.get(0).equals("video")) {
                return LABEL_TYPE_GALLERY;
            } else if (typesList.get(0).equals("audio")) {
                return LABEL_TYPE_MUSIC;
            } else if (typesList.get(0).equals("file")) {
                return LABEL_TYPE_DOCS;
            } else {
                return LABEL_TYPE_COLLECTION;
            }
        } else if (typesList.size() == 2) {
            if (typesList.contains("picture") && typesList.contains("video")) {
                return LABEL_TYPE_GALLERY;
            } else {
                return LABEL_TYPE_COLLECTION;
            }
        } else {
            return LABEL_TYPE_COLLECTION;
        }
    }

    public Table getTable() {
        return table;
    }
    
    public LabelsMembership getLabelsMemberShip() {
        return labelsMembership;
    }

    public Table getLabelsMemberShipTable() {
        return labelsMembership.getTable();
    }

    /**
     * Builds a WHERE fragment for collaborative labels. It joins labels to memberships on the
     * label id and keeps non-deleted gallery or docs labels that are either shared, or default
     * with a set_id other than -1. The value -1 is the default that upgradeDBWithShareLabelFeature
     * gives set_id. With a membership table named M, the fragment reads: labels._id=M.label_id AND
     * labels.deleted = 0 AND labels.type IN ("gallery", "docs") AND (labels.origin =
     * "shared_label" OR (labels.origin = "omh" AND labels.set_id <> -1)).
     */
    public String createSelectionForCollaborativeLabels() {
        List<String> labelTypes = new ArrayList<>();
        labelTypes.add(LABEL_TYPE_GALLERY);
        labelTypes.add(LABEL_TYPE_DOCS);
        // This local variable shadows the table field and refers to the membership table, not the
        // labels table.
        final Table table = this.getLabelsMemberShipTable();
        final String labelsTableName = this.getTable().getName();
        final String labelsMembershipTableName = table.getName();


        StringBuffer selection = new StringBuffer();
        selection.append(labelsTableName).append('.').append(Labels.LABEL_ID).append('=')
                .append(labelsMembershipTableName).append('.').append("label_id").append(" AND ");
        selection.append(labelsTableName).append('.').append(LABEL_DELETED).append(" = 0 AND ");
        selection.append(labelsTableName).append('.').append(LABEL_TYPE).append(" IN (");

        for(int i=0; i<labelTypes.size(); i++) {
            if(i>0) {
                selection.append(", ");
            }
            selection.append("\"").append(labelTypes.get(i)).append("\"");
        }
        selection.append(") AND ");

        selection.append("(");
        // Origin values are appended through toString, which returns the stored string such as
        // "shared_label" rather than the enum constant name.
        selection.append(labelsTableName).append('.').append(Labels.LABEL_ORIGIN).append(" = \"").append(Origin.SHARED).append("\"");
        selection.append(" OR ");
        selection.append("(");
        selection.append(labelsTableName).append('.').append(Labels.LABEL_ORIGIN).append(" = \"").append(Origin.DEFAULT).append("\"");
        selection.append(" AND ");
        selection.append(labelsTableName).append('.').append(Labels.LABEL_SETID).append(" <> -1))");
        return selection.toString();
    }

    /**
     * Same selection without the collaborative-label branch.
     */
    public String createMembershipAndMetadataSelection(String[] origins, String labelType) {
        return createMembershipAndMetadataSelection(origins, labelType, false);
    }

    /**
     * Builds the WHERE fragment that joins labels to memberships for the given origins and
     * optional type. For origins {"event","tagged"}, type "gallery" and no join, it reads:
     * labels.origin IN ("event","tagged") AND type LIKE "gallery" AND M.label_id=labels._id AND
     * labels.deleted = 0 AND labels.suggested = 1. The origins array must not be null, because the
     * loop reads its length.
     */
    public String createMembershipAndMetadataSelection(String[] origins, String labelType, boolean joinCollaborativeLabels) {
        final Table table = this.getLabelsMemberShipTable();
        final String labelsTableName = this.getTable().getName();
        final String labelsMembershipTableName = table.getName();

        StringBuffer selection = new StringBuffer();

        // The opening parenthesis groups the origin IN clause with the collaborative OR branch, so
        // the ANDs that follow apply to both alternatives.
        if (joinCollaborativeLabels) {
            selection.append("( ");
        }

        selection.append(labelsTableName).append('.').append(Labels.LABEL_ORIGIN).append(" IN (");

        for(int i=0; i<origins.length; i++) {
            if(i>0) {
                selection.append(",");
            }
            selection.append("\"").append(origins[i]).append("\"");
        }
        selection.append(") ");

        if (joinCollaborativeLabels) {
            selection.append("OR ( ");
            selection.append(labelsTableName).append('.').append(Labels.LABEL_ORIGIN).append(" = ").append("\"").append(Origin.SHARED.toString()).append("\"")
                    .append(" AND ");
            selection.append(labelsTableName).append('.').append(Labels.LABEL_COLLABORATIVE).append(" = 1")
                    .append(" )) ");
        }

        selection.append("AND ");

        // When labelType is null or empty, this type filter is left out and labels of every type
        // match.
        if (StringUtil.isNotNullNorEmpty(labelType)) {
            selection.append(Labels.LABEL_TYPE).append(" LIKE ");
            selection.append("\"").append(labelType).append("\"");
            selection.append(" AND ");
        }

        selection.append(labelsMembershipTableName).append('.').append("label_id").append('=')
                 .append(labelsTableName).append('.').append(Labels.LABEL_ID).append(" AND ");
        selection.append(labelsTableName).append('.').append(Labels.LABEL_DELETED).append(" = 0");

        // When the origins include tagged, suggested = 1 is ANDed onto the whole selection, so it
        // also restricts every other origin in the same list.
        if (containsTaggedOrigin(origins)) {
            selection.append(" AND ");
            selection.append(labelsTableName).append('.').append(Labels.LABEL_SUGGESTED).append(" = 1");
        }

        return selection.toString();
    }

    /**
     * Compares each entry exactly, with case, against "tagged"; null entries never match, and an
     * empty array returns false.
     */
    private boolean containsTaggedOrigin(String[] origins) {
        boolean taggedOriginFound = false;

        for (String origin : origins) {
            if (Origin.TAGGED.toString().equals(origin)) {
                taggedOriginFound = true;
                break;
            }
        }

        return taggedOriginFound;
    }


    /**
     * Adds set_id and item_count, both defaulting to -1, in one transaction. If addColumn throws,
     * setTransactionSuccessful is skipped, endTransaction still runs, and the exception propagates
     * after the table is closed.
     */
    public void upgradeDBWithShareLabelFeature() throws IOException {
        SQLTable table = (SQLTable)this.table;
        table.open();
        try {
            table.beginTransaction();
            try {
                table.addColumn(LABEL_SETID, "integer", "-1");
                table.addColumn(LABEL_ITEM_COUNT, "integer", "-1");
                table.setTransactionSuccessful();
            } finally {
                table.endTransaction();
            }
        } finally {
            table.close();
        }
    }


    /**
     * Rebuilds the labels table so it gains an origin column. It reads every row with the eight
     * earlier columns, drops the table, creates a nine-column table and copies each row back with
     * origin left unset. Afterwards the table field refers to this nine-column table.
     * addOriginToOldLabels later fills the null origins with DEFAULT.
     */
    public void upgradeDBWithOrigin() throws IOException, Table.ConstraintViolationException {
        String newColNames[] = {LABEL_ID, LABEL_NAME, LABEL_GUID, LABEL_SETID, LABEL_ITEM_COUNT,
        LABEL_ORIGIN, LABEL_DIRTY, LABEL_SYNCHRONIZED, LABEL_DELETED};
        int newColTypes[] = { 1, 2, 0, 1,
                1, 0, 1, 1, 1};


        String colNames[] = { LABEL_ID, LABEL_NAME, LABEL_GUID, LABEL_SETID, LABEL_ITEM_COUNT, LABEL_DIRTY, LABEL_SYNCHRONIZED, LABEL_DELETED };
        // The rows are read into memory before the drop, because getAllLabelsFromDB opens and
        // closes the table on its own; during the migration this list holds the only copy of the
        // data.
        List<Tuple> allItemsExceptOriginColFromDB = getAllLabelsFromDB(colNames);

        table.beginTransaction();
        try {

            final String dropTable = "DROP TABLE " + Labels.LABEL_TABLE_NAME + ";";
            ((SQLTable) table).execSQL(dropTable);

            // Create a new table with the origin column
            table = PlatformFactory.createTable(Labels.LABEL_TABLE_NAME, newColNames, newColTypes, 0, true);
            // The new table must be open before createNewRow and insert can be used on it.
            table.open();


            // Each field is looked up by column name in both tuples, so the two different column
            // layouts do not have to line up by position.
            for (Tuple tupleWithoutOrigin : allItemsExceptOriginColFromDB) {
                final Tuple tupleWithOrigin = table.createNewRow();
                tupleWithOrigin.setField(tupleWithOrigin.getColIndexOrThrow(LABEL_ID), tupleWithoutOrigin.getField(tupleWithoutOrigin.getColIndexOrThrow(LABEL_ID)));
                tupleWithOrigin.setField(tupleWithOrigin.getColIndexOrThrow(LABEL_NAME), tupleWithoutOrigin.getField(tupleWithoutOrigin.getColIndexOrThrow(LABEL_NAME)));
                tupleWithOrigin.setField(tupleWithOrigin.getColIndexOrThrow(LABEL_GUID), tupleWithoutOrigin.getField(tupleWithoutOrigin.getColIndexOrThrow(LABEL_GUID)));
                tupleWithOrigin.setField(tupleWithOrigin.getColIndexOrThrow(LABEL_SETID), tupleWithoutOrigin.getField(tupleWithoutOrigin.getColIndexOrThrow(LABEL_SETID)));
                tupleWithOrigin.setField(tupleWithOrigin.getColIndexOrThrow(LABEL_DIRTY), tupleWithoutOrigin.getField(tupleWithoutOrigin.getColIndexOrThrow(LABEL_DIRTY)));
                tupleWithOrigin.setField(tupleWithOrigin.getColIndexOrThrow(LABEL_ITEM_COUNT), tupleWithoutOrigin.getField(tupleWithoutOrigin.getColIndexOrThrow(LABEL_ITEM_COUNT)));
                tupleWithOrigin.setField(tupleWithOrigin.getColIndexOrThrow(LABEL_SYNCHRONIZED), tupleWithoutOrigin.getField(tupleWithoutOrigin.getColIndexOrThrow(LABEL_SYNCHRONIZED)));
                tupleWithOrigin.setField(tupleWithOrigin.getColIndexOrThrow(LABEL_DELETED), tupleWithoutOrigin.getField(tupleWithoutOrigin.getColIndexOrThrow(LABEL_DELETED)));
                table.insert(tupleWithOrigin);
            }

            table.setTransactionSuccessful();

        } catch (Exception e) {
            if(Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Error during DB migration for 15.5", e);
            }
            // Rethrown so the caller learns that the migration failed, after the error has been
            // logged.
            throw e;
        } finally {
            // Errors from ending the transaction or closing the table are logged and rethrown as
            // well; under Java rules an exception thrown here replaces any exception coming from
            // the try block.
            try {
                table.endTransaction();
                table.close();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Error during DB migration for 15.5", ex);
                throw ex;
            }
        }
    }

    /**
     * Adds last_updated with no default, cover_id, and suggested defaulting to 0, in one
     * transaction. An error while adding is logged and swallowed, so the method returns normally
     * even when a column is missing. Only the IOException from open propagates, and errors from
     * endTransaction and close are ignored.
     */
    public void upgradeDBToCannonau() throws IOException {
        SQLTable table = (SQLTable) this.table;
        table.open();
        try {
            table.beginTransaction();
            try {
                table.addColumn(LABEL_LAST_UPDATED, "integer");
                table.addColumn(LABEL_COVERID, "long");
                table.addColumn(LABEL_SUGGESTED, "long", "0");
                table.setTransactionSuccessful();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Error adding last_updated column to database.", e);
            } finally {
                try {
                    table.endTransaction();
                } catch (IOException e) {
                    // intentionally left blank
                }
            }
        } finally {
            try {
                table.close();
            } catch (IOException e) {
                // intentionally left blank
            }
        }
    }

    /**
     * Adds the type column with the same pattern: a failure is logged and swallowed. Existing rows
     * have no type afterwards, and getSourcePluginForLabel reloads such labels from the table.
     */
    public void upgradeDBToDolcetto() throws IOException {
        SQLTable table = (SQLTable) this.table;
        table.open();
        try {
            table.beginTransaction();
            try {
                table.addColumn(LABEL_TYPE, "text");
                table.setTransactionSuccessful();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Error adding type column to database.", e);
            } finally {
                try {
                    table.endTransaction();
                } catch (IOException e) {
                    //intentionally left blank
                }
            }
        } finally {
            try {
                table.close();
            } catch (IOException e) {
                //intentionally left blank
            }
        }
    }

    /**
     * Adds collaborative with default 0, so existing labels read as not collaborative in getLabel.
     * Unlike the older upgrades, a failure is logged and then rethrown to the caller, while errors
     * from endTransaction and close are ignored.
     */
    public void addCollaborativeColumn() throws Exception {
        SQLTable table = (SQLTable) this.table;
        table.open();
        table.beginTransaction();
        try {
            table.addColumn(LABEL_COLLABORATIVE, "long", "0");
            table.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error adding 'collaborative' column to database.", ex);
            throw ex;
        } finally {
            try {
                table.endTransaction();
            } catch (IOException e) {
                //Intentionally left blank
            }
            try {
                table.close();
            } catch (IOException e) {
                //Intentionally left blank
            }
        }
    }

    /**
     * Adds cover_boundary with a null default; a failure is rethrown, and errors from ending the
     * transaction or closing the table are ignored.
     */
    public void addBoundaryColumn() throws Exception {
        SQLTable table = (SQLTable) this.table;
        table.open();
        table.beginTransaction();
        try {
            table.addColumn(LABEL_COVER_BOUNDARY, "string", null);
            table.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error adding 'cover_boundary' column to database.", ex);
            throw ex;
        } finally {
            try {
                table.endTransaction();
            } catch (IOException e) {
                //Intentionally left blank
            }
            try {
                table.close();
            } catch (IOException e) {
                //Intentionally left blank
            }
        }
    }

    /**
     * Gives the DEFAULT origin to every label whose origin is null or empty, such as the rows
     * copied by upgradeDBWithOrigin. IOException and constraint errors are logged and stop the
     * loop. The pending-upgrade flag is then cleared and saved in every case, whether or not the
     * updates succeeded.
     */
    public void addOriginToOldLabels(Controller controller) {
        Configuration configuration = controller.getConfiguration();
        SQLTable table = (SQLTable) this.table;
        StringBuffer selectionSb = new StringBuffer();
        // Produces the selection: origin IS NULL OR origin LIKE '', which matches both rows never
        // given an origin and rows given an empty one.
        selectionSb.append(Labels.LABEL_ORIGIN).append(" IS NULL ");
        selectionSb.append(" OR ");
        selectionSb.append(Labels.LABEL_ORIGIN).append(" LIKE ").append("''");

        QueryResult oldLabelsResult = null;

        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            oldLabelsResult = table.queryWithRawSelection(filter, selectionSb.toString());
            while (oldLabelsResult.hasMoreElements()) {
                Tuple t = oldLabelsResult.nextElement();
                Long labelId = t.getLongField(t.getColIndexOrThrow(Labels.LABEL_ID));
                // Builds a row from the existing id with only the origin field set, and update
                // writes it against that label.
                Tuple labelTupleUpdated = table.createNewRow(labelId);
                labelTupleUpdated.setField(labelTupleUpdated.getColIndexOrThrow(Labels.LABEL_ORIGIN), Origin.DEFAULT.toString());
                table.update(labelTupleUpdated);
            }
            oldLabelsResult.close();
        } catch (IOException | Table.ConstraintViolationException e) {
            Log.error(TAG_LOG, "Error adding omh to old labels existence", e);
        } finally {
            try {
                table.close();
            } catch (IOException e) {
                // intentionally left blank
            }

            try {
                oldLabelsResult.close();
            } catch (Exception e) {
                // intentionally left blank
            }
        }

        // Runs after the finally block, so the flag is cleared even when the query or an update
        // failed.
        configuration.setOldLabelsUpgradePending(false);
        configuration.save();
    }

    /**
     * Returns the row with this id from the labels table, or null when there is none.
     */
    public Tuple getLabelWithLabelId(long labelId) {
        Tuple t = MediaMetadataUtils.retrieveItemTuple(labelId, table);
        if (t==null) {
            t=null;
        }
        return t;
    }

    /**
     * Returns null when no row has this id; otherwise it converts the row through the static
     * getLabel.
     */
    public Label getLabel(long labelId) {
        Tuple t = getLabelWithLabelId(labelId);
        return t == null ? null : getLabel(t);
    }

    /**
     * Searches the guid column for an exact value and returns null when nothing matches.
     */
    public Label getLabelByGuid(String labelGuid) {
        Tuple tuple = MediaMetadataUtils.findItemWithValue(LABEL_GUID, labelGuid, table);
        return tuple == null ? null : getLabel(tuple);
    }

    /**
     * Return Label from Tuple
     */

    public static Label getLabel(Tuple t) {
        // A missing item count becomes 0, while a stored -1, the default from the share-label
        // upgrade, is passed on unchanged as -1. intValue narrows the long to an int.
        Long count = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(LABEL_ITEM_COUNT));
        if (count == null) {
            count = 0L;
        }
        
        boolean isCollaborative;
        // Only a stored 1 counts as collaborative; null, 0 or any other value gives false.
        Long collFromDB = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(LABEL_COLLABORATIVE));

        if (collFromDB != null && collFromDB == 1) {
            isCollaborative = true;
        } else {
            isCollaborative = false;
        }

        // The cover is resolved by CoverRepository from the same row.
        Cover c = CoverRepository.getInstance().getCover(t);

        // The row key is cast to Long, so the tuple must come from a table keyed by a long id,
        // such as the labels table.
        return new Label(
                (Long) t.getKey(),
                t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(LABEL_GUID)),
                t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(LABEL_NAME)),
                t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(LABEL_SETID)),
                t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(LABEL_ORIGIN)), c,
                t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(LABEL_TYPE)),
                count.intValue(),
                isCollaborative);
    }

    /**
     * This method returns the less ambigous SourcePlugin for a label. Unfortunately not
     * all labels can be associate to one plugin only and this might result in a wrong
     * mapping for them.
     */
    public SourcePlugin getSourcePluginForLabel(RefreshablePluginManager pluginManager, Label label) {

        // A label with a null or empty type is first reloaded from the table by id. If that row is
        // missing, the method logs and returns null; otherwise it delegates to the type-based
        // overload. A reloaded label that still has no type also yields null there.
        SourcePlugin sp = null;

        if (StringUtil.isNullOrEmpty(label.getLabelType())) {
            //Labels without a type are reloaded from DB to get the type stored there
            label = getLabel(label.getId());
        }

        if (label == null) {
            Log.error(TAG_LOG, () -> "getLabel from DB returned null: label cannot be found!" );
        } else {
            sp = getSourcePluginForLabel(pluginManager, label.getLabelType());
        }

        return sp;
    }

    public SourcePlugin getSourcePluginForLabel(RefreshablePluginManager pluginManager, String labelType) {

        SourcePlugin sp;

        // A null type is replaced by "" because a switch on a null String throws
        // NullPointerException. An empty, unknown or collection type reaches the default branch
        // and returns null; for example, "collection" logs an error and gives no plugin.
        switch (labelType == null ? "" : labelType) {
            case Labels.LABEL_TYPE_MUSIC:
                sp = pluginManager.getSourcePlugin(RefreshablePluginManager.MUSIC_ID);
                break;
            case Labels.LABEL_TYPE_GALLERY:
                sp = pluginManager.getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
                break;
            case Labels.LABEL_TYPE_DOCS:
                sp = pluginManager.getSourcePlugin(RefreshablePluginManager.FILES_ID);
                break;
            default:
                sp = null;
                Log.error(TAG_LOG, () -> "Cannot get the SourcePlugin for the label because the labelType is unknown: " + labelType);
                break;
        }

        return sp;
    }
    /**
     * Used to modify a long field of a label. It is usually used to set the
     * value of the "deleted" or "dirty" fields.
     * 
     * @param id
     *            the id of the label to modify
     * @param fieldName
     *            the field to modify as the label table name
     * @param value
     *            the new value of the field to modify
     */
    private void changeLongField(long id, String fieldName, long value) {
        // Loads the row by id, sets the named field and updates the row. A missing row is logged
        // at debug level and left alone, and every exception is caught. The column index comes
        // from the table's own column list.
        Table lblTable = getTable();
        QueryResult qrLabel = null;
        try {
            Tuple labelTuple = null;
            lblTable.open();
            QueryFilter filter = lblTable.createQueryFilter(id);
            qrLabel = lblTable.query(filter);
            if (qrLabel.hasMoreElements()) {
                labelTuple = qrLabel.nextElement();
            }
            if (labelTuple == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Unable to retrieve label from table");
                }
                // This return still runs the finally block, so the query result and the table are
                // closed.
                return;
            }
            labelTuple.setField(lblTable.getColIndexOrThrow(fieldName), value);
            lblTable.update(labelTuple);
        } catch (Exception e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.error(TAG_LOG, "Unable to set value of \"" + fieldName + "\" to " + value + " : ", e);
            }
        } finally {
            if (qrLabel != null) {
                qrLabel.close();
            }
            try {
                lblTable.close();
            } catch (Exception ex) {
                // intentionally left blank
            }
        }
    }

    /**
     * Sets the delete value of a label according to the delete parameter.
     * 
     * @param id
     *            the id of the label
     * @param deleted
     *            the delete flag value to set to the label
     */
    public void changeLabelDeleteField(long id, boolean deleted) {
        // Stores true as 1 and false as 0 in the deleted column; the selections above keep only
        // rows with deleted = 0.
        changeLongField(id, LABEL_DELETED, deleted ? 1L : 0L);
    }

    /**
     * Sets the dirty value of a label according to the dirty parameter.
     * 
     * @param id
     *            the id of the label
     * @param dirty
     *            the dirty flag value to set to the label
     */
    public void changeLabelDirtyField(long id, boolean dirty) {
        // Stores true as 1 and false as 0 in the dirty column.
        changeLongField(id, LABEL_DIRTY, dirty ? 1L : 0L);
    }

    /**
     * Change the name of a label
     * 
     * @param id
     *            the id of the label
     * @param name
     *            the new label name
     */
    public void renameLabel(long id, String name) {
        // Follows the same steps as changeLongField for the name column, but it closes the query
        // result right after reading the row and before the update.
        Table lblTable = getTable();
        try {
            Tuple labelTuple = null;
            lblTable.open();
            QueryFilter filter = lblTable.createQueryFilter(id);
            QueryResult qrLabel = lblTable.query(filter);
            try {
                if (qrLabel.hasMoreElements()) {
                    labelTuple = qrLabel.nextElement();
                }
            } finally {
                qrLabel.close();
            }
            if (labelTuple == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Unable to retrieve label from table");
                }
                return;
            }
            labelTuple.setField(lblTable.getColIndexOrThrow(LABEL_NAME), name);
            lblTable.update(labelTuple);
        } catch (Exception e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.error(TAG_LOG, "Unable to rename label locally", e);
            }
        } finally {
            try {
                lblTable.close();
            } catch (Exception ex) {
                // intentionally left blank
            }
        }
    }
    
    /**
     * Builds a Cover carrying only the item id and hands it to CoverRepository to store for the
     * label.
     */
    @Deprecated
    public void setCover(Long itemId, long labelId) {
        Cover c = new Cover();
        c.setCoverItemId(itemId);
        CoverRepository.getInstance().updateCover(labelId, c);
    }

    /**
     * Clears the labels table, then the membership table and then the label-users repository, in
     * that order. Any failure is logged, and the steps after it are skipped; for example, a failed
     * membership reset leaves the label-users repository untouched. The membership table is closed
     * in its own finally block.
     */
    public void reset() {
        try {
            table.open();
            table.reset();
            Table mTable = getLabelsMemberShipTable();
            mTable.open();
            try {
                mTable.reset();
            } finally {
                mTable.close();
            }
            LabelUsersRepository.getInstance().reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to reset labels table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * For ("labels","name",true) this returns: labels.name IS NULL OR labels.name='', labels.name
     * COLLATE LOCALIZED ASC. The first term has no direction and so sorts ascending: rows with a
     * value (0) come before null or empty ones (1), whatever direction is given for the field
     * itself.
     */
    private static String singleFieldOrder(String labelTableName, String field, boolean ascending) {
        StringBuilder orderby = new StringBuilder();
        orderby.append( labelTableName + "."+field+" IS NULL OR " + labelTableName + "."+field+"='', ");
        orderby.append( labelTableName + "."+field+" COLLATE LOCALIZED ");
        orderby.append( ascending?"ASC":"DESC");
        return orderby.toString();
    }
    
    /**
     * Given a sort criteria return the string that permits to sort the labels
     * applying the sort criteria
     */
    public static String computeSortOrder(String labelTableName, LinkedHashMap<String,Boolean> orderby) {
        
        // Joins one fragment per map entry, in the map's insertion order, with ", ". An empty map
        // makes reduce produce no value, so blockingGet returns "". The map {name:true,
        // item_count:false} gives the name fragment with ASC followed by the item_count fragment
        // with DESC.
        String sortOrderResult = Observable.fromIterable(orderby.entrySet())
            .map(entry -> singleFieldOrder(labelTableName, entry.getKey(), entry.getValue() ) )
            .reduce((a,b)->a+", "+b)
            .blockingGet("");
       
        return sortOrderResult;
    }

    /**
     * Wraps a single field and direction in a one-entry map.
     */
    public static String computeSortOrder(String labelTableName, String field, boolean ascending) {
        LinkedHashMap<String,Boolean> map = new LinkedHashMap<>();
        map.put(field, ascending);
        return computeSortOrder(labelTableName,map);
    }

    /**
     * Reads all the labels from the database, selecting only the given columns.
     * @param colNames columns which should be selected from database
     */
    private List<Tuple> getAllLabelsFromDB(String[] colNames) throws IOException {
        // Collects every row, limited by the projection to the given columns, into a list held in
        // memory. The table is closed in finally, and an IOException propagates to the caller.
        List<Tuple> labels = new ArrayList<>();
        Table table = this.table;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setProjection(colNames);
            QueryResult results = table.query(filter);
            try {
                while (results.hasMoreElements()) {
                    labels.add(results.nextElement());
                }
            } finally {
                results.close();
            }
        } finally {
            if (table != null) {
                table.close();
            }
        }
        return labels;
    }

    public void updateLabelCount(long labelId) {
        // The count is taken from the membership table before the labels table is opened.
        int count = labelsMembership.countItemsForLabel(labelId);

        try {
            table.open();
            // If no row has this id, the following setField call throws, and the catch logs the
            // error while the stored count stays unchanged.
            Tuple labelTuple = MediaMetadataUtils.retrieveItemTuple(labelId, table);
            labelTuple.setField(labelTuple.getColIndexOrThrow(LABEL_ITEM_COUNT), count);
            table.update(labelTuple);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error while updating label count");
        } finally {
            try {
                table.close();
            } catch (Exception e) {
                //Intentionally blank.
            }
        }
    }

    /**
     * Each origin carries the string it is stored as, which toString returns, and the capabilities
     * its labels allow. GEOLOCALIZED, SHARED and TAGGED carry no capabilities.
     */
    public enum Origin {
        DEFAULT(Constants.OMH, Label.Capability.DELETE_LABEL, Label.Capability.ADD_ITEMS_TO_LABEL,
                Label.Capability.REMOVE_ITEMS_FROM_LABEL),
        GEOLOCALIZED(Constants.GEOLOCALIZED),
        EVENT(Constants.EVENT, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL),
        FLASHBACK(Constants.FLASHBACK, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL),
        SHARED(Constants.SHARED_LABEL),
        TAGGED(Constants.TAGGED),
        FACE(Constants.FACE, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL);

        private final String name;

        private Set<Label.Capability> capabilities = new HashSet<>();

        /**
         * The parameter named capability is the stored origin string, not a capability.
         */
        private Origin(String capability, Label.Capability ... capabilities) {
            this.name = capability;
            this.capabilities.addAll(Arrays.asList(capabilities));
        }

        /**
         * Matching ignores case, so "Flashback" gives FLASHBACK. Both "omh" and "" give DEFAULT. A
         * null or unrecognised string throws the checked InvalidOriginException.
         */
        public static Origin from(String origin) throws InvalidOriginException {
            if (origin == null){
                throw new InvalidOriginException("unsupported null origin");
            }

            Origin originEnum;
            switch (origin.toLowerCase()) {
                case Constants.OMH:
                case "" :
                    originEnum = DEFAULT;
                    break;
                case Constants.EVENT:
                    originEnum = EVENT;
                    break;
                case Constants.GEOLOCALIZED:
                    originEnum = GEOLOCALIZED;
                    break;
                case Constants.FLASHBACK:
                    originEnum = FLASHBACK;
                    break;
                case Constants.SHARED_LABEL:
                    originEnum = SHARED;
                    break;
                case Constants.TAGGED:
                    originEnum = TAGGED;
                    break;
                case Constants.FACE:
                    originEnum = FACE;
                    break;
                default: throw new InvalidOriginException("unsupported origin " + origin);
            }

            return originEnum;
        }

        /**
         * The stored string is returned, so from(o.toString()) gives back the same constant, and
         * the selections above write these strings into SQL.
         */
        @Override
        public String toString() {
            return name;
        }

        public Set<Label.Capability> getCapabilities() {return capabilities;}

        /**
         * A checked exception, so every caller of from must catch or declare it, as
         * isHighlightOrigin and isDefaultOrigin do.
         */
        public static class InvalidOriginException extends Exception {
            public InvalidOriginException (String msg) {
                super(msg);
            }
        }

        /**
         * These must stay compile-time constants, because the switch in from uses them as case
         * labels.
         */
        private static class Constants {
            public static final String OMH = "omh";

            public static final String EVENT = "event";

            public static final String GEOLOCALIZED = "geolocalized";

            public static final String FLASHBACK = "flashback";

            public static final String SHARED_LABEL = "shared_label";

            public static final String TAGGED = "tagged";

            public static final String FACE = "face";
        }
    }
}
