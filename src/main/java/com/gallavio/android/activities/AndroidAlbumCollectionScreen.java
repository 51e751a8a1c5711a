/*
 * Shows one album's items in a mosaic thumbnail grid under a collapsing app bar that holds the
 * album's cover, name and item/share summary. onCreate binds the header views, hands the screen to
 * the album controller, fills the header and registers an app-bar offset listener. That listener
 * switches between a titled toolbar and a faded-in details block. The cover bitmap is fetched off
 * the main thread and set once ready, and updateView refreshes the summary or closes the screen
 * when the label no longer exists.
 */
package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.DI.AppComponent;
import com.gallavio.android.activities.view.LabelRemoteBitmapsProvider;
import com.gallavio.client.controller.AlbumCollectionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.IAlbumCollectionScreenController;
import com.gallavio.client.controller.MontagePlayerController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.AlbumCollectionScreen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.google.android.gms.R;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

/**
 * This is the screen which displays the collection pertaining to a certain album.
 */
public class AndroidAlbumCollectionScreen extends AndroidLabelCollectionScreen implements AlbumCollectionScreen {

    private static final String TAG_LOG = AndroidAlbumCollectionScreen.class.getSimpleName();

    /**
     * Activity input - the id of cover item.
     */
    public static final String EXTRA_ALBUM_COVER_ID = "EXTRA_ALBUM_COVER_ID";

    /**
     * Activity input - the count of album items.
     */
    public static final String EXTRA_ALBUM_ITEMS_COUNT = "EXTRA_ALBUM_ITEMS_COUNT";

    private ImageView imageViewCover;
    private AppBarLayout appBarLayout ;
    private RelativeLayout detailsRelativeLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar toolbar;
    /**
     * Starts true so loadAlbumInfo sets the collapsing title on first load, and the first
     * expanded-offset callback then clears it.
     */
    private boolean isTitleBeingDisplayed = true;
    /**
     * Starts false so the first callback at offset 0 fades the details block in.
     */
    private boolean isDetailsBeingDisplayed = false;

    /**
     * Created in the constructor so it exists for any montage ripple added later and for disposal
     * in onDestroy.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * Set by the members injector; loadCover's background task reads it, so injection has to
     * happen before the cover loads.
     */
    @Inject
    LabelRemoteBitmapsProvider labelRemoteBitmapsProvider;


    private IAlbumCollectionScreenController screenController;
    private MontagePlayerController montagePlayercontroller;


    public AndroidAlbumCollectionScreen() {
        compositeDisposable = new CompositeDisposable();
    }

    @Override
    protected void injectComponent(AppComponent component) {
        component.inject( this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = findViewById(R.id.toolbar);
        imageViewCover = findViewById(com.gallavio.androidsync.R.id.cover_img_holder);
        appBarLayout = findViewById(com.gallavio.androidsync.R.id.appbar);
        detailsRelativeLayout = findViewById(com.gallavio.androidsync.R.id.cover_album_details);
        collapsingToolbarLayout = findViewById(com.gallavio.androidsync.R.id.collapsing_toolbar);

        // The same controller instance receives this screen here and is released with destroy in
        // onDestroy.
        screenController = AlbumCollectionScreenController.getDefaultInstance();
        screenController.init(this);
        loadAlbumInfo();

        setOffsetChangedListener();
        montagePlayercontroller = new MontagePlayerController(this);

    }

    @Override
    public void showMontageFeature(boolean show) {

        if (show) {
            // Posting queues the ripple setup on the view's message queue, behind pending layout
            // work; the returned Disposable is kept so onDestroy can dispose it.
            collapsingToolbarLayout.post(() -> {
                compositeDisposable.add(MontageRipple.showButtonWithRipple(collapsingToolbarLayout,  this));
            });

        } else {

            View myView= collapsingToolbarLayout.findViewById(com.gallavio.androidsync.R.id.montage_play_ripple);

            myView.post(new Runnable() {

                @Override public void run(){
                    myView.setVisibility(View.GONE);
                }
            });

        }
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        screenController.destroy();
        // The isDisposed check makes a second dispose call a no-op.
        if (compositeDisposable != null) {
            if(!compositeDisposable.isDisposed()) {
                compositeDisposable.dispose();
            }
        }
        montagePlayercontroller.onDestroy();

    }


    @Override
    protected ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Mosaic;
    }

    protected void loadAlbumInfo() {

        // The label lookup runs on the calling thread; only the view updates are handed to
        // runOnUiThread.
        Labels labels = new Labels();
        final Label label = labels.getLabelByGuid(getLabelId());
        runOnUiThread(() -> {

                ((TextView)findViewById(com.gallavio.androidsync.R.id.cover_txt_album_name)).setText(getLabelName());
                ((TextView)findViewById(com.gallavio.androidsync.R.id.cover_txt_items_share)).setText(label.getLabelItemsAndState(Controller.getInstance().getLocalization()));
                // Skipped once the offset listener has blanked the title, so a reload does not put
                // the name back while the bar is expanded.
                if(isTitleBeingDisplayed) {
                    collapsingToolbarLayout.setTitle(getLabelName());
                }
                // Started from inside the UI-thread lambda, where AsyncTask has to be executed.
                loadCover();

        });
    }

    /**
     * The label item content might have been updated, we just need to update the corresponding information.
     * Once the label is gone (left, no longer shared or deleted) the screen closes.
     */
    @Override
    public void updateView() {
        Labels labels = new Labels();
        final Label label = labels.getLabelByGuid(getLabelId());
        // A missing label means the album was left, unshared or deleted, so the screen is hidden
        // and the summary text is left alone.
        if (label == null) {
            runOnUiThread(() -> Controller.getInstance().getDisplayManager().hideScreen(this));
            return;
        }
        runOnUiThread(() ->
                ((TextView)findViewById(com.gallavio.androidsync.R.id.cover_txt_items_share)).setText(label.getLabelItemsAndState(Controller.getInstance().getLocalization())));
    }

    private void setOffsetChangedListener() {


        appBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            // Example: a scroll range of 600 and a toolbar height of 150 give a threshold of -450.
            // Offsets 0 to -449 count as expanded: the toolbar title is cleared, and at exactly 0
            // the details fade in if hidden. Offsets -450 to -600 show the title and fade the
            // details out.
            int appBarScrollRange = appBarLayout.getTotalScrollRange();
            // When the scroll can not go down, the toolbar should be displayed
            int appBarNoToolbarlScrollRange = -(appBarScrollRange - toolbar.getHeight());

            if (verticalOffset > appBarNoToolbarlScrollRange) {
                updateToolbarDisplay(false);
                if (verticalOffset == 0 && !isDetailsBeingDisplayed) {
                    toggleDetailsViewWithAnimation(true);

                }
            }else {
                updateToolbarDisplay(true);
            }

        });
    }

    /**
     * The flag is set before the 600 ms fade starts, and setFillAfter keeps the final alpha so a
     * faded-out block stays invisible while still taking layout space.
     */
    private void toggleDetailsViewWithAnimation(boolean showDetails){
        AlphaAnimation animation;

        if(showDetails){
            animation = new AlphaAnimation(0f, 1);
        }  else{
            animation = new AlphaAnimation(1,0f);
        }
        isDetailsBeingDisplayed = showDetails;
        animation.setDuration(600);
        animation.setFillAfter(true);
        detailsRelativeLayout.startAnimation(animation);
    }

    private void updateToolbarDisplay(boolean showToolbarTitle) {
        // Repeated callbacks in the same state do nothing, so the fade-out and the title copy run
        // only on a real transition.
        if (showToolbarTitle != isTitleBeingDisplayed) {
            if (showToolbarTitle) {
                // The toolbar title is set first so that getTitle on the next lines copies the
                // album name into the collapsing layout.
                updateToolbarTitle();
                toggleDetailsViewWithAnimation(false);
                collapsingToolbarLayout.setTitle(toolbar.getTitle());
            } else {
                toolbar.setTitle("");
                collapsingToolbarLayout.setTitle(" ");
            }
            isTitleBeingDisplayed = showToolbarTitle;
        }
    }

    private void updateToolbarTitle() {
        if (toolbar != null) {
            toolbar.setTitle(getLabelName());
        }
    }

    private void loadCover() {

        AsyncTask<Void, Void, Drawable> task = new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                // Runs on a background thread, so the provider call may block without freezing the
                // UI.
                Bitmap bitmap = labelRemoteBitmapsProvider.getCoverBitmap(getLabelCoverId(),getSharedLabelGuid());
                return new BitmapDrawable(AndroidAlbumCollectionScreen.this.getApplicationContext().getResources(), bitmap);
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                if (drawable != null) {
                    // onPostExecute runs on the UI thread, where the ImageView may be touched.
                    imageViewCover.setImageDrawable(drawable);
                }
            }
        };
        task.execute();
    }

    @Override
    protected int getSourceFilteredViewResorce() {
        return   com.gallavio.androidsync.R.layout.actalbumsourcefilteredview;
    }

    private long getLabelCoverId() {
        // Bundle.getLong returns 0 when the launch intent has no cover id extra.
        return getIntent().getExtras().getLong(EXTRA_ALBUM_COVER_ID);
    }

    private int getLabelItemsCount() {
        // Bundle.getInt returns 0 when the items-count extra is absent.
        return getIntent().getExtras().getInt(EXTRA_ALBUM_ITEMS_COUNT);
    }



    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // INVISIBLE rather than GONE keeps the toolbar's space in the layout while the action mode
        // bar covers it; it is made visible again when the mode finishes.
        toolbar.setVisibility(View.INVISIBLE);
    }



    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID;
    }

}
