// Stand-in for com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView (the served versions
// lack members the app's GallavioSubsamplingScaleImageView overrides and calls: reset(boolean),
// setImageFile(String), initialize(), a non-final setScaleAndCenter, the pendingScale/sPendingCenter
// and sWidth/sHeight fields). A view that shows one picture (a file, decoded with BitmapFactory and
// sampled down to at most 2048 pixels a side and turned upright by its EXIF orientation, or a
// bitmap) scaled and centered, which the user can pinch to zoom and drag to pan. Scales are in view
// pixels per source pixel; source coordinates are those of the full-size, upright picture.
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A zoomable, pannable image view.
 */
public class SubsamplingScaleImageView extends View {

    private static final String TAG_LOG = SubsamplingScaleImageView.class.getSimpleName();

    /** Orientation: read it from the file's EXIF data. */
    public static final int ORIENTATION_USE_EXIF = -1;

    /** The longest side, in pixels, of the bitmap kept for a decoded file. */
    private static final int MAX_BITMAP_SIZE = 2048;

    /** Width of the source picture (upright), 0 when there is none. */
    protected int sWidth;
    /** Height of the source picture (upright), 0 when there is none. */
    protected int sHeight;
    /** Scale to apply at the next draw, or null. */
    protected Float pendingScale;
    /** Source point to center at the next draw (with pendingScale), or null for the middle. */
    protected PointF sPendingCenter;

    private Bitmap bitmap;
    /** Source pixels per bitmap pixel. */
    private float bitmapScale = 1f;
    private int orientation = ORIENTATION_USE_EXIF;
    private float maxScale = 2f;
    private float scale;
    /** View position of the source's top left corner; null until the picture is placed. */
    private PointF vTranslate;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private GestureDetector panDetector;
    private ScaleGestureDetector scaleDetector;

    public SubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initialize();
        } catch (IOException e) {
            Log.e(TAG_LOG, "Cannot initialize the view", e);
        }
    }

    /**
     * Sets up the touch handling (pinch to zoom, drag to pan); runs once, when the view is
     * created. Subclasses extending it call super first.
     */
    protected void initialize() throws IOException {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (vTranslate == null) {
                    return false;
                }
                float newScale = limitedScale(scale * detector.getScaleFactor());
                float fx = detector.getFocusX();
                float fy = detector.getFocusY();
                vTranslate.x = fx - (fx - vTranslate.x) * newScale / scale;
                vTranslate.y = fy - (fy - vTranslate.y) * newScale / scale;
                scale = newScale;
                fitToBounds();
                invalidate();
                return true;
            }
        });
        panDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (vTranslate == null) {
                    return false;
                }
                vTranslate.x -= distanceX;
                vTranslate.y -= distanceY;
                fitToBounds();
                invalidate();
                return true;
            }
        });
    }

    /** Sets the largest scale the user can zoom to (never below the scale that fits the view). */
    public final void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /** Sets the orientation of pictures decoded from files: {@link #ORIENTATION_USE_EXIF} or 0/90/180/270. */
    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /** Returns the width of the source picture, 0 when there is none. */
    public final int sWidth() {
        return sWidth;
    }

    /** Returns the height of the source picture, 0 when there is none. */
    public final int sHeight() {
        return sHeight;
    }

    /** Returns the current scale (0 until the picture is placed). */
    public final float getScale() {
        return scale;
    }

    /**
     * Returns the source point at the center of the view (the pending one if a new center is about
     * to be applied), or null until the picture is placed.
     */
    public final PointF getCenter() {
        if (sPendingCenter != null) {
            return new PointF(sPendingCenter.x, sPendingCenter.y);
        }
        if (vTranslate == null) {
            return null;
        }
        return new PointF((getWidth() / 2f - vTranslate.x) / scale, (getHeight() / 2f - vTranslate.y) / scale);
    }

    /**
     * Zooms to the scale and centers the source point (null: the picture's middle), at the next
     * draw.
     */
    public void setScaleAndCenter(float scale, PointF sCenter) {
        this.pendingScale = scale;
        this.sPendingCenter = sCenter;
        invalidate();
    }

    /**
     * Shows the picture of a file (a path, or a file:// or content:// URI). The picture shown
     * before stays if this one cannot be read.
     *
     * @throws IOException if the file cannot be read or decoded
     */
    public void setImageFile(String extFile) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(extFile, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot decode image " + extFile);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_BITMAP_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = decode(extFile, options);
        if (decoded == null) {
            throw new IOException("Cannot decode image " + extFile);
        }
        int degrees = orientation == ORIENTATION_USE_EXIF ? exifDegrees(extFile) : orientation;
        if (degrees % 360 != 0) {
            Matrix rotation = new Matrix();
            rotation.postRotate(degrees);
            decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), rotation, true);
        }
        boolean quarterTurn = degrees % 180 != 0;
        reset(true);
        bitmap = decoded;
        sWidth = quarterTurn ? bounds.outHeight : bounds.outWidth;
        sHeight = quarterTurn ? bounds.outWidth : bounds.outHeight;
        bitmapScale = (float) sWidth / decoded.getWidth();
        invalidate();
    }

    /**
     * Shows the bitmap.
     */
    public void setImageBitmap(Bitmap bitmap) throws IOException {
        reset(true);
        this.bitmap = bitmap;
        sWidth = bitmap.getWidth();
        sHeight = bitmap.getHeight();
        bitmapScale = 1f;
        invalidate();
    }

    /**
     * Forgets the scale and position (and, for a new image, the picture).
     */
    protected void reset(boolean newImage) {
        scale = 0f;
        vTranslate = null;
        pendingScale = null;
        sPendingCenter = null;
        if (newImage) {
            bitmap = null;
            sWidth = 0;
            sHeight = 0;
            bitmapScale = 1f;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the same source point in the middle at the same scale.
        if (vTranslate != null && pendingScale == null && oldw > 0 && oldh > 0) {
            sPendingCenter = new PointF((oldw / 2f - vTranslate.x) / scale, (oldh / 2f - vTranslate.y) / scale);
            pendingScale = scale;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (pendingScale != null && !pendingScale.isNaN() && !pendingScale.isInfinite()) {
            place(pendingScale, sPendingCenter);
        } else if (vTranslate == null) {
            place(minScale(), null);
        }
        pendingScale = null;
        sPendingCenter = null;
        fitToBounds();
        matrix.reset();
        matrix.postScale(scale * bitmapScale, scale * bitmapScale);
        matrix.postTranslate(vTranslate.x, vTranslate.y);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || vTranslate == null) {
            // Nothing to zoom or pan; the gesture is still taken, so subclasses see the taps.
            return true;
        }
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                && (scale > minScale() * 1.01f || event.getPointerCount() > 1)) {
            // Keeps a pager around the view from taking the gesture while zoomed or pinching.
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            panDetector.onTouchEvent(event);
        }
        return true;
    }

    private void place(float newScale, PointF sCenter) {
        scale = limitedScale(newScale);
        PointF center = sCenter != null ? sCenter : new PointF(sWidth / 2f, sHeight / 2f);
        vTranslate = new PointF(getWidth() / 2f - center.x * scale, getHeight() / 2f - center.y * scale);
    }

    /** The scale at which the whole picture fits the view. */
    private float minScale() {
        return Math.min((float) getWidth() / sWidth, (float) getHeight() / sHeight);
    }

    private float limitedScale(float target) {
        return Math.max(minScale(), Math.min(maxScale, target));
    }

    /** Centers the picture on each side where it is smaller than the view, else keeps the view filled. */
    private void fitToBounds() {
        float scaledWidth = sWidth * scale;
        float scaledHeight = sHeight * scale;
        if (scaledWidth <= getWidth()) {
            vTranslate.x = (getWidth() - scaledWidth) / 2f;
        } else {
            vTranslate.x = Math.max(getWidth() - scaledWidth, Math.min(0f, vTranslate.x));
        }
        if (scaledHeight <= getHeight()) {
            vTranslate.y = (getHeight() - scaledHeight) / 2f;
        } else {
            vTranslate.y = Math.max(getHeight() - scaledHeight, Math.min(0f, vTranslate.y));
        }
    }

    private Bitmap decode(String extFile, BitmapFactory.Options options) throws IOException {
        InputStream in = extFile.contains("://")
                ? getContext().getContentResolver().openInputStream(Uri.parse(extFile))
                : new FileInputStream(extFile);
        if (in == null) {
            throw new IOException("Cannot open " + extFile);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** Returns the rotation the file's EXIF data asks for (0 if none, or not a local file). */
    private static int exifDegrees(String extFile) {
        String path = extFile;
        if (extFile.startsWith("file://")) {
            path = Uri.parse(extFile).getPath();
        } else if (extFile.contains("://")) {
            return 0;
        }
        try {
            int value = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (value) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG_LOG, "Cannot read the EXIF orientation of " + extFile, e);
            return 0;
        }
    }
}
