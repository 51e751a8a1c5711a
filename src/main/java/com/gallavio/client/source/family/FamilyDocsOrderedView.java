/*
 * Limits the family ordered view to items whose media_type is "file", the opposite of the gallery
 * view.
 */
package com.gallavio.client.source.family;

public class FamilyDocsOrderedView extends FamilyOrderedView {

    public FamilyDocsOrderedView(FamilyItemsMetadata familyItemsMetadata, FamilyMembers familyMembers) {
        super(familyItemsMetadata, familyMembers);
    }

    @Override
    protected String computeTabItemSelection() {
        StringBuffer selection = new StringBuffer();
        // Builds the clause media_type = "file".
        selection.append("media_type").append(" = ").append('"').append("file").append('"');

        return selection.toString();
    }
}
