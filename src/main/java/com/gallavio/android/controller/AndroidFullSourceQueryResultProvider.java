/*
 * Builds a detailed MediaOrderedView over one source plugin's metadata table, using the
 * label-filtered variant when isFilteredByLabel is set. The plugin is looked up by id only when
 * provide is called, through the Context passed in. The provider can be sent in a Parcel: the
 * superclass state is written first, then the plugin id as an int, then the flag as a byte, and
 * the Parcel constructor reads them back in that order.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.order.MediaOrderedView;

public class AndroidFullSourceQueryResultProvider extends AndroidQueryResultProvider {
    private int sourcePluginId;
    private boolean isFilteredByLabel = false;

    public AndroidFullSourceQueryResultProvider(final int sourcePluginId, final boolean isFilteredByLabel) {
        this.sourcePluginId = sourcePluginId;
        this.isFilteredByLabel = isFilteredByLabel;
    }

    @Override
    public MediaOrderedView provide(final Object context) {
        // The context argument must be an Android Context; any other type fails this cast.
        final Context androidContext = (Context) context;
        final SourcePlugin sourcePlugin = AppInitializer.i(androidContext).getRefreshablePluginManager()
                .getSourcePlugin(sourcePluginId);

        final MediaOrderedView mediaOrderedView;
        if (isFilteredByLabel) {
            mediaOrderedView = sourcePlugin.createDetailedMediaOrderedViewForLabelItems(sourcePlugin.getMetadataTable());
        } else {
            mediaOrderedView = sourcePlugin.createDetailedMediaOrderedView(sourcePlugin.getMetadataTable());
        }
        return mediaOrderedView;
    }

    public AndroidFullSourceQueryResultProvider(Parcel in) {
        super(in);

        this.sourcePluginId = in.readInt();
        // Any nonzero byte reads back as true, matching the 1 or 0 written by writeToParcel.
        this.isFilteredByLabel = in.readByte() != 0;
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<AndroidFullSourceQueryResultProvider>() {
        @Override
        public AndroidFullSourceQueryResultProvider createFromParcel(Parcel source) {
            return new AndroidFullSourceQueryResultProvider(source);
        }

        @Override
        public AndroidFullSourceQueryResultProvider[] newArray(int size) {
            return new AndroidFullSourceQueryResultProvider[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first so the order matches the Parcel constructor, which calls
        // super(in) before reading the id and the flag.
        super.writeToParcel(dest, flags);

        dest.writeInt(sourcePluginId);
        dest.writeByte((byte) (isFilteredByLabel ? 1 : 0));
    }
}
