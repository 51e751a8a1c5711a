package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.IOException;

/**
 * A custom SubScaleImageView. It allows
 * the user to watch the image only zooming.
 * It lets zoom in and out,
 * the actual scale of image is fit in the screen.
 * When the uses rotates the screen, it calculates
 * the new correct image scaling.
 * In addition it allows the user to touch the image
 * (this is useful to show/hide, for example, a header,
 * which shows useful informations when the user touches the image).
 */
public class GallavioSubsamplingScaleImageView extends SubsamplingScaleImageView {

    private static final String TAG_LOG = GallavioSubsamplingScaleImageView.class.getSimpleName();

    private OnSingleTapListener singleTapListener;
    private GestureDetector doubleTapDetector;
    private Paint mPaint;

    private boolean zoomable = true;

    private Bitmap decodedResource;

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    public GallavioSubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public GallavioSubsamplingScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setTextSize(20);

        setMaxScale(4.0f);
        setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
    }

    public void setSingleTapListener(OnSingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (oldw == 0 && oldh == 0) { // initial size change, nothing to do
            super.onSizeChanged(w,h,oldw,oldh);
            return;
        }

        // The fit scale is taken from the old view size, before super.onSizeChanged applies the
        // new one. Example: old view 1080x1920 and source 2160x2160 give min(0.5, 0.89) = 0.5.
        float oldFitScreenScale = Math.min((float) oldw / sWidth(), (float) oldh / sHeight());
        // This must be captured before the super call, so the current scale is compared with the
        // fit for the old dimensions, not the new ones.
        boolean wasAboveFit = getScale() > oldFitScreenScale;

        super.onSizeChanged(w,h,oldw,oldh);

        if (!wasAboveFit) { // if we had a scale below or equal to fit
                            // we reset it to fit the new dimensions
                            // otherwise we let the image scaling untouched
            resetImageScaleAndPosition();
        }
    }

    @Override
    protected void reset(boolean newImage) {
        super.reset(newImage);
        decodedResource = null;
    }

    @Override
    public void setImageFile(String extFile) throws IOException {
        super.setImageFile(extFile);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // load a scaled bitmap and draw it to canvas.
        if(decodedResource != null) {
            // Fit-inside scaling and centering. Example: a 1080x1920 view and a 540x540 bitmap
            // give scales 2.0 and 3.56, so 2.0 is used; the bitmap is drawn at 1080x1080 with posY
            // = (1920 - 1080) / 2 = 420.
            float xScale = (float) this.getWidth() / (float) decodedResource.getWidth();
            float yScale = (float) this.getHeight() / (float) decodedResource.getHeight();
            float actualScale = Math.min(xScale, yScale);
            int w = (int) ((float) decodedResource.getWidth() * actualScale);
            int h = (int) ((float) decodedResource.getHeight() * actualScale);

            Bitmap bitmap = Bitmap.createScaledBitmap(decodedResource, w, h, true);

            int posX = (canvas.getWidth() - w) / 2;
            int posY = (canvas.getHeight() - h) / 2;
            canvas.drawBitmap(bitmap, posX, posY, mPaint);
        } else {
            // When not zoomable, every draw overwrites the pending scale with the fit scale around
            // the current center, so any zoom is undone.
            if (!zoomable) {
                pendingScale = getFitScreenScale();
                sPendingCenter = getCenter();
            }
            super.onDraw(canvas);
        }
    }

    public boolean isZoomed() {
        // Strictly greater, so an image at exactly the fit scale is not zoomed and a double tap
        // zooms it in.
        return getScale() > getFitScreenScale();
    }

    @Override
    public void setScaleAndCenter(float scale, PointF sCenter) {
        super.setScaleAndCenter(scale, sCenter);
    }

    /**
     * When not zoomable, the image is always drawn scaled to fit the screen.
     */
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    /**
     * @return the scale of the image scaled to fit the screen
     */
    public float getFitScreenScale() {
        return Math.min((float) this.getWidth() / sWidth(), (float) this.getHeight() / sHeight());
    }

    /**
     * Reset the image scaling (and restore it to fit the screen)
     */
    public void resetImageScaleAndPosition(){
        setScaleAndCenter(getFitScreenScale(), getCenter());
    }

    public void setImageResource(Integer resourceID) {
        // reset(true) also clears decodedResource, so it must run before decoding, or the new
        // bitmap would be discarded.
        reset(true);
        // If decoding fails and returns null, onDraw falls back to the superclass drawing path.
        decodedResource = BitmapFactory.decodeResource(getResources(), resourceID);
    }

    /*
     * initialize the single tap and double tap recognition.
     */
    @Override
    protected void initialize() throws IOException {
        super.initialize();
        // The detector exists only after initialize() has run, and onTouchEvent relies on it being
        // set.
        doubleTapDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if(singleTapListener!=null) {
                    singleTapListener.onSingleTap();
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    resetImageScaleAndPosition();
                } else {
                    // Zooms to twice the fit scale, centered on the tapped point mapped by
                    // proportion from view to source coordinates. Example: view width 1000, sWidth
                    // 4000 and tap x 250 give source x 1000.
                    setScaleAndCenter(
                        2 * getFitScreenScale(),
                        new PointF(
                            sWidth * e.getX() / getWidth(),
                            sHeight * e.getY() / getHeight()
                        )
                    );
                }
                return true;
            }

            /**
             * To intercept also the next events.
             */
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Consuming these events keeps the rest of the double-tap gesture away from the
                // superclass touch handling.
                return true;
            }
        });
    }

    /**
     * Manages the touch events on the image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An event consumed by the detector skips the superclass pan and zoom handling.
        if (doubleTapDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
