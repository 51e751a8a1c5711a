/*
 * Abstract thumbnail tile for media items, whose subclasses supply the layout, image and fixed
 * image resource ids. buildView inflates the subclass layout into this view and stacks a full
 * state layer, a selection overlay and a check mark on top of the image. The border drawables for
 * the plain, highlighted and selected states are static, so they are loaded once and shared by
 * every instance. Selection and highlight changes are posted to the UI thread, swap the border,
 * and then set the border's corner radius to zero, which needs every border to be a
 * GradientDrawable. BindDrawableTask applies a freshly loaded plain border the same way.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.adapter.BaseASyncCursorRVAdapter;
import com.gallavio.android.widget.statelayer.BaseStateLayer;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.bus.Bus;

/**
 * Defines a view that displays an image, audio, video thumbnail.
 */
public abstract class MediaThumbnailView extends MediaBaseThumbnailView {

    protected static final int RESOURCE_UNDEFINED = -1;
    protected FrameLayout thumbContainer;
    private static Drawable mCommonThumbborderHightlighted;
    private static Drawable mCommonThumbborderSelected;
    private static Drawable mCommonThumbborder;
    private View mSelectedOverlay;
    private ImageView mSelectedCheckMark;

    public MediaThumbnailView(final Activity activity) {
        super(activity);
    }

    /**
     * Each border is loaded only while its static field is still null, so the first context seen
     * loads it and later views reuse the same Drawable objects.
     */
    private void initDrawableIfNeeded(final Context context) {
        if (mCommonThumbborderHightlighted == null) {
            mCommonThumbborderHightlighted =
                context.getResources().getDrawable(R.drawable.common_thumbborder_highlighted);
        }
        if (mCommonThumbborderSelected == null) {
            mCommonThumbborderSelected =
                context.getResources().getDrawable(R.drawable.common_thumbborder_selected);
        }
        if (mCommonThumbborder == null) {
            mCommonThumbborder =
                context.getResources().getDrawable(R.drawable.common_thumbborder);
        }
    }

    public MediaThumbnailView withMarksDisabled() {
        setMarksEnabled(false);
        return this;
    }

    @Override
    protected ImageView buildView(final Activity containerActivity) {
        initDrawableIfNeeded(activity);

        final LayoutInflater inflater = LayoutInflater.from(containerActivity);

        // With attachToRoot true, inflate returns the root it was given, so thumbContainer is this
        // view itself and the cast requires this view to be a FrameLayout.
        thumbContainer =
            (FrameLayout) inflater.inflate(getLayoutResourceId(), this, true);
        // The overlay and check mark are inflated without attaching so they get layout params from
        // the container and can be added below in a chosen order.
        mSelectedCheckMark = (ImageView) inflater.inflate(R.layout.vwthumbnailselectedcheckmark, thumbContainer, false);

        mSelectedOverlay = inflater.inflate(getSelectedOverlayLayout(), thumbContainer, false);

        final BaseStateLayer fullThumbStateLayer = statesLayerManager
            .createFullStateLayer(containerActivity);
        fullThumbStateLayer.removeScaling();

        // Children added later draw on top, so the check mark sits above the overlay, which sits
        // above the state layer and the image.
        thumbContainer.addView(fullThumbStateLayer);
        thumbContainer.addView(mSelectedOverlay);
        thumbContainer.addView(mSelectedCheckMark);

        // The image view is looked up by the subclass id inside the hierarchy just inflated; a
        // layout lacking that id yields null.
        return (ImageView) findViewById(getThumbnailImageResourceId());
    }

    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlay;
    }

    /**
     * A holder that can be recycled and already has a task gets that same task back; otherwise a
     * new task is built for this view's context, and it is not stored on the holder here.
     */
    @Override
    public BindDrawableTask bindDrawableAsync(final BaseASyncCursorRVAdapter.MediaThumbnailViewHolder holder) {
        BindDrawableTask bindDrawableTask = 
                holder.getBindDrawableTask();

        if (holder.isRecyclable() && bindDrawableTask != null) return bindDrawableTask;

        bindDrawableTask = new BindDrawableTask(getContext());

        return  bindDrawableTask;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] measuredDimens = assignMeasuredDimensions(widthMeasureSpec,
                heightMeasureSpec);
        super.onMeasure(measuredDimens[0], measuredDimens[1]);
    }

    protected int[] assignMeasuredDimensions(int widthMeasureSpec,
                                              int heightMeasureSpec) {

        // The width spec is reused as the height spec, which makes the tile square: a width of
        // exactly 120 px yields a 120 px height.
        return new int[] { widthMeasureSpec, widthMeasureSpec };
    }

    @Override
    public void setItemMetadata(MetadataItem metadataItem, ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(metadataItem, bindToken);
        updateMarks();
    }

    @Override
    public void setItemSelected(final boolean isSelected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaThumbnailView.super.setItemSelected(isSelected);
                // These are the shared static borders, so the zero corner radius set below lands
                // on the same object used by every other thumbnail.
                Drawable drawableToSet = isSelected ? mCommonThumbborderSelected : mCommonThumbborder;
                AndroidUtils.setBackgroundDrawable(thumbContainer, drawableToSet);
                setSelectedViewVisibility(isSelected);
                updateDrawableWithCornerRadius(thumbContainer, (GradientDrawable) thumbContainer.getBackground());
            }
        });
    }

    private void setSelectedViewVisibility(boolean isSelected) {
        int visibility = isSelected ? VISIBLE : GONE;
        mSelectedOverlay.setVisibility(visibility);
        mSelectedCheckMark.setVisibility(visibility);
    }

    private void updateDrawableWithCornerRadius(View view, GradientDrawable drawable) {
        drawable.setCornerRadius(0);
        AndroidUtils.setBackgroundDrawable(view, drawable);
    }

    @Override
    public void setItemDownloading() {
        markItemDownloading();
    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Selection wins over highlighting: a selected item always shows the selected
                // border, and a highlight shows only on an unselected item.
                if (highlighted && !isItemSelected()) {
                    AndroidUtils.setBackgroundDrawable(thumbContainer, mCommonThumbborderHightlighted);
                } else if (isItemSelected()) {
                    AndroidUtils.setBackgroundDrawable(thumbContainer, mCommonThumbborderSelected);
                } else {
                    AndroidUtils.setBackgroundDrawable(thumbContainer, mCommonThumbborder);
                }
                GradientDrawable gd = (GradientDrawable) thumbContainer.getBackground();
                updateDrawableWithCornerRadius(thumbContainer, gd);
            }
        });
    }

    protected abstract int getLayoutResourceId();

    protected abstract int getThumbnailImageResourceId();

    protected abstract int getThumbnailFixedImageResourceId();

    protected void addEllipsizeIfNeeded(final TextView textView) {
        // Before Ice Cream Sandwich the text is cut to three lines by hand; later versions rely on
        // the built-in end ellipsis.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // For versions before ICE_CREAM_SANDWICH the text is truncated manually
            // after three lines
            ViewTreeObserver vto = textView.getViewTreeObserver();
            // Use this to wait until the layout is ready
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    @SuppressWarnings("deprecation") ViewTreeObserver obs = textView.getViewTreeObserver();
                    // The listener removes itself on its first call, so the truncation runs once,
                    // after the first layout has set the line count.
                    obs.removeGlobalOnLayoutListener(this);
                    if (textView.getLineCount() > 3) {
                        // Get the third line cut position
                        int lineEndIndex = textView.getLayout().getLineEnd(2);
                        // Cut the text and add the ellipsis
                        String text = textView.getText().subSequence(0, lineEndIndex - 3) + "...";
                        textView.setText(text);
                    }
                }
            });
        } else {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Loads a fresh plain border, posts it to the UI thread with a zero corner radius, and then
     * registers listeners on the shared Bus instance.
     */
    public class BindDrawableTask implements Runnable {

        private GradientDrawable mDrawable;
        private Context mContext;
        private Bus mBus;
        private ThumbnailView mThumbnailView;

        public BindDrawableTask(Context context) {
            this.mContext = context;
            this.mBus = Bus.getInstance();
            this.mThumbnailView = (ThumbnailView) getThumbnailView();
        }

        @Override
        public void run() {
            mDrawable = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.common_thumbborder);
            setDrawableIntoUIThread();
            registerListeners(mBus);
        }

        @UiThread
        private void setDrawableIntoUIThread() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDrawableWithCornerRadius(thumbContainer, mDrawable);
                }
            });
        }

        @Override
        public boolean equals(final Object obj) {
            // Two tasks are equal when they target the same thumbnail view object, whatever their
            // context or drawable.
            return obj instanceof BindDrawableTask &&
                    ((BindDrawableTask)obj).mThumbnailView == getThumbnailView();
        }
    }
}
