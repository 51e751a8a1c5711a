/*
 * Stores the current family's members in a local "family_members" SQL table. setMembers turns each
 * model member into a row through FamilyHelper. setMemberTuples then replaces the table content by
 * clearing it and bulk-inserting the new rows. Lookups by row id or by user id, and the row count,
 * go through MediaMetadataUtils. Reset and write failures are logged instead of thrown.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Represents a local SQL table containing family members.
 */
public class FamilyMembers {

    private static final String TAG_LOG = FamilyMembers.class.getSimpleName();

    public static final String MEMBER_ID = "member_id";
    public static final String MEMBER_USER_ID = "member_user_id";
    public static final String MEMBER_FIRSTNAME = "member_firstname";
    public static final String MEMBER_LASTNAME = "member_lastname";
    public static final String MEMBER_PHONE_NUMBER = "member_phone_number";
    public static final String MEMBER_EMAIL_ADDRESS = "member_email_sddress";
    public static final String MEMBER_IS_OWNER = "member_is_owner";
    public static final String MEMBER_FAMILY_ID = "member_family_id";
    
    private static final String[] COL_NAMES = {
        MEMBER_ID,
        MEMBER_USER_ID,
        MEMBER_FIRSTNAME,
        MEMBER_LASTNAME,
        MEMBER_PHONE_NUMBER,
        MEMBER_EMAIL_ADDRESS,
        MEMBER_IS_OWNER,
        MEMBER_FAMILY_ID
    };
    /**
     * Matched to COL_NAMES by position, so a new column needs entries in both arrays at the same
     * index.
     */
    private static final int[] COL_TYPES = {
        1,     // MEMBER_ID
        0,     // MEMBER_USER_ID
        0,     // MEMBER_FIRSTNAME
        0,     // MEMBER_LASTNAME
        0,     // MEMBER_PHONE_NUMBER
        0,     // MEMBER_EMAIL_ADDRESS
        1,     // MEMBER_IS_OWNER
        1      // MEMBER_FAMILY_ID
    };

    private final SQLTable table = (SQLTable)PlatformFactory.createTable("family_members", COL_NAMES, COL_TYPES, 0, true);

    public int getAllMembersCount() {
        return MediaMetadataUtils.getTotalItemsCount(table);
    }

    public Tuple getMemberWithId(Long itemId) {
        return MediaMetadataUtils.retrieveItemTuple(itemId, table);
    }
    
    /**
     * Matches the owner value of a family item, which is how FamilyItemInfoFactory resolves the
     * "posted by" name.
     */
    public Tuple getMemberWithUserId(String userId) {
        return MediaMetadataUtils.findItemWithValue(MEMBER_USER_ID, userId, table);
    }
    
    /**
     * An empty vector clears the table, because setMemberTuples always resets before inserting.
     */
    public void setMembers(Vector<FamilyModel.FamilyMember> newMembers) {
        Vector<Tuple> newTuples = new Vector<Tuple>();
        for (FamilyModel.FamilyMember member : newMembers) {
            // The empty row comes from this table, so FamilyHelper fills columns that match its
            // layout.
            Tuple t = createEmptyTuple();
            FamilyHelper.fillMemberTuple(t, member); 
            newTuples.add(t);
        }
        setMemberTuples(newTuples);
    }
    
    public void setMemberTuples(Vector<Tuple> newMembers) {
        // reset() opens and closes the table by itself, so the insert below reopens it; if the
        // bulk insert fails, the table stays empty.
        reset();
        try {
            table.open();
            Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>(newMembers.size());

            for (Tuple member : newMembers) {
                // Each member becomes one bulk operation, so all rows are written in a single
                // bulkOperations call.
                Table.BulkOperation op = table.new BulkOperation(0, member);
                ops.addElement(op);
            }            
            table.bulkOperations(ops);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to set new members", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }
    
    /**
     * Static, so it can format a member row from any source, as FamilyItemInfoFactory does for a
     * row returned by getMemberWithUserId.
     */
    public static String formatMemberDisplayName(Tuple member) {
        return FamilyHelper.getMemberDisplayName(member);
    }
    
    public void reset() {
        try {
            table.open();
            table.reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to reset family members table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }
    
    public SQLTable getTable() {
        return table;
    }
    
    public Tuple createEmptyTuple() {
        return table.createNewRow();
    }
}
