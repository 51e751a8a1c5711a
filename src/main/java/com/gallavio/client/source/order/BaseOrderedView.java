/*
 * Queries media items from a SQL metadata table and lists which search filters the UI can offer.
 * getItems asks getSelectionInfo for a WHERE clause and its arguments. The clause is built by a
 * fixed chain of append steps that each add a parenthesized condition ending in " AND " plus its
 * arguments in placeholder order, and it is closed by the deleted test. When a label is given, the
 * query also joins the labels membership table and owner filtering is dropped. Subclasses supply
 * the search fragment and the sort order, and may add filters between ALL and NAME.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class BaseOrderedView implements MediaOrderedView {
    public static final String SEARCH_NONE = "NONE";
    public static final String SEARCH_NAME = "NAME";
    
    public static final String SEARCH_PLACE = "PLACE";
    public static final String SEARCH_TAG   = "TAG";
    public static final String SEARCH_FACE = "FACE";
    public static final String SEARCH_FOLDER = "FOLDER";
    public static final String SEARCH_LABEL = "LABEL";
    
    public static final String SEARCH_FACEBOOK_ATTR = "FACEBOOK_ATTR";
    public static final String SEARCH_DROPBOX_ATTR  = "DROPBOX_ATTR";
    public static final String SEARCH_GMAIL_ATTR    = "GMAIL_ATTR";
    public static final String SEARCH_INSTAGRAM_ATTR = "INSTAGRAM_ATTR";
    
    public static final String SEARCH_ALL   = "ALL";

    private static final String VARIOUS_ARTISTS = "Various Artists";

    /**
     * Maps a service name, as read from the "name" column of the external services result, to its
     * search filter; a service missing here never gets a filter even when authorized.
     */
    private static final Map<String, String> serviceSearchAttrMap;

    static {
        serviceSearchAttrMap = new HashMap<String, String>();
        serviceSearchAttrMap.put("facebook", SEARCH_FACEBOOK_ATTR);
        serviceSearchAttrMap.put("dropbox", SEARCH_DROPBOX_ATTR);
        serviceSearchAttrMap.put("gmail", SEARCH_GMAIL_ATTR);
        serviceSearchAttrMap.put("instagram", SEARCH_INSTAGRAM_ATTR);
    }

    protected final SQLTable metadataTable;
    private SourcePlugin sourcePlugin;
    private Controller controller;
    protected final LabelsMembership labelsMembership;

    public BaseOrderedView (Table metadataTable, LabelsMembership labelsMembership, SourcePlugin sourcePlugin, Controller controller) {
        // The cast throws ClassCastException unless the given table is an SQLTable, whose query
        // overload with join and projection map is used below.
        this.metadataTable = (SQLTable) metadataTable;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.labelsMembership = labelsMembership;
    }

    public QueryResult getItems(String[] projection, Map<String, String> projectionMap, String limitCondition,
            Label label, Folder folder, Service service,
            String searchConstraint, String searchFlag)
            throws IOException {

        // Defaults every later filter to off: no media type, no favorites, no extension filter, no
        // shared filter, no artist and not local-only.
        return getItems(projection, projectionMap, limitCondition, label, folder,
                        service, searchConstraint, searchFlag, null, false, null, false, null, false);
    }
    
    public QueryResult getItems(String[] projection, Map<String, String> projectionMap, String limitCondition,
            Label label, Folder folder, Service service,
                                String searchConstraint, String searchFlag, String mediaType, boolean isFavoriteSelectionNeeded,
                                String fileExtensionFilter, boolean filterByShared, String artist, boolean localOnly) throws IOException 
    {
        // Owner filtering only applies without a label, so a label view can include items owned by
        // other users.
        boolean onlyLoggedUserItems = true;
        if (label != null){
            onlyLoggedUserItems = false;
        }

        SelectionInfo selectionInfo = getSelectionInfo(folder, service, searchConstraint, searchFlag, mediaType, isFavoriteSelectionNeeded, fileExtensionFilter, filterByShared, artist, localOnly, onlyLoggedUserItems);
        String sortOrder = getSortOrder();
        QueryResult q;
        if (label != null){
            // The table is opened here and not closed by this method; close() closes it.
            metadataTable.open();

            String selection = selectionInfo.selection;
            String[] selectionArgs = selectionInfo.selectionArgs;

            StringBuffer newSelection = new StringBuffer();
            // The label condition follows the base selection, whose last condition is the deleted
            // test, so the clause reads base AND membership join AND (membership.label_id=?).
            newSelection.append(selection)
                    .append(" AND ").append(LabelsMembership.createSelectionFromMembershipAndMetadataTables(metadataTable))
                    .append(" AND ")
                    .append("(").append("membership").append(".")
                    .append("label_id").append("=?")
                    .append(")");

            // Copies the base arguments in order and puts the label id last, matching the one
            // extra placeholder, which is also last in the clause.
            String[] newSelectionArgs = new String[selectionArgs.length+1];
            for (int i =0; i<selectionArgs.length; i++){
                newSelectionArgs[i] = selectionArgs[i];
            }

            newSelectionArgs[newSelectionArgs.length-1] = String.valueOf(label.getId());
            // Queries the metadata table together with the membership table under the alias
            // membership that the selection refers to.
            q = metadataTable.query(projection, projectionMap,
                    newSelection.toString(),
                    newSelectionArgs, metadataTable.getName() + ", " + labelsMembership.getTable().getName() +" AS membership",
                    null, null,
                    sortOrder, limitCondition, true);
        } else {
            metadataTable.open();
            q = metadataTable.query(projection, projectionMap,
                    selectionInfo.selection,
                    selectionInfo.selectionArgs, null, null, null,
                            sortOrder, limitCondition, true);
        }

        return q;

    }
    
    public boolean havePlace() {
        return sourcePlugin.haveGeolocalization();
    }
    
    public boolean haveTag() {
        return sourcePlugin.haveTags();
    }
    
    public boolean hasFace() {
        return sourcePlugin.hasFace();
    }
    
    public void fillChildrenFilters(List<String> availableFilters) {
    }

    public List<String> getAvailableFilters(Service service) {
        List<String> availableFilters = new ArrayList<String>();
        addDefaultFilters(availableFilters);

        //add external services search filters
        boolean isFilteredByService = (service != null) ? true : false;
        // Service filters are only offered when the view is not already restricted to one service.
        if (!isFilteredByService) {
            Vector<String> supportedOrigins = sourcePlugin.getSupportedOrigins();
            QueryResult qr = controller.getExternalServices().getAllServicesQueryResult();
            if(qr != null) {
                try {
                    while(qr.hasMoreElements()) {
                        Tuple serviceTuple = qr.nextElement();
                        String serviceName = serviceTuple.getStringFieldOrNullIfUndefined(serviceTuple.getColIndexOrThrow("name"));
                        if (supportedOrigins.contains(serviceName)) {
                            // A service counts as authorized only when its authorized column holds
                            // exactly 1.
                            boolean serviceAuthorized = (serviceTuple.getLongField(serviceTuple.getColIndexOrThrow("authorized")).longValue() == 1L );
                            if (serviceAuthorized) {
                                String searchAttr = serviceSearchAttrMap.get(serviceName);
                                if (searchAttr != null) {
                                    availableFilters.add(searchAttr);
                                }
                            }
                        }
                    }
                } finally {
                    // Closes the services result even if reading a tuple throws.
                    qr.close();
                }
            }
        }

        //add source search filters
        if (havePlace()) {
            // Place, tag and face filters come last and depend on what the source plugin reports.
            availableFilters.add(SEARCH_PLACE);
        }
        if (haveTag()) {
            availableFilters.add(SEARCH_TAG);
        }
        if (hasFace()) {
            availableFilters.add(SEARCH_FACE);
        }

        return availableFilters;
    }
    
    /**
     * Fixes the list order: NONE, ALL, any subclass filters, then NAME, LABEL and FOLDER.
     */
    private void addDefaultFilters(List<String> availableFilters) {
        availableFilters.add(SEARCH_NONE);
        availableFilters.add(SEARCH_ALL);
        fillChildrenFilters(availableFilters);
        availableFilters.add(SEARCH_NAME);
        availableFilters.add(SEARCH_LABEL);
        availableFilters.add(SEARCH_FOLDER);
    }
    
    /**
     * Worked example: folder 7, mediaType "video", onlyLoggedUser true and nothing else gives
     * "(parent_folder_id=?) AND (parent_folder_id!=?) AND (media_type=?) AND (t.owner = ? OR
     * t.owner IS NULL ) AND t.deleted = ?". Its arguments are "7", FOLDER_ID_NONE, "video", the
     * user id and "0", where t is the table name.
     */
    public SelectionInfo getSelectionInfo(Folder folder, Service service, String searchConstraint, String searchFlag, String mediaType, boolean isFavoriteSelectionNeeded,
                                          String fileExtensionFilter, boolean filterByShared, String artist, boolean localOnly, boolean onlyLoggedUser) {
        StringBuffer selection = new StringBuffer();
        Vector<String> selectionArgs = new Vector<String>();

        appendAdditionalFields(folder, service, searchConstraint, searchFlag, mediaType, selection, selectionArgs, isFavoriteSelectionNeeded, fileExtensionFilter, filterByShared,
                               artist,  localOnly, onlyLoggedUser);
        
        // Vector.copyInto fills the array in insertion order, so argument positions keep matching
        // the placeholders.
        String[] args = new String[selectionArgs.size()];
        selectionArgs.copyInto(args);
        return new SelectionInfo(selection.toString(), args);
        
    }
    
    
    protected abstract SelectionInfo getSearchSelectionInfo(
            String searchConstraint, String searchFlag, Service service);
    
    private void appendAdditionalFields(Folder folder, Service service,
                                        String searchConstraint, String searchFlag, String mediaType, StringBuffer selection,
                                        Vector<String> selectionArgs, boolean isFavoriteSelectionNeeded, String fileExtensionFilter, boolean filterByShared, String artist,
                                        boolean localOnly, boolean onlyLoggedUser) {

        // Each step before the last ends its fragment with " AND " and adds its arguments in the
        // same order as its placeholders, so steps can only be reordered if fragment and arguments
        // move together. appendDeletedField must stay last because it is the one fragment with no
        // trailing AND.
        appendFolderConstraint(folder, selection, selectionArgs);
        appendServiceConstraint(service, selection, selectionArgs);
        appendMediaType(mediaType, selection, selectionArgs);
        appendSearchConstraint(service, searchConstraint, searchFlag, selection, selectionArgs);
        appendFavoriteField(isFavoriteSelectionNeeded, selection, selectionArgs);
        appendSharedField(filterByShared, selection, selectionArgs);
        appendFileExtensionFilter(fileExtensionFilter, selection, selectionArgs);
        appendArtistFilter(artist, selection, selectionArgs);
        appendLocalOnlyFilter(localOnly, selection, selectionArgs);
        appendOwnerField(onlyLoggedUser, selection, selectionArgs);
        appendDeletedField(selection, selectionArgs);
    }

    private void appendArtistFilter(String artist, StringBuffer selection, Vector<String> selectionArgs) {
        if (artist != null) {
            // The whole artist condition is grouped so the OR does not bypass the following filters
            selection.append("((").append("trackArtist");
            // For Various Artists the clause becomes ((trackArtist IS NULL) OR (trackArtist=?))
            // AND, with an empty-string argument, matching tracks with no artist or a blank one.
            if (VARIOUS_ARTISTS.equals(artist)) {
                selection.append(" IS NULL) OR ");
                selection.append("(").append("trackArtist").append("=?)) AND ");
                selectionArgs.add("");
            } else {
                // Any other artist gives ((trackArtist=?)) AND, with the artist as argument, for
                // an exact match.
                selection.append("=?)) AND ");
                selectionArgs.add(artist);
            }
        }
    }

    private void appendLocalOnlyFilter(boolean localOnly, StringBuffer selection, Vector<String> selectionArgs) {
        if (localOnly) {
            selection.append("(").append("item_path");
            selection.append(" LIKE 'file://%') AND ");
        }
    }

    private void appendFileExtensionFilter(String fileExtensionFilter, StringBuffer selection, Vector<String> selectionArgs) {
        if(!StringUtil.isNullOrEmpty(fileExtensionFilter)) {
            selection.append("(");
            // Example: "jpg, png" splits into "jpg" and " png", producing (name LIKE ? OR name
            // LIKE ? ) AND with arguments "%jpg" and "%png" after trimming, so names ending in
            // either extension match. Java's split drops trailing empty pieces, so "jpg," yields
            // one condition.
            List<String> extensions = Arrays.asList(fileExtensionFilter.split(","));
            selection.append(getFileExtensionFilterFromExtensions(extensions));
            selection.append(") AND ");
            for (String s : extensions) {
                selectionArgs.add("%" + s.trim());
            }
        }
    }
    
    /**
     * Produces one "name LIKE ?" placeholder per list entry, joined by OR; the caller adds one
     * argument per entry, so both counts come from the same list.
     */
    protected String getFileExtensionFilterFromExtensions(List<String> extensions) {
        
        List<String> likeConditions = new ArrayList<String>();
        for (String s : extensions) {
            likeConditions.add("name LIKE ? ");
        }
        String converted = StringUtil.join(likeConditions, " OR ");
        return converted;
    }

    private void appendDeletedField(StringBuffer selection,
            Vector<String> selectionArgs) {
        // Always appended and never followed by AND, this closes the clause; the argument "0"
        // keeps only rows whose deleted column equals 0.
        selection.append(metadataTable.getName()).append(".")
            .append("deleted")
            .append(" = ?");
        selectionArgs.add("0");
    }
    
    private void appendOwnerField(boolean onlyLoggedUser,
            StringBuffer selection, Vector<String> selectionArgs) {
        if (onlyLoggedUser) {
            // Matches rows owned by the profile's user id or having no owner at all.
            selection.append("(");
            selection.append(metadataTable.getName()).append(".")
                    .append("owner")
                    .append(" = ?")
                    .append(" OR ");
            selection.append(metadataTable.getName()).append(".")
                    .append("owner")
                    .append(" IS NULL ");
            selection.append(")").append(" AND ");
            // The user id comes from the controller singleton's profile, not from the controller
            // passed to the constructor.
            ProfileHelper profileHelper = new ProfileHelper(Controller.getInstance());
            selectionArgs.add(profileHelper.getProfileModel().getUserid());
        }
    }

    private void appendFavoriteField(boolean isFavoriteSelectionNeeded, StringBuffer selection, Vector<String> selectionArgs) {
        if (isFavoriteSelectionNeeded) {
            selection.append("(").append("favorite");
            selection.append("=?) AND ");
            // Keeps only rows whose favorite column equals 1.
            selectionArgs.add("1");
        }
    }

    private void appendSearchConstraint(Service service, String searchConstraint,
            String searchFlag, StringBuffer selection,
            Vector<String> selectionArgs) {
        // The subclass fragment is wrapped in parentheses so any OR inside it cannot escape, and
        // it is skipped when the subclass returns null or an empty selection.
        if (searchConstraint != null){
            SelectionInfo searchSelectionInfo = getSearchSelectionInfo(searchConstraint, searchFlag, service);
            if (searchSelectionInfo != null && !searchSelectionInfo.selection.isEmpty()){
                selection.append("(");
                selection.append(searchSelectionInfo.selection);
                selection.append(") AND ");
                for (String selectionArg : searchSelectionInfo.selectionArgs) {
                    selectionArgs.add(selectionArg);
                }
            }
        }
    }
    
    private void appendMediaType(String mediaType, StringBuffer selection, Vector<String> selectionArgs) {
        if (mediaType != null) {
            selection.append("(").append("media_type");
            selection.append("=?) AND ");
            selectionArgs.add(mediaType);
        }
    }
    
    private void appendServiceConstraint(Service service, StringBuffer selection,
            Vector<String> selectionArgs) {
        if (service != null){
            selection.append("(").append("origin");
            selection.append("=?) AND ");
            selectionArgs.add(service.getServiceName());
        }
    }
    
    private void appendFolderConstraint(Folder folder, StringBuffer selection, Vector<String> selectionArgs) {
        if (folder != null){
            // Restricts to the folder's items and also excludes FOLDER_ID_NONE, so a folder whose
            // id equals FOLDER_ID_NONE selects no rows.
            selection.append("(").append("parent_folder_id");
            selection.append("=?) AND ");
            selection.append("(").append("parent_folder_id");
            selection.append("!=?) AND ");
            selectionArgs.add(String.valueOf(folder.getId()));
            selectionArgs.add(String.valueOf(Folders.FOLDER_ID_NONE));
        }
    }

    private void appendSharedField(boolean filterByShared, StringBuffer selection, Vector<String> selectionArgs) {
        if (filterByShared) {
            // Keeps rows whose exported value is non-empty; under SQL comparison rules a NULL
            // exported value does not satisfy != and is excluded too.
            selection.append("(").append("exported");
            selection.append("!=?) AND ");
            selectionArgs.add("");
        }
    }
    
    public void close() throws IOException {
        metadataTable.close();
    }

    /**
     * The returned text is passed as the sort order to every getItems query.
     */
    public abstract String getSortOrder();
    
    /**
     * The outer class reads these private fields directly, which Java allows for members of a
     * nested class.
     */
    protected class SelectionInfo {
        /**
         * Constructor
         */
        public SelectionInfo(String selection, String[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }
        
        private String selection;

        private String[] selectionArgs;
    }
    
}
