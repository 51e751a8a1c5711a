package com.gallavio.client.source;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * LABELS_MEMBERSHIP
 * A table associating items to labels: item_guid is the guid of an item and
 * label_id is the id of the label associated to that item.
 * */
public class LabelsMembership {
	/**
	 * Alias the membership table must carry in the query that uses the selection built by
	 * createSelectionFromMembershipAndMetadataTables, or that selection will not resolve.
	 */
	public static final String LABEL_MEMBERSHIP_ALIAS = "membership";
	public static final String MEMBER_ID = "_id";
    public static final String MEMBER_ITEM_GUID = "item_guid";
    public static final String MEMBER_LABEL_ID = "label_id";

    /**
     * Column order here must match COL_TYPES entry for entry.
     */
    protected static final String COL_NAMES[] = {
        MEMBER_ID,
        MEMBER_ITEM_GUID,
        MEMBER_LABEL_ID
    };

    /**
     * Parallel to COL_NAMES: the type at index i belongs to the column at index i.
     */
    protected static final int COL_TYPES[] = {
        1,  //MEMBER_ID,
        0,  //MEMBER_ITEM_GUID,
        1,  //MEMBER_LABEL_ID
    };
    
    private Table table;
    
    public LabelsMembership(){
    	table = PlatformFactory.createTable("labels_membership", COL_NAMES, COL_TYPES, 0, true);
    }
    /**
	 * @return the table
	 */
	public Table getTable() {
		return table;
	}
	
	/**
	 * A help method to build the selection for getting matches of LabelsMembership/metadata
	 * @param metadataTable
	 * @return
	 */
	public static String createSelectionFromMembershipAndMetadataTables(Table metadataTable){
        
        // Builds a join condition. For a metadata table named "metadata" the result is
        // "membership.item_guid = metadata.guid".
        String metadataTableName = metadataTable.getName();
        
        StringBuffer selection = new StringBuffer();
        selection.append(LABEL_MEMBERSHIP_ALIAS).append(".").append(MEMBER_ITEM_GUID);
        selection.append(" = ");
        selection.append(metadataTableName).append(".").append("guid");
        
        return selection.toString();
     }
	
	/**
	 * Get the distinct list of item guids associated to a label name constraint in the order as they appear in the
	 * database query result, having at least the associated label with the default origin
	 * @param labels
	 * @param constraint
	 * @return List<String> itemGuids 
	 */
	public List<String> getMetadataGuidsFromList(Labels labels,String constraint){
		// Always filters on the default origin. Call the three-argument form with null or "" to
		// skip origin filtering.
		return getMetadataGuidsFromList(labels,constraint,Labels.Origin.DEFAULT.toString());
	}
	
	/**
	 * Get the distinct list of item guids associated to a label name constraint in the order as they appear in the
	 * database query result having at least the associated label with the given origin
	 * @param labels table to query
	 * @param constraint name of the label to query against
	 * @param origin the origin of the label. Pass null or empty
	 * to disable the origin filtering
	 * @return List<String> itemGuids of the items 
	 */
	public List<String> getMetadataGuidsFromList(Labels labels,String constraint, String origin){
		
		List<String> itemGuids = new ArrayList<String>();
		String[] selectionArgs;
	    String pattern;
		// Wildcards on both sides make this a substring match, so "cat" matches a label named "my
		// cats". A % or _ inside constraint also acts as a wildcard unless the caller escapes it
		// with a backslash.
		pattern = "%" + constraint + "%";
		selectionArgs = new String[] {pattern};
		boolean filterOrigins = StringUtil.isNotNullNorEmpty(origin);
		if(filterOrigins){
			// The name pattern must come first because its placeholder precedes the origin
			// placeholder in whereClause.
			selectionArgs = new String[] {pattern, origin};
		}
		         
        QueryResult queryResults = null;
        try {
            table.open();
            
        	//get column names
        	String labelTableName = labels.getTable().getName();
        
	    	String cols[] = {
	    			LabelsMembership.MEMBER_ITEM_GUID
	    	};
	    	  
	    	// Joins the two tables through the FROM list passed below. Rows pair a membership's
	    	// label_id with the label row having that _id.
	    	String whereClause = labelTableName + ".name LIKE ? ESCAPE '\\' "
	    		+ "AND "+ labelTableName + "._id = "+ LabelsMembership.MEMBER_LABEL_ID;
        
    		if(filterOrigins){
    			whereClause += " AND origin LIKE ? ESCAPE '\\' ";
    		}
	    	queryResults = table.query(cols, null, whereClause, selectionArgs,
		         table.getName() + ", " + labelTableName, 
		         null, null, null, null, true);
             
            while (queryResults.hasMoreElements()) {
                Tuple tuple = queryResults.nextElement();
                String item_guid = tuple.getStringField(tuple.getColIndexOrThrow(LabelsMembership.MEMBER_ITEM_GUID));
                // Keeps only the first occurrence of each guid, preserving query order. contains
                // is a linear scan, so the loop is quadratic in the number of rows.
                if(!itemGuids.contains(item_guid)){
                	itemGuids.add(item_guid);
                }
            }                    
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	try{
        		table.close();
        	}catch (IOException ioe) {}
        	// Catches Exception rather than IOException, so a null queryResults left by a failed
        	// open or query is also absorbed.
        	try{
        		queryResults.close();
        	}catch (Exception ioe) {}
        }
        return itemGuids;
	}
	
	/**
	 * Get the list of Items GUID associated with the label from the given id
	 * @param labelId
	 * @return
	 */
	public List<String> getItemsGuidsAssociatedToLabelId(Long labelId){
		List<String> itemGuids = new ArrayList<String>();
		QueryResult queryResults = null;
        try {
            table.open();
            String cols[] = {
            		MEMBER_ITEM_GUID
            };
            //id=xxx
            queryResults = table.query(cols,null, MEMBER_LABEL_ID+"="+ labelId, null,
                                        null, null, null, null, null, true); 
            
            while (queryResults.hasMoreElements()) {
                Tuple tuple = queryResults.nextElement();
                String item_guid = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(MEMBER_ITEM_GUID));
                // Rows without a guid are skipped, and duplicates keep their first position.
                if(item_guid != null && !itemGuids.contains(item_guid)){
                	itemGuids.add(item_guid);
                }
            }                    
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	try{
        		table.close();
        	}catch (IOException ioe) {}
        	try{
        		queryResults.close();
        	}catch (Exception ioe) {}
        }
        
        return itemGuids;
	}
	
	/**
	 * Retrieve all labels ids associated to this item guid
	 * @param itemGuid
	 * @return
	 */
	public List<Long> getAllLabelsIdsFromItemGuid(Long itemGuid){
		List<Long> labelIds = new ArrayList<Long>();
		QueryResult queryResults = null;
        try {
            table.open();
            String cols[] = {
            		MEMBER_LABEL_ID
            };
            //id=xxx
            queryResults = table.query(cols,null, MEMBER_ITEM_GUID+"="+ itemGuid, null,
                                        null, null, null, null, null, true); 
            
            while (queryResults.hasMoreElements()) {
                Tuple tuple = queryResults.nextElement();
                Long label_id = tuple.getLongField(tuple.getColIndexOrThrow(MEMBER_LABEL_ID));
                if(!labelIds.contains(label_id)){
                	labelIds.add(label_id);
                }
            }                    
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	try{
        		table.close();
        	}catch (IOException ioe) {}
        	try{
        		queryResults.close();
        	}catch (Exception ioe) {}
        }
		
		return labelIds;
	}
	
	/**
	 * Count how many items are associated to this label id
	 * 
	 * @param labelId
	 * @return
	 */
	public int countItemsForLabel(long labelId){
		int count = 0;
		QueryFilter queryFilter = table.createQueryFilter();
		 // Only the ID to filter and COUNT the size
		String columns[] = {
				MEMBER_LABEL_ID,MEMBER_ITEM_GUID
		};
		queryFilter.setProjection(columns);
		// Restricts rows to those whose label_id column holds labelId.
		queryFilter.setValueFilter(table.getColIndexOrThrow(MEMBER_LABEL_ID), true, 0, labelId);
		
		QueryResult queryResult = null;
		try {
			table.open();
			queryResult = table.query(queryFilter, true);
			// This counts rows, so an item linked twice to the same label is counted twice.
			count = queryResult.getCount();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				table.close();
			}catch (IOException ioe) {}
			// queryResult stays null if open or query threw.
			if(queryResult != null) queryResult.close();
		}  
		return count;
	}
}
