/*
 * Builds the SQL ORDER BY and WHERE fragments for media views sorted by a date-like column. Search
 * text is split on spaces into terms. For each term, getSpecificSearchQuery fills the shared
 * fields selectionParameters, args, whereInIdsList and useInWhere. getSearchSelectionInfo then
 * drains those fields into one bracketed clause per term and clears them. Because these fields
 * carry state between the two methods, getSpecificSearchQuery must only run from within
 * getSearchSelectionInfo's loop.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.origin.dropbox.DropboxMetadata;
import com.gallavio.client.source.origin.facebook.FacebookMetadata;
import com.gallavio.client.source.origin.gmail.GmailMetadata;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChronologicalOrderedView extends BaseOrderedView {

	/**
	 * Matching row ids per escaped search term, filled by addToWhereInIdList and turned into an
	 * "id IN (...)" clause; it is cleared after each term.
	 */
	private HashMap<String, List<Long>> whereInIdsList = new HashMap<String, List<Long>>();

	/**
	 * Column name to SQL fragment (e.g. "name" to " LIKE ? ESCAPE '\\' "). As a TreeMap it
	 * iterates keys in sorted order, and a second put for the same column replaces the earlier
	 * fragment.
	 */
	public Map<String, String> selectionParameters = new TreeMap<String, String>();

	/**
	 * Values bound to the "?" placeholders, appended in call order. It is not cleared between
	 * terms, only once the whole selection is built.
	 */
	public List<String> args = new ArrayList<String>();

	/**
	 * Set whenever an id lookup ran for the current term, even one that found nothing, so the id
	 * clause step runs for that term.
	 */
	private boolean useInWhere = false;
	
    private final MediaOrderingCriterion criterion;
    private SourcePlugin sourcePlugin;
	private Labels labels;

    public ChronologicalOrderedView(Table metadataTable, SourcePlugin sourcePlugin, Controller controller,
            MediaOrderingCriterion criterion) {
        // The label membership handed to the base class comes from the same controller whose
        // labels are kept here for label searches.
        super(metadataTable, controller.getLabels().getLabelsMemberShip(), sourcePlugin, controller);
        this.criterion = criterion;
        this.sourcePlugin = sourcePlugin;
        this.labels = controller.getLabels();
    }

    @Override
    public String getSortOrder() {
        // Example: criterion ("creation_date", "ASC") gives "creation_date ASC, COALESCE(CAST(guid
        // AS INTEGER),id) DESC".
        StringBuffer sortOrder = new StringBuffer();
        // Order by the criterion column and direction
        sortOrder.append(criterion.getOrderColumn());
        sortOrder.append(getSortDirection());
        sortOrder.append(",");
        // if date is the same then sort by descending id (guid if available)
        sortOrder.append(" COALESCE(CAST(").append("guid").append(" AS INTEGER),")
                .append("id").append(") DESC");
        return sortOrder.toString();
    }

    /**
     * Returns "" when the column text already ends in ASC or DESC. Otherwise it returns the
     * criterion's direction with a leading space, or " DESC" when that direction is null or empty.
     */
    private String getSortDirection() {
        return (!criterion.getOrderColumn().endsWith("DESC") && !criterion.getOrderColumn().endsWith("ASC")) ?
                (!StringUtil.isNullOrEmpty(criterion.getOrderDirection()) ? " " + criterion.getOrderDirection() : " DESC")
                : "";
    }

	@Override
	protected SelectionInfo getSearchSelectionInfo(String constraint, String searchFlag, Service service) {
		 
		final SelectionInfo info;

		 // Empty input and the "NONE" flag both yield null rather than an empty selection.
		 if (StringUtil.isNullOrEmpty(constraint)) {
			 info = null;
	     } else {

			 if (searchFlag.equals("NONE")) {
				 info = null;
			 } else {
				 final StringBuilder selection = new StringBuilder();
				 // Terms are split on single spaces, so "a  b" gives three terms, the middle one
				 // empty.
				 final String[] constraints = constraint.split(" ");
				 for (int j = 0; j < constraints.length; j++) {
					 String cons = constraints[j].trim();
					 cons = StringUtil.escape(cons);

					 if (searchFlag.equals("ALL")) {

						 /*
						  * We apply the search on all the available filters.
						  */
						 String[] filters = getAvailableFilters(service).toArray(new String[0]);
						 for (String key : filters) {
							 // In "ALL" mode every available filter adds its fragments for this
							 // term, so a term can match through any of them.
							 getSpecificSearchQuery(searchFlag, key, cons);
						 }
					 } else {

						/*
						 * We apply the search on the selected filter.
						 */
						getSpecificSearchQuery(searchFlag, searchFlag, cons);
					 }

					 // Each term gets its own bracket group. The groups are joined with AND
					 // further down, so every term must match.
					 selection.append("(");

					 if (selectionParameters.size() > 0) {
						 // Fragments for this term are ORed together inside the group, each key
						 // directly followed by its fragment.
						 for (Iterator<Map.Entry<String, String>> entries = selectionParameters.entrySet().iterator(); entries.hasNext(); ) {
							 final Map.Entry<String, String> entry = entries.next();
							 selection.append(entry.getKey()).append(entry.getValue());
							 if (entries.hasNext()) {
								 selection.append(" OR ");
							 }
						 }
						 selectionParameters.clear();
					 }

					 if (useInWhere) {
						 List<Long> ids = whereInIdsList.get(cons);
						 // Outside "ALL" mode a lookup with no hits becomes "id IN (-1)" so the
						 // term still contributes an id clause. In "ALL" mode an empty lookup adds
						 // nothing.
						 if ((ids == null || ids.size() == 0) && !searchFlag.equals("ALL")) {
							 // In this case we don't have results
							 ids = new ArrayList<Long>();
							 ids.add(-1L);
						 }

						 if (ids != null && ids.size() > 0) {
							 // A connector is needed only when column fragments already follow the
							 // open bracket. Because args persists across terms, any earlier bound
							 // value makes it OR rather than AND.
							 if (selection.length() > 1) {
								 String s = selection.toString().trim();
									if (!(s.endsWith("OR (") || s.endsWith("AND ("))) {
										if (args.size() > 0) {
										selection.append(" OR ");
										} else {
											selection.append(" AND ");
										}
									}
							 }
							 selection.append("id").append(" IN (");
							 for (int k = 0; k < ids.size(); k++) {
								 Long contactId = ids.get(k);
								 selection.append(contactId);
								 if ((k+1) < ids.size()) {
									 selection.append(", ");
								 }
							 }
							 selection.append(")");
						 }
						 // Resetting here keeps one term's ids and flag from leaking into the next
						 // term.
						 whereInIdsList.clear();
						 useInWhere = false;
					 }
					 
					 if (selection.length() > 1) {
						  // Closes the group opened for this term and, unless it is the last term,
						  // prepares the AND for the next one.
						  if (selection.toString().startsWith("(")) {
							  selection.append(") ");
							  if (j + 1 < constraints.length) {
								  selection.append(" AND ");
							  }
						  }
					 }
				 }
			 
				 // The array order matches the order in which placeholders were appended, and
				 // clearing args readies the view for the next search.
				 String[] selectionArgs = args.toArray(new String[args.size()]);
				 args.clear();

				 info = new SelectionInfo(selection.toString(), selectionArgs);
			}
		}

		return info;
	}
	
	/**
	 * genralSearchFlag is the overall mode ("ALL" or a single filter); searchFlag is the filter
	 * handled on this call. Results go only into the shared fields, not into a return value.
	 */
	private void getSpecificSearchQuery(String genralSearchFlag, String searchFlag, String constraint) {
		String pattern = " LIKE ?";
		switch (searchFlag) {
		case "NAME":
			selectionParameters.put("name", pattern + " ESCAPE '\\' ");
			// The term is wrapped in % so it matches anywhere in the name.
			args.add("%" + constraint + "%");
			break;
		case "FOLDER":
			Folders foldersMetadata = new Folders();

			final List<Long> ids = foldersMetadata.getMetadataIdsFromList(constraint);

			// With no matching folders this gives " IN (-1000)" outside "ALL" mode, and "" in
			// "ALL" mode, in which case no folder fragment is added.
			final String selection = makeInStatement(ids, genralSearchFlag, -1000L);
			if (selection.length() > 0) {
				selectionParameters.put("parent_folder_id", selection);
			}

			break;
		case "DROPBOX_ATTR":
			DropboxMetadata dropboxMetadata = new DropboxMetadata(sourcePlugin);

			final List<Long> dropboxIds = dropboxMetadata.getMetadataIdsFromList(constraint);
			
	        addToWhereInIdList(dropboxIds, constraint);

			// The origin fragment is added only when the term is exactly the origin name, ignoring
			// case. It binds the term without wildcards.
			if (constraint.equalsIgnoreCase("dropbox")) {
				selectionParameters.put("origin", pattern + " ESCAPE '\\' ");
				args.add(constraint);
			}
			
			break;

		case "GMAIL_ATTR":
			GmailMetadata gmailMetadata = new GmailMetadata(sourcePlugin);

			final List<Long> gmailIds = gmailMetadata.getMetadataIdsFromList(constraint);

			addToWhereInIdList(gmailIds, constraint);
			
			if (constraint.equalsIgnoreCase("gmail")) {
				selectionParameters.put("origin", pattern + " ESCAPE '\\' ");
				args.add(constraint);
			}
			
			// Outside "ALL" mode a name match is also allowed, but only for rows whose origin is
			// gmail. This fragment replaces any "name" fragment already put for the term.
			if (!genralSearchFlag.equals("ALL")) {
				final StringBuilder descriptionQuery = new StringBuilder();
				descriptionQuery.append(pattern).append(" ESCAPE '\\' AND ")
								.append("origin").append(" LIKE ")
								.append("\"").append("gmail").append("\"");
				selectionParameters.put("name", descriptionQuery.toString());
				args.add("%" + constraint + "%");
			}
			
			break;

		case "INSTAGRAM_ATTR":
			if (constraint.equalsIgnoreCase("instagram")) {
				selectionParameters.put("origin", pattern + " ESCAPE '\\' ");
				args.add(constraint);
			}
			if (!genralSearchFlag.equals("ALL")) {
				final StringBuilder descriptionQuery = new StringBuilder();
				descriptionQuery.append(pattern).append(" ESCAPE '\\' AND ")
								.append("origin").append(" LIKE ")
								.append("\"").append("instagram").append("\"");
				selectionParameters.put("name", descriptionQuery.toString());
				args.add("%" + constraint + "%");
			}
			break;

		case "LABEL":
			final List<Long> luids = new ArrayList<Long>();
			// Label members come back as guids, which are mapped to table keys; guids with no row
			// are dropped.
			final List<String> guids = labelsMembership.getMetadataGuidsFromList(labels, constraint);
			for (final String guid : guids) {
				final Tuple item = MediaMetadataUtils.getItemFromGuid(guid, metadataTable);
				if (item != null) {
					luids.add((Long)item.getKey());
				}
			}

			addToWhereInIdList(luids, constraint);
			break;

		case "FACEBOOK_ATTR":
			FacebookMetadata facebookMetadata = new FacebookMetadata(sourcePlugin);

			final List<Long> facebookIds = facebookMetadata.getMetadataIdsFromList(constraint);

			addToWhereInIdList(facebookIds, constraint);
			
			if (constraint.equalsIgnoreCase("facebook")) {
				selectionParameters.put("origin", pattern + " ESCAPE '\\' ");
				args.add(constraint);
			}
			if (!genralSearchFlag.equals("ALL")) {
				final StringBuilder descriptionQuery = new StringBuilder();
				descriptionQuery.append(pattern).append(" ESCAPE '\\' AND ")
							  .append("origin").append(" LIKE ")
							  .append("\"").append("facebook").append("\"");
				selectionParameters.put("name", descriptionQuery.toString());
				args.add("%" + constraint + "%");
			}

			break;
		case "PLACE":
			addLabelWithOriginConstraint(Labels.Origin.GEOLOCALIZED, constraint);
			break;

		case "TAG":
			addLabelWithOriginConstraint(Labels.Origin.TAGGED, constraint);
			break;

		case "FACE":
			addLabelWithOriginConstraint(Labels.Origin.FACE, constraint);
			break;
		default:
			// Any other flag is delegated to a hook that subclasses override to search their own
			// columns. Here it does nothing.
			getSpecificSelectionInfo(searchFlag, constraint);
		}
	}

	/**
	 * Same lookup as LABEL, but limited to labels of the given origin, as used by place, tag and
	 * face searches.
	 */
	private void addLabelWithOriginConstraint(Labels.Origin origin, String constraint) {
		final List<String> guids = labelsMembership.getMetadataGuidsFromList(labels, constraint, origin.toString());

		final List<Long> itemluids = new ArrayList<Long>(guids.size());
		for (final String guid : guids) {
			final Tuple item = MediaMetadataUtils.getItemFromGuid(guid, metadataTable);
			if (item != null) {
				itemluids.add((Long)item.getKey());
			}
		}

		addToWhereInIdList(itemluids, constraint);
	}

	private void addToWhereInIdList(List<Long> ids, String constraint) {
		// The flag is set before the size check, so an empty lookup still triggers the no-result
		// handling for the term.
		useInWhere = true;
		if (ids.size() > 0) {
			if (whereInIdsList.get(constraint) != null) {
				// Ids already stored for the same term are appended to the caller's list, so
				// several filters in "ALL" mode accumulate one combined list.
				ids.addAll(whereInIdsList.get(constraint));
			}
			if (!ids.isEmpty()) {
				whereInIdsList.put(constraint, ids);
			}
		}
	}

    /**
     * @param ids
     * @return a string starting with " IN" and proper brackets, or an empty string
     */
    private String makeInStatement(List<Long> ids, String searchFlag, long negativeValue) {
        // Example: [3, 7] gives " IN (3, 7)". An empty list outside "ALL" mode gives " IN (" +
        // negativeValue + ")".
        final StringBuilder selection = new StringBuilder();

		if ((ids == null || ids.size() == 0) && !searchFlag.equals("ALL")) {
			// In this case we don't have results
			ids = new ArrayList<Long>();
			ids.add(negativeValue);
		}

		if (ids.size() > 0) {
			selection.append(" IN (");
			for (int k = 0; k < ids.size(); k++) {
				Long id = ids.get(k);
				selection.append(id);
				if ((k + 1) < ids.size()) {
					selection.append(", ");
				}
			}
			selection.append(")");
		}
		return selection.toString();
    }

	protected void getSpecificSelectionInfo(String filterKey, String constraint)  {
	    // Nothing to do here
	}

    @Override
    public MediaOrderingCriterion getMediaOrderingCriterion() {
        return criterion;
    }
}
