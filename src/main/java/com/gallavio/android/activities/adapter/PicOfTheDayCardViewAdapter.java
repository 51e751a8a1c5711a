/*
 * A RecyclerView adapter, mapped into MultipleRVAdapterWrapper by a string key, that shows at most
 * one picture-of-the-day card. requestUpdate loads the picture's metadata and big thumbnail on a
 * background thread. It then posts the result to the main looper, where the result replaces
 * picOfTheDayInfo and the caller's callback runs. getItemCount reports 1 only while that field is
 * non-null. onCreateViewHolder builds the card as a cover thumbnail under a gradient, and
 * onBindViewHolder fills it and inflates its menu. Menu selections reach onMenuItemSelected, which
 * hands them to the share, discard or go-to-date controller, or to the manager's import.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.android.activities.view.MetadataThumbnailsProvider;
import com.gallavio.android.controller.picoftheday.PicOfTheDayDiscardController;
import com.gallavio.android.controller.picoftheday.PicOfTheDayGoToDateController;
import com.gallavio.android.controller.picoftheday.PicOfTheDayShareController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PicOfTheDayCardViewAdapter extends MultipleRVAdapterWrapper.ViewTypeMappedAdapter<PicOfTheDayCardViewAdapter.PicOfTheDayViewHolder> {

    /**
     * Single view type returned for every position; the wrapper learns it through the string key
     * in VIEW_TYPE_MAP.
     */
    public final static int PIC_OF_THE_DAY_VIEW_TYPE = 72;
    private static final String PIC_OF_THE_DAY_TYPE_STRING = "picOfTheDay_viewType";
    private static final String TAG_LOG = PicOfTheDayCardViewAdapter.class.getSimpleName();

    /**
     * Filled by the instance initializer below with one entry, so getViewTypeCount returns 1.
     */
    private final Map<String, Integer> VIEW_TYPE_MAP = new HashMap<>();

    {
        VIEW_TYPE_MAP.put(PIC_OF_THE_DAY_TYPE_STRING, PIC_OF_THE_DAY_VIEW_TYPE);
    }

    private final PicOfTheDayManager picOfTheDayManager;
    private final PicOfTheDayShareController shareController;
    private final PicOfTheDayDiscardController discardController;
    private final PicOfTheDayGoToDateController goToDateController;

    /**
     * Volatile because the loader thread writes it while other threads may read it through
     * isLoading().
     */
    private volatile boolean isLoading = false;
    private final Screen containerScreen;

    /**
     * Null means there is no card to show; it is assigned only inside the runnable posted to the
     * main looper.
     */
    private PicOfTheDayInfo picOfTheDayInfo;

    public PicOfTheDayCardViewAdapter(Screen containerScreen) {

        Controller controller = Controller.getInstance();
        this.containerScreen = containerScreen;
        // The same manager is handed to the share controller, so sharing and importing act on one
        // manager instance.
        picOfTheDayManager = PicOfTheDayManager.getNewInstance();
        shareController = new PicOfTheDayShareController(containerScreen, this::onMenuItemSelected, picOfTheDayManager, controller);
        discardController = PicOfTheDayDiscardController.getNewInstance(containerScreen);
        goToDateController = PicOfTheDayGoToDateController.getNewInstance();
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        // Builds a new ViewTypeMap from the shared map on each call.
        return new MultipleRVAdapterWrapper.ViewTypeMap(VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_MAP.size();
    }

    @Override
    public final int getItemViewType(int position) {
        return PIC_OF_THE_DAY_VIEW_TYPE;
    }

    @Override
    public PicOfTheDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Takes the factory registered for the "picture" media type and asks it for a cover-style
        // thumbnail.
        ThumbnailViewFactory tf = MediaTypePluginManager.createThumbnailViewFactoryProvider(containerScreen)
                .getThumbnailViewFactoryForType("picture");
        ThumbnailView thumbnailView = tf.createCoverThumbnailView();

        Context context = parent.getContext();
        View thumbnailViewView = (View) (thumbnailView.getThumbnailView());
        View view = LayoutInflater.from(context).inflate(R.layout.layout_pic_of_the_day_card, parent, false);
        LinearLayout coverContainer = (LinearLayout) view.findViewById(R.id.pic_of_the_day_cover);
        // Drops any children the inflated layout declares, so the container holds only the frame
        // built below.
        coverContainer.removeAllViews();

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Gradient overlay drawn on top of the cover thumbnail
        ImageView gradient = new ImageView(context);
        Drawable gradientDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.album_cover_gradient, context.getTheme());
        gradient.setImageDrawable(gradientDrawable);

        // FrameLayout draws children in the order they are added, so adding the thumbnail first
        // keeps the gradient above it.
        frameLayout.addView(thumbnailViewView);
        frameLayout.addView(gradient);
        coverContainer.addView(frameLayout);

        ActionMenuView menuView = (ActionMenuView) view.findViewById(R.id.pic_of_the_day_menu);
        // The cast requires the factory's thumbnail to be an AndroidThumbnailView; any other type
        // throws ClassCastException here.
        return new PicOfTheDayViewHolder(view, (AndroidThumbnailView) thumbnailView, menuView);
    }

    @Override
    public void onBindViewHolder(PicOfTheDayViewHolder viewHolder, int position) {


        // Position is ignored because the adapter holds at most one item.
        if (picOfTheDayInfo != null) {

            // The token is keyed by the picture's guid and is passed along with the bitmap.
            ThumbnailView.BindToken bindToken = new ThumbnailView.BindToken(picOfTheDayInfo.metadataBasicInfo.getGuid());
            viewHolder.getCoverView().setThumbnailBitmap(picOfTheDayInfo.picOfTheDayBitmap, false, bindToken);

            viewHolder.getCoverView().setOnClickListener(() -> {

                DisplayManager displayManager = Controller.getInstance().getDisplayManager();
                // Opens the preview screen with no extra data and 134 as the request code, with
                // this adapter's screen as the caller.
                displayManager.showScreenForResult(Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID, null,
                        134, containerScreen);
            });

            // The menu is rebuilt on every bind.
            setupMenuView(viewHolder.getMenuView());
        }
    }

    @Override
    public int getItemCount() {
        // Either 0 or 1, following whether a picture has been loaded.
        return picOfTheDayInfo == null ? 0 : 1;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isVisible() {
        return picOfTheDayInfo != null;
    }

    /**
     * When the server lacks the feature, nothing is loaded and the callback never runs. Each call
     * starts its own thread, so when calls overlap, whichever thread posts last sets the card.
     */
    public void requestUpdate(Runnable actionAfterUpdate) {

        if (FeaturesHelper.isFeatureSupported(ServerCaps.Feature.PIC_OF_THE_DAY)) {

            // Loads the pic of the day and its thumbnail off the UI thread
            Thread picOfTheDayThread = new Thread(() -> {
                try {
                    isLoading = true;

                    // Blocking call, kept off the UI thread; a null result means there is no
                    // picture today.
                    MetadataBasicInfo metadataBasicInfo = picOfTheDayManager.getPicOfTheDay();
                    PicOfTheDayInfo newInfo;

                    if (metadataBasicInfo != null) {
                        MetadataThumbnailsProvider mdProvider = new MetadataThumbnailsProvider(metadataBasicInfo);
                        Bitmap bitmap = mdProvider.getBigThumbnailBitmap();
                        newInfo = new PicOfTheDayInfo(metadataBasicInfo, bitmap);
                    } else {
                        Log.info(TAG_LOG, () -> "No pic of the day is available");
                        // A null result still gets posted, which clears any card shown before.
                        newInfo = null;
                    }
                    // Cleared before posting, so isLoading() already reads false when the callback
                    // runs.
                    isLoading = false;
                    final PicOfTheDayInfo loadedInfo = newInfo;
                    // Assigning the field on the main thread keeps it in step with getItemCount
                    // and onBindViewHolder, which the RecyclerView calls there.
                    runActionOnUiThread(() -> {
                        picOfTheDayInfo = loadedInfo;
                        if (actionAfterUpdate != null) {
                            actionAfterUpdate.run();
                        }
                    });
                } catch (Exception ex) {
                    Log.error(TAG_LOG, () -> "Error getting the pic of the day", ex);
                } finally {
                    // Resets the flag on the exception path too.
                    isLoading = false;
                }
            });
            picOfTheDayThread.start();
        }
    }

    private void setupMenuView(ActionMenuView menuView) {
        Menu currentMenu = menuView.getMenu();
        // Clearing first stops repeated binds from adding the same items again.
        currentMenu.clear();
        // Inflates with the themed context from getStyledContext rather than the screen's own
        // theme.
        SupportMenuInflater menuInflater = new SupportMenuInflater(getStyledContext());
        menuInflater.inflate(R.menu.menu_pic_of_the_day_cardview, currentMenu);
        // peekMenu can return null; in that case no selection callback is attached.
        MenuBuilder mb = menuView.peekMenu();

        if (mb != null) {
            mb.setCallback(new MenuBuilder.Callback() {
                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                }

                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    return PicOfTheDayCardViewAdapter.this.onMenuItemSelected(item);
                }
            });
        }
    }

    /**
     * Also passed to the share controller in the constructor. Returns true for each handled id and
     * false for any other, so the caller can go on with its own handling.
     */
    final boolean onMenuItemSelected(MenuItem menuItem) {

        boolean consumed = true;

        switch (menuItem.getItemId()) {
            case R.id.menuid_get_link:
                shareController.shareWithGetLink();
                break;
            case R.id.menuid_share_via:
                shareController.shareWithNativeApp();
                break;
            case R.id.menuid_share_via_email:
                shareController.shareWithEmail(menuItem);
                break;
            case R.id.menuid_pic_of_the_day_import:
                picOfTheDayManager.importPicOfTheDayAsync();
                break;
            case R.id.menuid_pic_of_the_day_share:
                // Selecting the share item only lets the controller fill its submenu; the actual
                // share happens on the submenu's items above.
                shareController.setupShareSubmenu(menuItem);
                break;
            case R.id.menuid_pic_of_the_day_go_to_date:
                goToDateController.handleGoToDate(id -> {
                    // The scroll happens only when the hosting screen is an AndroidMainScreen; on
                    // other screens the id is ignored.
                    if (containerScreen instanceof AndroidMainScreen) {
                        ((AndroidMainScreen)containerScreen).showGalleryAndScrollToItem(id);
                    }
                });
                break;
            case R.id.menuid_pic_of_the_day_discard:
                discardController.discardWithUndo();
                break;
            default:
                consumed = false;
        }
        return consumed;
    }

    private Context getStyledContext() {
        // Requires the container screen to be a Context, or the cast throws ClassCastException.
        return new ContextThemeWrapper((Context) containerScreen, R.style.album_white_toolbar);
    }

    private void runActionOnUiThread(Runnable action) {
        if (action != null) {
            // A null action is skipped; otherwise it runs later on the main thread, even when
            // called from the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(action);
        }
    }

    class PicOfTheDayViewHolder extends RecyclerView.ViewHolder {

        private AndroidThumbnailView coverView;
        private ActionMenuView menuView;

        PicOfTheDayViewHolder(View itemView, AndroidThumbnailView coverView, ActionMenuView menuView) {
            super(itemView);
            this.coverView = coverView;
            this.menuView = menuView;
        }

        AndroidThumbnailView getCoverView() {
            return coverView;
        }

        ActionMenuView getMenuView() {
            return menuView;
        }
    }

    /**
     * Keeps the metadata and its bitmap together, so one field assignment swaps both.
     */
    private class PicOfTheDayInfo {

        private MetadataBasicInfo metadataBasicInfo;
        private Bitmap picOfTheDayBitmap;

        PicOfTheDayInfo(MetadataBasicInfo metadataBasicInfo, Bitmap picOfTheDayBitmap) {
            this.metadataBasicInfo = metadataBasicInfo;
            this.picOfTheDayBitmap = picOfTheDayBitmap;
        }
    }
}
