/*
 * Family query-result provider that uses a FamilyDocsOrderedView. Querying and cursor positioning
 * come from FamilyQueryResultProvider, so this class only chooses the view type and supports
 * rebuilding from a Parcel.
 */
package com.gallavio.android.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.source.family.FamilyDocsOrderedView;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyMembers;
import com.gallavio.client.source.family.FamilyOrderedView;

public class FamilyDocsQueryResultProvider extends FamilyQueryResultProvider {

    /**
     * Android uses this to rebuild the provider through the Parcel constructor; newArray creates
     * arrays typed as the base provider class.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public FamilyQueryResultProvider createFromParcel(Parcel in) {
                    return new FamilyDocsQueryResultProvider(in);
                }
                public FamilyQueryResultProvider[] newArray(int size) {
                    return new FamilyQueryResultProvider [size];
                }
            };

    /**
     * Called by provideQueryResult in the base class each time a query result is requested.
     */
    @Override
    protected FamilyOrderedView createFamilyOrderedView(FamilyItemsMetadata familyItemsMetadata, FamilyMembers familyMembers) {
        return new FamilyDocsOrderedView(familyItemsMetadata, familyMembers);
    }

    public FamilyDocsQueryResultProvider(Parcel in){
        super(in);
    }

    public FamilyDocsQueryResultProvider() {
        super();
    }
}
