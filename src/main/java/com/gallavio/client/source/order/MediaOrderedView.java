/*
 * Contract for a view over media metadata that returns query results filtered by label, folder,
 * service, search flag and constraint. The longer getItems also takes sort order, hidden and
 * privacy options and whether to include labels. Views also expose their ordering criterion, list
 * the search filters available for a service, and are closed when done.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Label;
import com.gallavio.storage.QueryResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface MediaOrderedView {

    void close() throws IOException;

    QueryResult getItems(String[] projection, Map<String, String> selectionParameters, String selection, Label label,
                                Folder folder, Service service, String searchFlag, String constraint) throws IOException;

    QueryResult getItems(String[] projection, Map<String, String> selectionParameters, String selection, Label label,
                         Folder folder, Service service, String searchFlag, String constraint, String sortOrder,
                         boolean includeHidden, String privacyCondition, boolean hasPrivacyArgs, String privacyArgs, boolean includeLabels) throws IOException;

    MediaOrderingCriterion getMediaOrderingCriterion();

	List<String> getAvailableFilters(Service service);
}
