/*
 * Queries the family items metadata table, sorted newest first by posting_date and then by guid. A
 * text search can filter the items against item name and member first and last names. The search
 * joins the members table with a LEFT OUTER JOIN on owner equal to member_user_id, so it applies
 * only when a FamilyMembers source was given and the search text is non-empty. Both tables are
 * opened for the query and closed in the finally block on every path.
 */
package com.gallavio.client.source.family;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;

public class FamilyOrderedView
{
    private static final String TAG_LOG = FamilyOrderedView.class.getSimpleName();

    private final SQLTable familyMetadata;
    private final SQLTable familyMembers;

    public FamilyOrderedView(FamilyItemsMetadata familyItemsMetadata)
    {
        // Without a members table, getItems ignores any search text and returns all items.
        this(familyItemsMetadata, null);
    }

    public FamilyOrderedView(FamilyItemsMetadata familyItemsMetadata, FamilyMembers familyMembers)
    {
        this.familyMetadata = familyItemsMetadata.getMetadataTable();
        if (familyMembers != null)
        {
            this.familyMembers = familyMembers.getTable();
        }
        else
        {
            this.familyMembers = null;
        }
    }

    public QueryResult getItems()
    {
        return getItems(null, null);
    }

    public QueryResult getItems(String[] projection)
    {
        return getItems(projection, null);
    }

    public QueryResult getItems(String searchConstraint)
    {
        return getItems(null, searchConstraint);
    }

    /**
     * Logs and returns null when opening or querying throws an IOException; a null projection is
     * passed straight to query.
     */
    public QueryResult getItems(String[] projection, String searchConstraint)
    {
        QueryResult result = null;
        try
        {
            familyMetadata.open();
            if (familyMembers != null)
            {
                familyMembers.open();
            }

            String selection = computeTabItemSelection();
            String selectionArgs[] = null;
            String tables = null;
            if (StringUtil.isNotNullNorEmpty(searchConstraint) && familyMembers != null)
            {
                selection = computeSelection(selection);
                selectionArgs = computeSelectionArgs(searchConstraint);
                tables = computeTables();
            }
            String sortOrder = computeSortOrder();
            result = familyMetadata.query(projection, null, selection, selectionArgs,
                    tables, null, null, sortOrder, null, false);

            return result;
        }
        catch (IOException ex)
        {
            Log.error(TAG_LOG, "Failed to query all items from family table", ex);
        }
        finally
        {
            try
            {
                familyMetadata.close();
            }
            catch (Exception ex)
            {
                // ignore
            }

            try
            {
                if (familyMembers != null)
                {
                    familyMembers.close();
                }
            }
            catch (Exception ex)
            {
                // ignore
            }
        }
        return null;
    }

    /**
     * With no previous selection the result is name LIKE ? OR member_firstname LIKE ? OR
     * member_lastname LIKE ?. With a previous selection S it becomes S AND ( ... ), and the
     * parentheses keep the OR terms from binding to S.
     */
    private String computeSelection(String prevSelection)
    {
        StringBuffer selection = new StringBuffer();
        if (prevSelection != null)
        {
            selection.append(prevSelection).append(" AND (");
        }

        selection.append("name").append(" LIKE ?").append(" OR ");
        selection.append("member_firstname").append(" LIKE ?").append(" OR ");
        selection.append("member_lastname").append(" LIKE ?");
        if (prevSelection != null)
        {
            selection.append(")");
        }

        return selection.toString();
    }

    /**
     * Base filter applied before any search; returning null means no filter, and a subclass can
     * override it to narrow the items.
     */
    protected String computeTabItemSelection()
    {
        return null;
    }

    private String[] computeSelectionArgs(String searchConstraint)
    {
        // One argument per placeholder in computeSelection, in the same order. Wrapping each in %
        // makes every LIKE a substring match, so the text ab matches any value containing ab.
        return new String[] {
                "%" + searchConstraint + "%", "%" + searchConstraint + "%",
                "%" + searchConstraint + "%"
        };
    }

    private String computeTables()
    {
        StringBuffer tables = new StringBuffer();
        tables.append(familyMetadata.getName());
        tables.append(" LEFT OUTER JOIN ");
        tables.append(familyMembers.getName());
        // A left outer join keeps items whose owner has no matching member row, so they can still
        // match on name.
        tables.append(" ON ").append("owner").append("=").append("member_user_id");
        return tables.toString();
    }

    private String computeSortOrder()
    {
        StringBuffer sortOrder = new StringBuffer();
        // guid DESC breaks ties between items with the same posting_date, so the order is stable.
        sortOrder.append("posting_date").append(" DESC,");
        sortOrder.append("guid").append(" DESC");
        return sortOrder.toString();
    }
}
