/*
 * Shows the pic of the day as a zoomable image and handles its preview menu actions. The bitmap
 * loads on an RxJava io thread and falls back to a placeholder when no thumbnail exists. The view
 * is updated on the main thread. Share, import, go-to-date and discard actions go to share and
 * discard controllers and to the pic-of-the-day manager, which are all created in onViewCreated. A
 * flag and a saved bottom menu let the host ask whether the share submenu is open and open or
 * close it; that only works after the host has called onCreateBottomOptionsMenu.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.view.menu.SubMenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.android.activities.view.MetadataThumbnailsProvider;
import com.gallavio.android.controller.picoftheday.PicOfTheDayDiscardController;
import com.gallavio.android.controller.picoftheday.PicOfTheDayShareController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class PicOfTheDayPreviewFragment extends BasicFragment
        implements BaseOpenCollectionScreen.ShareMenuHandler {

    private static final String TAG_LOG = PicOfTheDayPreviewFragment.class.getSimpleName();

    private GallavioSubsamplingScaleImageView zoomableImageView;
    private ProgressBar progressBar;

    /**
     * Holds the image-load subscription so that onDestroyView can dispose it before callbacks
     * touch views that are gone.
     */
    private Disposable getPicPreviewFunc;

    private PicOfTheDayManager picOfTheDayManager;
    private PicOfTheDayShareController shareController;
    private PicOfTheDayDiscardController discardController;

    /**
     * Set to true only when the share item is selected; reset by any later selection or by the
     * share submenu closing.
     */
    private boolean mIsShareMenuOpened;

    /**
     * Assigned by onCreateBottomOptionsMenu; while it is null, openShareMenu and closeShareMenu do
     * nothing.
     */
    protected Menu mMenu;

    public static PicOfTheDayPreviewFragment getNewInstance() {
        return new  PicOfTheDayPreviewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the framework would not call onCreateOptionsMenu for this fragment, and
        // the toolbar items would be missing.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "onViewCreated() " + this);
        }

        picOfTheDayManager = PicOfTheDayManager.getNewInstance();

        Controller controller = Controller.getInstance();
        Screen containerScreen = (Screen) getContainerUiScreen();

        // Passing this::onOptionsItemSelected lets items in the submenu the controller builds come
        // back through the same switch below.
        shareController = new PicOfTheDayShareController(containerScreen,
                this::onOptionsItemSelected, picOfTheDayManager, controller);

        discardController = PicOfTheDayDiscardController.getNewInstance(containerScreen);

        zoomableImageView = view.findViewById(R.id.openitem_image);

        GallavioSubsamplingScaleImageView.OnSingleTapListener activityAsTapListener;
        // If the host activity does not implement the tap listener, the ClassCastException is
        // caught and no listener is attached.
        try {
            activityAsTapListener = (GallavioSubsamplingScaleImageView.OnSingleTapListener) getActivity();
        } catch (ClassCastException e) {
            Log.error(TAG_LOG, () -> "unable to cast activity to singletaplistener");
            activityAsTapListener = null;
        }
        if(activityAsTapListener != null) {
            zoomableImageView.setSingleTapListener(activityAsTapListener);
        }
        zoomableImageView.setZoomable(getIsZoomable());

        progressBar = view.findViewById(R.id.openitem_progress);
        // The indeterminate spinner stays visible until one of the load callbacks hides it.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        loadPicOfTheDay();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_pic_of_the_day_preview, menu);
    }

    /**
     * The placeholder bitmap is decoded right away, on the calling thread, when the chain is
     * built, because Maybe.just takes an already computed value. observeOn makes both callbacks
     * run on the main thread, where touching views is allowed.
     */
    private void loadPicOfTheDay() {
        // Falls back to the placeholder image when no preview is available
        getPicPreviewFunc = getPicOfTheDayPreview()
                .switchIfEmpty(
                        Maybe.just(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_placeholder))
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                            // On success the spinner is hidden and stopped before the bitmap is
                            // shown.
                            progressBar.setVisibility(View.GONE);
                            progressBar.setIndeterminate(false);

                            zoomableImageView.setImageBitmap(bitmap);
                        },
                        throwable -> {
                            // On error only the spinner is hidden, so the image view stays empty.
                            progressBar.setVisibility(View.GONE);
                            progressBar.setIndeterminate(false);

                            Log.error(TAG_LOG, () -> "Error loading the pic of the day preview");
                        });
    }

    private Maybe<Bitmap> getPicOfTheDayPreview() {
        // Emits the big thumbnail of the current pic of the day. If there is no pic, or the pic
        // has no thumbnail, it completes empty, which triggers the placeholder fallback.
        Maybe<Bitmap> maybe = Maybe.create(e -> {
            Bitmap picOfTheDayPreview = null;

            // A separate manager instance is used here, inside the emitter, which runs on the io
            // thread.
            PicOfTheDayManager picOfTheDayManager = PicOfTheDayManager.getNewInstance();
            MetadataBasicInfo metadataBasicInfo = picOfTheDayManager.getPicOfTheDay();

            if (metadataBasicInfo != null) {
                MetadataThumbnailsProvider metadataThumbnailsProvider =
                        new MetadataThumbnailsProvider(metadataBasicInfo);

                picOfTheDayPreview = metadataThumbnailsProvider.getBigThumbnailBitmap();
            }

            if (picOfTheDayPreview != null) {
                e.onSuccess(picOfTheDayPreview);
            } else {
                e.onComplete();
            }

        });

        // subscribeOn(io) moves the metadata lookup and thumbnail decoding off the main thread.
        return maybe.subscribeOn(Schedulers.io());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        // Reset on every selection, so choosing any share option marks the submenu as closed. Only
        // the share item case sets it back to true.
        mIsShareMenuOpened = false;

        switch (item.getItemId()) {
            case R.id.menuid_get_link:
                shareController.shareWithGetLink();
                break;

            case R.id.menuid_share_via:
                shareController.shareWithNativeApp();
                break;

            case R.id.menuid_share_via_email:
                shareController.shareWithEmail(item);
                break;

            case R.id.menuid_pic_of_the_day_import:
                picOfTheDayManager.importPicOfTheDayAsync();
                break;

            // The share item does not act by itself; it fills a submenu with the share options
            // handled in the cases above.
            case R.id.menuid_pic_of_the_day_share:
                shareController.setupShareSubmenu(item);

                mIsShareMenuOpened = true;
                break;

            case R.id.menuid_pic_of_the_day_go_to_date: {
                // The host is finished with RESULT_OK, which tells whoever started it to go to the
                // pic's date.
                Activity activity = (Activity) getContainerUiScreen();

                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
            break;

            case R.id.menuid_pic_of_the_day_discard:
                // The discard controller receives a callback that finishes the host activity.
                discardController.discardWithQuestion(() -> getActivity().finish());
            break;

            default:
                // Unknown ids return false so that the host or other handlers can process them.
                res = false;
                break;
        }

        return res;
    }

    @Override
    public void onDestroyView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroyView() " + this);
        }
        super.onDestroyView();

        // Disposing here stops a pending load from updating the progress bar or image view after
        // the view is destroyed.
        if (getPicPreviewFunc != null && !getPicPreviewFunc.isDisposed()) {
            getPicPreviewFunc.dispose();
        }

        if (zoomableImageView != null) {
            // Clearing the listener keeps the image view from holding a reference to the activity.
            zoomableImageView.setSingleTapListener(null);
        }
    }

    protected int getLayoutId() {
        return R.layout.view_page_open_item;
    }

    /**
     * Always true here; a subclass can override this to turn off zooming, and onViewCreated
     * applies the value.
     */
    public boolean getIsZoomable(){
        return true;
    }

    /**
     * Called by the host when it sets up the bottom bar; the menu is kept for openShareMenu and
     * closeShareMenu.
     */
    public void onCreateBottomOptionsMenu(Menu bottomMenu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_bottom_pic_of_the_day_preview, bottomMenu);
        mMenu = bottomMenu;
    }


    @Override
    public boolean isShareMenuOpened() {
        return mIsShareMenuOpened;
    }

    @Override
    public void closeShareMenu() {
        if (mMenu != null) {
            mMenu.close();
        }
    }

    @Override
    public void setShareMenuClosedIfNeeded(Menu menu) {
        // Only SubMenuBuilder submenus are checked. For example, closing a submenu whose parent's
        // first item is the share item clears the flag; any other submenu leaves it unchanged.
        if (menu instanceof SubMenuBuilder) {
            SubMenuBuilder subMenuBuilder = (SubMenuBuilder) menu;
            Menu parentMenu = subMenuBuilder.getParentMenu();

            if (parentMenu.size() > 0) {
                int itemId = parentMenu.getItem(0).getItemId();

                if (R.id.menuid_pic_of_the_day_share == itemId) {
                    mIsShareMenuOpened = false;
                }
            }
        }
    }

    @Override
    public void openShareMenu() {
        if (mMenu != null) {
            // Triggers the share item's action as if the user had tapped it, so the submenu is
            // built the same way as on a tap.
            mMenu.performIdentifierAction(R.id.menuid_pic_of_the_day_share, 0);
        }
    }
}
