/*
 * One row of the artist list: it shows the artist name and a localized track count, and tints the
 * row's lines and cover indicator with a color picked from the item size. The count is read from
 * column 2 of the controller's artist cursor at its current position. An artist that is null,
 * empty or "UNDEFINED" is shown as "Various Artists", and its count instead comes from a data
 * table query for tracks with a null or empty artist. All view changes run on the UI thread and
 * are dropped once the bind token is no longer valid.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidArtistFullViewController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.AudioMetadataItem;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * This class shows the Android UI view for an artist in the artist full view list.
 * It is also referred to as a row in the list. 
 *
 */
public class ArtistRowThumbnailView extends MediaBaseThumbnailView {

    private static final String UNDEFINED_ARTIST = "UNDEFINED";
    private static final String EMPTY_ARTIST = "";
    private static final String VARIOUS_ARTISTS = "Various Artists";
    /**
     * Placeholder in the localized subtitle that is replaced with the track count.
     */
    private static final String TRACK_NUMBER_MARK_PREFIX = "${N}";

    /**
     * Column of the controller's artist cursor that holds the track count.
     */
    private static final int TRACK_COUNT_SELECTION_COLUMN_INDEX = 2;

    private static final String ARTIST_SUB_TITLE_LOCALIZATION_KEY = "artists_row_track_amount";
    /**
     * Counts below this value use the singular form.
     */
    private static final int MINIMAL_TRACK_COUNT_TO_CUT_SUFFIX = 2;

    /**
     * Selection passed to getCountOfField; it matches tracks whose artist is null or empty, not
     * "UNDEFINED".
     */
    private static final String ARTISTS_COUNT_WITH_NULL_OR_EMPTY = "(\"trackArtist\" IS NULL) OR (\"trackArtist\" IS \"\")";
    private TextView mTitle;
    private TextView mSubTitle;
    private AndroidArtistFullViewController mController;
    private ImageView mArtistCover;
    private ImageView mVerticalLine1;
    private ImageView mVerticalLine2;

    /**
     * controller must be an AndroidArtistFullViewController or the cast throws.
     */
    public ArtistRowThumbnailView(Activity activity, FullSourceViewController controller) {
        super(activity);
        setMarksEnabled(false);

        mController = (AndroidArtistFullViewController) controller;
    }
    
    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.artist_mic;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // Artist rows load no thumbnail from the provider.
        return null;
    }
    
    @Override
    protected ImageView buildView(final Activity activity) {
        // The fields are set before this returns, but the root view is attached later on the UI
        // thread; the cover image is returned as this view's image.
        final View rootView = LayoutInflater.from(activity).inflate(R.layout.lay_artist_row, null, false);
        mTitle = (TextView) rootView.findViewById(R.id.two_lines_row_lbl_title);
        mSubTitle = (TextView) rootView.findViewById(R.id.two_lines_row_lbl_subtitle);
        mArtistCover = (ImageView) rootView.findViewById(R.id.musictrack_imgcover);
        mVerticalLine1 = (ImageView) rootView.findViewById(R.id.audiothumb_vertical_line1);
        mVerticalLine2 = (ImageView) rootView.findViewById(R.id.audiothumb_vertical_line2);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addView(rootView);
            }
        });
        return mArtistCover;
    }

    @Override
    public void setItemDownloading() {
        markItemDownloading();
    }

    @Override
    public void setHighlighted(boolean isHighlighted) {
    }

    @Override
    public void setItemMetadata(MetadataItem item, ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(item, bindToken);

        // Other item types get only the base class handling.
        if (item instanceof AudioMetadataItem) {
            AudioMetadataItem audioMetadataItem = (AudioMetadataItem) item;
            String title = audioMetadataItem.getTrackArtist();
            // Read from the artist cursor at its current position, then narrowed to int.
            int count = (int) getItemsCount();

            if (EMPTY_ARTIST.equals(title)
                    || UNDEFINED_ARTIST.equals(title)
                    || title == null) {
                title = VARIOUS_ARTISTS;
                // The various-artists count comes from the data table, not from the cursor.
                count = getCountOfItemsWithNull();
            }

            final AppInitializer initializer = AppInitializer.i(getContext());
            int color = initializer.getCustomization().pickColorForTrackIcon(item.getSize());
            updateOnUiThread(title, getCountString(initializer, count), bindToken, color);
        }
    }

    /**
     * Returns 0 if the count query throws IOException; the data table must be an SQLiteTable or
     * the cast throws.
     */
    private int getCountOfItemsWithNull() {
        try {
            SQLiteTable dataTable = (SQLiteTable) mController.getDataTable();
            return dataTable.getCountOfField(ARTISTS_COUNT_WITH_NULL_OR_EMPTY);
        } catch (IOException e) {
            Log.error(e.getMessage());
        }
        return 0;
    }

    /**
     * Example: with a localized text "${N} tracks", count 1 gives "1 track" and count 5 gives "5
     * tracks"; count 0 also takes the singular form. The localized text must not be empty, or the
     * cut throws.
     */
    private String getCountString(final AppInitializer initializer, int count) {
        String key = initializer.getLocalization().getLanguage(ARTIST_SUB_TITLE_LOCALIZATION_KEY);

        // singular form: drop the last character of the localized string
        if (count < MINIMAL_TRACK_COUNT_TO_CUT_SUFFIX) {
            key = key.substring(0, key.length() - 1);
        }

        key = key.replace(TRACK_NUMBER_MARK_PREFIX, String.valueOf(count));

        return key;
    }

    /**
     * Returns 0 when the cursor is not in a readable state.
     */
    private long getItemsCount() {
        long count = 0;
        try {
            count = getCursor().getLong(TRACK_COUNT_SELECTION_COLUMN_INDEX);
        } catch (IllegalStateException e) {
            // the cursor may be in an invalid state; in this event we return the initial value.
        }
        return count;
    }

    private Cursor getCursor() {
        return mController.getArtistMetadata();
    }

    /**
     * Applies the texts and the color on the UI thread, skipping all of it when the bind token is
     * no longer valid; a null token always applies. SRC replaces the lines' color outright, while
     * SRC_IN tints only inside the indicator layer's shape, so the cover background must be a
     * LayerDrawable holding that layer.
     */
    private void updateOnUiThread(
            final String title,
            final String subTitle,
            final ThumbnailView.BindToken bindToken,
            final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bindToken == null || bindToken.isValid()) {
                    mTitle.setText(title);
                    mSubTitle.setText(subTitle);
                    mVerticalLine1.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                    mVerticalLine2.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                    ((LayerDrawable)(mArtistCover.getBackground())).findDrawableByLayerId(R.id.audio_color_indicator).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        });
    }
}
