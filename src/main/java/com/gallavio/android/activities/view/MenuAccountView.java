/*
 * Shows the account header inside the side menu. It inflates its layout into itself and wires
 * clicks on the container and on the avatar to open account settings through the main-screen
 * controller. Setters update the name, storage text and unlimited-storage symbol. Each image is
 * cropped to a square and blurred on a background AsyncTask, then set as the avatar, with the
 * blurred copy as the header background. A null image falls back to a placeholder drawable and
 * also stores a one-byte picture in the configuration.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.BlurUtils;
import com.gallavio.android.chart.PieGraph;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.androidsync.R;

import java.util.Arrays;

/**
 * This class is used to display an account view within the menu.
 */
public class MenuAccountView extends RelativeLayout implements View.OnClickListener {

    public static final float BACKGROUND_BLUR_RADIUS = 7.5f;
    public static final float BACKGROUND_BITMAP_SCALE = 0.4f;

    /**
     * Must be set through setMainScreenCtrl before setAccountImage(null) is called, because the
     * default-image path dereferences it. Clicks are ignored while it is null.
     */
    protected AndroidMainScreenController mainScreenController;

    protected LinearLayout content;

    protected ImageView accountBackground;
    protected View accountOverlay;
    protected ImageView accountImage;
    protected TextView accountName;
    protected TextView storageText;
    protected PieGraph storageProgress;
    protected View unlimitedStorageSymbol;

    public MenuAccountView(Context context) {
        super(context);
        setup();
    }

    public MenuAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    /**
     * Runs from both constructors. Inflating with attachToRoot true makes the layout's children
     * children of this view, and the casts below assume the layout declares these ids with these
     * view types.
     */
    protected void setup() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.vwmenuaccountitem, this, true);

        content = (LinearLayout)findViewById(R.id.account_item_container);
        content.setOnClickListener(this);

        accountBackground = (ImageView)findViewById(R.id.account_item_background);
        accountOverlay = findViewById(R.id.account_item_overlay);

        accountImage = (ImageView)findViewById(R.id.account_item_imageview);
        accountImage.setOnClickListener(this);

        accountName = (TextView)findViewById(R.id.account_item_name);

        storageText = (TextView)findViewById(R.id.account_item_storage_description);
        storageProgress =
                (PieGraph)findViewById(R.id.account_item_storage_progress);

        unlimitedStorageSymbol =
                findViewById(R.id.account_item_unlimited_storage);

        setupOverlay();
    }

    private void setupOverlay() {
        int opaqueColor = getResources().getColor(R.color.custom_menu_header_overlay_color);
        accountOverlay.setBackgroundColor(opaqueColor);
    }

    public void setMainScreenCtrl(AndroidMainScreenController ctrl) {
        mainScreenController = ctrl;
    }

    @Override
    public void onClick(View v) {
        if(mainScreenController != null) {
            mainScreenController.showAccountSettingsScreen();
        }
    }
    
    public void setAccountName(String text) {
        accountName.setText(text);
    }

    public void setStorageText(String text) {
        storageText.setText(text);
    }

    /**
     * A non-null image is shown directly. A null image switches to the placeholder, which also
     * rewrites and saves the stored user picture.
     */
    public void setAccountImage(@Nullable Bitmap image) {
        if(image != null) {
            setValidAccoutImage(image);
        } else {
            setDefaultAccountImage();
        }
    }

    private void setDefaultAccountImage() {

        // The configuration is updated and saved before the placeholder is decoded and displayed.
        updateConfigurationWithFakeBitmap();

        Bitmap defaultPicture = BitmapFactory.decodeResource(getResources(),
                R.drawable.image_account_placeholder);
        setValidAccoutImage(defaultPicture);

    }

    /**
     * Stores a fake one-byte picture in the configuration while the default
     * account image is shown.
     */
    private void updateConfigurationWithFakeBitmap() {
        // A one-byte array with value 1 is stored as the user picture and persisted right away
        // with save().
        byte[] bytes = new byte[1];
        Arrays.fill( bytes, (byte) 1 );

        mainScreenController.getController().getConfiguration().setUserPicture(bytes);
        mainScreenController.getController().getConfiguration().save();
    }

    private void setValidAccoutImage(@NonNull Bitmap image) {
        // Each call starts a new task and none is cancelled, so when calls overlap the views end
        // up with whichever task's onPostExecute runs last.
        new SetValidImage().execute(new Bitmap[]{image});
    }

    public void setUnlimitedStorageVisible(boolean visible) {
        unlimitedStorageSymbol.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns null for null input, and also when BitmapFactory cannot decode the bytes. ARGB_8888
     * keeps full colour and alpha in the decoded result.
     */
    public Bitmap createProfileBitmapFromByte(byte[] userPicture) {
        Bitmap bmp = null;
        if (userPicture != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmp = BitmapFactory.decodeByteArray(userPicture, 0, userPicture.length, options);
        }
        return bmp;
    }

    /**
     * Results are stored in fields during doInBackground and read in onPostExecute. AsyncTask runs
     * onPostExecute on the UI thread after the background step finishes, so the views are touched
     * only there.
     */
    private class SetValidImage extends AsyncTask<Bitmap, Void, Void> {
        Bitmap imageTumb;
        Bitmap blurredBitmap;
    
        @Override
        protected void onPostExecute(Void param) {
            accountImage.setImageBitmap(imageTumb);   
            accountBackground.setImageBitmap(blurredBitmap);
        }
    
        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            Bitmap image = bitmaps[0];
            // The shorter side sets the square size: an 800x600 image gives a 600x600
            // centre-cropped thumbnail. The blur is then applied to that thumbnail, not to the
            // original.
            int length = Math.min(image.getWidth(), image.getHeight());
            imageTumb = ThumbnailUtils.extractThumbnail(image, length, length);
            blurredBitmap = BlurUtils.createBlurredBitmap(imageTumb);
            return null;
        }
    }
}
