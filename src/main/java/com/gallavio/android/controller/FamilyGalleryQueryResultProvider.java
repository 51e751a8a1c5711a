/*
 * Family query-result provider that uses a FamilyGalleryOrderedView. The base class runs the query
 * and positions the cursor, so this class only chooses the view type and supports rebuilding from
 * a Parcel.
 */
package com.gallavio.android.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.source.family.FamilyGalleryOrderedView;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyMembers;
import com.gallavio.client.source.family.FamilyOrderedView;

public class FamilyGalleryQueryResultProvider extends FamilyQueryResultProvider {
    /**
     * Android uses this to recreate the provider through the Parcel constructor; newArray creates
     * arrays typed as the base provider class.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public FamilyQueryResultProvider createFromParcel(Parcel in) {
                    return new FamilyGalleryQueryResultProvider(in);
                }
                public FamilyQueryResultProvider[] newArray(int size) {
                    return new FamilyQueryResultProvider [size];
                }
            };

    public FamilyGalleryQueryResultProvider(Parcel in){
        super(in);
    }

    public FamilyGalleryQueryResultProvider() {
        super();
    }

    /**
     * Supplies the gallery view that the base class's provideQueryResult queries for items.
     */
    @Override
    protected FamilyOrderedView createFamilyOrderedView(FamilyItemsMetadata familyItemsMetadata, FamilyMembers familyMembers) {
        return new FamilyGalleryOrderedView(familyItemsMetadata, familyMembers);
    }
}
