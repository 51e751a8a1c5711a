/*
 * Shows a single card whose grid holds up to six image paths or URIs gathered off the main thread.
 * A cached RxJava observable asks each retriever in turn for the slots still free, first the
 * gallery plugin's excluded-metadata table and then the device's MediaStore thumbnails. Binding
 * collects the emitted strings into one list on the main thread and hands it to a BaseAdapter that
 * loads each entry into a square ImageView with Glide. Tapping the card opens the selective upload
 * screen for the gallery source plugin.
 */
package com.gallavio.android.activities.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.gallavio.android.activities.view.SquaredImageView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter used to display a fixed number of elements which contains
 * a GridView that show a certain amount of thumbnails
 */
public class SecureStuffAdapter extends
        MultipleRVAdapterWrapper.ViewTypeMappedAdapter<SecureStuffAdapter.SecureStuffViewHolder> {

    /**
     * The only view type this adapter reports; createViewTypeMap pairs it with the string key, and
     * that map is passed to MultipleRVAdapterWrapper.ViewTypeMap.
     */
    public static final int SECURE_STUFF_VIEW_TYPE = 941;
    private static final String SECURE_STUFF_TYPE_STRING = "secureStuff_viewType";

    /**
     * Cap on the combined output of all retrievers. With 4 excluded paths found, the MediaStore
     * retriever is asked for only 2.
     */
    public static final int THUMBNAIL_RETRIEVAL_LIMIT = 6;

    private static final Map<String, Integer> VIEW_TYPE_MAP = createViewTypeMap();
    private static final String TAG_LOG = SecureStuffAdapter.class.getSimpleName();

    private List<ThumbnailRetriever> thumbnailRetrievers;
    /**
     * Because of cache(), the retrieval runs on the first subscription only. Later binds of this
     * adapter replay the same strings instead of querying again.
     */
    private Observable<String> uriProvider;

    private static Map<String, Integer> createViewTypeMap() {
        Map<String, Integer> result = new HashMap<String, Integer>();
        result.put(SECURE_STUFF_TYPE_STRING, SECURE_STUFF_VIEW_TYPE);
        return result;
    }

    /**
     * initUriProvider can run before the retriever list exists because fromCallable is lazy. The
     * list is read only when onBindViewHolder subscribes, after the constructor has filled it.
     */
    public SecureStuffAdapter(final Context context) {
        initUriProvider();
        initThumbnailsRetrievers(context);
    }

    private void initUriProvider() {
        // The list is flattened into single strings so that onBindViewHolder can regather them
        // with toList. subscribeOn(io) keeps the content resolver and table queries off the main
        // thread.
        uriProvider = Observable.fromCallable(() -> retrieveFromAllProviders())
                .flatMap(list -> Observable.fromIterable(list))
                .subscribeOn(Schedulers.io())
                .cache();
    }

    private void initThumbnailsRetrievers(Context context) {
        // List order is priority order: excluded paths fill the slots first, and MediaStore
        // thumbnails only top up what is left.
        thumbnailRetrievers = new ArrayList<>();
        thumbnailRetrievers.add(new ExcludedMetadataRetriever());
        thumbnailRetrievers.add(new ContentProviderRetriever(context));
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_MAP.size();
    }

    @Override
    public SecureStuffViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        final Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.lay_secure_stuff_card, parent,
                false);
        View overlay = view.findViewById(R.id.secure_stuff_cardview);
        GridView gridView = (GridView) view
                .findViewById(R.id.secure_stuff_gridview);

        return new SecureStuffViewHolder(view, overlay, gridView);
    }

    /**
     * Each retriever is asked for limit minus what is already collected, and the loop stops once 6
     * are held. If the first returns 6, MediaStore is never queried; if it returns 3, MediaStore
     * is asked for 3. The total stays within the limit only while each retriever returns no more
     * than it is asked for.
     */
    private List<String> retrieveFromAllProviders() {
        List<String> result = new ArrayList<String>();
        for (ThumbnailRetriever retriever : thumbnailRetrievers) {
            if (result.size() >= THUMBNAIL_RETRIEVAL_LIMIT) {
                break;
            }
            result.addAll(retriever.retrieveThumbs(THUMBNAIL_RETRIEVAL_LIMIT - result.size()));
        }

        return result;
    }

    @Override
    public void onBindViewHolder(final SecureStuffViewHolder holder, int position) {
        final Context context = holder.overlay.getContext();
        // Set on every bind because holders are recycled.
        holder.overlay.setOnClickListener(view -> {
            handleCardviewClick();
        });

        // A new subscription is made per bind. setAdapter must run on the main thread, hence
        // observeOn; the grid stays empty until the background retrieval has emitted all of its
        // strings.
        uriProvider.toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uris -> {
                    final SecureStuffCardAdapter adapter = new SecureStuffCardAdapter(context, uris);
                    holder.gridView.setAdapter(adapter);
                });
    }

    private void handleCardviewClick() {
        SourcePlugin galleryPlugin = Controller.getInstance().getRefreshablePluginManager()
                .getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        Controller
                .getInstance()
                .getDisplayManager()
                .showScreen(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID,
                        galleryPlugin);
    }

    @Override
    public final int getItemViewType(int position) {
        return SECURE_STUFF_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        // Always exactly one card, whatever the data.
        return 1;
    }

    /**
     * overlay is the clickable card view; gridView receives a fresh SecureStuffCardAdapter on each
     * bind.
     */
    public static class SecureStuffViewHolder extends RecyclerView.ViewHolder {
        View overlay;
        GridView gridView;

        SecureStuffViewHolder(View itemView, View overlay, GridView gridView) {
            super(itemView);
            this.overlay = overlay;
            this.gridView = gridView;
        }
    }

    /**
     * Only getCount and getView carry data; each entry is a path or URI string that Glide
     * resolves.
     */
    private static class SecureStuffCardAdapter extends BaseAdapter {
        private Context context;
        private List<String> uris;

        public SecureStuffCardAdapter(Context context, List<String> uris) {
            super();
            this.context = context;
            this.uris = uris;
        }

        @Override
        public int getCount() {
            return uris.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A new SquaredImageView with CENTER_CROP is built only when the grid has no recycled
            // view. A recycled view is reused, and Glide's load into it replaces its previous
            // request.
            if (convertView == null) {
                imageView = new SquaredImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }
            Glide.with(parent)
                    .load(uris.get(position))
                    .into(imageView);

            return imageView;
        }
    }

    private interface ThumbnailRetriever {
        List<String> retrieveThumbs(int limit);
    }

    /**
     * Returns thumbnail file paths for the newest images on external storage, sorted by DATE_ADDED
     * descending.
     */
    private static class ContentProviderRetriever implements ThumbnailRetriever {

        private Context context;

        public ContentProviderRetriever(Context context) {
            this.context = context;
        }

        @Override
        public List<String> retrieveThumbs(int limit) {
            List<String> result = new ArrayList<>();
            // A limit of zero or less returns an empty list without querying.
            if (limit > 0) {
                String[] pictureCols = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Cursor imageCursor = context.getContentResolver()
                        .query(uri, pictureCols, null, null,
                                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                if (imageCursor != null) {
                    // Images with no thumbnail row are skipped and do not count toward the limit,
                    // so more rows than limit may be read. A null cursor yields an empty list.
                    while (imageCursor.moveToNext() && result.size() < limit) {
                        Integer id = imageCursor
                                .getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                        String thumbnailUrl = retrieveThumbnailUriFromId(context, String.valueOf(id));
                        if (thumbnailUrl != null) {
                            result.add(thumbnailUrl);
                        }
                    }
                    imageCursor.close();
                }
            }

            return result;
        }

        @Nullable
        private String retrieveThumbnailUriFromId(Context context, String id) {
            String result = null;
            String[] projection = {MediaStore.Images.Thumbnails.DATA};
            String selection = MediaStore.Images.Thumbnails.IMAGE_ID + "=?";
            String[] selectionArgs = {String.valueOf(id)};

            ContentResolver contentResolver = context.getContentResolver();
            Cursor thumbnailCursor = contentResolver.query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, null);

            if (thumbnailCursor != null) {
                if (thumbnailCursor.moveToFirst()) {
                    result = thumbnailCursor.getString(thumbnailCursor
                            .getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                }
                thumbnailCursor.close();
            }

            return result;
        }
    }

    /**
     * Collects the item_path field of rows in the gallery plugin's excluded-metadata table,
     * passing the creation_date column and the limit to the table query.
     */
    private static class ExcludedMetadataRetriever implements ThumbnailRetriever {

        @Override
        public List<String> retrieveThumbs(int limit) {

            ArrayList<String> result = new ArrayList<String>();
            if (limit > 0) {

                QueryResult qr = null;

                SourcePlugin galleryPlugin = Controller.getInstance().getRefreshablePluginManager()
                        .getSourcePlugin(RefreshablePluginManager.GALLERY_ID);

                Table table = galleryPlugin.getExcludedMetadataTable();

                try {
                    QueryFilter qf = new QueryFilter();

                    // Throws when the column is absent; the catch below then logs the error and
                    // returns whatever was collected, here nothing.
                    int column = table.getColIndexOrThrow("creation_date");

                    qr = table.query(qf, column, false, limit, true);

                    while (qr.hasMoreElements()) {

                        Tuple t = qr.nextElement();

                        int excludedPathColIdx = t.getColIndexOrThrow("item_path");
                        String excludedFilePath = t.getStringField(excludedPathColIdx);

                        result.add(excludedFilePath);

                    }

                } catch (Exception e) {
                    // Any failure, including one partway through the rows, is logged, and the
                    // paths gathered so far are still returned.
                    Log.error(TAG_LOG, "Issue in query result", e);
                } finally {
                    // qr stays null when the failure happens before the query returns, hence the
                    // check before close.
                    if (qr != null) {
                        qr.close();
                    }
                }

            }

            return result;
        }
    }
}
