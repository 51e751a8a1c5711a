/*
 * Caches family invite tickets in a local SQL table named "family_invites". setInviteTickets
 * replaces the whole content: it converts each invite to a row, clears the table, then inserts all
 * rows in one bulk operation. getInviteTickets reads every row back into invite objects. Each
 * public method opens and closes the table itself. Reset and write failures are logged instead of
 * thrown, and an I/O failure while reading yields the invites read up to that point.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Represents a local SQL table containing cached family invite tickets.
 */
public class FamilyInvites {

    private static final String TAG_LOG = FamilyInvites.class.getSimpleName();
    
    public static final String INVITE_ID = "invite_id";
    public static final String INVITE_EMAIL = "invite_email";
    public static final String INVITE_STATUS = "invite_status";
    public static final String INVITE_EXPIREDATE = "invite_expiredate";
    public static final String INVITE_FAMILY_ID = "invite_family_id";
    
    private static final String[] COL_NAMES = {
        INVITE_ID,
        INVITE_EMAIL,
        INVITE_STATUS,
        INVITE_EXPIREDATE,
        INVITE_FAMILY_ID
    };
    /**
     * Matched to COL_NAMES by position, so the two arrays must keep the same length and order.
     */
    private static final int[] COL_TYPES = {
        1,     // INVITE_ID
        0,     // INVITE_EMAIL
        0,     // INVITE_STATUS
        1,     // INVITE_EXPIREDATE
        1      // INVITE_FAMILY_ID
    };

    /**
     * Each FamilyInvites instance creates its own handle to the same named table.
     */
    private final SQLTable table = (SQLTable)PlatformFactory.createTable("family_invites", COL_NAMES, COL_TYPES, 0, true);

    /**
     * Passing an empty list leaves the table empty, because the old rows are cleared before the
     * insert.
     */
    public void setInviteTickets(List<FamilyModel.Invite> tickets) {
        List<Tuple> tuples = new Vector<Tuple>();
        for (FamilyModel.Invite ticket : tickets) {
            tuples.add(inviteTicketToTuple(ticket));
        }
        setTicketsTuples(tuples);
    }

    public Vector<FamilyModel.Invite> getInviteTickets() {
        Vector<FamilyModel.Invite> result = new Vector<FamilyModel.Invite>();
        try {
            table.open();
            // An unfiltered query returns every cached row; the query result is closed in its own
            // finally before the table is closed.
            QueryResult ticketsQuery = table.query();
            try {
                while (ticketsQuery.hasMoreElements()) {
                    Tuple t = ticketsQuery.nextElement();
                    FamilyModel.Invite ticket = tupleToInviteTicket(t);
                    result.add(ticket);
                }
            } finally {
                ticketsQuery.close();
            }
        } catch (IOException e) {
            // An I/O error is printed rather than logged, and the method still returns whatever
            // rows were collected before it.
            e.printStackTrace();
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }
        }
        return result;
    }

    public void reset() {
        try {
            table.open();
            table.reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to reset family invites table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    public int getTicketsCount() {
        return MediaMetadataUtils.getTotalItemsCount(table);
    }

    private void setTicketsTuples(List<Tuple> tuples) {
        // reset() opens and closes the table on its own, so the table is reopened here for the
        // insert. If the bulk insert fails, the table stays empty.
        reset();
        try {
            table.open();
            Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>(tuples.size());

            for (Tuple tuple : tuples) {
                // Each tuple becomes one bulk operation, so every invite is written in a single
                // bulkOperations call.
                Table.BulkOperation op = table.new BulkOperation(0, tuple);
                ops.addElement(op);
            }
            table.bulkOperations(ops);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to set new invites", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }
        }

    }

    private FamilyModel.Invite tupleToInviteTicket(Tuple t) {
        int cidx;

        Long familyId = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(INVITE_FAMILY_ID));
        
        cidx = t.getColIndexOrThrow(INVITE_EMAIL);
        String email = t.getStringField(cidx);

        cidx = t.getColIndexOrThrow(INVITE_STATUS);
        String status = t.getStringField(cidx);

        cidx = t.getColIndexOrThrow(INVITE_EXPIREDATE);
        long expireDate = t.getLongField(cidx);

        return new FamilyModel.Invite(email, status, expireDate, familyId.longValue());
    }

    private Tuple inviteTicketToTuple(FamilyModel.Invite ticket) {
        // The row is created by this same table, so the column indexes looked up by name match its
        // layout.
        Tuple result = table.createNewRow();

        int idIdx = result.getColIndexOrThrow(INVITE_FAMILY_ID);
        result.setField(idIdx, ticket.getFamilyid());

        int emailIdx = result.getColIndexOrThrow(INVITE_EMAIL);
        result.setField(emailIdx, ticket.getEmail());

        int statusIdx = result.getColIndexOrThrow(INVITE_STATUS);
        result.setField(statusIdx, ticket.getStatus());

        int expiredateIdx = result.getColIndexOrThrow(INVITE_EXPIREDATE);
        result.setField(expiredateIdx, ticket.getExpireDate());

        return result;
    }

    /**
     * Exposes the underlying table to callers that need direct access, for example to count rows.
     */
    public Table getTable() {
        return table;
    }
}
