/*
 * Shows the progress of a batch upload or download: the number of items left, the direction, the
 * current file name, a thumbnail, a progress bar and an error overlay for the current status. The
 * constructors inflate the layout and fill a map from OperationsController.ViewStatus to one of
 * four status methods. Each status method sets the progress bar, overlay, error image and card
 * click listener together. updateView, hideView and updateThumbnailView can be called from any
 * thread because they post their work to a Handler bound to the constructing thread's Looper.
 * setOperationProgressBar and the public text setters touch widgets directly, so callers must
 * already be on that thread.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OperationsController;
import com.gallavio.client.ui.view.IUploadDownloadOperationView;
import com.gallavio.client.ui.view.ThumbnailView;

import java.util.HashMap;
import java.util.Map;

/**
 * OperationView is the program view that shows progress when multiple
 * items are uploaded or downloaded
 */
public class OperationView extends ScrollView implements IUploadDownloadOperationView {

    /**
     * Created in init on the thread that builds the view, so every runnable posted here runs on
     * that thread's Looper, in the order it was posted.
     */
    private Handler handler;
    private ProgressBar operationsProgressBar;
    private TextView operationsItemsMissing;
    private TextView operationsDirection;
    private TextView operationsFileName;
    private ImageView errorImage;
    private View thumbItemOverlayFullServerError;
    private CardView progressIndicatorCardView;

    /**
     * Every constructor ends in init, so a view built from code or inflated from XML gets the same
     * children, fields and status map.
     */
    public OperationView(Context context) {
        super(context);
        init(context);
    }

    public OperationView(Context context, AttributeSet as) {
        super(context, as);
        init(context);
    }

    public OperationView(Context context, AttributeSet as, int i) {
        super(context, as, i);
        init(context);
    }

    /**
     * Filled once in init with exactly four entries. updateView looks up the reported status here
     * and runs the matching method.
     */
    private Map<OperationsController.ViewStatus, Runnable> changeViewAccordingToViewStatusMap;

    /**
     * Must run before any other method, because every widget field and the status map stay null
     * until it does.
     */
    private void init(Context context){
        handler = new Handler();
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added as the ScrollView's single child, so the
        // findViewById calls below search this inflated tree.
        View v = inflater.inflate(R.layout.vwoperations, null);
        this.addView(v);

        operationsItemsMissing = (TextView) findViewById(R.id.operations_items_missing);
        operationsDirection = (TextView) findViewById(R.id.operations_directions);
        operationsProgressBar = (ProgressBar) findViewById(R.id.operations_progress);
        operationsFileName = (TextView) findViewById(R.id.operations_filename);
        thumbItemOverlayFullServerError = findViewById(R.id.thumb_item_overlay_full_server);
        errorImage = (ImageView) findViewById(R.id.operation_error_image);
        progressIndicatorCardView = (CardView) findViewById(R.id.progressIndicatorCardView);

        changeViewAccordingToViewStatusMap = new HashMap<>();
        changeViewAccordingToViewStatusMap.put(OperationsController.ViewStatus.Normal, this::setViewStatusNormal);
        changeViewAccordingToViewStatusMap.put(OperationsController.ViewStatus.FullServer, this::setViewStatusFullServer);
        changeViewAccordingToViewStatusMap.put(OperationsController.ViewStatus.NoConnection, this::setViewStatusNoConnection);
        changeViewAccordingToViewStatusMap.put(OperationsController.ViewStatus.BlockedByBWS, this::setViewStatusBlockedByBWS);
    }

    @Override
    public void updateView(OperationsController.OperationViewInfo info) {
        // Posting lets a background transfer call this safely. The fields are filled first, then
        // the status is applied, and only then is the view made visible, so it never appears
        // half-updated.
        handler.post(() -> {
            setOperationsItemsMissing(info.getItemsMissing());
            setOperationsDirection(info.getDirection());
            setThumbnail(info.getThumbnailView());
            setFileName(info.getCurrentItemFileName());
            changeViewAccordingToViewStatusMap.get(info.getViewStatus()).run();
            setVisibility(VISIBLE);
        });
    }

    @Override
    public void hideView() {
        // The Handler queue is first-in first-out, so a hide posted after an update runs after it
        // and the view ends up GONE.
        handler.post(() -> setVisibility(GONE));
    }

    /**
     * It enables the overlay with NoConnection information.
     * Also, it hides the progress bar.
     *
     */
    final void setViewStatusNoConnection() {
        // INVISIBLE keeps the bar's space in the layout, so the card does not change size while
        // the overlay covers it.
        operationsProgressBar.setVisibility(INVISIBLE);
        thumbItemOverlayFullServerError.setVisibility(VISIBLE);
        errorImage.setImageResource(R.drawable.sidemenu_error_data);
        errorImage.setVisibility(VISIBLE);
        // The listener is cleared only when one is set, so a tap no longer opens the subscription
        // or settings screen left over from the FullServer or BlockedByBWS status.
        if (progressIndicatorCardView.hasOnClickListeners()){
            progressIndicatorCardView.setOnClickListener(null);
        }
    }

    /**
     * It enables the overlay with FullServer information.
     * Also, it hides the progress bar and allow the user to navigate
     * to the subscription screen.
     *
     */
    final void setViewStatusFullServer() {
        operationsProgressBar.setVisibility(INVISIBLE);
        thumbItemOverlayFullServerError.setVisibility(VISIBLE);
        errorImage.setImageResource(R.drawable.sidemenu_error_storage);
        errorImage.setVisibility(VISIBLE);
        progressIndicatorCardView.setOnClickListener(null);
        // A tap on the card opens the subscription screen, passing "updatePlan" and null as the
        // extra arguments.
        progressIndicatorCardView.setOnClickListener(
            v -> Controller.getInstance().getDisplayManager().showScreen(
                Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, "updatePlan", null)
        );
    }

    /**
     * It disables all status overlays. Also, it shows the progress bar.
     */
    final void setViewStatusNormal() {
        operationsProgressBar.setVisibility(VISIBLE);
        // GONE, unlike INVISIBLE, removes the overlay and error image from the layout entirely.
        thumbItemOverlayFullServerError.setVisibility(GONE);
        errorImage.setVisibility(GONE);
        if (progressIndicatorCardView.hasOnClickListeners()){
            progressIndicatorCardView.setOnClickListener(null);
        }
    }

    /**
     * It enables the overlay with BlockedByBWS information.
     * Also, it hides the progress bar and allow the user to navigate
     * to the settings screen.
     *
     */
    final void setViewStatusBlockedByBWS() {
        operationsProgressBar.setVisibility(INVISIBLE);
        thumbItemOverlayFullServerError.setVisibility(VISIBLE);
        errorImage.setImageResource(R.drawable.sidemenu_error_wifi);
        errorImage.setVisibility(VISIBLE);
        progressIndicatorCardView.setOnClickListener(null);
        // A tap on the card opens the settings screen.
        progressIndicatorCardView.setOnClickListener(
            v -> Controller.getInstance().getDisplayManager().showScreen(
                Controller.ScreenID.SETTINGS_SCREEN_ID)
        );
    }

    @Override
    public void updateThumbnailView(ThumbnailView thumb) {
        // Posted like updateView, so a thumbnail can be swapped from a background thread without
        // touching the other fields.
        handler.post(() -> setThumbnail(thumb));
    }

    private void setThumbnail(ThumbnailView thumb) {
        ViewGroup laythumbs = (ViewGroup)findViewById(R.id.laythumbs);
        // The container is cleared first, so it holds at most one thumbnail. A null thumb only
        // empties the area.
        laythumbs.removeAllViews();

        if (thumb != null) {
            // getThumbnailView is cast to View, so it must return an Android View or this line
            // throws ClassCastException.
            View thumbView = (View)thumb.getThumbnailView();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            thumbView.setLayoutParams(params);

            laythumbs.addView(thumbView);
        }
    }

    /**
     * This setter and the next two are not posted. updateView calls them from its posted runnable,
     * and any direct caller must be on the view's thread.
     */
    public void setOperationsItemsMissing(String current) {
        operationsItemsMissing.setText(current);
    }

    public void setOperationsDirection(String direction){
        operationsDirection.setText(direction);
    }

    public void setFileName(String filename) {
        operationsFileName.setText(filename);
    }

    @Override
    public void setOperationProgressBar(int progress) {
        // The two-argument setProgress, which animates the change, exists only from API 24 (N).
        // Older devices jump straight to the new value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            operationsProgressBar.setProgress(progress, true);
        } else {
            operationsProgressBar.setProgress(progress);
        }
    }
}
