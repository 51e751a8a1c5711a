/*
 * Shows one media item's thumbnail inside a frame layout, together with status marks for upload,
 * download, access-denied and item origin. Bind tokens tie each asynchronous image update to the
 * item it was started for: getBindToken hands one out, rebinding to another id invalidates the old
 * token and resets the view, and the UI-thread setters drop work whose token has since become
 * invalid. Images come either from a media-provider id or from a file path; file decoding picks a
 * sample size from the view size and can crop to a percentage boundary box. Bus listeners added by
 * registerListeners update the marks from upload, download, save and connectivity messages, and
 * subclasses supply the image view, placeholder resource and provider thumbnail.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.BaseASyncCursorRVAdapter;
import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.android.widget.statelayer.StateLayerWrapper;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.collection.MetadataItemFactory;
import com.gallavio.client.collection.TupleMetadataItem;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.SaveItemsTask;
import com.gallavio.client.engine.SaveItemsTaskStartedMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.concurrent.Task;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.File;
import java.util.Vector;

import sapi.models.label.Point;

/**
 * Subclasses must implement buildView, getPlaceHolderResourceId and getThumbnailFromProvider.
 * buildView is called from this class's constructor, so when it runs, the subclass's own field
 * initializers and constructor body have not run yet.
 */
public abstract class MediaBaseThumbnailView extends FrameLayout implements AndroidThumbnailView {

    private static final String TAG_LOG = MediaBaseThumbnailView.class.getSimpleName();
    /**
     * A size in dip, used only by the OutOfMemoryError fallback in setBitmapDrawable, where
     * dipToPxRounded converts it to pixels for both width and height.
     */
    private static final int THUMBNAIL_SIZE = 176;

    protected long mediaProviderId = -1;
    protected com.gallavio.client.ui.view.OnClickListener onClickListener;
    protected com.gallavio.client.ui.view.OnLongClickListener onLongClickListener;
    protected final ImageView thumbImageView;
    protected final StateLayerWrapper statesLayerManager;
    /**
     * Holds whatever getThumbPath returned: an absolute path, a provider URL kept unchanged, or an
     * empty string for anything it does not recognise.
     */
    protected String thumbPath;
    protected Activity activity;
    protected ConnectivityMessageListener connectivityMessageListener;
    protected UploadMessageListener uploadMessageListener;
    protected DownloadMessageListener downloadMessageListener;
    protected MetadataItem metadataItem;
    protected RefreshablePlugin refreshablePlugin;
    private boolean selected;

    /**
     * True when the bitmap on screen belongs to this view and freeBitmap may recycle it once it is
     * replaced. Images loaded from resources always set it to false.
     */
    private boolean showingRecycableImage;
    /**
     * Read by updateMarks when its UI-thread runnable runs, so a change only shows up at the next
     * updateMarks call.
     */
    private boolean marksEnabled = true;
    private boolean cloudMarkEnabled = true;
    /**
     * When false, updateUploadMark never raises the upload mark, and updateMarks then falls
     * through to the origin check.
     */
    private boolean deviceMarkEnabled = true;
    private ThumbnailView.MissingThumbnailHandler missingThumbnailHandler;
    /**
     * A dedicated lock object that guards currentBindToken. Its monitor is held by getBindToken,
     * which includes the reset done on a rebind.
     */
    private final Object bindTokenLock = new Object();
    /**
     * Stays null until the first getBindToken call. After that it always holds the token for the
     * most recently requested item id.
     */
    private ThumbnailView.BindToken currentBindToken;
    //WARNING: if we want to change these values we have to check if we need to recenter the image
    private Point boundaryTopLeft = new Point(0.0, 0.0);
    /**
     * Both corners are percentages of the source image's width and height. With the defaults
     * (0,0)-(100,100), isRecenteringNeeded returns false and the whole file is decoded.
     */
    private Point boundaryBottomRight = new Point(100.0, 100.0);

    /**
     * The activity is kept because every image update and mark update is posted through
     * Activity.runOnUiThread.
     */
    public MediaBaseThumbnailView(Activity context) {
        super(context);
        this.activity = context;
        this.statesLayerManager = new StateLayerWrapper();
        this.thumbImageView = buildView(context);
    }

    /**
     * This base version returns null, so callers get no task unless a subclass overrides the
     * method.
     */
    public MediaThumbnailView.BindDrawableTask bindDrawableAsync(BaseASyncCursorRVAdapter.MediaThumbnailViewHolder viewHolder) {
        return null;
    }

    protected boolean isThisItem(Long aItemId, RefreshablePlugin aRefreshablePlugin) {
        return isThisItem(aItemId, aRefreshablePlugin.getSyncSource());
    }

    /**
     * Matches only when a tuple item is bound, a plugin is set, the ids are equal, and the
     * plugin's sync source is the very same instance, since == compares references. Example: the
     * bound item has id 12 under source S; a message for id 12 under a different source object
     * does not match.
     */
    protected boolean isThisItem(Long aItemId, SyncSource syncSource) {
        Long itemId = getItemId();
        return (itemId != null && refreshablePlugin != null && itemId.equals(aItemId) && refreshablePlugin.getSyncSource() == syncSource);
    }

    /**
     * One DownloadMessageListener instance handles both the gallery-download messages and the
     * save-started messages. The getters create each listener once, so calling this again
     * registers the same handler objects again.
     */
    public void registerListeners(Bus bus) {
        bus.registerMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        bus.registerMessageHandler(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
        bus.registerMessageHandler(SaveItemsTaskStartedMessage.class, getDownloadMessageListener());
        bus.registerMessageHandler(ConnectivityChangeMessage.class, getConnectivityMessageListener());
    }

    /**
     * There are three cases. With no token yet, one is created. For the same id, the existing
     * token is returned unchanged. For a different id, the old token is invalidated, a new one is
     * created and the view is reset. Example: bound to item 5 and asked for 7, any pending setter
     * runnable holding token 5 finds it invalid and skips its update.
     */
    @Override
    public ThumbnailView.BindToken getBindToken(Long itemId) {
        synchronized (bindTokenLock) {
            if (currentBindToken != null) {
                if (!currentBindToken.getItemId().equals(itemId)) {
                    currentBindToken.invalidate();
                    currentBindToken = new ThumbnailView.BindToken(itemId);
                    // Runs while the lock is held, so the image, selection, marks, provider id and
                    // metadata are cleared before any caller can receive the new token.
                    reset();
                }
            } else {
                currentBindToken = new ThumbnailView.BindToken(itemId);
            }
            // The token is returned inside the lock, so a concurrent rebind cannot replace the
            // field first.
            return currentBindToken;
        }
    }

    protected Activity getActivity() {
        return this.activity;
    }

	
	/* AndroidThumbnailView methods */

    @Override
    public void setItemSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isItemSelected() {
        return selected;
    }

    /**
     * The one-argument path calls the two-argument overload with a null token, so no bind check
     * applies. The plugin is stored only after that call, so a subclass override of the
     * two-argument method still sees the previous plugin.
     */
    @Override
    public final void setItemMetadata(Tuple item, RefreshablePlugin plugin) {
        setItemMetadata(MetadataItemFactory.fromTuple(item), null);
        refreshablePlugin = plugin;
    }

    @Override
    public void setItemMetadata(MetadataItem item, ThumbnailView.BindToken token) {
        this.metadataItem = item;
    }

    @Override
    public void updateDownloadMarkStatus(ThumbnailView.DownloadMarkStatus status) {
        // Each status maps to a pair of (download mark, animation): NONE gives off/off,
        // SCHEDULED_FOR_DOWNLOAD gives on/off, and DOWNLOADING gives on/on.
        switch (status) {
            case NONE:
                statesLayerManager.setToDownload(false);
                statesLayerManager.enableDownloadAnimation(false);
                break;
            case SCHEDULED_FOR_DOWNLOAD:
                statesLayerManager.setToDownload(true);
                statesLayerManager.enableDownloadAnimation(false);
                break;
            case DOWNLOADING:
                statesLayerManager.setToDownload(true);
                statesLayerManager.enableDownloadAnimation(true);
                break;
        }
    }

    @Override
    public void setThumbnailPath(@Nullable String thumbURL, ThumbnailView.BindToken token) {
        // A null or empty URL shows the placeholder. Any other URL goes through getThumbPath
        // first. If that resolves to an empty string, showRealImage does nothing, and the image
        // already on screen stays.
        if (StringUtil.isNotNullNorEmpty(thumbURL)) {
            this.thumbPath = getThumbPath(thumbURL);
            showRealImage(token);

        } else {
            showPlaceHolder(token);
        }
    }

    /**
     * Decodes only the image header, so no pixel memory is allocated. If the file cannot be
     * decoded, BitmapFactory reports -1 for both sizes, and the check below then fails for any
     * laid-out view.
     */
    @Override
    public boolean isThumbnailBigEnough(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return isThumbnailBigEnough(options.outWidth, options.outHeight);
    }

    @Override
    public void setThumbnailBitmap(Bitmap bitmap, ThumbnailView.BindToken token) {
        setThumbnailBitmap(bitmap, true, token);
    }

    @Override
    public boolean isThumbnailBigEnough(Bitmap bitmap) {
        return isThumbnailBigEnough(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Pixel sizes are scaled by the screen density, with a floor of 1, and must reach the view's
     * current size in both directions. Example: 200x150 at density 2 gives 400x300; against a
     * 360x360 view this is false because 300 < 360. A view that has not been laid out has size 0
     * and accepts any bitmap.
     */
    private boolean isThumbnailBigEnough(int w, int h) {
        float dens = Math.max(getResources().getDisplayMetrics().density, 1f);
        return (w * dens >= thumbImageView.getWidth() && h * dens >= thumbImageView.getHeight());
    }

    /**
     * Takes the smaller of the width and height ratios, so the decoded image still covers the view
     * in both directions, with a floor of 1. Example: 4000x3000, density 2, view 500x500 gives
     * wSample 16 and hSample 12, so the result is 12. BitmapFactory then rounds inSampleSize down
     * to a power of two, giving 8.
     */
    private int getMaxPossibleSampleSize(int bmpWidth, int bmpHeight) {

        float dens = Math.max(getResources().getDisplayMetrics().density, 1f);

        // Example: a box of (25,25)-(75,75) on a 4000x3000 image reduces the sizes used for the
        // ratios to 2000x1500. This matches the region that computeBitmap will decode.
        if (isRecenteringNeeded()) {
            //recompute the bitmap size for the entire crop box
            double cropBoxTopLeftX = (boundaryTopLeft.getX() / 100) * bmpWidth;
            double cropBoxTopLeftY = (boundaryTopLeft.getY() / 100) * bmpHeight;
            double cropBoxBottomRightX = (boundaryBottomRight.getX() / 100) * bmpWidth;
            double cropBoxBottomRightY = (boundaryBottomRight.getY() / 100) * bmpHeight;
            bmpWidth = (int)(cropBoxBottomRightX - cropBoxTopLeftX);
            bmpHeight = (int)(cropBoxBottomRightY - cropBoxTopLeftY);
        }

        // Before layout, the view's width and height are 0, so no ratio can be formed and the
        // image is decoded at full size.
        if (thumbImageView.getWidth() > 0 && thumbImageView.getHeight() > 0) {
            // Compute how many times the thumbnail can be scaled
            int wSample = (int) (bmpWidth * dens / thumbImageView.getWidth());
            int hSample = (int) (bmpHeight * dens / thumbImageView.getHeight());
            return Math.max(1, Math.min(wSample, hSample));
        } else {
            // Width and height not available, return not sample
            return 1;
        }
    }

    //This method handles the old absolute path thumbnail URL
    //and the new Android tuple goo thumbnail URL, consisting of a full file system path
    //possibly prepended with "file://" or, when stored into the media provider, prepended with "provider://".
    //If the path contains "file://", this is removed to have an absolute file system path,
    //if the path contains "provider://", the media id is parsed from it.
    //If the path starts with "/", it just needs to be return as it is. Otherwise, an empty string is returned
    private String getThumbPath(String thumbURL) {
        String thumbnailPath = thumbURL;
        if (thumbURL.startsWith("file://") && thumbURL.length() > 7) {
            thumbnailPath = thumbURL.substring(7);
        } else if (thumbURL.startsWith("provider://") && thumbURL.length() > "provider://".length()) {
            mediaProviderId = Long.parseLong(thumbURL.substring(11));
        } else if (!thumbURL.startsWith("/")) {
            thumbnailPath = "";
        }
        return thumbnailPath;
    }

    @Override
    public Object getThumbnailView() {
        return this;
    }

    /**
     * The callback is stored at once, while the Android click wiring runs on the UI thread. The
     * inner setOnClickListener call resolves to View's overload because its argument is an Android
     * listener. That listener reads the field each time it fires, so a later call that replaces
     * the field takes effect without rewiring.
     */
    @Override
    public void setOnClickListener(com.gallavio.client.ui.view.OnClickListener listener) {
        this.onClickListener = listener;

        runOnUiThread(() -> {
            setClickable(true);
            setOnClickListener(view -> {
                setHighlighted(true);
                if (onClickListener != null) {
                    onClickListener.onClick();
                }
            });
        });
    }

    /**
     * If no callback is set, the Android listener returns false, so Android treats the long press
     * as not handled. The item is highlighted in either case.
     */
    @Override
    public void setOnLongClickListener(com.gallavio.client.ui.view.OnLongClickListener listener) {
        this.onLongClickListener = listener;

        runOnUiThread(() -> {
            setLongClickable(true);
            setOnLongClickListener(v -> {
                boolean longClickPerformed = true;
                setHighlighted(true);
                if (onLongClickListener != null) {
                    onLongClickListener.onLongClick();
                } else {
                    longClickPerformed = false;
                }
                return longClickPerformed;
            });
        });
    }

    /**
     * Returns null unless the bound metadata is a TupleMetadataItem. The mark methods below rely
     * on this null to skip their work.
     */
    @Override
    @Deprecated
    public Tuple getItem() {
        return (this.metadataItem instanceof TupleMetadataItem) ? ((TupleMetadataItem) this.metadataItem).getTuple() : null;
    }

    /**
     * The tuple key is cast to Long, so a tuple whose key has another type would throw
     * ClassCastException here.
     */
    @Override
    @Deprecated
    public Long getItemId() {
        return (this.metadataItem instanceof TupleMetadataItem) ? (Long) ((TupleMetadataItem) this.metadataItem).getTuple().getKey() : null;
    }

    /**
     * Clears the drawable directly rather than through freeBitmap, so nothing is recycled here.
     * Once metadataItem is null, getItem and getItemId return null until new metadata is set.
     */
    @Override
    public void reset() {
        if (thumbImageView != null) {
            thumbImageView.setImageDrawable(null);
        }
        setItemSelected(false);
        statesLayerManager.resetMarks();
        this.mediaProviderId = -1;
        this.metadataItem = null;
    }

    /**
     * Both routes build the image on the calling thread and only post the final swap to the UI
     * thread. The provider bitmap is always marked recyclable.
     */
    public void showRealImage(ThumbnailView.BindToken token) {
        if (thumbImageView != null && StringUtil.isNotNullNorEmpty(thumbPath)) {
            if (mediaProviderId != -1) {
                Bitmap bitmap = getThumbnailFromProvider(mediaProviderId);
                BitmapDrawable thumb = new BitmapDrawable(getContext().getResources(), bitmap);
                setThumbImageDrawable(thumb, true, token);
            } else {
                setBitmapDrawable(token);
            }
        }
    }

    /**
     * The placeholder comes from the subclass's resource id. setThumbImageResource marks it as not
     * recyclable.
     */
    private void showPlaceHolder(ThumbnailView.BindToken token) {
        if (thumbImageView != null) {
            setThumbImageResource(getPlaceHolderResourceId(), token);
        }
    }

    /**
     * After the new image is posted, a handler, if one is set, is told when the file no longer
     * exists. It receives getItem(), which is null for metadata that is not tuple-based. If the
     * file is missing, computeBitmap yields null and an empty BitmapDrawable is shown.
     */
    private void setBitmapDrawable(ThumbnailView.BindToken token) {

        try {
            BitmapDrawable thumb = new BitmapDrawable(getContext().getResources(), computeBitmap());
            boolean recycable = (thumbPath.startsWith("file://") || (thumbPath.startsWith("/")));
            setThumbImageDrawable(thumb, recycable, token);
            if (missingThumbnailHandler != null && !new File(thumbPath).exists()) {
                missingThumbnailHandler.handleMissingThumbnailForItem(getItem());
            }
        } catch (OutOfMemoryError me) {
            // On OutOfMemoryError, retries with a bitmap scaled to THUMBNAIL_SIZE (converted by
            // dipToPxRounded). If that also yields null, the previous image stays on screen.
            Log.error(TAG_LOG, "OutOfMemoryError, trying to avoid it", me);
            // The scaled bitmap goes through setThumbnailBitmap, which keeps the view's current
            // scale type instead of switching to CENTER_CROP as the normal path does.
            AndroidMediaUtils mediaUtils = (AndroidMediaUtils) PlatformFactory.createMediaUtils();
            boolean recycable = (thumbPath.startsWith("file://") || (thumbPath.startsWith("/")));
            Bitmap reduced = mediaUtils.getScaledImageBitmap(mediaUtils.dipToPxRounded(THUMBNAIL_SIZE), mediaUtils.dipToPxRounded(THUMBNAIL_SIZE), thumbPath);
            if (reduced != null) {
                setThumbnailBitmap(reduced, recycable, token);
                if (missingThumbnailHandler != null && !new File(thumbPath).exists()) {
                    missingThumbnailHandler.handleMissingThumbnailForItem(getItem());
                }
            }
        }
    }

    /**
     * The first decode reads only the bounds, to pick the sample size. The second decode produces
     * pixels, either for the whole file or, when a boundary box is set, just for its region.
     */
    private Bitmap computeBitmap() {

        BitmapFactory.Options filterOptions = new BitmapFactory.Options();
        filterOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumbPath, filterOptions);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = getMaxPossibleSampleSize(filterOptions.outWidth, filterOptions.outHeight);

        if (!isRecenteringNeeded()) {
            return BitmapFactory.decodeFile(thumbPath, opt);
        } else {

            // This reads the same bounds as the first pass. They are needed because the crop
            // rectangle is given in full-resolution pixels.
            BitmapFactory.Options tmpOptions = new BitmapFactory.Options();
            tmpOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbPath, tmpOptions);

            // Example: 4000x3000 with a box of (10,20)-(60,70) gives Rect(400, 600, 2400, 2100).
            // decodeRegion then applies opt's inSampleSize to that region.
            double cropBoxTopLeftX = (boundaryTopLeft.getX() / 100) * tmpOptions.outWidth;
            double cropBoxTopLeftY = (boundaryTopLeft.getY() / 100) * tmpOptions.outHeight;
            double cropBoxBottomRightX = (boundaryBottomRight.getX() / 100) * tmpOptions.outWidth;
            double cropBoxBottomRightY = (boundaryBottomRight.getY() / 100) * tmpOptions.outHeight;

            try {

                // recycle in the finally block frees the native decoder even when decodeRegion
                // throws. OutOfMemoryError is an Error, not an Exception, so it skips the catch
                // below and reaches setBitmapDrawable's handler.
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(thumbPath, false);
                try {
                    return decoder.decodeRegion(new Rect((int) cropBoxTopLeftX, (int) cropBoxTopLeftY,
                            (int) cropBoxBottomRightX, (int) cropBoxBottomRightY), opt);
                } finally {
                    decoder.recycle();
                }

            } catch (Exception e) {
                // fall back to the whole bitmap when the region cannot be decoded
                Log.error(TAG_LOG, () -> "Something went wrong in bitmap decoding. Using the original bitmap.");
                return BitmapFactory.decodeFile(thumbPath, opt);
            }
        }
    }

    /**
     * Uses exact comparison with the default corners, so any boundary that differs from
     * (0,0)-(100,100) switches decoding to the region path.
     */
    private boolean isRecenteringNeeded() {

        return boundaryTopLeft.getX() != 0.0 || boundaryTopLeft.getY() != 0.0
                || boundaryBottomRight.getX() != 100.0 || boundaryBottomRight.getY() != 100.0;

    }

    /**
     * The token is checked when the runnable runs, not when it is posted. A rebind in between
     * therefore drops this bitmap. A null token skips the check entirely.
     */
    @Override
    public void setThumbnailBitmap(final Bitmap bitmap, final boolean recycable, final ThumbnailView.BindToken token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.isValid()) {
                    // The three setters all lock on thumbImageView, so freeing the old bitmap,
                    // installing the new one and updating the recyclable flag happen as one step.
                    synchronized (thumbImageView) {
                        freeBitmap();
                        thumbImageView.setImageBitmap(bitmap);
                        showingRecycableImage = recycable;
                    }
                }
            }
        });
    }

    /**
     * Only this setter forces CENTER_CROP. The bitmap and resource setters leave the scale type as
     * it was.
     */
    protected void setThumbImageDrawable(final Drawable d, final boolean recycable, final ThumbnailView.BindToken token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.isValid()) {
                    synchronized (thumbImageView) {
                        freeBitmap();
                        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        thumbImageView.setImageDrawable(d);
                        showingRecycableImage = recycable;
                    }
                }
            }
        });
    }

    protected void setThumbImageResource(final int resId, final ThumbnailView.BindToken token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.isValid()) {
                    synchronized (thumbImageView) {
                        freeBitmap();
                        thumbImageView.setImageResource(resId);
                        // Resource images are owned by the system resources, so freeBitmap must
                        // never recycle them.
                        showingRecycableImage = false;
                    }
                }
            }
        });
    }

    /**
     * Activity.runOnUiThread runs the runnable at once when called on the UI thread and posts it
     * otherwise. Setters called from the UI thread therefore apply synchronously.
     */
    protected void runOnUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Recycles only when the current image is flagged as this view's own bitmap and
     * AndroidMediaUtils agrees it is recyclable. It then removes the drawable, so the view never
     * keeps drawing a recycled bitmap. Callers run it on the UI thread while holding the lock on
     * thumbImageView.
     */
    protected void freeBitmap() {
        Drawable previousImage = thumbImageView.getDrawable();
        if (showingRecycableImage && previousImage instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) previousImage;
            if (AndroidMediaUtils.isRecyclable(bd)) {
                bd.getBitmap().recycle();
            }

            thumbImageView.setImageDrawable(null);
        }
    }

    /**
     * The marks are reset on the calling thread before the chain below is posted. The chain gives
     * priority to marks disabled, then access denied, then upload, then origin, then none.
     * updateAccessDeniedMark and updateUploadMark also change the layer, so only the conditions
     * that are actually evaluated have effects. The download mark is refreshed after whichever
     * branch ran.
     */
    protected void updateMarks() {
        /// reset marks
        statesLayerManager.resetMarks();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!marksEnabled) {
                    /// we hide all the marks and we don't draw them
                    statesLayerManager.setOverQuota(false);
                    statesLayerManager.setToUpload(false);
                    statesLayerManager.setVisibility(View.GONE);
                    statesLayerManager.setIsFacebook(false);
                    statesLayerManager.setIsDropbox(false);
                    statesLayerManager.setIsGmail(false);
                    statesLayerManager.setIsInstagram(false);
                } else if (updateAccessDeniedMark()) {
                    // Access denied takes priority over upload, so the upload mark is forced off
                    // and updateUploadMark is not evaluated.
                    statesLayerManager.setOverQuota(true);
                    statesLayerManager.setToUpload(false);
                } else if (updateUploadMark()) {
                    /// items to upload show no origin mark
                    statesLayerManager.setIsFacebook(false);
                    statesLayerManager.setIsDropbox(false);
                    statesLayerManager.setIsGmail(false);
                    statesLayerManager.setIsInstagram(false);
                } else if (updateOriginState()) {
                    /// add the FB mark if necessary
                    if (isOriginFacebook()) {
                        statesLayerManager.setIsFacebook(true);
                    }
                    /// add the Dropbox mark if necessary
                    if (isOriginDropbox()) {
                        statesLayerManager.setIsDropbox(true);
                    }

                    /// add the Gmail mark if necessary
                    if (isOriginGmail()) {
                        statesLayerManager.setIsGmail(true);
                    }
                    if (isOriginInstagram()) {
                        statesLayerManager.setIsInstagram(true);
                    }
                } else {
                    statesLayerManager.setIsFacebook(false);
                    statesLayerManager.setIsDropbox(false);
                    statesLayerManager.setIsGmail(false);
                    statesLayerManager.setIsInstagram(false);
                }

                /// update download mark
                updateDownloadMark();
            }
        });
    }

    /**
     * A local item is dropped from the download monitor's operation list and shows no download
     * mark. Otherwise the mark is shown, and it animates only when the network is connected and
     * this item's gallery-download task is running.
     */
    protected void markItemDownloading() {

        if (MediaMetadataUtils.isLocalItem(getItem())) {
            if (refreshablePlugin != null) {
                DownloadMonitor downloadMonitor = AppInitializer.i(activity).getDownloadMonitor();
                downloadMonitor.removeFromOperationList(refreshablePlugin.getId(), getItemId());
            }
            statesLayerManager.setToDownload(false);
            statesLayerManager.enableDownloadAnimation(false);
        } else {
            statesLayerManager.setToDownload(true);
            statesLayerManager.enableDownloadAnimation(isNetworkConnected() && isDownloadInProgress());
        }
    }

    protected void updateDownloadMark() {
        //Check if we are already downloading this item
        //or we will download it because it is on the list of items to download
        boolean inDownloadQueue = false;

        // A gallery-download task for this item sets the queue flag, and its running state drives
        // the animation. A save task that lists the item as pending only sets the flag.
        Vector<Task> tasks = AppInitializer.i(getContext()).getNetworkTaskExecutor().getTasks();

        for (Task t : tasks) {
            if (t instanceof ItemDownloadToGalleryTask) {
                ItemDownloadToGalleryTask downloadTask = (ItemDownloadToGalleryTask) t;
                if (isThisItem(downloadTask.getItemId(), downloadTask.getRefreshablePlugin())) {
                    inDownloadQueue = true;
                    boolean runningNow = AppInitializer.i(getContext()).getNetworkTaskExecutor().isRunning(t);
                    // animate the download mark only while the task is actually running
                    statesLayerManager.enableDownloadAnimation(runningNow);
                }
            } else if (t instanceof SaveItemsTask) {
                SaveItemsTask saveItemsTask = (SaveItemsTask) t;
                if (saveItemsTask.isItemDownloadPending(getItemId(), refreshablePlugin)) {
                    inDownloadQueue = true;
                }
            }
        }

        // An item counts as remote when its path is empty or starts with "http". The mark is
        // raised for queued items and for local items whose item_remote_dirty field equals 1.
        // Example: a path "/sdcard/x.jpg" with dirty 1 and no queued task still gets the mark.
        // getColIndexOrThrow throws if the tuple lacks either column.
        Tuple t = getItem();

        if (t != null) {
            int remoteDirtyFieldIx = t.getColIndexOrThrow("item_remote_dirty");
            int pathFieldIx = t.getColIndexOrThrow("item_path");
            boolean remoteitem = false;
            String itemPath = t.getStringFieldOrNullIfUndefined(pathFieldIx);
            if (StringUtil.isNullOrEmpty(itemPath) || itemPath.startsWith("http")) {
                remoteitem = true;
            }
            boolean dirtyRemote = false;
            Long remoteF = t.getLongFieldOrNullIfUndefined(remoteDirtyFieldIx);
            if (remoteF != null) {
                if (remoteF == 1) {
                    dirtyRemote = true;
                } else {
                    dirtyRemote = false;
                }
            }
            boolean needUpdateFromServer = (dirtyRemote && !remoteitem);

            boolean toDownload = inDownloadQueue | needUpdateFromServer;

            statesLayerManager.setToDownload(toDownload);
        }
    }

    private boolean isNetworkConnected() {
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        return networkStatus.isConnected();
    }

    /**
     * The first gallery-download task that matches this item decides the result. If no task
     * matches, the result is false.
     */
    private boolean isDownloadInProgress() {
        Vector<Task> tasks = AppInitializer.i(getContext()).getNetworkTaskExecutor().getTasks();

        for (Task t : tasks) {
            if (t instanceof ItemDownloadToGalleryTask) {
                ItemDownloadToGalleryTask downloadTask = (ItemDownloadToGalleryTask) t;

                if (isThisItem(downloadTask.getItemId(), downloadTask.getRefreshablePlugin())) {
                    boolean runningNow = AppInitializer.i(getContext()).getNetworkTaskExecutor().isRunning(t);
                    return runningNow;
                }
            }
        }

        return false;
    }

    /**
     * Returns true only when the tuple's sync_status is defined and equals 2. The caller then
     * shows the over-quota mark.
     */
    protected boolean updateAccessDeniedMark() {
        boolean accessDenied = false;
        Tuple item = getItem();

        if (item != null) {
            int accessDeniedFieldIx = item.getColIndexOrThrow("sync_status");
            if (!item.isUndefined(accessDeniedFieldIx)) {

                long status = item.getLongField(accessDeniedFieldIx);
                if (status == 2L) {
                    accessDenied = true;
                }
            }
        }

        return accessDenied;
    }

    /**
     * Upload is flagged when device marks are enabled, upload_content_status is defined, and it is
     * neither ITEM_COMPLETELY_UPLOADED nor ITEM_COPYRIGHTED. The animation is switched on if a
     * running ItemUploadTask has the same item id. setToUpload is applied only when an item is
     * bound.
     */
    protected boolean updateUploadMark() {
        boolean upload = false;
        Tuple item = getItem();
        if (item != null) {
            if (deviceMarkEnabled) {

                int contendStatusFieldIx = item.getColIndexOrThrow("upload_content_status");

                if (!item.isUndefined(contendStatusFieldIx)) {
                    long status = item.getLongField(contendStatusFieldIx);

                    if (status != MediaMetadata.ITEM_COMPLETELY_UPLOADED && status != MediaMetadata.ITEM_COPYRIGHTED) {
                        upload = true;
                    }
                }
            }

            if (upload) {
                Vector<Task> tasks = AppInitializer.i(getContext()).getNetworkTaskExecutor().getTasks();
                for (Task t : tasks) {
                    if (t instanceof ItemUploadTask) {
                        ItemUploadTask uploadTask = (ItemUploadTask) t;
                        if (getItemId().equals(uploadTask.getItemId())) {
                            if (AppInitializer.i(getContext()).getNetworkTaskExecutor().isRunning((ItemUploadTask) t)) {
                                statesLayerManager.enableUploadAnimation(true);
                            }
                        }
                    }
                }
            } else {
                statesLayerManager.enableUploadAnimation(false);
            }
            statesLayerManager.setToUpload(upload);
        }
        return upload;
    }

    /**
     * Returns true only for a bound tuple that the MediaMetadataUtils hub-item check rejects.
     * updateMarks then tests each origin separately.
     */
    protected boolean updateOriginState() {
        boolean origin = false;
        Tuple item = getItem();
        if (item != null) {
            if (!MediaMetadataUtils.isOneMediaHubItem(item)) {
                origin = true;
            }
        }
        return origin;
    }

    /**
     * This and the three origin checks that follow return false when no tuple is bound. Otherwise
     * they hand the decision to MediaMetadataUtils.
     */
    protected boolean isOriginFacebook() {
        Tuple item = getItem();
        return (item == null) ? false : MediaMetadataUtils.isFacebookItem(item);
    }

    protected boolean isOriginDropbox() {
        Tuple item = getItem();
        return (item == null) ? false : MediaMetadataUtils.isDropboxItem(item);
    }

    protected boolean isOriginGmail() {
        Tuple item = getItem();
        return (item == null) ? false : MediaMetadataUtils.isGmailItem(item);
    }

    protected boolean isOriginInstagram() {
        Tuple item = getItem();
        return (item == null) ? false : MediaMetadataUtils.isInstagramItem(item);
    }

    /**
     * The flag is read the next time updateMarks runs. Setting it does not redraw the marks by
     * itself.
     */
    @Override
    public void setMarksEnabled(boolean enabled) {
        this.marksEnabled = enabled;
    }

    @Override
    public void setMissingThumbnailHandler(ThumbnailView.MissingThumbnailHandler handler) {
        this.missingThumbnailHandler = handler;
    }

    protected abstract ImageView buildView(Activity activity);

    protected abstract int getPlaceHolderResourceId();

    protected abstract Bitmap getThumbnailFromProvider(long providerId);

    //Message handling
    protected BusMessageHandler getUploadMessageListener() {
        // Each listener is created once per view, so every registration receives the same handler
        // instance.
        if (uploadMessageListener == null) {
            uploadMessageListener = new UploadMessageListener();
        }
        return uploadMessageListener;
    }

    protected BusMessageHandler getDownloadMessageListener() {
        if (downloadMessageListener == null) {
            downloadMessageListener = new DownloadMessageListener();
        }
        return downloadMessageListener;
    }

    protected BusMessageHandler getConnectivityMessageListener() {
        if (connectivityMessageListener == null) {
            connectivityMessageListener = new ConnectivityMessageListener();
        }
        return connectivityMessageListener;
    }

    /**
     * Because runOnSeparateThread returns true, the bus runs it off the calling thread, and the
     * layer is updated directly from there. It reacts only to messages for this item: a start
     * message turns the upload animation on, and cancel, completion or failure turns it off.
     */
    private class UploadMessageListener implements BusMessageHandler {

        @Override
        public void receiveMessage(BusMessage message) {
            final UploadTaskMessage msg = (UploadTaskMessage) message;
            if (isThisItem(msg.getItemId(), msg.getSyncSource())) {
                if (msg.isStartMessage()) {
                    statesLayerManager.enableUploadAnimation(true);
                } else if (msg.isCancelled() || msg.isCompletedMessage() || msg.isFailed()) {
                    statesLayerManager.enableUploadAnimation(false);
                }
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            return true;
        }

    }

    /**
     * For this item's gallery-download messages, the checks are independent ifs, so a message
     * flagged in several ways triggers each matching branch. isThisItem has already required a
     * plugin, so refreshablePlugin.getId() has a value to read. Save-started messages can only
     * raise the mark, never clear it.
     */
    private class DownloadMessageListener implements BusMessageHandler {

        @Override
        public void receiveMessage(BusMessage message) {

            DownloadMonitor downloadMonitor = AppInitializer.i(activity).getDownloadMonitor();

            if (message instanceof DownloadTaskMessage) {
                DownloadTaskMessage msg = (DownloadTaskMessage) message;
                if (msg.getItemTask() instanceof ItemDownloadToGalleryTask) {
                    if (isThisItem(msg.getItemId(), msg.getSyncSource())) {
                        if (msg.isCompletedMessage()) {
                            if (msg.isFailed() || msg.isCancelled()) {
                                statesLayerManager.setToDownload(false);
                            } else {
                                statesLayerManager.setToDownload(false);
                            }
                            downloadMonitor.removeFromOperationList(refreshablePlugin.getId(), getItemId());
                        }
                        if (msg.isScheduledMessage()) {
                            statesLayerManager.setToDownload(true);
                            downloadMonitor.addToOperationList(refreshablePlugin.getId(), getItemId());
                        }
                        if (msg.isStartMessage() || msg.isRestartMessage()) {
                            // When a download starts while offline, the mark stays visible without
                            // animation. The item is still added to the monitor, so the
                            // connectivity listener can later recognise it.
                            if(isNetworkConnected()) {
                                statesLayerManager.enableDownloadAnimation(true);
                            } else {
                                statesLayerManager.setToDownload(true);
                                statesLayerManager.enableDownloadAnimation(false);
                            }
                            downloadMonitor.addToOperationList(refreshablePlugin.getId(), getItemId());
                        }
                    }
                }

            } else if (message instanceof SaveItemsTaskStartedMessage) {

                SaveItemsTaskStartedMessage msg = (SaveItemsTaskStartedMessage) message;
                if (msg.isItemDownloadPending(getItemId(), refreshablePlugin)) {
                    statesLayerManager.setToDownload(true);
                }

            }

        }

        @Override
        public boolean runOnSeparateThread() {
            return true;
        }
    }

    /**
     * Acts only on a lost connection for an item the download monitor has scheduled. Regaining the
     * connection does not restart the animation here.
     */
    private class ConnectivityMessageListener implements BusMessageHandler {

        @Override
        public void receiveMessage(BusMessage message) {

            DownloadMonitor downloadMonitor = AppInitializer.i(activity).getDownloadMonitor();
            if (message instanceof ConnectivityChangeMessage && refreshablePlugin != null) {
                if (!isNetworkConnected() && downloadMonitor.isItemScheduleToPreformOperation(refreshablePlugin.getId(), getItemId())) {
                    // connection lost: keep the download mark but stop its animation
                    statesLayerManager.enableDownloadAnimation(false);
                    statesLayerManager.setToDownload(true);
                }
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            return true;
        }
    }

    /**
     * Returning true consumes every touch, so the view's own touch handling, and therefore its
     * click and long-click callbacks, never runs while this listener is attached.
     */
    protected class DisabledTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    /**
     * The argument is a color resource id, resolved through ResourcesCompat, not a color value.
     */
    public void setImageBackgroundColor(int color) {
        thumbImageView.setBackgroundColor(ResourcesCompat.getColor(getResources(), color, null));
    }

    /**
     * The points are stored without any checks and take effect at the next decode. They are
     * percentages of the image size, like the defaults.
     */
    @Override
    public void setCenterBoundary(@NonNull Point topLeftBoundary, @NonNull Point bottomRightBoundary) {
        this.boundaryTopLeft = topLeftBoundary;
        this.boundaryBottomRight = bottomRightBoundary;
    }

    /**
     * The touch listener for the thumbnail.
     */
    public class ThumbnailTouchListener implements OnTouchListener {
        /**
         * Created on the first touch. A Handler built this way binds to the current thread's
         * looper, which is the UI thread for touch events.
         */
        private Handler handler;
        private boolean pressed = false;
        private boolean longClickPerformed = false;

        /**
         * Reusing one instance of each runnable lets removeCallbacks cancel checks still pending
         * from an earlier press.
         */
        private CheckClickRunnable checkClick = new CheckClickRunnable();
        private CheckLongClickRunnable checkLongClick = new CheckLongClickRunnable();

        /**
         * ACTION_DOWN schedules a long-click check at the long-press timeout and a highlight check
         * at the tap timeout. Pending checks are not cancelled on release; they test the pressed
         * flag and do nothing once it is false. Example: hold past the long-press timeout and the
         * long click fires, then release clears the state without a click. The pressed flag is
         * this listener's own, separate from View's pressed state.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setPressed(true);
                    // Cleared on each new press, so a long click from an earlier gesture cannot
                    // suppress this gesture's click.
                    longClickPerformed = false;

                    // If there is a long click test if it was done.
                    if (onLongClickListener != null) {
                        getHandler().removeCallbacks(checkLongClick);
                        getHandler().postDelayed(checkLongClick, ViewConfiguration.getLongPressTimeout());
                    }

                    // If there is a click, set a runnable to check that after a certain time the user is still pressing the item.
                    if (onClickListener != null) {
                        getHandler().removeCallbacks(checkClick);
                        getHandler().postDelayed(checkClick, ViewConfiguration.getTapTimeout());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isPressed()) {
                        setHighlighted(true);
                        // The break skips the reset below, because performClick clears the pressed
                        // and highlight state after calling the listener.
                        if (!longClickPerformed && onClickListener != null) {
                            // If allowed, perform the click into a runnable.
                            if (!getHandler().post(new PerformClickRunnable())) {
                                // If posting it fails just perform the click immediately.
                                performClick();
                            }
                            break;
                        }
                        setPressed(false);
                        setHighlighted(false);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // remove the pressed state.
                    setPressed(false);
                    setHighlighted(false);
                    break;
                // Other actions, such as moves, are reported as not consumed, and the pressed
                // state is left as it is.
                default:
                    consumed = false;
            }
            return consumed;
        }

        private Handler getHandler() {
            if (handler == null) {
                handler = new Handler();
            }
            return handler;
        }

        private void performClick() {
            if (onClickListener != null) {
                onClickListener.onClick();
            }
            setPressed(false);
            setHighlighted(false);
        }

        /**
         * The listener is called without a null check. The check is only scheduled when a
         * long-click listener existed at ACTION_DOWN.
         */
        private void performLongClick() {
            onLongClickListener.onLongClick();
            longClickPerformed = true;
        }

        private void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        private boolean isPressed() {
            return pressed;
        }

        private class PerformClickRunnable implements Runnable {
            @Override
            public void run() {
                performClick();
            }
        }

        private class CheckLongClickRunnable implements Runnable {
            @Override
            public void run() {
                // Runs only if the finger is still down at the long-press timeout. Setting
                // longClickPerformed then stops ACTION_UP from also firing a click.
                if (pressed) {
                    performLongClick();
                }
            }
        }

        private class CheckClickRunnable implements Runnable {
            @Override
            public void run() {
                // Fires at the tap timeout, so a brief tap gets no highlight from this check. Its
                // highlight comes from ACTION_UP instead.
                if (pressed) {
                    // still pressed: highlight the item
                    setHighlighted(true);
                }
            }
        }
    }
}
